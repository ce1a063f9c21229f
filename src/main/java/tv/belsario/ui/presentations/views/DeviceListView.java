/*
 * Builds the device picker: a header with title, subtitle and help button, optional dividers, a
 * ListView of screen devices, and a separate row for the local device. Styled attributes are first
 * read into fields, then used for padding, dividers and the themes of both kinds of row. The
 * list's adapter comes from ScreenDeviceListAdapterFactory, and callers feed it through
 * updateData. Clicks on list rows and on the local row both pass through isDeviceAlreadySelected
 * before reaching the single OnDeviceClickListener, so tapping the device that is already selected
 * does nothing. Methods that use mListAdapter depend on the constructor having run outside edit
 * mode.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.StyleRes;
import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.R;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.helpers.BackgroundStyleHelper;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters.AbstractScreenDeviceListAdapter;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters.ScreenDeviceListAdapterFactory;
import tv.belsario.utils.Logger;

/**
 * DeviceListView is a view that performs most of the device list logic, from wiring the its adapter
 * to responding to user events by consuming and propagating.
 */
public class DeviceListView extends RelativeLayout {

    /**
     * Tag for the "already selected" debug message.
     */
    private static final String LOG_TAG = DeviceListView.class.getSimpleName();

    private View mHeaderView;
    private View mHeaderTextContainer;
    private BelsarioTextView mTitleView;
    private BelsarioTextView mSubTitleView;
    private View mListHeaderDividerView;
    private ListView mListView;
    private View mListFooterDividerView;
    private ViewGroup mPhoneViewContainer;
    private DeviceListItemView mPhoneView;
    private Button mHelpButton;
    private AbstractScreenDeviceListAdapter mListAdapter;
    /**
     * Style for rows made by the list adapter; 0 when the attribute is absent.
     */
    private @StyleRes
    int mDeviceRowStyleRes;
    /**
     * Style for the local-device row and for the temporary row that getListViewItemHeight
     * measures; 0 when absent.
     */
    private @StyleRes
    int mPhoneRowStyleRes;
    /**
     * Used as both top and bottom padding of the header text container.
     */
    private float mHeaderPadding;
    private float subTitleHorizontalPadding;
    private float subTitleTopPadding;
    private float mListHeaderDividerPadding;
    private float mListFooterDividerPadding;
    private boolean mShowDeviceDivider;
    /**
     * Kept so showHeaderAndFooterBasedOnStyles can restore the dividers after
     * hideHeaderAndFooterDividers.
     */
    private boolean stylesAllowHeaderDivider;
    private boolean stylesAllowFooterDivider;
    private float helpButtonHorizontalPadding;
    /**
     * Only one listener is held; while it is null, clicks are ignored.
     */
    private OnDeviceClickListener mOnDeviceClickListener;

    public DeviceListView(Context context) {
        this(context, null);
    }

    public DeviceListView(Context context, AttributeSet attrs) {
        // Passing vzb_deviceListViewStyle as the default style attribute lets a theme style every
        // instance; the one-argument constructor also goes through here.
        this(context, attrs, R.attr.vzb_deviceListViewStyle);
    }

