/*
 * Gives dialog fragments one shared window setup: when the dialog starts, onStart asks the two
 * overridable hooks and stretches the window to full width with wrapped height, applies the
 * scale-in window animations, or does both.
 */
package com.elvinor.wyscoutsocial.views.base;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.Window;
import android.view.WindowManager;

import com.elvinor.wyscoutsocial.R;

/**
 * Base for the app's dialogs. Subclasses choose whether the window spans the screen width and
 * whether it opens and closes with the ScaleInDialog_Window animations.
 */
public abstract class BaseFragment extends DialogFragment {

    /**
     * By default the dialog keeps its own width; a subclass returns true to get a screen-wide
     * window.
     */
    protected boolean isFullWidth() {
        return false;
    }

    protected boolean isAnimated() {
        return true;
    }

    /**
     * The window exists only once the dialog is shown, so its layout and animations are set here.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // onStart returns early when the fragment shows no dialog or the dialog has no window, so
        // in that case neither hook is applied.
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (isFullWidth()) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        if (isAnimated()) {
            window.setWindowAnimations(R.style.ScaleInDialog_Window);
        }
    }
}
