/*
 * Edits the digest-mail and push-notification settings for one tag, whose label is shown as the
 * subtitle. The settings come either from the "config" intent extra or from a background
 * "profile?t=<tag>" request. Either way they are stored in favouriteSettings and mapped onto the
 * option views by applySettings. Leaving with Back or the up arrow calls saveSettings, which
 * encodes the options and posts them to "favourite/tag/<tag>", then closes the screen whether or
 * not the post succeeded. The intent extras "tag", "label" and "is_favorite" serve as shared state
 * for these steps, and the fetch updates "is_favorite".
 */
package com.elvinor.wyscoutsocial.activities;

import android.content.Context;
import android.databinding.DataBindingUtil;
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
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tasks.BackgroundTask;
import com.tasks.TaskCallback;
import com.tasks.TaskRunner;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.api.ApiClient;
import com.elvinor.wyscoutsocial.api.NoiseFeedApi;
import com.elvinor.wyscoutsocial.databinding.ActivityNotificationOptionsBinding;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOptionsActivity extends OfflineAwareActivity {

    /**
     * The binding is inflated in onCreate before setupActionBar and loadSettings, both of which
     * rely on it.
     */
    private ActivityNotificationOptionsBinding binding;

    /**
     * Holds the "digest" and "push" strings. It must be set before applySettings runs, and it is
     * written either from the intent or by the background fetch.
     */
    private JSONObject favouriteSettings;

    /**
     * This flag is set when a fetch starts, so that fetchSettings does not start a second request.
     */
    boolean requestInProgress = false;


    /**
     * The "config" extra must be a JSON object containing "favourite_settings". When that extra is
     * present, no network request is made.
     */
    private void loadSettings() {
        if (getIntent().hasExtra("config")) {
            try {
                JSONObject config = new JSONObject(getIntent().getStringExtra("config"));
                favouriteSettings = config.getJSONObject("favourite_settings");
            } catch (JSONException e) {
                e.printStackTrace();
                // Without settings there is nothing to show or save: the screen closes.
                finish();
                return;
            }
            applySettings();
        } else {
            fetchSettings();
        }
    }

    private void applySettings() {
        try {
            // Decoding: digest "all" checks option 2. Push "posts" checks option 2, "mentions"
            // checks option 3, "all" checks both, and any other value leaves both unchecked. This
            // is the inverse of the encoding in saveSettings.
            binding.digestMailRadioGroupOption2.setChecked(favouriteSettings.getString("digest").equals("all"));
            // Worked example: a push value of "all" checks both options, "posts" checks only
            // option 2, and "no" checks neither.
            binding.pushNotificationsRadioGroupOption2.setChecked(favouriteSettings.getString("push").equals("posts") || favouriteSettings.getString("push").equals("all"));
            binding.pushNotificationsRadioGroupOption3.setChecked(favouriteSettings.getString("push").equals("mentions") || favouriteSettings.getString("push").equals("all"));
            // The unstar button is shown only when "is_favorite" is true. The extra defaults to
            // false, so the button is hidden when the extra is missing.
            binding.unstarButton.setVisibility(getIntent().getBooleanExtra("is_favorite", false) ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
            // When a key is missing, finish() is called, but the code below still runs, because
            // finish only ends the activity later.
            e.printStackTrace();
            finish();
        }

        // The "{profile}" placeholder is replaced with the quoted label. For example, the label
        // Forwards turns "{profile}" into "Forwards". Only option 2 in each group has its text
        // substituted.
        binding.digestMailRadioGroupOption2.setText(binding.digestMailRadioGroupOption2.getText().toString().replace("{profile}", "\"" + getIntent().getStringExtra("label") + "\""));
        binding.pushNotificationsRadioGroupOption2.setText(binding.pushNotificationsRadioGroupOption2.getText().toString().replace("{profile}", "\"" + getIntent().getStringExtra("label") + "\""));

        binding.unstarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unstar(getIntent().getStringExtra("tag"));
            }
        });

    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.star_unstar_popup_title));
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        drawable.mutate();
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setTitle(getResources().getString(R.string.star_unstar_popup_title));
        // The title is set once more as a black span built from the current title text, and the
        // label subtitle is given the same colour, so that both stay black on the light bar.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.BLACK),0,text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        Spannable sbs = new SpannableString(getIntent().getStringExtra("label"));
        sbs.setSpan(new ForegroundColorSpan(Color.BLACK),0,sbs.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setSubtitle(sbs);
        // Below API 23 no status-bar colour is set here, because onCreate has already made the
        // window fullscreen on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.white));

            // Dark status bar icons on the white status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        }
    }

    /**
     * The network call runs through TaskRunner as a BackgroundTask. It writes favouriteSettings
     * and the "is_favorite" extra, and onSuccess then reads both through applySettings. The task's
     * result is always null and is not used.
     */
    private void fetchSettings() {

        if (!requestInProgress) {
            requestInProgress = true;
            getProgressDialog().show();
            TaskRunner.execute(this, new BackgroundTask<Object>() {

                @Override
                public Void call() throws Exception {

                    String url = "profile?t=" + getIntent().getStringExtra("tag");
                    JSONObject obj = ApiClient.getJson(NotificationOptionsActivity.this, url, AppUtils.getAccessToken(NotificationOptionsActivity.this));
                    // If "favourite_settings" is missing, getJSONObject throws, and the exception
                    // ends the task so that onError is reached.
                    favouriteSettings = obj.getJSONObject("favourite_settings");
                    if (obj.has("favourite")) {
                        try {
                            // A "favourite" value of 0 maps to false and any other number to true.
                            // If the key is absent, the existing extra is left as it was.
                            if (obj.getInt("favourite") == 0) {
                                getIntent().putExtra("is_favorite", false);
                            } else {
                                getIntent().putExtra("is_favorite", true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Logger.debug("NOISEFEED - object data:", obj.toString());
                    return null;
                }

            }, new TaskCallback<Object>() {

                @Override
                public void onError(Context context, Exception e) {
                    getProgressDialog().dismiss();
                    // Closed without saving, so the unloaded defaults never overwrite the settings.
                    showToast(getResources().getString(R.string.server_error));
                    finish();
                }

                @Override
                public void onSuccess(Context context, Object result) {
                    applySettings();
                    getProgressDialog().dismiss();

                }
            });
        }
    }

    /**
     * The screen closes only when the reply parses as JSON. On a network error only the dialog is
     * dismissed and the screen stays open. Closing here goes straight to finish(), so saveSettings
     * is not run.
     */
    public void unstar(String tag) {
        getProgressDialog().show();
        NoiseFeedApi.unfavouriteTag(tag, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                getProgressDialog().dismiss();

                JSONObject json;
                try {
                    json = new JSONObject(response);
                    Logger.debug("NOISEFEED - unstarred", json.toString());
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                getProgressDialog().dismiss();
            }
        });

    }

    /**
     * Encoding: digest is "all" when option 2 is checked and "no" otherwise. For push, neither
     * option gives "no", option 2 alone gives "posts", option 3 alone gives "mentions", and both
     * give "all". The four branches cover every combination, so "push" is always set.
     */
    public void saveSettings() {
        JSONObject finalJsonObject = new JSONObject();
        try {
            finalJsonObject.put("digest", binding.digestMailRadioGroupOption2.isChecked() ? "all" : "no");
            if (!binding.pushNotificationsRadioGroupOption2.isChecked() && !binding.pushNotificationsRadioGroupOption3.isChecked()) {
                finalJsonObject.put("push", "no");
            } else if (binding.pushNotificationsRadioGroupOption2.isChecked() && !binding.pushNotificationsRadioGroupOption3.isChecked()) {
                finalJsonObject.put("push", "posts");
            } else if (binding.pushNotificationsRadioGroupOption3.isChecked() && !binding.pushNotificationsRadioGroupOption2.isChecked()) {
                finalJsonObject.put("push", "mentions");
            } else if (binding.pushNotificationsRadioGroupOption2.isChecked() && binding.pushNotificationsRadioGroupOption3.isChecked()) {
                finalJsonObject.put("push", "all");
            }
        } catch (JSONException e) {
            Logger.debug("noisefeed", e.getMessage());
            e.printStackTrace();
        }


        getProgressDialog().show();
        // The post runs in the background on every exit through Back or the up arrow, even when no
        // option was changed.
        TaskRunner.execute(this, new BackgroundTask<Object>() {

            @Override
            public Void call() throws Exception {

                String url = "favourite/tag/" + getIntent().getStringExtra("tag");
                ApiClient.postJson(NotificationOptionsActivity.this, url, finalJsonObject, AppUtils.getAccessToken(NotificationOptionsActivity.this));
                Logger.debug("NOISEFEED - starred", url);
                return null;
            }


        }, new TaskCallback<Object>() {

            @Override
            public void onSuccess(Context context, Object result) {

                // runOnUiThread is used because the dialog and finish() must run on the main
                // thread. Both callbacks close the screen, so a failed save still leaves the
                // screen without telling the user.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getProgressDialog().dismiss();
                        finish();
                    }
                });
            }

            @Override
            public void onError(Context context, Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getProgressDialog().dismiss();
                        finish();
                    }
                });
            }
        });

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. The screen closes only when the save callback calls
        // finish().
        saveSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Below API 23 the title is removed and the window made fullscreen, and this must happen
        // before super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setTheme(R.style.AppTheme_AppBarOverlay);

        super.onCreate(savedInstanceState);
        // Inflating with a null parent and then calling setContentView(getRoot()) attaches the
        // bound view hierarchy as the whole content.
        binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.activity_notification_options, null, false);
        setContentView(binding.getRoot());
        setupActionBar();
        loadSettings();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow saves the settings the same way Back does. finish() comes from the
                // save callback, not from this method.
                saveSettings();
                break;

        }
        return super.onOptionsItemSelected(item);
    }
}
