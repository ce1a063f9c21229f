/*
 * Shows the selected device and its state in a status view and forwards disconnect button presses
 * to the card controller. On each resume the device and state are read from
 * CurrentDeviceModelFactory, and between resumes onDeviceStateChanged refreshes only the state.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceCard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.DeviceStatusView;

public class DeviceCardFragment extends BaseFragment<DeviceCardContract.Controller>
        implements DeviceCardContract.View {

    private DeviceStatusView mDeviceStatusView = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_device_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDeviceStatusView = view.findViewById(R.id.deviceCard_device_status);
        // The listener is attached once per created view; pressing disconnect reaches the
        // controller only through it.
        mDeviceStatusView.setOnDisconnectionButtonClickListener(mDisconnectButtonClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Device and state are reloaded on every resume, so changes made while the fragment was
        // paused appear when it returns.
        mDeviceStatusView.setDevice(CurrentDeviceModelFactory.getInstance().getSelectedDevice());
        mDeviceStatusView.setState(CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());
    }

    //
    // DeviceCardContract.View
    //

    @Override
    public void onDeviceStateChanged() {
        // Calls that arrive before onViewCreated has found the status view are dropped; the next
        // onResume reads the state anyway.
        if (null != mDeviceStatusView) {
            mDeviceStatusView.setState(CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());
        }
    }

    //
    // OnClickListeners
    //

    private View.OnClickListener mDisconnectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no controller attached, the press is ignored.
            DeviceCardContract.Controller controller = getCardController();
            if(null != controller) {
                controller.userDidPressDisconnect();
            }
        }
    };
}
