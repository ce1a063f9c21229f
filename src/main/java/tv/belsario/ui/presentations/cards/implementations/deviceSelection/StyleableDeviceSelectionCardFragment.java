/*
 * Keeps all of ClassicDeviceSelectionCardFragment's behaviour and swaps only the inflated layout
 * for the styleable one.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import tv.belsario.R;

public class StyleableDeviceSelectionCardFragment extends ClassicDeviceSelectionCardFragment {

    // Layout
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Passing false leaves attaching the view to the fragment manager, which adds the returned
        // view to the container.
        View fragmentView = inflater.inflate(
                R.layout.vzb_fragment_styleable_device_selection, container, false);
        return fragmentView;
    }

}
