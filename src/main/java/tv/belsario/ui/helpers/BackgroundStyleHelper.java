/*
 * Turns a widget's background style attributes into a three-state StateListDrawable and installs
 * it either as a view background or as a ListView selector. createDrawableStateList reads fill
 * colors from the VZBBackgroundStateStyle styleable, and corner radius, stroke size, stroke color
 * and shape from the VZBButton styleable. Both are resolved through the view's theme with the same
 * attrs and defaults, and their values are fed into the private Builder. The Builder then creates
 * one GradientDrawable per state; all three share stroke, radius and shape and differ only in fill
 * color. Both apply methods go through createDrawableStateList, so each call builds fresh
 * drawables.
 */
package tv.belsario.ui.helpers;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.ViewCompat;

import tv.belsario.R;

/**
 * Helper class to create a gradient state based color state list drawable, using the background style
 * attributes applied to a Belsario widget
 *
 */
public class BackgroundStyleHelper {

    /**
     * Replaces whatever background the view had and returns the new drawable so the caller can
     * keep a reference to it.
     */
    public static StateListDrawable applyBackgroundDrawableStateList(View view, AttributeSet attrs, int defStyleAttr,
                                                                     int defStyleRes){
        StateListDrawable stateListDrawable = createDrawableStateList(view, attrs, defStyleAttr, defStyleRes);
        ViewCompat.setBackground(view, stateListDrawable);
        return stateListDrawable;
    }

    /**
     * Builds the same three-state drawable but installs it as the list's selector instead of its
     * background, and returns nothing.
     */
    public static void applySelectorDrawableStateList(ListView view, AttributeSet attrs, int defStyleAttr,
                                                      int defStyleRes){
        StateListDrawable stateListDrawable = createDrawableStateList(view, attrs, defStyleAttr, defStyleRes);
        view.setSelector(stateListDrawable);
    }

    public static StateListDrawable createDrawableStateList(View view, AttributeSet attrs, int defStyleAttr,
                                                            int defStyleRes){
        Builder stylesBuilder = new Builder();

        Resources.Theme theme = view.getContext().getTheme();
        TypedArray attributes = theme.obtainStyledAttributes(attrs, R.styleable.VZBBackgroundStateStyle, defStyleAttr, defStyleRes);
        int count = attributes.getIndexCount();
        // getIndexCount and getIndex visit only attributes that actually resolved to a value, so
        // unset ones leave the Builder defaults intact; for example, with only
        // vzb_backgroundEnabled set, the disabled and selected colors stay 0, which is fully
        // transparent.
        for(int i=0; i< count; i++){
            int attribute = attributes.getIndex(i);
            if(R.styleable.VZBBackgroundStateStyle_vzb_backgroundEnabled == attribute){
                stylesBuilder.setEnabledColor(attributes.getColor(attribute, 0));
            } else if(R.styleable.VZBBackgroundStateStyle_vzb_backgroundDisabled == attribute) {
                stylesBuilder.setDisabledColor(attributes.getColor(attribute, 0));
            } else if(R.styleable.VZBBackgroundStateStyle_vzb_backgroundSelected == attribute) {
                stylesBuilder.setSelectedColor(attributes.getColor(attribute, 0));
            }
        }
        // Recycled before the variable is reassigned below, otherwise the first TypedArray would
        // never be returned to the pool.
        attributes.recycle();

        // A second pass over a different styleable, using the same attrs, defStyleAttr and
        // defStyleRes, so both groups of values come from the same style resolution.
        attributes = theme.obtainStyledAttributes(attrs, R.styleable.VZBButton, defStyleAttr, defStyleRes);
        count = attributes.getIndexCount();
        for(int i=0; i< count; i++){
            int attribute = attributes.getIndex(i);
            if(R.styleable.VZBButton_vzb_cornerRadius == attribute){
                stylesBuilder.setCornerRadius(attributes.getDimension(attribute, 0));
            } else if(R.styleable.VZBButton_vzb_strokeSize == attribute) {
                stylesBuilder.setStrokeSize(attributes.getDimension(attribute, 0));
            } else if(R.styleable.VZBButton_vzb_strokeColor == attribute) {
                stylesBuilder.setStrokeColor(attributes.getColor(attribute, 0));
            } else if(R.styleable.VZBButton_vzb_strokeShape == attribute){
                // The getInt fallback of 0 equals GradientDrawable.RECTANGLE, matching the
                // Builder's default shape.
                stylesBuilder.setShape(attributes.getInt(attribute, 0));
            }
        }
        attributes.recycle();

        return stylesBuilder.build();
    }

    /**
     * Collects the resolved values; any field never set keeps the default below. Each build call
     * creates new drawables, so one Builder can produce independent state lists.
     */
    private static class Builder {
        int enabledColor = 0;
        int disabledColor = 0;
        int selectedColor = 0;
        float cornerRadius = 0f;
        float strokeSize = 0f;
        int strokeColor = 0;
        int shape = GradientDrawable.RECTANGLE;

        Builder() {
        }

        public Builder setEnabledColor(int enabledColor) {
            this.enabledColor = enabledColor;
            return this;
        }

        public Builder setDisabledColor(int disabledColor) {
            this.disabledColor = disabledColor;
            return this;
        }

        public Builder setSelectedColor(int selectedColor) {
            this.selectedColor = selectedColor;
            return this;
        }

        public Builder setCornerRadius(float cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder setStrokeSize(float strokeSize) {
            this.strokeSize = strokeSize;
            return this;
        }

        public Builder setStrokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setShape(int shape) {
            this.shape = shape;
            return this;
        }

        // build stateListDrawable with following precedence:
        // Item0 - enabled and pressed state, drawn with the selected color
        // Item1 - disabled state, drawn with the disabled color
        // Item2 - default state, drawn with the enabled color
        public StateListDrawable build() {
            StateListDrawable stateListDrawable = new StateListDrawable();
            // selected state
            GradientDrawable selectedState = createDrawableState(selectedColor, strokeColor, strokeSize, cornerRadius, shape);
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, selectedState);

            // disabled state
            GradientDrawable disabledState = createDrawableState(disabledColor, strokeColor, strokeSize, cornerRadius, shape);
            // Matches any state where the view is not enabled; a disabled view that is pressed
            // lands here, because the first entry requires state_enabled.
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabledState);

            // default or  enabled state state
            GradientDrawable defaultState = createDrawableState(enabledColor, strokeColor, strokeSize, cornerRadius, shape);
            // StateListDrawable uses the first entry whose state set matches, and an empty set
            // matches everything, so this entry must stay last or it would hide the other two.
            stateListDrawable.addState(new int[]{}, defaultState);

            return stateListDrawable;
        }

        private GradientDrawable createDrawableState(int fillColor, int strokeColor, float strokeWidth, float cornerRadius, int shape) {
            // Passing the same color as both gradient ends makes the fill solid.
            GradientDrawable selectedState = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{fillColor, fillColor});
            // The cast truncates toward zero, so 2.7f becomes 2 and 0.5f becomes 0; the check
            // below then raises 0 to 1.
            int strokeWidthPx = (int) strokeWidth;
            if (strokeWidthPx <= 0) {
                //Cannot draw a border with a thickness of zero, thus set thickness as 1.
                strokeWidthPx = 1;
            }
            // The border is therefore always at least 1 pixel wide; with strokeColor left at its
            // default 0, that border is transparent.
            selectedState.setStroke(strokeWidthPx, strokeColor);
            selectedState.setCornerRadius(cornerRadius);
            selectedState.setShape(shape);

            return selectedState;
        }
    }
}
