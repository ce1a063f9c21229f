/*
 * Reuses all switch-video behaviour of the classic card and changes only the layout it inflates.
 * That layout must therefore provide the same view ids the parent looks up in onViewCreated.
 */
package tv.belsario.ui.presentations.cards.implementations.switchVideo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import tv.belsario.R;

public class StyleableSwitchVideoCardFragment extends ClassicSwitchVideoCardFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vzb_fragment_styleable_switch_video, container, false);
        return view;
    }

}
