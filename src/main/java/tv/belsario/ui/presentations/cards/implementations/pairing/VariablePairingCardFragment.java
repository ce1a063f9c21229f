/*
 * Pairing card that shows typed digits in a plain text view instead of the PIN container, with
 * delete on the left and submit on the right. The PIN is sent only when submit is pressed. It
 * never creates the parent's container, so it overrides every parent method that uses one.
 */
package tv.belsario.ui.presentations.cards.implementations.pairing;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.ui.presentations.views.BelsarioButton;
import tv.belsario.ui.presentations.views.BelsarioImageButton;
import tv.belsario.ui.presentations.views.BelsarioTextView;

public class VariablePairingCardFragment extends StyleablePairingCardFragment {

    private TextView mPinEntryTextView;

    @Override
    protected void setUpInstructionView(@NonNull View view) {
        super.setUpInstructionView(view);
        // Replaces the formatted instruction text from the parent with a fixed message.
        setMessage("Please enter the code displayed on your TV");
    }

    @Override
    protected View createPinCodeView(@NonNull View view) {
        // No BelsarioPinEntryContainer is created here, so every method that uses it in the parent
        // is overridden below.
        mPinEntryTextView =  new BelsarioTextView(view.getContext(), null, R.attr.vzb_pairingScreen_pinNumberStyle);
        // The "-" hint shows only while no digits are entered.
        mPinEntryTextView.setHint("-");
        mPinEntryTextView.setText("");
        return mPinEntryTextView;
    }

    @Nullable
    @Override
    protected View createLeftPinButton() {
        return new BelsarioImageButton(getContext(), null, R.attr.vzb_pairingScreen_numPadDeleteButtonStyle);
    }

    @Nullable
    @Override
    protected View createRightPinButton() {
        return new BelsarioButton(getContext(), null, R.attr.vzb_pairingScreen_numPadSubmitButtonStyle);
    }

    @Override
    protected String getEnteredPinCode() {
        CharSequence pinCode = mPinEntryTextView.getText();
        // Null or empty text becomes "", so appending and saving state always get a string.
        return TextUtils.isEmpty(pinCode) ? "" : pinCode.toString();
    }

    @Override
    protected void clearEnteredPinCode() {
        mPinEntryTextView.setText("");
    }

    @Override
    public void resetPINWithReenterMessage() {
        resetPINWithMessage("Please re-enter the code displayed on your TV");
    }

    @Override
    public void resetPINWithMessage(String message) {
        clearEnteredPinCode();
        setMessage(message);
    }

    @Override
    protected void onPinNumberButtonClicked(int num) {
        // Appends with no length check, for example "12" plus 3 gives "123".
        String pinCode = getEnteredPinCode() + num;
        mPinEntryTextView.setText(pinCode);
    }

    @Override
    protected void onLeftPinButtonClicked() {
        String pinCode = getEnteredPinCode();
        // Removes the last character, so "123" becomes "12"; an empty entry stays empty.
        pinCode = pinCode.length() > 0 ? pinCode.substring(0, pinCode.length() - 1) : "";
        mPinEntryTextView.setText(pinCode);
    }

    @Override
    protected void onRightPinButtonClicked() {
        String pinCode = getEnteredPinCode();
        // Submits whatever is typed, even an empty or short code.
        submitPinCode(pinCode);
    }
}
