/*
 * Shows the app's bundled open-source licence page in a full-screen WebView, with a black title
 * and a back arrow in the action bar. A progress dialog is shown before the page starts loading
 * and is closed by the WebView client once the page finishes. Pressing the up arrow closes the
 * screen.
 */
package com.elvinor.wyscoutsocial.activities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvinor.wyscoutsocial.R;

public class LicensesActivity extends OfflineAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The light-status-bar flag exists only from API 23 (M), so only then can the bar be white
        // with dark icons; older devices drop the title and go fullscreen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.white));

            // Dark status bar icons on the white status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The theme and window features are set before super.onCreate and setContentView, because
        // window features must be requested before any content is added.
        setTheme(R.style.AppTheme_AppBarOverlay);
        super.onCreate(savedInstanceState);


        // A black span over the whole string keeps the title black whatever the theme's title
        // colour is.
        Spannable text = new SpannableString(getResources().getString(R.string.open_source_licences));
        text.setSpan(new ForegroundColorSpan(Color.BLACK),0,text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getProgressDialog().show();
        WebView wv = new WebView(this);
        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        // mutate() gives this drawable its own state, so later changes to it do not affect other
        // users of the same resource.
        drawable.mutate();
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setTitle(text);
        setContentView(wv);
        // The client is attached before loadUrl so that onPageFinished fires for this load and
        // closes the dialog opened above.
        wv.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                getProgressDialog().dismiss();
            }
        });
        wv.loadUrl("file:///android_asset/licenses.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled here. Returning false for any other item leaves it to
        // default processing.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }
        return false;
    }

}
