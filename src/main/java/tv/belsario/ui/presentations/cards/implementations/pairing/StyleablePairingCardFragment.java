package tv.belsario.ui.presentations.cards.implementations.pairing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import tv.belsario.R;

/**
 * Pairing card with PIN entry pad, styleable
 *
 * Overrides the ClassicPairingCardFragment layout, but uses ClassicPairingCardFragment.java logic
 */
public class StyleablePairingCardFragment extends ClassicPairingCardFragment {

    /**
     * Only the layout changes; it must contain every view id ClassicPairingCardFragment looks up,
     * such as the ten number keys, both button containers, refresh_button and the instructions
     * text.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_styleable_pairing_card, container, false);
    }

}
