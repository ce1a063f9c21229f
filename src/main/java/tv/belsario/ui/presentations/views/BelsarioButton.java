/*
 * Button that, outside the layout editor, applies a custom typeface named by an attribute and then
 * styles its background in one of two ways. If any VZBButton attribute resolves,
 * BackgroundStyleHelper builds the background state list; otherwise a single
 * vzb_tintBackgroundColor is laid over the existing background. All attribute reads combine the
 * XML attributes with the style named by defStyleAttr.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import tv.belsario.R;
import tv.belsario.sdkutils.FontUtil;
import tv.belsario.ui.helpers.BackgroundStyleHelper;

/**
 * A button that uses a custom font and a styled or tinted background.
 */
public class BelsarioButton extends AppCompatButton {

    /**
     * True when at least one VZBButton attribute resolved; it selects the helper path over the
     * tint path.
     */
    private boolean useNewAttrs = false;

    public BelsarioButton(Context context) {
        this(context, null);
    }

    public BelsarioButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_buttonStyle);
    }

    public BelsarioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {

        // In the layout editor preview nothing is styled, so no font lookup or helper call runs
        // there.
        if (isInEditMode()) {
            return;
        }

        // If an associated Font has been set, use it

        Resources.Theme theme = context.getTheme();

        TypedArray attributes = theme.obtainStyledAttributes(attrs, R.styleable.VZBTypefacedView, defStyle, defStyleRes);
        int indexCount = attributes.getIndexCount();
        // Walks only the indices that resolved a value. A typeface that FontUtil returns as null
        // leaves the current typeface unchanged.
        for (int i = 0; i < indexCount; i++) {
            int attrIndex = attributes.getIndex(i);
            if (R.styleable.VZBTypefacedView_vzb_typeface == attrIndex) {
                String typefaceName = attributes.getString(R.styleable.VZBTypefacedView_vzb_typeface);
                Typeface typeface = FontUtil.getCustomTypeface(context, typefaceName);
                if (null != typeface) {
                    setTypeface(typeface);
                }
            }
        }
        attributes.recycle();

        // Check if there is a newer style specified in the XML

        attributes = theme.obtainStyledAttributes(attrs, R.styleable.VZBButton, defStyle, defStyleRes);
        indexCount = attributes.getIndexCount();
        // Any resolved attribute counts, whether it was set in XML or in the default style; its
        // value is not read here.
        useNewAttrs = indexCount > 0;
        attributes.recycle();

        if (useNewAttrs) {
            BackgroundStyleHelper.applyBackgroundDrawableStateList(this, attrs, defStyle, defStyleRes);
        } else {
            attributes = context.obtainStyledAttributes(attrs, R.styleable.VZBTintView, defStyle, defStyleRes);

            // The default is 0, so a fully transparent tint colour and an absent one both mean no
            // tint.
            int tintBackground = attributes.getColor(R.styleable.VZBTintView_vzb_tintBackgroundColor, 0);
            attributes.recycle();

            if (null != getBackground() && tintBackground != 0) {
                // mutate() gives this button its own drawable state, so the filter does not
                // recolour other views sharing the same background resource. SRC_ATOP paints the
                // colour over the drawable's opaque pixels and keeps its alpha shape.
                getBackground().mutate().setColorFilter(tintBackground, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

}
