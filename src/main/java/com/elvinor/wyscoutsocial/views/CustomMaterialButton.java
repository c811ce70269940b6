/*
 * Gives every instance, in its constructor, the app's primary-colour background with a darker
 * pressed state from ButtonDrawableFactory, and white text.
 */
package com.elvinor.wyscoutsocial.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Button;

import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.utils.ButtonDrawableFactory;

/**
 * A Button for layouts: primary-colour background with a darker press state (a ripple from API 21),
 * built by ButtonDrawableFactory, and white text.
 */
public class CustomMaterialButton extends Button {

    /**
     * Only the two-argument constructor exists, the one layout inflation calls, so creating the
     * button in code needs an AttributeSet.
     */
    public CustomMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The factory keeps the first Context it gets, so it is given the application's.
        int pressed = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        // The dark colour goes in as both of the factory's middle colour arguments.
        setBackground(ButtonDrawableFactory.getInstance(context.getApplicationContext()).createDefaultDrawable(
                ContextCompat.getColor(context, R.color.colorPrimary), pressed, pressed, false));
        // Set after super, so it overrides any text colour given in the layout.
        setTextColor(ContextCompat.getColor(context, R.color.white));
    }
}
