/*
 * Starts the app from HomeActivity as a launcher would. If that activity starts another one, such
 * as the login screen, the next one is built with its intent; only that single hop is followed.
 * The test then prints the visible texts of the screen and draws the decor view into a PNG. Native
 * graphics mode is what makes the drawing produce real pixels.
 */
package com.elvinor.wyscoutsocial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvinor.wyscoutsocial.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the app as a user does (its launcher activity, HomeActivity) against the backend stub,
 * follows where it leads, prints what the screen shows and writes target/start-screen.png.
 * Run: mvn -q -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // asSubclass throws at once if the started class is not an Activity.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        View root = activity.getWindow().getDecorView();
        waitFor(() -> true);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (title: " + activity.getTitle() + ")");
        print(root);
        // At xhdpi one dp is two pixels, so the 400dp-wide screen makes the bitmap 800 pixels
        // wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Each shown text, field hint and button, in layout order. */
    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Button and EditText both extend TextView, so the kind is picked from the subclass
            // before the text is read.
            String kind = view instanceof Button ? "button" : view instanceof EditText ? "field" : "text";
            // An empty view without a hint prints nothing, and a view with text prints its text,
            // never its hint.
            if (text.length() > 0 || text.getHint() != null) {
                System.out.println("  " + kind + ": " + (text.length() > 0 ? text.getText() : "(hint) " + text.getHint()));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
