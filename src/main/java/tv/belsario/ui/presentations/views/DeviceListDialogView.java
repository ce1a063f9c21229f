/*
 * Hosts a device list inside a dialog: the constructor installs a fixed content layout and keeps
 * its list view, and the overridden setContentView ignores later calls so that content cannot be
 * replaced.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import tv.belsario.R;

public class DeviceListDialogView extends DialogView {

    final DeviceListView deviceListView;

    public DeviceListDialogView(Context context) {
        this(context, null);
    }

    public DeviceListDialogView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceListDialogView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Calls the superclass method directly, because the override below does nothing.
        super.setContentView(R.layout.vzb_view_device_list_dialog);

        deviceListView = findViewById(R.id.device_list_view);
    }

    @Override
    public void setContentView(int id) {
        // disallow. use R.layout.vzb_view_device_list_dialog for content view.
    }
}
