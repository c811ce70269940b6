/*
 * Shows one social feed post in a full-width dialog and lets the user star or unstar it. The post
 * arrives as JSON in the fragment arguments, together with a hash and a type. onCreate parses
 * them, onCreateDialog builds the window, and onCreateView fills a card by type: a Twitter
 * TweetView for "tw", an embedded Facebook post in a WebView for "fb", Instagram oEmbed HTML for
 * "ig", or a local layout for "rss". The card starts invisible and fades in once its content is
 * ready. Starring and unstarring share the host activity's progress dialog and swap the toolbar
 * menu on success.
 */
package com.elvinor.wyscoutsocial.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.tasks.BackgroundTask;
import com.tasks.TaskCallback;
import com.tasks.TaskRunner;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TweetUtils;
import com.twitter.sdk.android.tweetui.TweetView;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.activities.OfflineAwareActivity;
import com.elvinor.wyscoutsocial.api.ApiClient;
import com.elvinor.wyscoutsocial.api.NoiseFeedApi;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.DateFormatter;
import com.elvinor.wyscoutsocial.utils.Logger;
import com.elvinor.wyscoutsocial.utils.ReadListCache;
import com.elvinor.wyscoutsocial.views.base.BaseFragment;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be an OfflineAwareActivity, because every progress-dialog step casts
 * getActivity() to that type.
 */
public class PostDialog extends BaseFragment {

    /**
     * Argument keys for newInstance and onCreate. postKey holds the whole post serialized as a
     * JSON string.
     */
    private static String hashKey = "hash";
    private static String typeKey = "type";
    private static String postKey = "url";
    private RelativeLayout cardWrapper;
    private String hash;
    private String type;
    /**
     * Stays null if the arguments are missing or the JSON fails to parse in onCreate. The star
     * calls and onCreateView read it afterwards for the id, title, readlist flag and per-type
     * content.
     */
    private JSONObject post;
    private View rootView;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Loaded in onCreateView and shared by the tweet, Facebook and Instagram branches, which start
     * it when their content first appears.
     */
    Animation scaleAnimation;

    /**
     * The post must be non-null because it is stored as its JSON string under postKey, and onCreate
     * parses it back. The hash is read as a tweet id for "tw" and as "first_second" for "fb".
     */
    public static PostDialog newInstance(String hash, String type,JSONObject post) {
        PostDialog dialog = new PostDialog();
        Bundle arguments = new Bundle();
        arguments.putString(hashKey, hash);
        arguments.putString(typeKey, type);
        arguments.putString(postKey,post.toString());
        dialog.setArguments(arguments);
        return dialog;
    }

