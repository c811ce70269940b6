/*
 * Provides the sign-in screen, which checks that both fields are filled and then sends the
 * credentials through NoiseFeedApi.login while a progress dialog is shown. If the reply is JSON
 * without an "error" key, the whole reply is stored in TinyDB as "current_logged_token", the FCM
 * token is registered, an account is created from the typed credentials, and HomeActivity starts
 * as a new task. Any other reply, or an HTTP error with a JSON body, shows its "error_description"
 * as a toast. Window transitions are turned off, and the status bar is set to dark blue on every
 * resume.
 */
package com.elvinor.wyscoutsocial.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.mukesh.tinydb.TinyDB;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.api.NoiseFeedApi;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.utils.Logger;
import com.elvinor.wyscoutsocial.utils.NoiseFeedAccountManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends OfflineAwareActivity {

    private EditText usernameField;
    private EditText passwordField;
    private Button sendButton;


    /**
     * Both checks always run, with no early return, so both empty fields get their error mark at
     * once. For example, if both are empty, two errors are shown and the result is false. A field
     * holding only spaces is not empty and passes.
     */
    private boolean validateFields() {

        boolean goAhead = true;
        if (usernameField.getText().toString().equals("")) {
            usernameField.setError(getResources().getString(R.string.required_field));
            goAhead = false;
        }
        if (passwordField.getText().toString().equals("")) {
            passwordField.setError(getResources().getString(R.string.required_field));
            goAhead = false;
        }
        return goAhead;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A zero-animation transition is requested both before and after super.onCreate, and again
        // in onResume, so that the screen appears without an animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_login);
        usernameField = (EditText) findViewById(R.id.username);
        usernameField.setTypeface(NoiseFeedApplication.inputTypeface);
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setTypeface(NoiseFeedApplication.inputTypeface);
        sendButton = (Button) findViewById(R.id.send);
        sendButton.setTypeface(NoiseFeedApplication.buttonTypeface);
        ImageView logoView = (ImageView) findViewById(R.id.logo);

        // Glide.get returns the app-wide Glide instance, so this lower memory category stays in
        // effect after this screen closes.
        Glide.get(this).setMemoryCategory(MemoryCategory.LOW);
        Glide.with(this).load(R.drawable.noisefeed).into(logoView);

        // The keyboard's Done key on the password field calls performClick, so it runs the same
        // validation and request as a tap on the button.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendButton.performClick();
                    return true;
                }
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateFields()) {

                    getProgressDialog().show();

                    NoiseFeedApi.login(usernameField.getText().toString(), passwordField.getText().toString(), new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject resp = new JSONObject(response);
                                // The reply counts as a login failure if the JSON has an "error"
                                // key, even when the HTTP request itself succeeded.
                                if (!resp.has("error")) {


                                    // Store auth info
                                    new TinyDB(LoginActivity.this).putString("current_logged_token", resp.toString());

                                    ((NoiseFeedApplication) getApplicationContext()).registerFcmToken();

                                    // The field texts are read again here, when the reply arrives,
                                    // not when the request was sent.
                                    NoiseFeedAccountManager.createAccount(LoginActivity.this, usernameField.getText().toString(), passwordField.getText().toString());

                                    Intent homeIntent = new Intent(LoginActivity.this, HomeActivity.class);
                                    // NEW_TASK together with CLEAR_TASK removes this screen from
                                    // the back stack, so Back from home does not return to
                                    // sign-in.
                                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(homeIntent);
                                } else {
                                    getProgressDialog().dismiss();
                                    try {
                                        // If the error reply has no "error_description", the
                                        // generic server_error string is shown instead.
                                        showToast(resp.has("error_description") ? resp.getString("error_description") : getResources().getString(R.string.server_error));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // This line is reached after the success path, the error path and the
                            // case where the reply is not JSON, so the dialog is closed in all
                            // three.
                            getProgressDialog().dismiss();

                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            getProgressDialog().dismiss();
                            // If no body came back, as with a timeout or no connection, the dialog
                            // closes but no message is shown.
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                Logger.error("LOGIN", new String(error.networkResponse.data));
                                try {
                                    JSONObject json = new JSONObject(new String(error.networkResponse.data));
                                    try {
                                        // If the body is JSON but has no "error_description",
                                        // getString throws and no toast is shown.
                                        final String orig = json.getString("error_description");
                                        showToast(orig);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
        // setStatusBarColor is available from API 21 (Lollipop). Setting it in onResume applies
        // the dark blue again each time the screen returns to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.blu_scuro));
        }
    }


}
