/*
 * Text view that applies a custom font named by the vzb_typeface attribute when it is constructed,
 * or later through setTypeface(String).
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import tv.belsario.R;
import tv.belsario.sdkutils.FontUtil;

public class BelsarioTextView extends AppCompatTextView {

    public BelsarioTextView(Context context) {
        this(context, null);
    }

    public BelsarioTextView(Context context, AttributeSet attrs) {
        // Supplies vzb_textViewStyle as the default style attribute, so a themed typeface applies
        // when the XML gives none.
        this(context, attrs, R.attr.vzb_textViewStyle);
    }

    public BelsarioTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In a layout editor preview the font lookup is skipped and the platform typeface remains.
        if (isInEditMode())
            return;

        final Resources.Theme theme = context.getTheme();
        final TypedArray styledAttributes =
                theme.obtainStyledAttributes(attrs, R.styleable.VZBTypefacedView, defStyle, 0);


        final int indexCount = styledAttributes.getIndexCount();
        // Only attributes that carry a value are visited, so a typeface is set only when
        // vzb_typeface resolves from the XML or the default style.
        for (int i = 0; i < indexCount; i++) {
            final int attr = styledAttributes.getIndex(i);

            if (R.styleable.VZBTypefacedView_vzb_typeface == attr) {
                final String fontName = styledAttributes
                        .getString(R.styleable.VZBTypefacedView_vzb_typeface);
                setTypeface(fontName);
            }
        }

        styledAttributes.recycle();
    }

    public void setTypeface(String font) {
        Typeface customFont = FontUtil.getCustomTypeface(getContext(), font);

        // When FontUtil returns null, the current typeface is kept rather than reset.
        if(null != customFont) {
            setTypeface(customFont);
        }
    }
}
