/*
 * Runs the PIN entry screen used to pair with the selected device: a ten-digit keypad, optional
 * left and right buttons, a PIN display and an instruction line. onViewCreated builds the retry
 * text, instructions, PIN view and keypad, in that order. Every key shares one click listener,
 * which maps view ids to the protected digit, left and right hooks. A finished PIN reaches the
 * card controller through submitPinCode, and the controller answers through the View methods that
 * change the message or reset the entry. Subclasses swap widgets by overriding the create methods
 * and hooks.
 */
package tv.belsario.ui.presentations.cards.implementations.pairing;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioImageButton;
import tv.belsario.ui.presentations.views.BelsarioPinEntryContainer;
import tv.belsario.utils.Logger;

/**
 * Pairing card with PIN entry pad
 */
public class ClassicPairingCardFragment extends BaseFragment<PairingCardContract.Controller> implements PairingCardContract.View {
    private static final String LOG_TAG = ClassicPairingCardFragment.class.getSimpleName();
    /**
     * Bundle key under which the entered digits are saved as a char array and read back on
     * restore.
     */
    private static final String PIN_CODE = "pin_code";
    private String mInstructionText;
    private String mRetryEntryText;
    private BelsarioPinEntryContainer mPinEntryContainer;
    private TextView mInstructions;
    private View mLeftPinCodeButton;
    private View mRightPinCodeButton;

    // Takes no args
    public static ClassicPairingCardFragment newInstance() {
        return new ClassicPairingCardFragment();
    }

