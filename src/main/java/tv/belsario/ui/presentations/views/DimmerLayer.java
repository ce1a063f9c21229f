/*
 * Plain view used as a dimming backdrop; setAlpha caps its opacity at a maximum read once from the
 * vzb_alphaMax style attribute.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import tv.belsario.R;

public class DimmerLayer extends View {
    private float alphaMax;

    public DimmerLayer(Context context) {
        this(context, null);
    }

    public DimmerLayer(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_dimmerLayerStyle);
    }

    public DimmerLayer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VZBDimmerLayer, defStyleAttr, 0);

        //If the value is not found it returns 0 by default.
        this.alphaMax = a.getFloat(R.styleable.VZBDimmerLayer_vzb_alphaMax, 0);

        a.recycle();
    }

    @Override
    public void setAlpha(float alpha) {
        // Example: with alphaMax 0.6, setAlpha(1) gives 0.6 and setAlpha(0.3) stays 0.3. With the
        // attribute unset the cap is 0 and the layer stays fully transparent.
        alpha = Math.min(alpha, alphaMax);
        super.setAlpha(alpha);
    }

    public float getAlphaMax() {
        return alphaMax;
    }
}
