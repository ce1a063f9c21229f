/*
 * Variant of the classic first-time help card that inflates a styleable layout and looks up its
 * television views as the styleable type. It keeps the parent's paging, click handling, back-key
 * handling and saved page index. The inherited onViewCreated calls this setUpViews override, so
 * the parent's page logic still drives the card.
 */
package tv.belsario.ui.presentations.cards.implementations.firstTimeHelp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.ui.presentations.views.StyleableBelsarioTVBundle;

public class StyleableFirstTimeHelpCardFragment extends ClassicFirstTimeHelpCardFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_styleable_first_time_help, container, false);
    }

    /**
     * Repeats the parent's steps instead of calling super, so the styleable layout must contain
     * the same view ids as the classic one. Restoring the saved page and defaulting to page one
     * behave exactly as in the parent.
     */
    @Override
    protected void setUpViews(View view, Bundle savedInstanceState) {
        mPageOne = view
                .findViewById(R.id.vzb_welcomePage1_rootView);
        mPageTwo = view
                .findViewById(R.id.vzb_welcomePage2_rootView);

        StyleableBelsarioTVBundle pageOneTV = mPageOne
                .findViewById(R.id.vzb_welcomePage1_televisionView);

        StyleableBelsarioTVBundle pageTwoTV = mPageTwo
                .findViewById(R.id.vzb_welcomePage2_televisionView);
        // Only the second page's television lists supported devices; the first page's view is
        // looked up but not changed.
        pageTwoTV.showSupportedDevices();

        Button next = view.findViewById(R.id.vzb_welcomePage1_nextButton);
        next.setOnClickListener(this);
        Button finish = view.findViewById(R.id.vzb_welcomePage2_finishButton);
        finish.setOnClickListener(this);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CURRENT_PAGE)) {
                mCurrentPage = savedInstanceState.getInt(CURRENT_PAGE);
            }
        }
        switch (mCurrentPage) {
            case 1:
                displayPageOne();
                break;
            case 2:
                displayPageTwo();
                break;
            default:
                displayPageOne();
                break;
        }
    }
}