    public static ClassicPairingCardFragment newInstance(Bundle args) {
        ClassicPairingCardFragment fragment = new ClassicPairingCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment object, and so its fields, survive configuration changes, but the view is
        // still rebuilt, so the entered digits go through the saved-state bundle.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_tv_pairing_entry, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built up front so resetPINWithReenterMessage can show it later without another device
        // lookup; with the defaults it is formatted with "4" and "TV".
        String retryText = String.format(
                getResources().getString(R.string.vzb_pin_entry_error_instructions),
                String.valueOf(getPairingCodeLength()),
                getSelectedDeviceName());
        setRetryEntryText(retryText);

        setUpInstructionView(view);
        setUpPinCodeView(view);
        setUpPinCodeKeyboard(view);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // attempt to restore previous code, if it exists
        if (savedInstanceState != null) {
            char[] code = savedInstanceState.getCharArray(PIN_CODE);
            if (code != null) {
                // onViewStateRestored runs after onViewCreated, so the PIN view already exists
                // when the digits are replayed into it.
                restorePinCode(code);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Subclasses must return a non-null string here, because toCharArray is called on it
        // directly.
        String code = getEnteredPinCode();
        outState.putCharArray(PIN_CODE, code.toCharArray());
    }

    // PIN code layout setup

    private void setUpPinCodeView(@NonNull View view) {
        View pinCodeView = createPinCodeView(view);
        // A subclass may return null for no PIN view; then nothing is added to the container.
        if (null != pinCodeView) {
            pinCodeView.setId(R.id.vzb_pairingCode_pinEntryCode);
            FrameLayout pinCodeContainer = view.findViewById(R.id.vzb_pairingCode_pairingCodeContainer);
            pinCodeContainer.addView(pinCodeView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }
    }

    @Nullable
    protected View createPinCodeView(@NonNull View view) {
        // Sets the field that getEnteredPinCode, clearEnteredPinCode, onPinNumberButtonClicked and
        // onRightPinButtonClicked use, so a subclass that builds a different view must override
        // all four.
        mPinEntryContainer = new BelsarioPinEntryContainer(view.getContext());
        // The listener is a field initializer, so it is already set when the view is built, even
        // though it is declared further down.
        mPinEntryContainer.setOnEntryCompletedListener(mEntryCompleteListener);
        mPinEntryContainer.setPinLength(getPairingCodeLength());
        return mPinEntryContainer;
    }

    private void setUpPinCodeKeyboard(@NonNull View view) {
        Button numOne = view.findViewById(R.id.pinNumOne);
        Button numTwo = view.findViewById(R.id.pinNumTwo);
        Button numThree = view.findViewById(R.id.pinNumThree);
        Button numFour = view.findViewById(R.id.pinNumFour);
        Button numFive = view.findViewById(R.id.pinNumFive);
        Button numSix = view.findViewById(R.id.pinNumSix);
        Button numSeven = view.findViewById(R.id.pinNumSeven);
        Button numEight = view.findViewById(R.id.pinNumEight);
        Button numNine = view.findViewById(R.id.pinNumNine);
        Button numZero = view.findViewById(R.id.pinNumZero);

        // The ten digit keys share one listener, which tells them apart by their layout ids.
        View[] numberPadKeys = new View[] {
                numOne, numTwo, numThree, numFour, numFive,
                numSix, numSeven, numEight, numNine, numZero
        };

        for (View button : numberPadKeys) {
            button.setHapticFeedbackEnabled(true);
            button.setOnClickListener(numberPadClickListener);
        }

        mLeftPinCodeButton = createLeftPinButton();
        if (null != mLeftPinCodeButton) {

            // The fixed id is what lets the shared click listener route this button to
            // onLeftPinButtonClicked.
            mLeftPinCodeButton.setId(R.id.vzb_pairingCode_pinCodeLeftButton);
            mLeftPinCodeButton.setHapticFeedbackEnabled(true);
            mLeftPinCodeButton.setOnClickListener(numberPadClickListener);

            ViewGroup leftButtonContainer = view.findViewById(R.id.pinButtonLeftContainer);
            leftButtonContainer.addView(mLeftPinCodeButton, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        mRightPinCodeButton = createRightPinButton();
        if (null != mRightPinCodeButton) {
            // The fixed id is what lets the shared click listener route this button to
            // onRightPinButtonClicked.
            mRightPinCodeButton.setId(R.id.vzb_pairingCode_pinCodeRightButton);
            mRightPinCodeButton.setHapticFeedbackEnabled(true);
            mRightPinCodeButton.setOnClickListener(numberPadClickListener);

            ViewGroup rightButtonContainer = view.findViewById(R.id.pinButtonRightContainer);
            rightButtonContainer.addView(mRightPinCodeButton, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        Button refreshButton = view.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRefreshPairing();
            }
        });
    }

    @Nullable
    protected View createLeftPinButton() {
        // No left button by default; returning null skips that whole block in
        // setUpPinCodeKeyboard.
        return null;
    }

    @Nullable
    protected View createRightPinButton() {
        // By default the right slot holds a delete button, handled by onRightPinButtonClicked.
        return new BelsarioImageButton(getContext(), null, R.attr.vzb_pairingScreen_numPadDeleteButtonStyle);
    }

    /* Instructions */

    protected void setUpInstructionView(@NonNull View view) {
        // The format string gets the PIN length and the device name, for example "6" and the
        // device type's name, or "4" and "TV" when no device is selected.
        mInstructionText = String.format(
                getResources().getString(R.string.vzb_pin_entry_instructions),
                String.valueOf(getPairingCodeLength()),
                getSelectedDeviceName());

        mInstructions = view.findViewById(R.id.vzb_pairingCode_pinCodeInstructions);
        mInstructions.setText(mInstructionText);
    }

    protected void setRetryEntryText(String text) {
        mRetryEntryText = text;
    }

    private String getSelectedDeviceName() {
        // Fallback name when no device is selected.
        String deviceName = "TV";
        DeviceInstance currentDevice = getSelectedDevice();
        if (null != currentDevice) {
            DeviceType currentDeviceType = currentDevice.getDeviceType();
            deviceName = currentDeviceType.getDeviceName();
        }
        return deviceName;
    }

    private int getPairingCodeLength() {
        // Falls back to 4 digits when there is no selected device or it has no controller;
        // otherwise the controller sets the length the PIN view expects.
        int pairingDigits = 4;
        DeviceInstance currentDevice = getSelectedDevice();
        if (null != currentDevice) {
            DeviceController deviceController = currentDevice.mDeviceController;
            if (null != deviceController) {
                pairingDigits = deviceController.getNumberOfPairingDigits();
            }
        }
        return pairingDigits;
    }

    protected String getEnteredPinCode() {
        return mPinEntryContainer.getPinCode();
    }

    protected void clearEnteredPinCode() {
        mPinEntryContainer.clearAll();
    }

    /* Event Handlers */

    @Override
    public void setMessage(String message) {
        mInstructions.setText(message);
    }

    @Override
    public void resetPINWithReenterMessage() {
        // Shows the retry text built in onViewCreated.
        resetPINWithMessage(mRetryEntryText);
    }

    @Override
    public void resetPINWithMessage(String message) {
        clearEnteredPinCode();
        setMessage(message);
    }

    @Override
    public void confirmPINAccepted() {
        // A fixed string, not taken from resources.
        mInstructions.setText("Confirmed!");
    }

    protected void submitPinCode(String code) {
        PairingCardContract.Controller controller = getCardController();
        // With no controller attached, the PIN is quietly dropped.
        if (null != controller) {
            controller.userEnteredPIN(code);
        }
    }

    private void doRefreshPairing() {
        PairingCardContract.Controller controller = getCardController();
        // With no controller attached, the refresh tap does nothing.
        if (null != controller) {
            controller.userRequestedRefresh();
        }
    }

    protected void onPinNumberButtonClicked(int num) {
        Logger.d(LOG_TAG,"onPinNumberButtonClicked("+num+")");
        // Each digit passes through here, whether from a key press or from restorePinCode.
        mPinEntryContainer.inputValue(num);
    }

    protected void onLeftPinButtonClicked() {
    }

    protected void onRightPinButtonClicked() {
        // By default the right button deletes the last digit.
        mPinEntryContainer.deleteValue();
    }

    /* Keep track of PIN code on device rotation */

    private void restorePinCode(char[] code) {
        Log.d(LOG_TAG, "restorePinCode() code: " + String.valueOf(code));

        // Clearing first keeps the replayed digits from being added to whatever is already shown.
        clearEnteredPinCode();
        for(char c : code) {
            try {
                int num = Integer.parseInt(String.valueOf(c));
                // Replaying through the click hook means subclass overrides handle restored digits
                // too.
                onPinNumberButtonClicked(num);
            } catch (NumberFormatException e) {
                Log.d(LOG_TAG, "restorePinCode() NumberFormatException, trying to parse: " + c);
                // Stops at the first non-digit, so a saved "12a4" restores only "12".
                break;
            }
        }
    }

    /* LISTENERS */

    private View.OnClickListener numberPadClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick (View view){
                    // An id that matches none of the branches is ignored, apart from the haptic
                    // tap.
                    int viewId = view.getId();
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                    if (viewId == R.id.pinNumOne) {
                        onPinNumberButtonClicked(1);
                    } else if (viewId == R.id.pinNumTwo) {
                        onPinNumberButtonClicked(2);
                    } else if (viewId == R.id.pinNumThree) {
                        onPinNumberButtonClicked(3);
                    } else if (viewId == R.id.pinNumFour) {
                        onPinNumberButtonClicked(4);
                    } else if (viewId == R.id.pinNumFive) {
                        onPinNumberButtonClicked(5);
                    } else if (viewId == R.id.pinNumSix) {
                        onPinNumberButtonClicked(6);
                    } else if (viewId == R.id.pinNumSeven) {
                        onPinNumberButtonClicked(7);
                    } else if (viewId == R.id.pinNumEight) {
                        onPinNumberButtonClicked(8);
                    } else if (viewId == R.id.pinNumNine) {
                        onPinNumberButtonClicked(9);
                    } else if (viewId == R.id.pinNumZero) {
                        onPinNumberButtonClicked(0);
                    } else if (viewId == R.id.vzb_pairingCode_pinCodeLeftButton) {
                        onLeftPinButtonClicked();
                    } else if (viewId == R.id.vzb_pairingCode_pinCodeRightButton) {
                        onRightPinButtonClicked();
                    }
                }
            };

    /**
     * Registered on the PIN container in createPinCodeView; when the container reports a finished
     * entry, the PIN goes to the controller through submitPinCode.
     */
    final BelsarioPinEntryContainer.EntryCompleteListener mEntryCompleteListener =
            new BelsarioPinEntryContainer.EntryCompleteListener() {
                @Override
                public void onPinEntryCompleted(String pin) {
                    submitPinCode(pin);
                }
            };

}
