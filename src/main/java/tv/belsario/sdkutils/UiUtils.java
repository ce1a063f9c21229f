/*
 * Static helpers for the SDK's UI code. They read colors, drawables, alphas and booleans from the
 * current theme and apply them as tints. They load remote images from a shared in-memory
 * ImageCache, or through an asynchronous HTTP fetch when the cache misses. They also choose
 * drawable and color resources for a DeviceInstance, answer orientation and phone-or-tablet
 * questions from the Configuration, and capture a bitmap of an activity's content view. Both image
 * loaders use the same cache keyed by URL, so an image fetched by either is then served from
 * memory to both.
 */
package tv.belsario.sdkutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;

import java.util.HashMap;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class UiUtils {

    private static final String LOG_TAG = UiUtils.class.getSimpleName();

    /**
     * Passed as both the requested width and height to BitmapHelper whenever a fetched image is
     * decoded.
     */
    public static final int DEFAULT_SAMPLE_DIMEN = 300;

    /**
     * mutate() gives this drawable its own state before the filter is set, so other drawables
     * loaded from the same resource keep their look. SRC_ATOP paints the theme color only where
     * the drawable already has pixels, which keeps its shape.
     */
    public static void tintDrawable(Context context, Drawable drawable, int attr) {
        drawable.mutate().setColorFilter(
                resolveColorFromAttr(context, attr),
                PorterDuff.Mode.SRC_ATOP);
    }

    public static void tintDrawable(Context context, Drawable drawable, int attr, int alphaAttr) {
        int color = resolveColorFromAttr(context, attr);
        // The alphaAttr argument is an attribute id, not an alpha value. If the theme does not set it,
        // this resolves to 0 and the drawable becomes fully transparent.
        int al = resolveAlphaFromAttr(context, alphaAttr);
        drawable.mutate().setColorFilter(color,
                PorterDuff.Mode.SRC_ATOP);
        // Calling mutate() on an already mutated drawable returns the same instance, so the alpha
        // lands on the drawable that got the filter.
        drawable.mutate().setAlpha(al);

        Logger.v(LOG_TAG, "TINTING DRAWABLE - COLOR =" + color + " ALPHA = " + al);

    }

    /**
     * resolveAttribute follows references through to their final value and writes it into the
     * TypedValue. If the theme does not define attr, data keeps its initial 0, which reads as a
     * fully transparent color.
     */
    public static int resolveColorFromAttr(Context context, int attr) {
        TypedValue tv1 = new TypedValue();
        context.getTheme().resolveAttribute(attr, tv1, true);
        return tv1.data;
    }

    public static Drawable resolveDrawableFromAttr(Context context, int drawableAttr) {

        int[] attrs = {
                drawableAttr};
        // With a one-element attribute array, the value sits at index 0. The TypedArray must be
        // recycled after reading and never used afterwards, because it goes back to a shared pool.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);

        // Null when the theme does not set the attribute.
        Drawable d = ta.getDrawable(0);
        ta.recycle();
        return d;
    }

    public static int resolveAlphaFromAttr(Context context, int alphaAttr) {

        int[] attrs = {
                alphaAttr};
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);

        // An unset attribute yields the default 0. The value is returned as-is, and tintDrawable
        // passes it straight to setAlpha, which works on a 0 to 255 scale.
        int alpha = ta.getInteger(0, 0);
        ta.recycle();

        return alpha;
    }

    public static boolean resolveBooleanFromAttr(Context context, int attr) {

        int[] attrs = {
                attr};
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);

        // An unset attribute reads as false.
        boolean aBoolean = ta.getBoolean(0, false);
        ta.recycle();

        return aBoolean;
    }

    /**
     * The image for url reaches v either at once from the memory cache or later, when the HTTP
     * fetch completes. The cache is checked first, so a repeated request makes no network call.
     */
    public static void getImageAsync(final ImageView v, final String url) {

        Bitmap bitmapFromMemCache = ImageCache.getInstance().getBitmapFromMemCache(url);
        if (null != bitmapFromMemCache) {
            v.setImageBitmap(bitmapFromMemCache);
            return;
        }

        HashMap<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("Accept", "image/*");
        // The handler keeps final references to v and url, so the view is updated after this
        // method has already returned.
        AsyncHttp.getInstance().get(url, requestHeaders, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {

                    Logger.d(LOG_TAG, "Setting image view");
                    Bitmap bm = BitmapHelper.decodeSampledBitmapFromByteArray(responseBody,
                            DEFAULT_SAMPLE_DIMEN, DEFAULT_SAMPLE_DIMEN);
                    // The bitmap is cached before it is shown, so the next call for this URL takes
                    // the early return above.
                    ImageCache.getInstance().addBitmapToMemoryCache(url, bm);
                    v.setImageBitmap(bm);
                } catch (Exception e) {
                    // Decode or display errors are only printed, and the view keeps whatever image
                    // it had.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                    Throwable e) {
                // A failed fetch caches nothing, so the next call for the same URL tries the
                // network again.
                Logger.d(LOG_TAG, "failed to fetch image: " + e );
            }
        });
    }

    /**
     * Works like the ImageView variant but hands the bitmap to callback.onSuccess. It does so
     * synchronously on a cache hit and from the HTTP handler otherwise. Decode and fetch errors
     * reach callback.onFailure as GENERIC_ERROR.
     */
    public static void getImageAsync(final String url, final ICommandCallback<Bitmap> callback) {
        Bitmap bitmapFromMemCache = ImageCache.getInstance().getBitmapFromMemCache(
                url);
        if (null != bitmapFromMemCache) {
            callback.onSuccess(bitmapFromMemCache);
            return;
        }

        HashMap<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("Accept", "image/*");
        AsyncHttp.getInstance().get(url, requestHeaders, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {

                    Logger.d(LOG_TAG, "fetched image!");
                    Bitmap bm = BitmapHelper.decodeSampledBitmapFromByteArray(response,
                            DEFAULT_SAMPLE_DIMEN, DEFAULT_SAMPLE_DIMEN);
                    ImageCache.getInstance().addBitmapToMemoryCache(url, bm);
                    if (null != callback) {
                        callback.onSuccess(bm);
                    }
                } catch (Exception e) {
                    if (null != callback) {
                        // A decode failure reaches the callback with the exception's localized
                        // message.
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                                e.getLocalizedMessage()));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Logger.d(LOG_TAG, "failed to fetch image: " + e );
                if (null != callback) {
                    // The Throwable can be null here; in that case a fixed message is sent
                    // instead.
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                            (e != null) ? e.getLocalizedMessage() : "Unknown error getting Image Async"));
                }
            }
        });
    }

    /**
     * Keeps the RGB of oldColor and replaces its alpha with percentAlpha times 255, truncated to
     * an int, so percentAlpha is a fraction. For example, 0.5 applied to 0xFF336699 gives 127.5,
     * which becomes 127 (0x7F), so the result is 0x7F336699.
     */
    public static int alphaColor(double percentAlpha, int oldColor) {
        double alpha = (percentAlpha * 255);

        int newColor = Color.argb((int) alpha, Color.red(oldColor), Color.green(oldColor),
                Color.blue(oldColor));

        return newColor;
    }

    /**
     * Chooses a thumbnail by device type. For the Roku, Fire TV and Chromecast types it also
     * checks lower-cased substrings of mModelName. Most types then pick an active or inactive
     * variant based on isOn().
     */
    public static int getDeviceInstanceThumbnailResource(DeviceInstance device) {
        {
            switch (device.getDeviceType()) {
                case TEST_DEVICE:
                case ROKU: {

                    // TEST_DEVICE shares the Roku icons. "stick" is tested before "tcl", so a
                    // model name containing both gets the Roku stick icon.
                    if (device.mModelName.toLowerCase().contains("stick")) {
                        return device.isOn() ? R.drawable.vzb_ic_roku_stick_active
                                : R.drawable.vzb_ic_roku_stick_inactive;
                    } else {
                        if (device.mModelName.toLowerCase().contains("tcl")) {
                            return device.isOn() ? R.drawable.vzb_ic_tcl_active
                                    : R.drawable.vzb_ic_tcl_inactive;
                        } else {
                            return device.isOn() ? R.drawable.vzb_ic_roku_active
                                    : R.drawable.vzb_ic_roku_inactive;
                        }
                    }
                }

                case FIRETV: {
                    if (device.mModelName.toLowerCase().contains("stick")) {
                        return device.isOn() ? R.drawable.vzb_ic_firetv_stick_active
                                : R.drawable.vzb_ic_firetv_stick_inactive;
                    } else {
                        return device.isOn() ? R.drawable.vzb_ic_firetv_active
                                : R.drawable.vzb_ic_firetv_inactive;
                    }
                }

                case CHROMECAST: {
                    if (device.mModelName.toLowerCase().contains("nexus")) {
                        return device.isOn() ? R.drawable.vzb_ic_nexus_active : R.drawable.vzb_ic_nexus_inactive;
                    } else {
                        return device.isOn() ? R.drawable.vzb_ic_googlecast_active : R.drawable.vzb_ic_googlecast_inactive;
                    }
                }
                case LG_NETCAST:
                case LG_WEBOS:
                    return device.isOn() ? R.drawable.vzb_ic_lg_active : R.drawable.vzb_ic_lg_inactive;
                case SAMSUNGTV_SMART:
                    return device.isOn() ? R.drawable.vzb_ic_samsung_active : R.drawable.vzb_ic_samsung_inactive;
                case SAMSUNGTV_TIZEN:
                    return device.isOn() ? R.drawable.vzb_ic_samsung_active : R.drawable.vzb_ic_samsung_inactive;
                case SONY_BDP:
                    return device.isOn() ? R.drawable.vzb_ic_sony_bdp_active : R.drawable.vzb_ic_sony_bdp_inactive;
                case SONYTV_2014:
                case SONY_ANDROID_TV:
                    return device.isOn() ? R.drawable.vzb_ic_sony_active : R.drawable.vzb_ic_sony_inactive;
                case VIZIO:
                case VIZIO_SMARTCAST:
                    return device.isOn() ? R.drawable.vzb_ic_vizio_active : R.drawable.vzb_ic_vizio_inactive;
                case XBOX_ONE:
                    return device.isOn() ? R.drawable.vzb_ic_xbox_one_active : R.drawable.vzb_ic_xbox_one_inactive;
                // Phones get a single icon whatever their power state.
                case ANDROID:{
                    return R.drawable.vzb_ic_phone;
                }

                default:
                    // return the Belsario Logo
                    return R.drawable.vzb_belsario_logo;
            }
        }
    }

    /**
     * Selector colors cover fewer types than the thumbnails do. TEST_DEVICE, the two Sony TV
     * types, both Vizio types, Xbox One, ANDROID and any other type all fall through to the phone
     * selector.
     */
    public @ColorRes
    static int getDeviceSelectorColor(DeviceInstance device) {
        switch (device.getDeviceType()) {
            case ROKU:
                return R.color.vzb_device_roku_selector;
            case FIRETV:
                return R.color.vzb_device_firetv_selector;
            case CHROMECAST:
                return R.color.vzb_device_chromecast_selector;
            case LG_NETCAST:
            case LG_WEBOS:
                return R.color.vzb_device_lg_selector;
            case SAMSUNGTV_SMART:
            case SAMSUNGTV_TIZEN:
                return R.color.vzb_device_samsung_selector;
            case SONY_BDP:
                return R.color.vzb_device_sony_bdp_selector;
            default:
                return R.color.vzb_device_phone_selector;
        }
    }

    /**
     * Helper method to check if context is in portrait mode.
     *
     * @param context Activity context instance
     * @return True if context is in portrait mode, False otherwise
     */
    public static boolean isPortrait(Context context) {
        if (null != context) {
            int orientation = context.getResources().getConfiguration().orientation;
            // Orientation can also be ORIENTATION_UNDEFINED, so isPortrait and isLandscape can
            // both return false.
            return (orientation == Configuration.ORIENTATION_PORTRAIT);
        }
        return false;
    }

    /**
     * Helper method to check if context is in landscape mode.
     *
     * @param context Activity context instance
     * @return True if context is in landscape mode, False otherwise
     */
    public static boolean isLandscape(Context context) {
        if (null != context) {
            int orientation = context.getResources().getConfiguration().orientation;
            return (orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        return false;
    }

    /**
     * Helper method to detect if the device is a phone based on its smallest
     * screen width dimension. Any device whose smallest screen width dimension
     * is less than 600 dp is considered to be of the small screen size cateogry
     * and hence a phone
     *
     * @param context Activity context instance
     * @return True if device is a phone i.e. its SW_DP < 600 dp, False otherwise
     */
    public static boolean isPhone(Context context) {
        if (null != context) {
            // A null context makes both isPhone and isTablet return false, so the two are not
            // exact opposites.
            return (context.getResources().getConfiguration().smallestScreenWidthDp < 600);
        }
        return false;
    }

    /**
     * Helper method to detect if the device is a tablet based on its smallest
     * screen width dimension. Any device whose smallest screen width dimension
     * is greater than or equal to 600 dp is considered to be of the larger
     * screen size cateogry and hence a tablet
     *
     * @param context Activity context instance
     * @return True if device is a tablet i.e. its SW_DP >= 600 dp, False
     * otherwise
     */
    public static boolean isTablet(Context context) {
        if (null != context) {
            return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
        }
        return false;
    }

    /**
     * Returns null for a null activity. Otherwise it returns a bitmap of the window's
     * android.R.id.content view, built from that view's drawing cache.
     */
    @Nullable
    public static Bitmap captureViewHierarchy(@Nullable Activity activity) {
        Bitmap bitmap = null;
        if (null != activity) {
            // Grab the root view
            View rootView = activity.getWindow().getDecorView().getRootView();
            // Grab the content view
            View contentView = rootView.findViewById(android.R.id.content);
            // With the cache enabled, getDrawingCache builds a bitmap of what the view currently
            // draws.
            contentView.setDrawingCacheEnabled(true);
            // measure the complete view
            contentView.measure(View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED);

            // Create the bitmap to use to draw the screenshot
            bitmap = Bitmap.createBitmap(contentView.getDrawingCache());
            // clear drawing cache
            contentView.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }

}
