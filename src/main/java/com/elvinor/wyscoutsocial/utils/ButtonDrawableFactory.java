/*
 * Builds button background drawables from colors: a RippleDrawable on API 21 and later, and
 * otherwise a StateListDrawable holding a solid GradientDrawable for each state. getInstance hands
 * out one shared instance and also stores the Context used to load the ripple's shape resources.
 * reset clears both, so the next getInstance call stores a new Context. createDefaultDrawable and
 * createDrawable choose the variant, and createRippleDrawable relies on the stored Context, so
 * getInstance must have run since the last reset.
 */
package com.elvinor.wyscoutsocial.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import com.elvinor.wyscoutsocial.R;

public class ButtonDrawableFactory {
    private static final String tag = "b";
    private static final Object lock = new Object();
    private static Context context;
    /**
     * Declared volatile so that the double-checked read in getInstance sees a fully built
     * instance.
     */
    private static volatile ButtonDrawableFactory instance;
    private static int cornerRadius;

    public static ButtonDrawableFactory getInstance(Context ctx) {
        // The first call's ctx is kept, and later ctx arguments are ignored until reset runs.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    cornerRadius = 0;
                    // The context is stored before the instance is published to other threads.
                    context = ctx;
                    instance = new ButtonDrawableFactory();
                }
            }
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
        context = null;
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public Drawable createStateDrawable(int normalColor, int pressedColor, int checkedColor, boolean onlyPressState) {
        int[] defaultState = new int[0];
        int[] pressedState = new int[]{android.R.attr.state_pressed};
        int[] stateFocused = new int[]{android.R.attr.state_focused};
        int[] state_selected = new int[]{android.R.attr.state_selected};
        int[] state_checked = new int[]{android.R.attr.state_checked};

        // Stays empty on old API levels, but it is only added to the drawable under the same API
        // check further down.
        int[] state_activated = new int[0];
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            state_activated = new int[]{android.R.attr.state_activated};
        }
        // Two equal gradient stops give a solid fill, and mutate keeps later alpha and radius
        // changes on this drawable's own state.
        Drawable ddEnabled = (new GradientDrawable(
                Orientation.BOTTOM_TOP, new int[]{normalColor, normalColor})).mutate();
        if(normalColor == 0x00000000) {
            ddEnabled.setAlpha(0);
        }
        else {
            ddEnabled.setBounds(1500, 1500, 1500, 1500);
        }
        ((GradientDrawable)ddEnabled).setCornerRadius(cornerRadius);
        Drawable ddPressed = (new GradientDrawable(
                Orientation.BOTTOM_TOP, new int[]{pressedColor, pressedColor})).mutate();
        if(pressedColor == 0x00000000) {
            ddPressed.setAlpha(0);
        }
        else {
            ddPressed.setBounds(1500, 1500, 1500, 1500);
        }
        ((GradientDrawable)ddPressed).setCornerRadius(cornerRadius);
        Drawable ddChecked = (new GradientDrawable(
                Orientation.BOTTOM_TOP, new int[]{checkedColor, checkedColor})).mutate();
        if(checkedColor == 0x00000000) {
            ddChecked.setAlpha(0);
        }
        else {
            ddChecked.setBounds(1500, 1500, 1500, 1500);
        }
        ((GradientDrawable)ddChecked).setCornerRadius(cornerRadius);
        // The focused state reuses normalColor, so focus shows no distinct color.
        Drawable ddFocused = (new GradientDrawable(
                Orientation.BOTTOM_TOP, new int[]{normalColor, normalColor})).mutate();
        if(normalColor == 0x00000000) {
            ddFocused.setAlpha(0);
        }
        else {
            ddFocused.setBounds(1500, 1500, 1500, 1500);
        }
        ((GradientDrawable)ddFocused).setCornerRadius(cornerRadius);
        // StateListDrawable uses the first entry whose states match, so the pressed entry, added
        // first, wins over any other state.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(pressedState, ddPressed);
        if(!onlyPressState) {
            // Selected and, on newer APIs, activated reuse the pressed look, while checked gets
            // checkedColor.
            drawable.addState(state_selected, ddPressed);
            drawable.addState(stateFocused, ddFocused);
            drawable.addState(state_checked, ddChecked);
        }
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            if(onlyPressState) {
                drawable.addState(defaultState, ddEnabled);
                // No fade-in on press, and a 200 ms fade back to normal on release.
                drawable.setEnterFadeDuration(0);
                drawable.setExitFadeDuration(200);
                return drawable;
            } else {
                drawable.addState(state_activated, ddPressed);
            }
        }
        // The empty state set matches every state, so it must be added last or it would hide the
        // entries after it.
        drawable.addState(defaultState, ddEnabled);
        return drawable;
    }

    /**
     * On API 21 and later a ripple is built, and rippleBackgroundColor and onlyPressState are ignored;
     * below that, bounds is ignored.
     */
    public Drawable createDrawable(int normalBackgroundColor, int rippleColor, int rippleBackgroundColor, boolean onlyPressState, Rect bounds) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return this.createRippleDrawable(normalBackgroundColor, rippleColor, bounds);
        }
        // Below API 21, rippleColor becomes the pressed color and rippleBackgroundColor becomes
        // the checked color.
        return createStateDrawable(normalBackgroundColor, rippleColor, rippleBackgroundColor, onlyPressState);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Drawable createRippleDrawable(int normalBackgroundColor, int rippleColor, Rect bounds) {
        Drawable mask;
        // Uses the Context stored by getInstance. After reset that Context is null and this call
        // throws.
        mask = context.getDrawable(R.drawable.base_white_rounded);

        Drawable background = context.getDrawable(R.drawable.base_white_rounded);
        // SRC_ATOP paints the color only where the shape is opaque, so the shape's rounded outline
        // is kept.
        background.setColorFilter(new PorterDuffColorFilter(normalBackgroundColor, PorterDuff.Mode.SRC_ATOP));

        if (normalBackgroundColor == 0x00000000) {
            // With a transparent base color the ripple has no background, so it appears only on
            // touch, clipped to the mask.
            background = null;
        }
        // A single empty state set makes the ripple use rippleColor in every state.
        return new RippleDrawable(new ColorStateList(new int[][]{new int[0]}, new int[]{rippleColor}), background, mask);


    }

    public Drawable createDefaultDrawable(int backgrondColor, int rippleColor, int highlightColor, boolean onlyPressState) {
        return this.createDrawable(backgrondColor, rippleColor, highlightColor, onlyPressState, null);
    }
}
