/*
 * Loads a Typeface by name from up to four places, and the first one that yields a result wins.
 * Each later attempt runs only while the typeface is still null. An exception at any step is
 * logged and counted as a miss, so the next place is still tried. A null name returns null at
 * once, and a null context skips the two steps that use it. If nothing matches, the result is
 * null, so callers must handle that.
 */
package tv.belsario.sdkutils;

import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Logger;

public class FontUtil {

    private static final String LOG_TAG = "FontUtil";

    @Nullable
    public static Typeface getCustomTypeface(Context context, String name) {
        if (null == name) {
            return null;
        }
        Typeface typeface = null;
        // Try the SDK assets first, then the app assets, then the SDK and app font resources
        if (null != context) {
            try {
                // The asset path is the name exactly as given, including any folder or extension
                // it contains.
                typeface = Typeface.createFromAsset(context.getResources().getAssets(), name);
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Exception occurred while creating a typeface from SDK assets", e);
            }
        }

        if (null == typeface) {
            try {
                Context appContext = BelsarioContext.getInstance().getApplicationContext();
                if (null != appContext) {
                    typeface = Typeface.createFromAsset(appContext.getAssets(), name);
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Exception occurred while creating a typeface from app assets", e);
            }
        }

        if (null == typeface) {
            if (null != context)
            try {
                // getIdentifier returns 0 when the package has no font resource with this name.
                // ResourcesCompat.getFont then throws for id 0, and the catch below turns that
                // into a logged miss that leaves the typeface null.
                int fontResId = context.getResources().getIdentifier(name, "font", context.getPackageName());
                typeface = ResourcesCompat.getFont(context, fontResId);
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Exception occurred while creating a typeface from SDK resources", e);
            }
        }

        if (null == typeface) {
            try {
                Context appContext = BelsarioContext.getInstance().getApplicationContext();
                if (null != appContext) {
                    int fontResId = appContext.getResources().getIdentifier(name, "font", appContext.getPackageName());
                    typeface = ResourcesCompat.getFont(appContext,fontResId);
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Exception occurred while creating a typeface from app resources", e);
            }
        }

        return typeface;

    }

}
