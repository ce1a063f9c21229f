/*
 * Expands placeholder tokens in UI config text. The CharSequence overload replaces the device-type
 * and app-name tokens with plain strings. It then turns each image token from
 * ENRICHED_TEXT_IMAGE_MAP into a one-character ImageSpan, tinted through an attribute resolved
 * against the remote activity when one exists. The String overloads do either a single regex
 * replacement or a series of literal replacements from a caller's map. Only the application
 * context is stored.
 */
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
import tv.belsario.config.api.ConfigManager;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.Logger;

public final class UiConfigTextEnricher {
  private static final String LOG_TAG = "UiConfigTextEnricher";

  /**
   * Maps each image placeholder token to a drawable and to the theme attribute used to tint it,
   * and enrichTextWithImage walks this map.
   */
  private static final Map<String, ImageMapValue> ENRICHED_TEXT_IMAGE_MAP
      = new HashMap<String, ImageMapValue>() {{
    put("<icon_cast>", new ImageMapValue(
            R.drawable.vzb_ic_media_route_off_mono_dark,
            R.attr.vzb_tertiaryColor));
  }};

  @NonNull
  private final Context context;

  public UiConfigTextEnricher(@NonNull Context context) {
    // A null argument is stored as null, and getRemoteDeviceScreenType then falls back to its
    // default value.
    this.context = null != context ? context.getApplicationContext() : context;
  }

  @NonNull
  CharSequence enrichText(@Nullable CharSequence text) {
    // Null becomes an empty string, which skips every replacement and is returned as is.
    CharSequence enrichedText = null != text ? text : "";

    if (!TextUtils.isEmpty(enrichedText)) {
      // Text tokens are replaced before image tokens, so an app name that contained an image
      // placeholder would also become an image.
      enrichedText = enrichedText.toString().replace("<remote_device_screen_type>",
              getRemoteDeviceScreenType());
      enrichedText = enrichedText.toString().replace("<app_name>",
              ConfigManager.getInstance().getAppName());
      enrichedText = enrichTextWithImage(enrichedText);
    }
    return enrichedText;
  }

  @NonNull
  public String enrichText(@Nullable String uiConfigText,
                           @Nullable String replaceText,
                           @Nullable String text) {
    String enrichedText = !TextUtils.isEmpty(uiConfigText) ? uiConfigText : "";

    // All three inputs must be non-empty; otherwise the config text, or "" for null, comes back
    // unchanged.
    if (!TextUtils.isEmpty(replaceText)
        && enrichedText.length() > 0
        && !TextUtils.isEmpty(text)) {
      // replaceAll treats replaceText as a regular expression; text is quoted so that
      // '$' or '\' in it is inserted literally.
      enrichedText = enrichedText.replaceAll(replaceText, Matcher.quoteReplacement(text));
    }

    return enrichedText;
  }

  public String enrichText(@Nullable String text,
                           HashMap<String,String> replaceTextMap) {
    String enrichedText = null != text ? text : "";

    if (!TextUtils.isEmpty(enrichedText)) {
      // HashMap iteration order is not fixed, so when one value contains another key, the result
      // can depend on that order.
      for (Map.Entry<String,String> entry : replaceTextMap.entrySet()) {
        enrichedText = enrichedText.toString().replace(entry.getKey(),
            entry.getValue());
      }
    }
    return enrichedText;
  }

  @NonNull
  private String getRemoteDeviceScreenType() {
    // Kept when no context was stored; otherwise UiUtils.isPhone chooses between phone and tablet.
    String deviceType = "local device";
    if (null != context) {
      deviceType = UiUtils.isPhone(context) ? "phone" : "tablet";
    }
    return deviceType;
  }

  @NonNull
  private String getAppName() {
    String appName = "";
    try {
      appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    } catch (Exception e) {
      Logger.e(LOG_TAG, e.getLocalizedMessage());
    }
    return appName;
  }

  @NonNull
  private CharSequence enrichTextWithImage(@NonNull CharSequence string) {
    final SpannableStringBuilder ssb = new SpannableStringBuilder(string);

    for (Map.Entry<String, ImageMapValue> entry:  ENRICHED_TEXT_IMAGE_MAP.entrySet()) {
      final String key = entry.getKey();

      String enrichedString = ssb.toString();
      try {
        // Replace each placeholder with a single space carrying the image span
        while (enrichedString.contains(key)) {
          // Each pass handles the first occurrence: "<icon_cast> and <icon_cast>" becomes " and
          // <icon_cast>" with a span at index 0, and the next pass finds the token at index 5.
          final int startIndex = enrichedString.indexOf(key);
          final int endIndex = startIndex + key.length();

          ssb.replace(startIndex, endIndex, " ");
          ssb.setSpan(
              createImageSpan(entry.getValue()),
              startIndex,
              startIndex + 1,
              Spannable.SPAN_INCLUSIVE_INCLUSIVE);
          // Re-read after each replace because the text shrinks by key.length() - 1 characters and
          // later indices shift.
          enrichedString = ssb.toString();
        }
      } catch (Exception e) {
        Logger.w(LOG_TAG, e.getLocalizedMessage());
      }
    }

    return ssb;
  }

  @NonNull
  private ImageSpan createImageSpan(@NonNull ImageMapValue imageMapValue) {
    // This span only loads the drawable through the application context; the returned span wraps
    // that drawable, tinted or not.
    ImageSpan imageSpan = new ImageSpan(context, imageMapValue.drawableResource);
    final Drawable drawable = imageSpan.getDrawable();
    final Context remoteActivityContext = BelsarioUi.getStackManager().getRemoteActivity();

    if (null != remoteActivityContext && imageMapValue.requiresColorFilter()) {
      final int color = UiUtils.resolveColorFromAttr(remoteActivityContext, imageMapValue.drawableTintAttribute);
      // mutate() gives this drawable its own state, so the color filter does not change other
      // drawables loaded from the same resource.
      drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
    return new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
  }


  private static class ImageMapValue {
    final int drawableResource;
    /**
     * -1 means no tint attribute; requiresColorFilter checks for it, and createImageSpan then
     * skips tinting.
     */
    final int drawableTintAttribute;

    ImageMapValue(int drawableResource) {
      this(drawableResource, -1);
    }

    ImageMapValue(int drawableResource, int drawableTintAttribute) {
      this.drawableResource = drawableResource;
      this.drawableTintAttribute = drawableTintAttribute;
    }

    private boolean requiresColorFilter() {
      return drawableTintAttribute != -1;
    }
  }
}
