/*
 * Shows a two-page first-time help card. Page one has a next button, and page two shows supported
 * devices and a finish button that tells the controller the user is done. mCurrentPage tracks the
 * visible page, is saved with the instance state, and is restored in setUpViews so a recreated
 * fragment reopens the same page. While page two is showing, the back key returns to page one
 * instead of leaving the card.
 */
package tv.belsario.ui.presentations.cards.implementations.firstTimeHelp;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioTVBundle;

public class ClassicFirstTimeHelpCardFragment extends BaseFragment<FirstTimeCardContract.Controller> implements View.OnClickListener, FirstTimeCardContract.View {

	public static final String LOG_TAG = ClassicFirstTimeHelpCardFragment.class
			.getSimpleName();
	public static final String CURRENT_PAGE = "current_page";
	protected ViewGroup mPageOne, mPageTwo;
	/**
	 * Set to 1 or 2 by displayPageOne or displayPageTwo. It holds 0 only before setUpViews first
	 * picks a page.
	 */
	protected int mCurrentPage;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.vzb_fragment_first_time_help, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setUpViews(view, savedInstanceState);
	}

	protected void setUpViews(View view, Bundle savedInstanceState) {
		mPageOne = view
				.findViewById(R.id.vzb_welcomePage1_rootView);
		mPageTwo = view
				.findViewById(R.id.vzb_welcomePage2_rootView);

		BelsarioTVBundle pageOneTV = mPageOne
				.findViewById(R.id.vzb_welcomePage1_televisionView);

		BelsarioTVBundle pageTwoTV = mPageTwo
				.findViewById(R.id.vzb_welcomePage2_televisionView);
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
		// A fresh card has mCurrentPage 0, and the default branch treats that as page one. A saved
		// 2 reopens page two, and any other saved value also falls back to page one.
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

	/**
	 * Saving the page index is what lets setUpViews restore it after the fragment is recreated.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(CURRENT_PAGE, mCurrentPage);
	}

	protected void displayPageOne() {
		mCurrentPage = 1;
		mPageOne.setVisibility(View.VISIBLE);
		mPageTwo.setVisibility(View.GONE);
		// Page one turns off touch-mode focus and removes the key listener, so the back key gets
		// its default handling there.
		getView().setFocusableInTouchMode(false);
		getView().setOnKeyListener(null);
	}

	protected void displayPageTwo() {
		mCurrentPage = 2;
		mPageOne.setVisibility(View.GONE);
		mPageTwo.setVisibility(View.VISIBLE);
		// Making the root focusable in touch mode lets it take focus and receive the back key
		// handled by backButtonListener.
		getView().setFocusableInTouchMode(true);
		getView().setOnKeyListener(backButtonListener);
	}

	public void onClick(View view) {
		// Both buttons share this listener, so the view id decides whether to advance to page two
		// or finish the card.
		int id = view.getId();
		if (id == R.id.vzb_welcomePage1_nextButton) {
			displayPageTwo();
		} else if (id == R.id.vzb_welcomePage2_finishButton) {
			onComplete();
		}
	}

	private void onComplete() {
		FirstTimeCardContract.Controller controller = getCardController();
		if (null != controller) {
			controller.userDidCompleteFirstTimeView();
		}
	}

	View.OnKeyListener backButtonListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Consumes back on page two by returning to page one. Because displayPageOne removes
			// this listener, later back events are not caught here. Other keys return false and
			// pass on.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				displayPageOne();
				return true;
			} else {
				return false;
			}
		}
	};

}
