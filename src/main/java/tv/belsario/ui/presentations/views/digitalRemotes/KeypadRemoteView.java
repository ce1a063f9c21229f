/*
 * Vertical remote-control view that stacks a numeric keypad above an OK button and turns taps into
 * key codes for a device. The constructor inflates and wires the keypad, adds the OK controls,
 * then reads theme attributes for spacing, button height and aspect ratio. onMeasure uses those
 * values to size the keypad so it fits above the OK row. Digit, delete and OK taps all end in
 * sendKeyCode, which hands the code to the sender given through setKeycodeSender and only logs the
 * outcome. With no sender set, taps are logged and dropped.
 */
package tv.belsario.ui.presentations.views.digitalRemotes;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import tv.belsario.R;
import tv.belsario.model.controllers.KeyCode;
import tv.belsario.ui.presentations.views.ActionControlsView;
import tv.belsario.ui.presentations.views.SpacedLinearLayout;
import tv.belsario.ui.presentations.views.BelsarioImageButton;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class KeypadRemoteView extends SpacedLinearLayout {

    /**
     * Resolved from the runtime class, so a subclass logs under its own name.
     */
    protected final String LOG_TAG = getClass().getSimpleName();

    /**
     * Rows of buttons in the keypad layout; onMeasure multiplies the desired button height by this
     * to get the keypad's preferred height.
     */
    private static final int NUMBER_OF_KEYPAD_ROWS = 4;

    private final View keypadView;
    private final ActionControlsView actionControlsView;

    /**
     * Floor for the OK row's height in onMeasure, loaded from a dimension resource at the end of
     * the constructor.
     */
    private int okButtonMinHeight;
    /**
     * Gap between the keypad and the OK row used in the height arithmetic; stays 0 unless the
     * styled attributes carry vzb_childSpacing.
     */
    private int childSpacing;
    /**
     * Preferred height of one keypad row; stays 0 when the attribute is absent, which makes the
     * preferred keypad height 0.
     */
    private int keypadButtonDesiredHeight;
    /**
     * Width divided by height of the keypad; stays 0 when absent, which measures the keypad 0
     * wide.
     */
    private float keypadAspectRatio;

    /**
     * Null until setKeycodeSender is called; sendKeyCode checks it on every tap.
     */
    private KeycodeSender sender;

    public KeypadRemoteView(Context context) {
        this(context, null);
    }

    public KeypadRemoteView(Context context, @Nullable AttributeSet attrs) {
        // Passes the view's style attribute as the default, so themed values apply when the XML
        // sets none.
        this(context, attrs, R.attr.vzb_keypadRemoteViewStyle);
	}

    public KeypadRemoteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(LinearLayoutCompat.VERTICAL);

        //
        // Inflate and add the layout of keypad view
        //
        keypadView = LayoutInflater.from(context).inflate(R.layout.vzb_layout_keypad_remote_view_numpad, this, false);

        // The keypad was inflated without attaching, so it is added here with parameters that
        // center it horizontally.
        LinearLayoutCompat.LayoutParams keypadLayoutParams = new LinearLayoutCompat.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        keypadLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(keypadView, keypadLayoutParams);

        // Relies on keypadClickListener already existing; Java runs field initializers right after
        // the super constructor call, before this line.
        setupKeypad(keypadView);

        //
        // Setup the action controls sub-view - OK button
        //
        actionControlsView = new ActionControlsView(context);
        actionControlsView.setLayoutOption(ActionControlsView.LAYOUT_OPTION_CONFIRM_ACTION);
        actionControlsView.getConfirmActionButton().setText(R.string.vzb_keypad_remote_ok_text);

        // The OK button sends KEY_CODE_SELECT through the same path as the digits.
        actionControlsView.getConfirmActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectButtonPressed();
            }
        });

        LinearLayoutCompat.LayoutParams actionControlsLayoutParams = new LinearLayoutCompat.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionControlsLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(actionControlsView, actionControlsLayoutParams);

        // Fills the sizing fields that onMeasure reads, resolving the XML attributes first and
        // then the defStyleAttr style.
        applyAttributeSet(context, attrs, defStyleAttr);

        // The int cast truncates, so 47.6 px becomes 47.
        okButtonMinHeight = (int) getResources().getDimension(R.dimen.vzb_keypad_remote_view_ok_button_min_height);
	}

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr) {

        //
        // Collect common attributes from parent's definition
        //
        Resources.Theme theme = context.getTheme();

        // Reads the shared spacing styleable so this view picks up the same vzb_childSpacing
        // attribute.
        TypedArray spacedLinearLayoutAttributes = theme.obtainStyledAttributes(attrs, R.styleable.VZBSpacedLinearLayout, defStyleAttr, 0);

        if (spacedLinearLayoutAttributes.hasValue(R.styleable.VZBSpacedLinearLayout_vzb_childSpacing)) {

            // Default to standard overlay spacing
            int defaultChildSpacing = (int)getResources().getDimension(R.dimen.vzb_overlayContentLayout_childSpacing);

            // Reached only when the attribute is present; when it is absent, childSpacing keeps 0.
            childSpacing = (int)spacedLinearLayoutAttributes.getDimension(R.styleable.VZBSpacedLinearLayout_vzb_childSpacing, defaultChildSpacing);
        }

        // Each TypedArray is recycled after use and before the next one is obtained.
        spacedLinearLayoutAttributes.recycle();

        //
        // Collect local attributes
        //
        TypedArray keypadRemoteViewAttributes = theme.obtainStyledAttributes(attrs, R.styleable.VZBKeypadRemoteView, defStyleAttr, 0);

        if (keypadRemoteViewAttributes.hasValue(R.styleable.VZBKeypadRemoteView_vzb_keypadButtonDesiredHeight)) {
            // Truncated to whole pixels by the int cast.
            keypadButtonDesiredHeight = (int)keypadRemoteViewAttributes.getDimension(R.styleable.VZBKeypadRemoteView_vzb_keypadButtonDesiredHeight, 0f);
        }

        if (keypadRemoteViewAttributes.hasValue(R.styleable.VZBKeypadRemoteView_vzb_keypadAspectRatio)) {
            keypadAspectRatio = keypadRemoteViewAttributes.getFloat(R.styleable.VZBKeypadRemoteView_vzb_keypadAspectRatio, 0f);
        }

        keypadRemoteViewAttributes.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass pass measures both children first, which supplies the OK row's natural
        // height read below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // If either child is missing, the superclass measurement is left in place.
        if (null == keypadView || null == actionControlsView) {
            return;
        }

        //
        // Determine how much vertical space is available - there are a few things that dictate this:
        // parent's measure spec provided height
        // okButtonMinHeight
        //
        // Also, since we will be scaling the keypad such that its buttons are no bigger than a pre-defined height
        // we can also use it to figure out how much vertical space we need
        //
        int actionControlsViewHeight = actionControlsView.getMeasuredHeight();
        // The OK row gets at least okButtonMinHeight.
        if (actionControlsViewHeight < okButtonMinHeight) {
            actionControlsViewHeight = okButtonMinHeight;
        }

        int heightGivenByParent = MeasureSpec.getSize(heightMeasureSpec);
        // Room left for the keypad. For example, a parent height of 1000, an OK row of 120 and a
        // spacing of 24 leave 856.
        int keypadMaxHeightAllowedByParent = heightGivenByParent - (actionControlsViewHeight + childSpacing);

        int keypadHeightBasedOnCumulativeHeightOfButtons = keypadButtonDesiredHeight * NUMBER_OF_KEYPAD_ROWS;

        // The keypad takes the smaller of the room left and its preferred height. With a desired
        // row height of 150, the preference is 600, so 600 wins over 856.
        int keypadHeight = Math.min(keypadMaxHeightAllowedByParent, keypadHeightBasedOnCumulativeHeightOfButtons);

        //
        // Now determine the keypad width but bound that by the parent width
        //
        int widthGivenByParent = MeasureSpec.getSize(widthMeasureSpec);
        // Width follows from height by the aspect ratio: 600 at ratio 0.75 gives 450.
        int keypadWidth = (int)(keypadHeight * keypadAspectRatio);

        // When the keypad is too wide for the parent, width is clamped and height recomputed from
        // the ratio. For example, a parent 400 wide gives 400 by 533, keeping the 0.75 ratio.
        if (keypadWidth > widthGivenByParent) {
            keypadWidth = widthGivenByParent;
            keypadHeight = (int)(keypadWidth / keypadAspectRatio);
        }

        //
        // Now measure keypad and the action controls start with exact size
        //
        int keypadWidthMSpec = MeasureSpec.makeMeasureSpec(keypadWidth, MeasureSpec.EXACTLY);
        int keypadHeightMSpec = MeasureSpec.makeMeasureSpec(keypadHeight, MeasureSpec.EXACTLY);

        keypadView.measure(keypadWidthMSpec, keypadHeightMSpec);

        // The OK row is forced to the keypad's width so the two line up, and to the height chosen
        // above.
        int actionControlsWidthMSpec = MeasureSpec.makeMeasureSpec(keypadWidth, MeasureSpec.EXACTLY);
        int actionControlsHeightMSpec = MeasureSpec.makeMeasureSpec(actionControlsViewHeight, MeasureSpec.EXACTLY);

        actionControlsView.measure(actionControlsWidthMSpec, actionControlsHeightMSpec);

        // Reported height is keypad plus gap plus OK row, 600 + 24 + 120 = 744 in the example; the
        // reported width is the parent's spec size, not the keypad width.
        int totalHeight = keypadHeight + childSpacing + actionControlsViewHeight;
        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(totalWidth, totalHeight);
    }

    /**
     * Looks up the ten digit buttons and gives each haptic feedback and the shared listener. Every
     * id must exist in the inflated layout, or the loop throws a NullPointerException.
     */
    @SuppressWarnings({"unused"})
    private void setupKeypad(@NonNull View keypadView) {
        Button numOne = (Button) keypadView.findViewById(R.id.pinNumOne);
        Button numTwo = (Button) keypadView.findViewById(R.id.pinNumTwo);
        Button numThree = (Button) keypadView.findViewById(R.id.pinNumThree);
        Button numFour = (Button) keypadView.findViewById(R.id.pinNumFour);
        Button numFive = (Button) keypadView.findViewById(R.id.pinNumFive);
        Button numSix = (Button) keypadView.findViewById(R.id.pinNumSix);
        Button numSeven = (Button) keypadView.findViewById(R.id.pinNumSeven);
        Button numEight = (Button) keypadView.findViewById(R.id.pinNumEight);
        Button numNine = (Button) keypadView.findViewById(R.id.pinNumNine);
        Button numZero = (Button) keypadView.findViewById(R.id.pinNumZero);
        View[] numberPadKeys = {numOne, numTwo, numThree, numFour, numFive, numSix, numSeven, numEight, numNine, numZero};

        for (View button : numberPadKeys) {
            button.setHapticFeedbackEnabled(true);
            button.setOnClickListener(keypadClickListener);
        }

        // setup pin code right button
        View mRightPinCodeButton = new BelsarioImageButton(getContext(), null, R.attr.vzb_keypadRemoteView_numPadDeleteButtonStyle);
        // The delete button is built in code from its style attribute and given an id, so the
        // shared listener can route it to backspace.
        if (null != mRightPinCodeButton) {
            mRightPinCodeButton.setId(R.id.vzb_pairingCode_pinCodeRightButton);
            mRightPinCodeButton.setHapticFeedbackEnabled(true);
            mRightPinCodeButton.setOnClickListener(keypadClickListener);

            ViewGroup rightButtonContainer = keypadView.findViewById(R.id.pinButtonRightContainer);
            // Fills the container reserved for it in the layout; that container id must exist in
            // the inflated layout.
            rightButtonContainer.addView(mRightPinCodeButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * Routes taps by view id: digits go to their key codes and the delete button goes to
     * backspace. Any other id gets haptic feedback and nothing else.
     */
    private final OnClickListener keypadClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();


            // Feedback comes before routing, so every tap is felt even when no key is sent.
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

            if (id == R.id.pinNumOne) {
                onPinNumberButtonClicked(KeyCode.KEY_CODE_1);
            } else if (id == R.id.pinNumTwo) {
                onPinNumberButtonClicked(KeyCode.KEY_CODE_2);
            } else if (id == R.id.pinNumThree) {
                onPinNumberButtonClicked(KeyCode.KEY_CODE_3);
            } else if (id == R.id.pinNumFour) {
                onPinNumberButtonClicked(KeyCode.KEY_CODE_4);
            } else if (id == R.id.pinNumFive) {
                onPinNumberButtonClicked(KeyCode.KEY_CODE_5);
            } else if (id == R.id.pinNumSix) {
                onPinNumberButtonClicked(KeyCode.KEY_CODE_6);
            } else if (id == R.id.pinNumSeven) {
                onPinNumberButtonClicked(KeyCode.KEY_CODE_7);
            } else if (id == R.id.pinNumEight) {
                onPinNumberButtonClicked(KeyCode.KEY_CODE_8);
            } else if (id == R.id.pinNumNine) {
                onPinNumberButtonClicked(KeyCode.KEY_CODE_9);
            } else if (id == R.id.pinNumZero) {
                onPinNumberButtonClicked(KeyCode.KEY_CODE_0);
            } else if (id == R.id.vzb_pairingCode_pinCodeRightButton) {
                onRightPinButtonClicked();
            }
        }
    };

    /**
     * Protected so a subclass can change what a digit does; the default logs the key and sends it.
     */
    protected void onPinNumberButtonClicked(KeyCode keyCode) {
        Logger.d(LOG_TAG, "send key = " + keyCode);
        sendKeyCode(keyCode);
    }

    protected void onRightPinButtonClicked() {
        Logger.d(LOG_TAG, "send key = " + KeyCode.KEY_CODE_BACKSPACE);
        sendKeyCode(KeyCode.KEY_CODE_BACKSPACE);
    }

    private void onSelectButtonPressed() {
        sendKeyCode(KeyCode.KEY_CODE_SELECT);
    }

    /**
     * Can be replaced or set to null at any time; each tap uses whatever sender is current.
     */
    public void setKeycodeSender(KeycodeSender keycodeSender) {
        sender = keycodeSender;
    }

    private void sendKeyCode(KeyCode keyCode) {
        if (null != sender) {
            // The callback only logs success or failure; the view itself does not change either
            // way.
            sender.sendKeycode(keyCode, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    Logger.i(LOG_TAG, "Sent keycode = " + keyCode);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "Failed to send keycode = " + keyCode);
                }
            });
        } else {
            Logger.w(LOG_TAG, "Sender not provided");
        }
    }
}