    private boolean canResolveIntent(Context ctx, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
        // startActivity needs for an implicit intent. An empty list means startActivity would
        // fail, so the callers fall back to the WebView.
        List<ResolveInfo> resolveInfo = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    public String buildFacebookUrl(Context context, String url) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + url;
            } else { //older versions of fb app
                return "fb://page/" + url;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return url; //normal web url
        }
    }

    /**
     * Kept until the next onDismiss, which calls it once and then clears it.
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    protected boolean isFullWidth() {
        return true;
    }

    @Override
    protected boolean isAnimated() {
        return false;
    }


    /**
     * Adds the post to the read list on the server. The request runs in a BackgroundTask through
     * ApiClient. The progress dialog is shown first and is dismissed by either callback.
     */
    public void starPost(){
        ((OfflineAwareActivity)getActivity()).getProgressDialog().show();

        TaskRunner.execute(getActivity(), new BackgroundTask<Object>() {
            @Override
            public Object call() throws Exception {
                // The activity supplies both the access token and the client context, so nothing
                // is sent once the fragment is detached.
                if(getActivity() == null){
                    return null;
                }

                // For _id "abc" and token "T", the url is "readlist/abc?access_token=T". The "?"
                // is always present, so the substring in the log call below cuts at it and logs
                // "readlist/abc".
                String url = "readlist/" + post.getString("_id") + "?access_token=" + AppUtils.getAccessToken(getActivity());
                JSONObject noiseFeedObject = new JSONObject();
                noiseFeedObject.put("id",post.getString("_id"));

                ApiClient.postJson(getActivity(),url,noiseFeedObject,AppUtils.getAccessToken(getActivity()));
                // the access token stays out of the log
                Logger.log("NOISEFEED - starred",url.substring(0, url.indexOf('?')));
                return null;
            }
        }, new TaskCallback<Object>() {
            @Override
            public void onError(Context context, Exception e) {
                // On error, only the progress dialog is closed. The menu stays as it was, so the
                // user can try again.
                if(getActivity() == null){
                    return;
                }

                ((OfflineAwareActivity)getActivity()).getProgressDialog().dismiss();
            }

            @Override
            public void onSuccess(Context context, Object result) {
                if(getActivity() == null){
                    return;
                }

                // runOnUiThread makes the toolbar and cache updates happen on the UI thread,
                // whichever thread delivers onSuccess.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((OfflineAwareActivity)getActivity()).getProgressDialog().dismiss();
                        try {
                            ReadListCache.markAsRead(post.getString("_id"),getActivity());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // inflateMenu adds to the existing items, so the menu is cleared first.
                        // Without this, both menus' items would show.
                        toolbar.getMenu().clear();
                        toolbar.inflateMenu(R.menu.unstarred_post_menu);
                    }
                });
            }
        });
    }

    /**
     * Counterpart of starPost that goes through NoiseFeedApi with Volley listeners. The request
     * body and url are built on the calling thread, so a JSONException is caught here and only the
     * progress dialog is closed.
     */
    public void unstarPost(){

        try {
            ((OfflineAwareActivity)getActivity()).getProgressDialog().show();
            final String url = "readlist/" + post.getString("_id") + "?access_token=" + AppUtils.getAccessToken(getActivity());
            JSONObject noiseFeedObject = new JSONObject();
            // The body carries the post's entity_id, while the url path uses _id.
            noiseFeedObject.put("id",post.getString("entity_id"));

            NoiseFeedApi.postJson(url,noiseFeedObject, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // the access token stays out of the log
                    Logger.log("NOISEFEED - unstarred",url.substring(0, url.indexOf('?')));
                    // The log line runs before this check, so the call is logged even if the
                    // fragment has already detached.
                    if(getActivity() == null){
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((OfflineAwareActivity)getActivity()).getProgressDialog().dismiss();
                            try {
                                ReadListCache.unmarkAsRead(post.getString("_id"),getActivity());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            toolbar.getMenu().clear();
                            // Restores the menu that onCreateView shows for a post whose readlist
                            // flag is false or absent.
                            toolbar.inflateMenu(R.menu.starred_post_menu);
                        }
                    });
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A Volley error only closes the progress dialog. The menu and the read-list
                    // cache keep their current state.
                    if(getActivity() == null){
                        return;
                    }
                    ((OfflineAwareActivity)getActivity()).getProgressDialog().dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            ((OfflineAwareActivity)getActivity()).getProgressDialog().dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedBundle){
        super.onCreate(savedBundle);
        // Without arguments, hash, type and post all stay null.
        if (getArguments() != null) {
            hash = getArguments().getString(hashKey);
            type = getArguments().getString(typeKey);
            try {
                post = new JSONObject(getArguments().getString(postKey));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a dialog with no title bar and hands it this inflated layout.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.post_layout, null);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // The scale-in window animation is set both on the attributes object and through
        // setWindowAnimations.
        dialog.getWindow().getAttributes().windowAnimations = R.style.ScaleInDialog_Window;
        dialog.getWindow().setWindowAnimations(R.style.ScaleInDialog_Window);
        // The window background is transparent, so only the card layout is visible rather than the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        // The dialog is as wide as the screen and only as tall as its content, centred vertically,
        // and a tap outside cancels it.
        dialog.getWindow().setLayout(AppUtils.getScreenWidth(getActivity()), WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates post_layout a second time and replaces rootView. Every view lookup below uses
        // this instance.
        rootView = inflater.inflate(R.layout.post_layout, null);
        scaleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        cardWrapper = (RelativeLayout) rootView.findViewById(R.id.card_inner_wrapper);
        toolbar = (Toolbar)rootView.findViewById(R.id.post_toolbar);

        try {
            // The toolbar title is the owner's display name from the post JSON.
            toolbar.setTitle(post.getJSONObject("owner").getString("name"));
            // A post already in the read list (readlist true) gets unstarred_post_menu. Any other
            // post, including one without the key, gets starred_post_menu.
            if(post.has("readlist") && post.getBoolean("readlist")){
                toolbar.inflateMenu(R.menu.unstarred_post_menu);
            }else{
                toolbar.inflateMenu(R.menu.starred_post_menu);
            }

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Item ids map crosswise: star_post triggers unstarPost and unstar_post
                    // triggers starPost, matching the menu each success handler inflates. Every
                    // click returns true, so it is consumed.
                    switch(menuItem.getItemId()){
                        case R.id.star_post:
                            unstarPost();
                            break;
                        case R.id.unstar_post:
                            starPost();
                            break;
                    }
                    return true;
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set outside the try block, so back navigation still closes the dialog when the owner or
        // readlist fields fail to parse.
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        final CardView cardView = (CardView) rootView.findViewById(R.id.card);
        // The card stays fully transparent until each branch decides its content is ready. A type
        // that matches no case leaves it hidden.
        cardView.setAlpha(0.0f);

        switch (type) {
            case "tw":
                // The hash must be a numeric tweet id, or Long.valueOf throws. A single id is
                // requested, so result.data holds at most that tweet.
                TweetUtils.loadTweets(Arrays.asList(Long.valueOf(hash)), new Callback<List<Tweet>>() {
                    @Override
                    public void success(Result<List<Tweet>> result) {

                        // The load is asynchronous, so the fragment may be detached when the
                        // result arrives. No view is touched in that case.
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }

                        for (Tweet tweet : result.data) {
                            TweetView tweetView = new TweetView(getActivity(), tweet);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // Placed below the toolbar inside the RelativeLayout wrapper, so the
                            // tweet does not overlap the title bar.
                            lp.addRule(RelativeLayout.BELOW, toolbar.getId());
                            tweetView.setLayoutParams(lp);
                            cardWrapper.addView(tweetView);
                            // Posting to the TweetView delays the fade until it has been attached
                            // and laid out. The progress bar and card then cross-fade over 500 ms.
                            tweetView.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.animate().alpha(0.f).setDuration(500).start();
                                    cardView.animate().alpha(1.f).setDuration(500).start();
                                    cardView.startAnimation(scaleAnimation);
                                }
                            });
                        }

                        // An empty result means the tweet could not be returned, so the user is
                        // told and the dialog closes instead of staying blank.
                        if (result.data.size() == 0) {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.post_not_avaible),Toast.LENGTH_LONG).show();
                            dismiss();

                        }

                    }

                    @Override
                    public void failure(TwitterException exception) {

                        if (getActivity() == null || !isAdded()) {
                            return;
                        }

                        // The failure is logged, then handled like an empty result: a toast and
                        // dismissal.
                        Logger.log("NOISEFEED - TWEETERROR", exception.getMessage());
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.post_not_avaible),Toast.LENGTH_LONG).show();
                        dismiss();
                    }
                });
                break;
            case "fb":
                WebView webView = new WebView(getActivity());
                webView.getSettings().setLoadsImagesAutomatically(true);
                // JavaScript must be on, because the embedded post is rendered by the SDK script
                // loaded in the HTML below. Zoom controls are turned off.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                webView.getSettings().setBuiltInZoomControls(false);
                webView.getSettings().setSupportZoom(false);
                webView.getSettings().setDisplayZoomControls(false);
                webView.setWebChromeClient(new WebChromeClient());

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, toolbar.getId());
                webView.setLayoutParams(lp);
                cardWrapper.addView(webView);

                // The hash must contain an underscore. The part before it is used as the page
                // segment and the part after it as the post segment, and extractedValues[1] throws
                // without a second part.
                String[] extractedValues = hash.split("_");
                String html = "<html>\n" +
                        "\t<title>FACEBOOK</title>\n" +
                        "<body>\n" +
                        "<div id=\"fb-root\"></div>\n" +
                        "\t<script src=\"//connect.facebook.net/en_US/sdk.js#xfbml=1&amp;version=v2.5\" \n" +
                        "  \t\tasync></script> <div class=\"fb-post\" data-href=\"{post_url}\" data-width=\"auto\"></div>\n" +
                        "</html>";

                String postUrl = "https://www.facebook.com/" + extractedValues[0] + "/posts/" + extractedValues[1] + "/";
                // The url is HTML-encoded before it goes into the data-href attribute, so
                // characters such as & or quotes cannot break out of it.
                html = html.replace("{post_url}", TextUtils.htmlEncode(postUrl));
                // A base URL is passed so that the protocol-relative script src "//connect..."
                // resolves against http and not an empty scheme.
                webView.loadDataWithBaseURL("http://some.url", html, "text/html", "utf-8", null);

                webView.setWebViewClient(new WebViewClient() {
                    // onPageFinished can fire more than once, for example for the embed's inner
                    // frames. This flag limits the reveal animation to the first call.
                    boolean pageLoaded = false;

                    // Called for every navigation inside the WebView. It tries to open the link in
                    // the Facebook app, falling back to loading it in this WebView. Returning true
                    // tells the WebView not to navigate on its own.
                    public boolean handleUrl(WebView view, String url) {
                        if (getActivity() == null || !isAdded()) {
                            return false;
                        }

                        if(getActivity() != null){
                            ((OfflineAwareActivity) getActivity()).getProgressDialog().dismiss();
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(buildFacebookUrl(getActivity(), url)));
                        intent.setPackage("com.facebook.katana");
                        if (canResolveIntent(getActivity(), intent)) {
                            startActivity(intent);
                        } else {
                            view.loadUrl(url);//catch edge-case where fb-app installed but can't accept this intent.
                        }
                        // It also returns true on the fallback path, because that path already
                        // called loadUrl itself.
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }

                        // Fades out the progress bar and fades in the card over 500 ms, with the
                        // scale animation, the first time a page finishes.
                        if (!pageLoaded) {
                            pageLoaded = true;
                            progressBar.animate().alpha(0.f).setDuration(500).start();
                            cardView.animate().alpha(1.f).setDuration(500).start();
                            cardView.startAnimation(scaleAnimation);

                        }
                    }

                    // The WebResourceRequest overload is called on API 24 and above, and the
                    // String overload on older versions. Both go through handleUrl, so link
                    // handling is the same everywhere.
                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return handleUrl(view,request.getUrl().toString());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handleUrl(view, url);
                    }
                });// WebViewClient

                break;
            case "ig":
                // For Instagram, the embed HTML is fetched from the oEmbed endpoint first and
                // loaded into this WebView afterwards.
                final WebView webViewIg = new WebView(getActivity());
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, toolbar.getId());
                webViewIg.setLayoutParams(lp);
                cardWrapper.addView(webViewIg);
                webViewIg.setBackgroundColor(Color.TRANSPARENT);
                // The inline progress bar is hidden at once. The activity's progress dialog shows
                // progress instead until the page finishes.
                progressBar.animate().alpha(0f).setDuration(0).start();

                webViewIg.getSettings().setJavaScriptEnabled(true);
                // DOM storage is enabled along with JavaScript for the scripts in the oEmbed HTML.
                webViewIg.getSettings().setDomStorageEnabled(true);

                try {
                    ((OfflineAwareActivity)getActivity()).getProgressDialog().show();
                    // call() runs in the background and returns the raw oEmbed response text.
                    // onSuccess receives that text as result.
                    TaskRunner.execute(getActivity(), new BackgroundTask<Object>() {
                        String html;
                        @Override
                        public Object call() throws Exception {
                            // The post's ig.link is appended to the query string as it is.
                            String url = "https://api.instagram.com/oembed?url=" + post.getJSONObject("ig").getString("link");
                            html = ApiClient.getText(getActivity(), url, "");
                            return html;

                        }
                    }, new TaskCallback<Object>() {
                        @Override
                        public void onError(Context context, Exception e) {
                            if (getActivity() == null || !isAdded()) {
                                return;
                            }
                            ((OfflineAwareActivity)getActivity()).getProgressDialog().dismiss();
                            Toast.makeText(getActivity(),R.string.post_not_avaible,Toast.LENGTH_LONG).show();
                            dismiss();
                        }

                        @Override
                        public void onSuccess(Context context, Object result) {

                            if (getActivity() == null || !isAdded()) {
                                return;
                            }

                            // The client is installed before loadDataWithBaseURL, so the first
                            // page load already reports to it and the progress dialog gets
                            // dismissed.
                            webViewIg.setWebViewClient(new WebViewClient() {
                                boolean pageLoaded = false;

                                // Same pattern as the Facebook handler: the link goes to the app
                                // with package com.instagram.android when some activity can take
                                // it, otherwise it loads in this WebView.
                                public boolean handleUrl(WebView view, String url) {
                                    if (getActivity() == null || !isAdded()) {
                                        return false;
                                    }
                                    if(getActivity() != null){
                                        ((OfflineAwareActivity) getActivity()).getProgressDialog().dismiss();
                                    }

                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    intent.setPackage("com.instagram.android");
                                    if (canResolveIntent(getActivity(), intent)) {
                                        startActivity(intent);
                                    } else {
                                        view.loadUrl(url);//catch edge-case where the Instagram app is installed but can't accept this intent.
                                    }
                                    return true;
                                }

                                @Override
                                public void onPageFinished(WebView view, String url) {

                                    if (getActivity() == null || !isAdded()) {
                                        return;
                                    }

                                    // Every finished page closes the progress dialog. Only the
                                    // first one reveals the card, guarded by pageLoaded.
                                    if(getActivity() != null){
                                        ((OfflineAwareActivity) getActivity()).getProgressDialog().dismiss();
                                    }
                                    if (!pageLoaded) {
                                        pageLoaded = true;
                                        cardView.animate().alpha(1.f).setDuration(500).start();
                                        cardView.startAnimation(scaleAnimation);

                                    }
                                }

                                @TargetApi(Build.VERSION_CODES.N)
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                    return handleUrl(view,request.getUrl().toString());
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    return handleUrl(view, url);
                                }
                            });// WebViewClient

                            try {
                                // The response must be a JSON object with an "html" field. That
                                // markup is loaded, and a missing field or bad JSON ends with a
                                // toast and dismissal.
                                webViewIg.loadDataWithBaseURL("http://some.url", new JSONObject(result.toString()).getString("html"), "text/html", "utf-8", null);
                            } catch (JSONException e) {
                                ((OfflineAwareActivity)getActivity()).getProgressDialog().dismiss();
                                Toast.makeText(getActivity(),R.string.post_not_avaible,Toast.LENGTH_LONG).show();
                                dismiss();
                                e.printStackTrace();
                            }
                        }
                    });

                }catch(Exception e){
                    // Catches anything thrown while starting the task on this thread. It closes
                    // the dialog the same way a failed fetch does.
                    e.printStackTrace();
                    ((OfflineAwareActivity)getActivity()).getProgressDialog().dismiss();
                    Toast.makeText(getActivity(),R.string.post_not_avaible,Toast.LENGTH_LONG).show();
                    dismiss();
                }
                break;
            case "rss":
                // RSS content is built from the post JSON alone, with no network step, so the card
                // and progress bar switch instantly (duration 0).
                View rssLayout = getActivity().getLayoutInflater().inflate(R.layout.rss_post_viewer_layout, null);
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, toolbar.getId());
                cardWrapper.addView(rssLayout,lp);
                cardView.animate().alpha(1.f).setDuration(0).start();
                progressBar.animate().alpha(0.f).setDuration(0).start();
                try {
                    // The picture is optional. Without it, rss_image keeps whatever the layout
                    // gives it.
                    if(post.getJSONObject("rss").has("picture")){
                        ImageView rssImage = (ImageView)rssLayout.findViewById(R.id.rss_image);
                        Glide.with(getActivity()).load(post.getJSONObject("rss").getString("picture")).into(rssImage);
                    }

                    ((TextView)rssLayout.findViewById(R.id.message)).setText(post.getString("message") + "\n" + post.getJSONObject("rss").getString("link"));
                    ((TextView)rssLayout.findViewById(R.id.owner)).setText(post.getJSONObject("owner").getString("name"));
                    ((TextView)rssLayout.findViewById(R.id.time)).setText(DateFormatter.formatDateString(getActivity(),post.getString("date")));
                    // The logo view is shown only when the owner has an image and is removed from
                    // the layout otherwise.
                    ImageView logo = (ImageView)rssLayout.findViewById(R.id.image_logo);
                    if(post.getJSONObject("owner").has("image")){
                        Glide.with(getActivity()).load(post.getJSONObject("owner").getString("image")).into(logo);
                        logo.setVisibility(View.VISIBLE);
                    }else{
                        logo.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    // A missing field stops the remaining text setters, so later views keep their
                    // layout defaults. A ParseException from DateFormatter has the same effect.
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }

        return rootView;
    }

    /**
     * Closes the shared progress dialog first, so a spinner from an unfinished star, unstar or
     * Instagram request does not outlive this dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        ((OfflineAwareActivity)getActivity()).getProgressDialog().dismiss();
        super.onDismiss(dialog);
        // The listener is cleared after its call, so it runs at most once for each
        // setDismissListener.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
            dismissListener = null;
        }
    }

    @Override
    public void onResume() {
        // Only defers to the superclass. There is no per-resume work, because all content is set
        // up in onCreateView.
        super.onResume();
    }

}
