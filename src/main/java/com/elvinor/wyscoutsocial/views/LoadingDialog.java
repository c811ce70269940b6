/*
 * Shows an indeterminate ProgressBar alone in a dialog with no title and a transparent window
 * background. The caller chooses whether it can be cancelled.
 */
package com.elvinor.wyscoutsocial.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner in a frameless dialog, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, boolean cancelable) {
        super(context);
        // Has to come before setContentView, since requesting a window feature after the content
        // is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        // The transparent window background leaves only the spinner visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With false, back presses and outside taps can't dismiss it, so it stays until the caller
        // dismisses it.
        setCancelable(cancelable);
    }
}
