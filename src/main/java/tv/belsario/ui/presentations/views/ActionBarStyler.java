/*
 * Adds a themed dismiss button to an activity's action bar menu. It reads three theme attributes,
 * builds a two-state icon that uses the secondary colour while pressed and the menu item colour
 * otherwise, and adds the item only when the theme enables the dismiss X button. Any exception
 * along the way is caught and logged, so the menu is simply left without the button.
 */
package tv.belsario.ui.presentations.views;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.Logger;

public class ActionBarStyler {

    public static void style(Activity context, Menu menu) {
        try {
            boolean showXButton = UiUtils.resolveBooleanFromAttr(context, R.attr.vzb_actionBarShowDismissXButton);
            int menuItemColor = UiUtils.resolveColorFromAttr(context, R.attr.vzb_actionBarMenuItemColor);
            int pressedItemColor = UiUtils.resolveColorFromAttr(context, R.attr.vzb_secondaryColor);

            // StateListDrawable picks the first entry whose state set matches, so the pressed
            // entry has to be added before the catch-all entry below.
            StateListDrawable stateListDrawable = new StateListDrawable();
            Drawable pressed = ContextCompat.getDrawable(context, R.drawable.vzb_ic_action_dismiss);
            // mutate gives this drawable its own state, so the colour filter does not also tint
            // other drawables loaded from the same resource.
            pressed.mutate().setColorFilter(pressedItemColor, PorterDuff.Mode.SRC_ATOP);
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
            Drawable enabled = ContextCompat.getDrawable(context, R.drawable.vzb_ic_action_dismiss);
            enabled.mutate().setColorFilter(menuItemColor, PorterDuff.Mode.SRC_ATOP);
            // An empty state set matches every state, which makes this the fallback icon whenever
            // the button is not pressed.
            stateListDrawable.addState(new int[0], enabled);


            if (showXButton) {
                String title = null != context ? context.getResources().getString(R.string.vzb_accessibility_dismiss) : "";
                menu.add(Menu.NONE, R.id.menu_item_dismiss, Menu.NONE, title).
                        setIcon(stateListDrawable).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        catch (Exception e) {
            Logger.w("Belsario", "ActionBar menu resource id not found");
        }
    }
}
