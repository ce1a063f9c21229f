/*
 * Reads one style-reference attribute from a view's XML attributes or its theme default and
 * returns that style's resource ID, or 0 when the attribute has no value; the TypedArray is
 * recycled before returning.
 */
package tv.belsario.ui.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.annotation.StyleableRes;

public class StyleResHelper {

    @StyleRes
    public static int getStyleResource(@StyleableRes int resourceId, //index of the resource
                                       @NonNull Context context,
                                       @Nullable AttributeSet attrs,
                                       @StyleableRes int[] attrsIds,
                                       int defStyleAttr){
        // defStyleRes is fixed at 0, so only attrs and the style named by defStyleAttr in the
        // theme are searched.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, attrsIds, defStyleAttr, 0);
        @StyleRes int styleResId = 0;
        if(attributes.hasValue(resourceId)){
            styleResId = attributes.getResourceId(resourceId, 0);
        }
        attributes.recycle();

        return styleResId;
    }
}