    public DeviceListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.vzb_view_device_list, this);
        mHeaderView = findViewById(R.id.deviceList_header);
        mHeaderTextContainer = findViewById(R.id.deviceList_header_text);
        mTitleView = findViewById(R.id.deviceList_title);
        mSubTitleView = findViewById(R.id.deviceList_subtitle);
        mListHeaderDividerView = findViewById(R.id.deviceList_header_divider);
        mListView = findViewById(R.id.deviceList_list);
        mListFooterDividerView = findViewById(R.id.deviceList_footer_divider);
        mHelpButton = findViewById(R.id.deviceList_help_button);

        // Set device item click listener on the list view
        mListView.setOnItemClickListener(mOnScreenDeviceClickedListener);

        // Read styled attributes before building the views that depend on them
        applyAttributeSet(context, attrs, defStyleAttr, 0);

        // Has to follow applyAttributeSet, because it reads mPhoneRowStyleRes.
        mPhoneView = new DeviceListItemView(new ContextThemeWrapper(context, mPhoneRowStyleRes));
        mPhoneView.setId(R.id.vzb_deviceList_phone);
        mPhoneView.setOnClickListener(mOnPhoneClickedListener);
        mPhoneViewContainer = findViewById(R.id.deviceList_phone_container);
        mPhoneViewContainer.addView(mPhoneView,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Finds the same view as mHeaderTextContainer.
        View headerTextContainer = findViewById(R.id.deviceList_header_text);
        // The int casts drop the fraction of each dimension, so 12.75px becomes 12.
        headerTextContainer.setPadding(0, (int) mHeaderPadding, 0, (int) mHeaderPadding);
        mSubTitleView.setPadding((int) subTitleHorizontalPadding, (int) subTitleTopPadding, (int) subTitleHorizontalPadding, 0);
        mHelpButton.setPadding((int) helpButtonHorizontalPadding, 0, (int) helpButtonHorizontalPadding, 0);
        mListHeaderDividerView.setPadding((int) mListHeaderDividerPadding, 0, (int) mListHeaderDividerPadding, 0);
        mListFooterDividerView.setPadding((int) mListFooterDividerPadding, 0, (int) mListFooterDividerPadding, 0);

        if (mShowDeviceDivider) {
            mListView.setDivider(createDivider());
            // The ListView draws the divider drawable in a 1-pixel band between rows.
            mListView.setDividerHeight(1);
        }

        // Return early in the layout editor, before the adapter is set up
        if (isInEditMode()) {
            // In the layout editor only a placeholder title is shown: mListAdapter stays null and
            // the local row gets no device.
            mTitleView.setText("Connect To");
            return;
        }

        // Apply a selector drawable containing pressed state
        BackgroundStyleHelper.applySelectorDrawableStateList(mListView, attrs, defStyleAttr, 0);

        // Prepare adapter to create views for screen devices to be listed in the ListView
        mListAdapter = ScreenDeviceListAdapterFactory.getAdapter(context, mListView,
                new ArrayList<>(), mDeviceRowStyleRes);
        mListView.setAdapter(mListAdapter);

        // Runs last so the local row is filled in once everything else is built.
        setPhoneViewDevice();
    }

    /**
     * Creates a thin black line drawable used as the divider between device rows.
     */
    private Drawable createDivider() {
        // A LINE shape draws only its stroke, so the 2-pixel black stroke is what shows.
        GradientDrawable div = new GradientDrawable();
        div.setShape(GradientDrawable.LINE);
        div.setColor(Color.BLACK);
        div.setStroke(2, Color.BLACK);
        return div;
    }

    /**
     * Applies the provided {@link AttributeSet} data to this view.
     */
    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final Resources.Theme theme = context.getTheme();
        final TypedArray attributes = theme.obtainStyledAttributes(attrs,
                R.styleable.VZBDeviceListView, defStyleAttr, defStyleRes);

        // Every attribute is guarded by hasValue, so an absent one leaves its field at 0 or false,
        // or leaves the view as inflated.
        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListTitleTextAppearance)) {
            TextViewCompat.setTextAppearance(mTitleView, attributes.getResourceId(R.styleable.VZBDeviceListView_vzb_deviceListTitleTextAppearance, 0));
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListTitleTypeface)) {
            final String fontName =
                    attributes.getString(R.styleable.VZBDeviceListView_vzb_deviceListTitleTypeface);
            // The font name goes to BelsarioTextView's own setTypeface(String).
            mTitleView.setTypeface(fontName);
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleTextAppearance)) {
            TextViewCompat.setTextAppearance(mSubTitleView, attributes.getResourceId(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleTextAppearance, 0));
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleTypeface)) {
            final String fontName =
                    attributes.getString(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleTypeface);
            mSubTitleView.setTypeface(fontName);
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleMaxLines)) {
            // The hasValue guard means the MAX_VALUE fallback is not reached.
            int maxLines = attributes.getInteger(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleMaxLines, Integer.MAX_VALUE);
            mSubTitleView.setMaxLines(maxLines);
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleHorizontalPadding)) {
            subTitleHorizontalPadding = attributes.getDimension(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleHorizontalPadding, 0);
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleTopPadding)) {
            subTitleTopPadding = attributes.getDimension(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleTopPadding, 0);
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_enableListHeaderDivider)) {
            stylesAllowHeaderDivider = attributes.getBoolean(R.styleable.VZBDeviceListView_vzb_enableListHeaderDivider, false);
            // Visibility is applied now and the flag stored for later; with no attribute, the
            // divider keeps its inflated visibility while the flag stays false.
            mListHeaderDividerView.setVisibility(stylesAllowHeaderDivider ? View.VISIBLE : View.GONE);
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_enableListFooterDivider)) {
            stylesAllowFooterDivider = attributes.getBoolean(R.styleable.VZBDeviceListView_vzb_enableListFooterDivider, false);
            mListFooterDividerView.setVisibility(stylesAllowFooterDivider ? View.VISIBLE : View.GONE);
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListRowStyle)) {
            mDeviceRowStyleRes = attributes.getResourceId(R.styleable.VZBDeviceListView_vzb_deviceListRowStyle, 0);
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_localDeviceRowStyle)) {
            mPhoneRowStyleRes = attributes.getResourceId(R.styleable.VZBDeviceListView_vzb_localDeviceRowStyle, 0);
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListHeaderPadding)) {
            mHeaderPadding = attributes.getDimension(R.styleable.VZBDeviceListView_vzb_deviceListHeaderPadding, 0);
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_listHeaderDividerPadding)) {
            mListHeaderDividerPadding = attributes.getDimension(R.styleable.VZBDeviceListView_vzb_listHeaderDividerPadding, 0);
        }
        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_listFooterDividerPadding)) {
            mListFooterDividerPadding = attributes.getDimension(R.styleable.VZBDeviceListView_vzb_listFooterDividerPadding, 0);
        }
        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_showDeviceDivider)) {
            mShowDeviceDivider = attributes.getBoolean(R.styleable.VZBDeviceListView_vzb_showDeviceDivider, false);
        }

        if (attributes.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListHelpButtonHorizontalPadding)) {
            helpButtonHorizontalPadding = attributes.getDimension(R.styleable.VZBDeviceListView_vzb_deviceListHelpButtonHorizontalPadding, 0);
        }

        attributes.recycle();
    }

    /**
     * Sets the text of the Device List title
     */
    public void setTitleText(String title) {
        // Logs under a fixed tag, not LOG_TAG.
        Log.i("DeviceListBottomSheet", "Set Title Text and visible");
        mTitleView.setText(title);
        // A null or empty title hides both the title and its container; the text is still set.
        mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        mHeaderTextContainer.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setSubTitleText(String title) {
        mSubTitleView.setText(title);
        // Unlike setTitleText, this leaves the header container's visibility alone.
        mSubTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets a maximum number of row items to display in the list.
     */
    public void setMaxNumberOfVisibleRow(float maxRowItems) {
        // Passed straight to the adapter, so it needs a constructor run outside edit mode.
        mListAdapter.setMaxNumberOfVisibleRowItems(maxRowItems);
    }

    /**
     * Updates backing data of the list adapter
     */
    public void updateData(List<DeviceInstance> deviceList) {
        mListAdapter.updateDeviceList(deviceList);
    }

    /**
     * Hides any dividers (within the list of devices) regardless of the styles
     */
    public void hideHeaderAndFooterDividers() {
        // Overrides the styled settings until showHeaderAndFooterBasedOnStyles is called.
        mListHeaderDividerView.setVisibility(GONE);
        mListFooterDividerView.setVisibility(GONE);
    }

    /**
     * Updates the visibility of the headers based on the specific styles set via view attributes
     */
    public void showHeaderAndFooterBasedOnStyles() {
        mListHeaderDividerView.setVisibility(stylesAllowHeaderDivider ? View.VISIBLE : View.GONE);
        mListFooterDividerView.setVisibility(stylesAllowFooterDivider ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables the local 'device' (this device) as an option to be selected
     */
    public void setShowPhoneAsOption(boolean enabled) {
        // Toggles both the container and the row inside it.
        mPhoneViewContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mPhoneView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Update local 'device' UI
     */
    private void setPhoneViewDevice() {
        DeviceInstance device;
        // The layout config chooses between the local device as it is and a new DeviceInstance
        // built from it whose mFriendlyName is replaced by a string resource.
        if (BelsarioUi.getLayoutsConfig().shouldSmartPlayPhoneOptionDisplayModelInfo()) {
            device = DeviceInstance.getLocalDevice();
        } else {
            device = new DeviceInstance(DeviceInstance.getLocalDevice());
            device.mFriendlyName = getContext().getString(R.string.vzb_local_device_screen_type);
        }
        if (null != mPhoneView) {
            mPhoneView.setDevice(device);
        }
    }

    /**
     * Each call installs a new touch listener that replaces the previous one; the flag is captured
     * for ACTION_DOWN.
     */
    public void interceptParentTouchEvents(final boolean interceptTouchEvents) {
        mListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // getAction can carry pointer-index bits, so only plain ACTION_DOWN and ACTION_UP
                // match below.
                int eventAction = e.getAction();
                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        // Disable touch interception by Parent View for a list that has touch event
                        // handling
                        v.getParent().requestDisallowInterceptTouchEvent(interceptTouchEvents);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Enable touch interception by Parent View when the touch is released for a
                        // list that has touch event handling
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Hands the event to the list for its own scrolling and clicks, and returns true
                // so nothing else handles it.
                v.onTouchEvent(e);
                return true;
            }
        });
    }

    /**
     * Gets the header view
     */
    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * Gets the ListView view
     */
    public ListView getListView() {
        return mListView;
    }

    public DeviceListItemView getLocalDeviceView() {
        return mPhoneView;
    }

    public int getListItemCount() {
        return mListAdapter.getCount();
    }

    /**
     * Returns a row height in pixels, taken from a row on screen or, if none is found, from a
     * temporary row.
     */
    public int getListViewItemHeight() {
        // Look for row item height in a visible item in ListView
        int rowItemHeight = 0;
        // findViewById returns the first matching view anywhere under this view, or null.
        View view = findViewById(R.id.vzb_deviceListItem_rootView);
        if (null != view) {
            // measure(0, 0) passes UNSPECIFIED on both axes, giving the row's natural height;
            // taking the max with getHeight covers a row that has already been laid out.
            view.measure(0, 0);
            rowItemHeight = Math.max(view.getHeight(), view.getMeasuredHeight());
        }

        // The fallback row is never attached; it is only measured.
        if (rowItemHeight == 0) {
            // No row item is visible, so create a temporary row item and check height
            DeviceListItemView tempDeviceRow = new DeviceListItemView(
                    new ContextThemeWrapper(getContext(), mPhoneRowStyleRes));
            tempDeviceRow.setDevice(DeviceInstance.getLocalDevice());
            tempDeviceRow.measure(0, 0);
            rowItemHeight = Math.max(tempDeviceRow.getHeight(), tempDeviceRow.getMeasuredHeight());
        }
        return rowItemHeight;
    }

    /**
     * Gets the help button from the header
     */
    public Button getHelpButton() {
        return mHelpButton;
    }

    /**
     * Sets a callback for the trigger to be executed with the clicked {@link DeviceInstance}.
     *
     * @param onDeviceClickListener clicked listener
     */
    public void setOnDeviceClickListener(OnDeviceClickListener onDeviceClickListener) {
        mOnDeviceClickListener = onDeviceClickListener;
    }

    /**
     * Listens for clicks on device rows in the list to notify listeners.
     */
    private AdapterView.OnItemClickListener mOnScreenDeviceClickedListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's items are cast to DeviceInstance.
            final DeviceInstance deviceInstance = (DeviceInstance) parent.getItemAtPosition(position);

            // Drops the click if no listener is set or the device equals the currently selected
            // one.
            if (null != mOnDeviceClickListener && !isDeviceAlreadySelected(deviceInstance)) {
                mOnDeviceClickListener.onDeviceClicked(deviceInstance);
            }
        }
    };

    /**
     * Notifies listeners when local device is option clicked
     */
    private View.OnClickListener mOnPhoneClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The local device goes through the same already-selected check as list rows.
            if (null != mOnDeviceClickListener && !isDeviceAlreadySelected(DeviceInstance.getLocalDevice())) {
                mOnDeviceClickListener.onDeviceClicked(DeviceInstance.getLocalDevice());
            }
        }
    };

    /**
     * Determines if the current selected device is equivalent to the device itself
     */
    private boolean isDeviceAlreadySelected(final DeviceInstance clickedDeviceInstance) {
        // Compares with equals, whereas DeviceListItemView compares the selected device by
        // reference; with no selected device this returns false.
        final DeviceInstance selectedDeviceInstance =
                CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        if (null != selectedDeviceInstance && clickedDeviceInstance.equals(selectedDeviceInstance)) {
            Logger.d(LOG_TAG, "Ignoring newly selected device - already selected");
            return true;
        }
        return false;
    }

    /**
     * Informed when a device is clicked in this view.
     */
    public static interface OnDeviceClickListener {

        /**
         * Notifies that the device is clicked.
         *
         * @param deviceInstance the clicked device instance
         */
        void onDeviceClicked(DeviceInstance deviceInstance);
    }
}
