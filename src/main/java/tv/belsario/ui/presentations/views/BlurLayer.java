/*
 * Holds a source image view and a separate blur view inflated from a layout, and configures both
 * from styled attributes at construction. A source drawable from the attributes goes to the source
 * view, and the vzb_addBlur flag shows or removes the blur view. A second attribute read passes
 * the parent-activity-hierarchy flag on to the source view. refresh, which the bottom sheet calls
 * on every slide, switches the source view into that mode.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;

public class BlurLayer extends FrameLayout {

    private BlurSourceView sourceView;
    private View blurView;

    public BlurLayer(@NonNull Context context) {
        this(context, null);
    }

    public BlurLayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_blurLayerStyle);
    }

    public BlurLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflates the children into this layout so the id lookups below can find them.
        inflate(context, R.layout.vzb_view_blur_layer, this);

        sourceView = (BlurSourceView) findViewById(R.id.vzb_blur_layer_source);
        blurView = findViewById(R.id.vzb_blur_layer_blur);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VZBBlurLayer, defStyleAttr, 0);
        // Defaults to fully transparent when the attribute is unset.
        int overlayColor = typedArray.getColor(
                R.styleable.VZBBlurLayer_vzb_blurColor,
                getResources().getColor(android.R.color.transparent)
        );
        setOverlayColor(overlayColor);
        // Defaults to 10 dp converted to pixels, for example 20 px on a screen with density 2.0.
        float blurRadius = typedArray.getDimension(
                R.styleable.VZBBlurLayer_vzb_blurRadius,
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        10,
                        context.getResources().getDisplayMetrics()
                )
        );
        setBlurRadius(blurRadius);
        Drawable blurSource = typedArray.getDrawable(R.styleable.VZBBlurLayer_vzb_blurSource);
        // Without the attribute the source view keeps its current image.
        if (null != blurSource) {
            setBlurSourceDrawable(blurSource);
        }
        // Defaults to true, so the blur view is visible unless the attribute turns it off.
        boolean addBlur = typedArray.getBoolean(R.styleable.VZBBlurLayer_vzb_addBlur, true);
        addBlur(addBlur);
        typedArray.recycle();

        // Read with the VZBBlurSourceView styleable against this layout's own attributes, so the
        // flag can be set on the BlurLayer tag. When unset it is false and overrides whatever the
        // source view read from its own attributes.
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.VZBBlurSourceView, defStyleAttr, 0);
        boolean usesParentActivityViewHierarchyAsSource = typedArray.getBoolean(R.styleable.VZBBlurSourceView_vzb_usesParentActivityViewHierarchyAsSource, false);
        sourceView.usesParentActivityViewHierarchyAsSource(usesParentActivityViewHierarchyAsSource);
        typedArray.recycle();
    }

    public void setOverlayColor(@ColorInt int color) {
    }


    public void setBlurRadius(float radius) {
    }

    public void setBlurSourceDrawable(Drawable drawable) {
        sourceView.setImageDrawable(drawable);
    }

    public void setBlurSourceBitmap(Bitmap bitmap) {
        sourceView.setImageBitmap(bitmap);
    }

    public void addBlur(boolean addBlur) {
        // GONE rather than INVISIBLE, so a hidden blur view takes no space in the layout.
        blurView.setVisibility(addBlur ? VISIBLE : GONE);
    }

    public void refresh() {
        // Forces the flag to true, whatever was configured in XML.
        sourceView.usesParentActivityViewHierarchyAsSource(true);
    }
}
