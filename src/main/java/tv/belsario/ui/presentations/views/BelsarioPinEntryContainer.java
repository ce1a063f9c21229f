/*
 * Collects a fixed-length PIN into a row of single-digit slots and reports it to a listener once
 * the last slot is filled. setPinLength builds the slots. inputValue and deleteValue move
 * mChildIndex forward and back, and updateFocus then focuses only the slot at mChildIndex, or no
 * slot once all are filled. The listener should be set before the final digit arrives, since
 * inputValue calls it on that digit.
 */
package tv.belsario.ui.presentations.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import tv.belsario.utils.Logger;

/**
 * A horizontal row of BelsarioPinEntryView slots, one per digit. mChildIndex is the next slot to
 * fill. It stays between 0 and getChildCount().
 */
public class BelsarioPinEntryContainer extends LinearLayout {

    private static final String LOG_TAG = BelsarioPinEntryContainer.class.getSimpleName();
    private EntryCompleteListener mListener;
    private int mChildIndex = 0;

    public BelsarioPinEntryContainer(Context context) {
        super(context);
        init();
    }

    public BelsarioPinEntryContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsarioPinEntryContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BelsarioPinEntryContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // Only the layout editor preview gets four placeholder slots; at runtime the slots come
        // from setPinLength.
        if (isInEditMode()) {
            for (int i = 0; i < 4; i++) {
                addPinView();
            }
        }
    }

    public void setOnEntryCompletedListener(EntryCompleteListener listener) {
        this.mListener = listener;
    }

    /**
     * Appends length slots to any already present; a zero or negative length adds none and leaves
     * focus unchanged.
     */
    public void setPinLength(int length) {
        for (int i = 0; i < length; i++) {
            addPinView();
        }
        if (length > 0) {
            updateFocus();
        }
    }

    /**
     * Enter a number into the pin
     * @param number
     */
    public void inputValue(int number) {
        Logger.v(LOG_TAG, "Input value | index: " + mChildIndex + "/" + getChildCount() );
        // Digits past the last slot are ignored. With four slots, input at index 3 fills slot 3,
        // moves the index to 4, clears all focus and fires the listener with the four-digit code.
        if (mChildIndex <= getChildCount() - 1) {
            getPinEntryView(mChildIndex).setText(String.valueOf(number));
            mChildIndex++;
            updateFocus();
            if (mChildIndex == getChildCount()) {
                Logger.v(LOG_TAG, "Submit! " + getPinCode());
                mListener.onPinEntryCompleted(getPinCode());
            }
        }
    }

    /**
     * Clear existing value of the pin
     */
    public void deleteValue() {
        Logger.v(LOG_TAG, "Delete value | index: " + mChildIndex + "/" + getChildCount() );
        // When every slot is full the index is 4 of 4, so this steps back to 3 and the next block
        // clears the last digit. At 0 the index stays put and slot 0 is cleared again.
        if (mChildIndex > 0 && mChildIndex <= getChildCount()) {
            mChildIndex--;
        }
        if (mChildIndex >= 0 && mChildIndex <= getChildCount() - 1) {
            getPinEntryView(mChildIndex).clear();
        }
        updateFocus();
    }

    /**
     * Returns the code entered
     * @return
     */
    public String getPinCode() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++) {
            builder.append(getPinEntryView(i).getText());
        }
        return builder.toString();
    }

    /**
     * Clears the entire pin and sets focus back to first
     */
    public void clearAll() {
        for (int i = 0; i < getChildCount(); i++) {
            getPinEntryView(i).clear();
            getPinEntryView(i).removeFocus();
        }
        // Reset after clearing so that the next inputValue writes to the first slot.
        mChildIndex = 0;
        updateFocus();
    }

    private void addPinView() {
        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        BelsarioPinEntryView pinView = new BelsarioPinEntryView(getContext());
        pinView.setLayoutParams(childParams);
        addView(pinView);
    }

    private BelsarioPinEntryView getPinEntryView(int index) {
        return (BelsarioPinEntryView) getChildAt(index);
    }

    private void updateFocus() {
        clearChildFocus();
        // An index equal to the child count means the PIN is complete, so no slot gets focus.
        if (mChildIndex < getChildCount()) {
            getPinEntryView(mChildIndex).setFocus();
        }
    }

    private void clearChildFocus() {
        for (int i = 0; i < getChildCount(); i++) {
            getPinEntryView(i).removeFocus();
        }
    }

    /**
     * Notified when every digit of the pin has been entered
     */
    public interface EntryCompleteListener {
        void onPinEntryCompleted(String code);
    }
}
