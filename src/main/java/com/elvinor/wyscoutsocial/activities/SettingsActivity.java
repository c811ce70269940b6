/*
 * Shows a PreferenceActivity with an AppCompat action bar by routing content, menu, title and
 * lifecycle calls through one AppCompatDelegate. onPostCreate inserts an inflated app bar above
 * the framework list and adds an account header row. It then builds the preference screen in code,
 * and onResume fills the header with the first account's name. Logout runs as a chain:
 * confirmation dialog, server logout, Firebase token fetch, and push unregister calls. Every path
 * that reaches the end clears the local account, read list and access token, then restarts the
 * app.
 */
package com.elvinor.wyscoutsocial.activities;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.api.NoiseFeedApi;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.Logger;
import com.elvinor.wyscoutsocial.utils.NoiseFeedAccountManager;
import com.elvinor.wyscoutsocial.utils.ReadListCache;
import com.elvinor.wyscoutsocial.views.LoadingDialog;

public class SettingsActivity extends PreferenceActivity {

    private String websiteUrl;
    private LoadingDialog progressDialog;
    private AppCompatDelegate delegate;

    /**
     * Clears the local session in three steps: account, cached read list, and stored access token.
     * It does not restart the app; callers do that afterwards.
     */
    public static void logout(final Context activity) {

        NoiseFeedAccountManager.removeAccount(activity);
        ReadListCache.clearReadList(activity);
        AppUtils.clearAccessToken(activity);

        // Only an OfflineAwareActivity holds the progress dialog to dismiss. runOnUiThread makes
        // the dismiss run on the UI thread whichever thread calls logout.
        if (activity instanceof Activity && activity instanceof OfflineAwareActivity) {
            ((Activity) activity).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((OfflineAwareActivity) activity).getProgressDialog().dismiss();

                }
            });
        }
    }

    /**
     * Runs from onResume, after onPostCreate has added the account_item header, so the
     * findViewById lookups can reach its views.
     */
    private void bindAccountHeader() {

        if (AppUtils.hasLollipopApi()) {

            ViewCompat.setElevation(((CardView) findViewById(R.id.cv_account)), (int) AppUtils.dpToPx(this, 4));
        }
        ImageView groupImage = (ImageView) findViewById(R.id.ivGroupImage);

        // Expects at least one account. With an empty array, index 0 throws.
        Account account = NoiseFeedAccountManager.getAccounts(this)[0];

        Glide.with(this).load(R.drawable.noisefeed_launcher).into(groupImage);

        TextView accountName = ((TextView) findViewById(R.id.firstline));

        if (accountName != null) {

            accountName.setText(account.name);
        }
    }

    /**
     * Created on first use with a null callback. Every AppCompat call in this class must use this
     * single instance.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    public ActionBar getSupportActionBar() {
        return this.getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so only M and later get a white bar
        // with dark icons. Older devices hide the title and run fullscreen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // clear FLAG_TRANSLUCENT_STATUS flag:
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        } else {

            // requestWindowFeature must run before any content is added, which is why it comes
            // before super.onCreate.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The theme and the delegate's view factory are installed before super.onCreate so views
        // inflated later get AppCompat versions.
        setTheme(R.style.AppTheme_AppBarOverlay);
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is torn down after the framework so it still exists during super.onDestroy.
        getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home is the up arrow enabled in onPostCreate. It closes the screen, and every other item
        // returns false to let it propagate.
        if (item.getItemId() == android.R.id.home) {

            finish();

            return true;
        }
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
        this.websiteUrl = "http://website.example/";

        // Climbs three parents from the framework list view to a LinearLayout. The app bar is
        // inserted at index 0 of that layout so it sits above the list, which depends on the
        // framework preference layout's nesting.
        LinearLayout content = (LinearLayout) (findViewById(android.R.id.list).getParent().getParent().getParent());

        ListView listView = ((ListView) findViewById(android.R.id.list));

        listView.setBackgroundColor(Color.WHITE);
        ((ViewGroup) listView.getParent()).setBackgroundColor(Color.WHITE);

        AppBarLayout bar = (AppBarLayout) LayoutInflater.from(this).inflate(
                R.layout.activity_settings, null, false);

        LinearLayout accountItem = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.account_item, null, false);
        accountItem.setBackgroundColor(Color.WHITE);
        accountItem.setPadding(0, (int) AppUtils.dpToPx(this, 10), 0, 0);

        // Added with null data and isSelectable false, so the account row takes no clicks.
        listView.addHeaderView(accountItem, null, false);


        final Drawable press = ContextCompat.getDrawable(this, R.drawable.noisefeed_dark_ripple_effect);
        listView.setSelector(press);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        // mutate gives this drawable its own state, so later changes to it do not alter other
        // users of the same resource.
        upArrow.mutate();
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        content.addView(bar, 0);
        // This title must be set before the span step below reads it back.
        getSupportActionBar().setTitle(getResources().getString(R.string.settings));

        PreferenceScreen prefScreen = buildPreferenceScreen();
        setPreferenceScreen(prefScreen);

        Spannable spannable = new SpannableString(getSupportActionBar().getTitle());
        // The span covers the whole title, from 0 to its length, so every character is drawn
        // black.
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(spannable);
    }

    /**
     * One "Account" category with a single Logout item, then the licences item. The Logout click
     * shows a confirmation dialog, and only OK starts unregisterPushAndLogout.
     */
    public PreferenceScreen buildPreferenceScreen() {

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        PreferenceCategory catAccount = new PreferenceCategory(this);
        catAccount.setTitle("Account");
        root.addPreference(catAccount);

        Preference logout = new Preference(this);
        logout.setTitle("Logout");
        logout.setSummary("");
        logout.setKey("your_key");

        catAccount.addPreference(logout);

        Preference licences = new Preference(this);
        licences.setTitle(R.string.open_source_licences);
        // The intent alone opens LicensesActivity; no click listener is needed for this item.
        licences.setIntent(new Intent(this, LicensesActivity.class));
        root.addPreference(licences);

        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference arg0) {

                new AlertDialog.Builder(SettingsActivity.this, R.style.AlertDialogStyle)
                        .setTitle(SettingsActivity.this.getResources().getString(R.string.logout_title))
                        .setMessage(R.string.perform_logout)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                                unregisterPushAndLogout(SettingsActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                            }
                        }).show();

                // Returning true marks the click as handled, so the preference's default handling
                // is skipped.
                return true;
            }
        });

        return root;
    }

    /**
     * This activity's own dialog, separate from the one in OfflineAwareActivity, which is what
     * logout(Context) dismisses.
     */
    private LoadingDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, false);
        }
        return progressDialog;
    }

    // Logs out, unregisters the push token, then clears the local session and restarts the app.
    public void unregisterPushAndLogout(final Context context) {

        // Shown before the request starts. Each branch below dismisses it before restarting the
        // app.
        getProgressDialog().show();
        // Both the success and error listeners go on to fetch the push token and unregister. They
        // differ only in how the two unregister calls are chained.
        NoiseFeedApi.logout(
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(final String logoutResponse) {

                        // The token is fetched only after the server logout answers, so the push
                        // calls follow the logout.
                        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                handleToken(instanceIdResult);
                            }

                            public void handleToken(final InstanceIdResult instanceIdResult) {

                                final String pushToken = instanceIdResult.getToken();

                                // Both unregister calls are skipped when either the push token or
                                // the stored access token is empty; the local session is then
                                // cleared at once.
                                if (!pushToken.equals("") && !AppUtils.getAccessToken(getApplicationContext()).equals("")) {

                                    Logger.log("NOISEFEED PUSH TOKEN", pushToken);

                                    NoiseFeedApi.unregisterPush(pushToken, new Response.Listener<String>() {

                                        @Override
                                        public void onResponse(final String unregisterResponse) {

                                            Logger.log("NOISEFEED PUSH UNREGISTER", unregisterResponse);

                                            // On this success path the second unregister runs only
                                            // after the first succeeds. If the first fails, the
                                            // second is skipped and the session is cleared
                                            // directly.
                                            NoiseFeedApi.unregisterPushBaseUrl(pushToken, new Response.Listener<String>() {

                                                @Override
                                                public void onResponse(final String baseUrlUnregisterResponse) {

                                                    Logger.log("NOISEFEED PUSH UNREGISTER", baseUrlUnregisterResponse);

                                                    getProgressDialog().dismiss();

                                                    // The session is cleared before restartApp, so the
                                                    // relaunched app starts with no account or token.
                                                    NoiseFeedAccountManager.removeAccount(context);
                                                    ReadListCache.clearReadList(context);
                                                    AppUtils.clearAccessToken(context);
                                                    getProgressDialog().dismiss();
                                                    AppUtils.restartApp(context);
                                                }

                                            }, new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {


                                                    getProgressDialog().dismiss();

                                                    NoiseFeedAccountManager.removeAccount(context);
                                                    ReadListCache.clearReadList(context);
                                                    AppUtils.clearAccessToken(context);
                                                    getProgressDialog().dismiss();
                                                    AppUtils.restartApp(context);
                                                }
                                            });
                                        }

                                    }, new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                            getProgressDialog().dismiss();

                                            NoiseFeedAccountManager.removeAccount(context);
                                            ReadListCache.clearReadList(context);
                                            AppUtils.clearAccessToken(context);
                                            getProgressDialog().dismiss();
                                            AppUtils.restartApp(context);
                                        }
                                    });
                                } else {
                                    // When a token is missing, the static logout helper clears the
                                    // same three stores without any network call.
                                    getProgressDialog().dismiss();
                                    logout(context);
                                    AppUtils.restartApp(context);
                                }
                            }

                        });

                        return;
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On the error path the dialog is dismissed at once, before the token
                        // fetch, so the later dismiss calls in this branch find it already closed.
                        getProgressDialog().dismiss();

                        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                handleToken(instanceIdResult);
                            }

                            public void handleToken(final InstanceIdResult instanceIdResult) {

                                final String pushToken = instanceIdResult.getToken();

                                // Same emptiness rule as on the success path: both tokens must be
                                // non-empty for any unregister call to run.
                                if (!pushToken.equals("") && !AppUtils.getAccessToken(getApplicationContext()).equals("")) {

                                    Logger.log("NOISEFEED PUSH TOKEN", pushToken);

                                    // Here the order is reversed: unregisterPushBaseUrl runs only
                                    // if unregisterPush fails, and success of the first clears the
                                    // session directly.
                                    NoiseFeedApi.unregisterPush(pushToken, new Response.Listener<String>() {

                                        @Override
                                        public void onResponse(final String unregisterResponse) {

                                            Logger.log("NOISEFEED PUSH UNREGISTER", unregisterResponse);

                                            getProgressDialog().dismiss();

                                            NoiseFeedAccountManager.removeAccount(context);
                                            ReadListCache.clearReadList(context);
                                            AppUtils.clearAccessToken(context);
                                            getProgressDialog().dismiss();
                                            AppUtils.restartApp(context);

                                        }

                                    }, new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                            NoiseFeedApi.unregisterPushBaseUrl(pushToken, new Response.Listener<String>() {

                                                @Override
                                                public void onResponse(final String baseUrlUnregisterResponse) {

                                                    Logger.log("NOISEFEED PUSH UNREGISTER", baseUrlUnregisterResponse);

                                                    getProgressDialog().dismiss();

                                                    NoiseFeedAccountManager.removeAccount(context);
                                                    ReadListCache.clearReadList(context);
                                                    AppUtils.clearAccessToken(context);
                                                    getProgressDialog().dismiss();
                                                    AppUtils.restartApp(context);
                                                }

                                            }, new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {


                                                    getProgressDialog().dismiss();

                                                    NoiseFeedAccountManager.removeAccount(context);
                                                    ReadListCache.clearReadList(context);
                                                    AppUtils.clearAccessToken(context);
                                                    getProgressDialog().dismiss();
                                                    AppUtils.restartApp(context);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // There is no dismiss here because the dialog was already
                                    // closed when the logout request failed.
                                    logout(context);
                                    AppUtils.restartApp(context);
                                }
                            }
                        });
                    }
                });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Each lifecycle override below forwards to the delegate after the framework call, keeping
        // its action bar in step with the activity.
        getDelegate().onPostResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the account on every resume, so the header shows the current first account's
        // name.
        bindAccountHeader();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Passes the title to the delegate so the AppCompat action bar shows the same title as the
        // framework.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int resId) {
        // Content goes through the delegate so it is placed under the AppCompat decor rather than
        // the framework's.
        getDelegate().setContentView(resId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    public void invalidateOptionsMenu() {
        // Menus are handled by the delegate, so invalidation must go there too.
        getDelegate().invalidateOptionsMenu();

    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }
}
