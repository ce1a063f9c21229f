package tv.belsario.ui.config.source;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.Logger;

/**
 * Helper class to perform text lookups in UiConfig and return enriched text
 *
 */
public final class UiConfigTextEnricher {

    private static final String LOG_TAG = "UiConfigTextEnricher";

    // Set of default attributes
    // No image will be set if no values are present
    // Image tint will not be set if the default attribute values are present
    private static final Map<String, ImageMapValue> ENRICHED_TEXT_IMAGE_MAP = new HashMap<String, ImageMapValue>() {
        {
            // Every occurrence of this placeholder in CharSequence text becomes a one-character
            // image span, tinted from the theme's tertiary color attribute.
            put("<icon_cast>", new ImageMapValue(R.drawable.vzb_ic_media_route_off_mono_dark, R.attr.vzb_tertiaryColor));
        }
    };

    @NonNull
    private final Context context;

    /**
     * A null context is stored as null. The screen type then falls back to "local device" and the
     * app name to "", because getAppName catches the failure.
     */
    public UiConfigTextEnricher(@NonNull Context context) {
        // store a reference to the application context only
        this.context = null != context ? context.getApplicationContext() : context;
    }

    /**
     * Replaces the <remote_device_screen_type>, <app_name> usages in the passed-in text with appropriate values
     *
     * For e.g. given a text --> Cast any video to <remote_device_screen_type>, when run on a phone,
     * the returned text will be "Cast any video to phone"
     *
     * @param text text to be replaced
     * @return Replaced text.
     */
    @NonNull
    CharSequence enrichText(@Nullable CharSequence text) {

        // Null is treated as empty, and empty text is returned as is with no lookups.
        CharSequence textSequence = null != text ? text : "";

        if (!TextUtils.isEmpty(textSequence)) {
            // replace device type
            textSequence = textSequence.toString().replace("<remote_device_screen_type>", getRemoteDeviceScreenType());
            // replace app name
            textSequence = textSequence.toString().replace("<app_name>", getAppName());
            // Images go in last because the toString() replacements above would drop any spans
            // already set.
            textSequence = enrichTextWithImage(textSequence);
        }

        return textSequence;
    }

    /**
     * Replaces a substring in the passed-in text
     *
     * @param text text to be replaced
     * @return Replaced text.
     */
    @NonNull
    public String enrichText(@Nullable String text, @Nullable String replaceTextSubstring, @Nullable String replaceTextValue) {
        // replaceAll treats replaceTextSubstring as a regex; replaceTextValue is quoted so that
        // '$' or '\' in it is inserted literally. If the substring or the value is empty, the text is returned
        // unchanged, so this cannot delete text.
        String textSequence = !TextUtils.isEmpty(text) ? text : "";

        if (!TextUtils.isEmpty(replaceTextSubstring) && textSequence.length() > 0 && !TextUtils.isEmpty(replaceTextValue)) {
            textSequence = textSequence.replaceAll(replaceTextSubstring, Matcher.quoteReplacement(replaceTextValue));
        }

        return textSequence;
    }

    /**
     * replaceTextMap must be non-null when text is non-empty. Keys are replaced literally, in
     * HashMap order, so a value that contains another key may or may not be replaced again.
     */
    public String enrichText(@Nullable String text, HashMap<String, String> replaceTextMap) {
        String textSequence = null != text ? text : "";

        if (!TextUtils.isEmpty(textSequence)) {
            for (Map.Entry<String, String> entry : replaceTextMap.entrySet()){
                textSequence = textSequence.toString().replace(entry.getKey(), entry.getValue());
            }
        }
        return textSequence;
    }

    /**
     * Replaces <screen_friendly_name> with the device's friendly name, for the mini cast bar texts.
     */
    @NonNull
    public String enrichText(@Nullable String text, @NonNull DeviceInstance device) {
        HashMap<String, String> replaceTextMap = new HashMap<>();
        replaceTextMap.put("<screen_friendly_name>", device.mFriendlyName);
        return enrichText(text, replaceTextMap);
    }

    // Helper that returns <remote_device_screen_type>
    @NonNull
    private String getRemoteDeviceScreenType() {
        String screenType = "local device";
        if (null != context) {
            screenType = UiUtils.isPhone(context) ? "phone" : "tablet";
        }
        return screenType;
    }

    // Helper that returns <app_name>
    @NonNull
    private String getAppName() {
        String name = "";
        try {
            name = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        } catch (Exception e) {
            Logger.e(LOG_TAG, e.getLocalizedMessage());
        }
        return name;
    }

    @NonNull
    private CharSequence enrichTextWithImage(@NonNull CharSequence string) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(string);

        for (Map.Entry<String, ImageMapValue> entry : ENRICHED_TEXT_IMAGE_MAP.entrySet()) {
            String replaceValue = entry.getKey();
            String textToInsertImageSpanForValue = ssb.toString();

            try {
                // The text is re-read after each replacement because the builder shrinks. For
                // example, the 11-char "<icon_cast>" becomes one space, which shifts later indices
                // by 10. Each pass removes one occurrence, so the loop ends.
                while (textToInsertImageSpanForValue.contains(replaceValue)) {
                    int replaceValueStartIndex = textToInsertImageSpanForValue.indexOf(replaceValue);
                    int replaceValueEndIndex = replaceValueStartIndex + replaceValue.length();

                    ssb.replace(replaceValueStartIndex, replaceValueEndIndex, " ");
                    ssb.setSpan(createImageSpan(entry.getValue()), replaceValueStartIndex, Math.min(replaceValueStartIndex + 1, ssb.length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    textToInsertImageSpanForValue = ssb.toString();
                }
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return ssb;
    }

    // Helper that creates and returns an image span.
    // Color filter is only set if there is an attribute and a valid activity context is present
    @NonNull
    private ImageSpan createImageSpan(@NonNull ImageMapValue imageMapValue) {
        // This first span is only used to load the drawable from the resource.
        ImageSpan imageSpan = new ImageSpan(context, imageMapValue.drawableResource);
        Drawable drawable = imageSpan.getDrawable();

        // Tint attributes are resolved against the remote activity's theme. Without that activity
        // the icon keeps its own colors.
        Context remoteActivityContext = BelsarioUi.getStackManager().getRemoteActivity();
        if (null != remoteActivityContext && imageMapValue.requiresColorFilter()) {
            int attributeColor = UiUtils.resolveColorFromAttr(remoteActivityContext, imageMapValue.drawableTintAttribute);
            // mutate() keeps the color filter from leaking into other drawables loaded from the
            // same resource.
            drawable.mutate().setColorFilter(attributeColor, PorterDuff.Mode.SRC_ATOP);
        }

        return new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
    }

    /* Internal helper class with drawable resource and tint attribute to apply and image span */
    private static class ImageMapValue {
        final int drawableResource;
        final int drawableTintAttribute;

        /**
         * -1 marks "no tint"; requiresColorFilter() depends on that value.
         */
        ImageMapValue(int resource) {
            this(resource, -1);
        }

        ImageMapValue(int resource, int tintAttribute) {
            drawableResource = resource;
            drawableTintAttribute = tintAttribute;
        }

        private boolean requiresColorFilter() {
            return drawableTintAttribute != -1;
        }
    }
}
