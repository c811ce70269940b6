/*
 * Hosts a tag's news feed. Two tabs swap StoriesFragment instances in a nested frame, and for a
 * tagged feed the tag's profile is fetched to put star or unstar items and a Settings item into
 * the host activity's options menu. onCreateView builds the view once and decides tab visibility
 * from tag and label. onCreateAnimator, at the end of the enter transition or at once without an
 * animator, may start loadProfile and then calls markLoaded, which builds the tabs. onResume and
 * the callbacks in starFeed call loadProfile again, and the loading flag keeps profile requests
 * from overlapping. The host activity is cast to both HomeActivity and OfflineAwareActivity on
 * these paths.
 */
package com.elvinor.wyscoutsocial.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.activities.NotificationOptionsActivity;
import com.elvinor.wyscoutsocial.activities.OfflineAwareActivity;
import com.elvinor.wyscoutsocial.activities.SettingsActivity;
import com.elvinor.wyscoutsocial.api.ApiClient;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.Logger;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedFragment extends ResizeFragment{

    private View rootView;
    private FrameLayout nestedFrame;
    private TabLayout tabLayout;
    /**
     * Created lazily by setupTabs and kept across calls, so switching tabs reuses the same two
     * story fragments.
     */
    private Fragment newsFragment, othersFragment;
    /**
     * Last profile JSON fetched by loadProfile; it is written from the background thread.
     */
    private JSONObject profile;
    private String tag, label;
    /**
     * loaded is set when tabs are built or a profile has been shown. loading is true while a
     * profile request runs.
     */
    boolean loaded = false, loading = false;

    /**
     * Stores only "tag" and "label". setupTabs also reads a "from_push" boolean, which is absent
     * here and so reads as false.
     */
    public static NewsFeedFragment newInstance(String tag, String label){

        NewsFeedFragment fragment = new NewsFeedFragment();

        Bundle args = new Bundle();
        args.putString("tag", tag);
        args.putString("label", label);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        Animator anim = null;

        // A zero nextAnim leaves anim null, and control goes to the last branch below.
        if ( nextAnim != 0 ) anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);


            if ( (anim != null) && enter ) {

                // Expects an AnimatorSet whose first child is an ObjectAnimator, and gives its
                // first PropertyValuesHolder a ResizeConverter. setConverter needs Lollipop (API
                // 21) or newer.
                PropertyValuesHolder p = ((ObjectAnimator)((AnimatorSet) anim).getChildAnimations().get(0)).getValues()[0];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) p.setConverter(new ResizeConverter());

                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Tabs are hidden when there is no tag, or when the tag is empty and the
                        // label is not the starreds string. For example, tag "" with the starreds
                        // label keeps the tabs visible and still calls loadProfile, which sends no
                        // request for an empty tag.
                        if ( (tag == null) || ( tag.equals("") && !label.equals(getActivity().getResources().getString(R.string.starreds)) ) ) tabLayout.setVisibility(View.GONE);
                        else {
                            tabLayout.setVisibility(View.VISIBLE);
                            loadProfile();
                        }
                        // Tabs are built even when the strip is hidden, so the nested frame still
                        // gets the news stories.
                        markLoaded();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

            } else if ( (anim != null) && !enter ) {

                // Exit transitions get the converter but no listener, so leaving loads nothing.
                PropertyValuesHolder p = ((ObjectAnimator)((AnimatorSet) anim).getChildAnimations().get(0)).getValues()[0];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) p.setConverter(new ResizeConverter());

            } else if ( (anim == null) && enter ) {
                // O animador não foi chamado, então devo abrir a lista de forma normal

                if ( (tag == null) || ( tag.equals("") && !label.equals(getActivity().getResources().getString(R.string.starreds)) ) ) tabLayout.setVisibility(View.GONE);
                else {
                    tabLayout.setVisibility(View.VISIBLE);
                    loadProfile();
                }
                markLoaded();
            }


        return anim;

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // The inflated view is cached in rootView, so re-entering reuses the views and the tabs
        // already added.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.database_swipe_feeds, null);

            nestedFrame = (FrameLayout) rootView.findViewById(R.id.nested_frame);
            tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
            // A zero-height indicator hides the underline under the selected tab.
            tabLayout.setSelectedTabIndicatorHeight(0);

            if ( getArguments() != null ) {
                tag = getArguments().getString("tag");
                label = getArguments().getString("label");
            }

            // Same visibility rule as in onCreateAnimator. The three copies must stay identical,
            // or the strip can flip between shown and hidden.
            if ( (tag == null) || ( tag.equals("") && !label.equals(getActivity().getResources().getString(R.string.starreds)) ) ) tabLayout.setVisibility(View.GONE);
            else tabLayout.setVisibility(View.VISIBLE);

        }

        return rootView;
    }

    /**
     * Runs at the end of every enter transition, so setupTabs is called each time the fragment
     * enters.
     */
    private void markLoaded() {

        loaded = true;
        setupTabs();

    }

    private void setupTabs() {

        // A true "from_push" argument picks StoriesFragment.newInstanceFromPush for the news tab;
        // otherwise newInstance is used. The news tab passes true as the first argument and the
        // others tab passes false.
        if ( newsFragment == null ) {
            if ( !getArguments().getBoolean("from_push", false) )
                newsFragment = StoriesFragment.newInstance(true, tag);
            else newsFragment = StoriesFragment.newInstanceFromPush(true, tag);
        }
        if ( othersFragment == null ) othersFragment = StoriesFragment.newInstance(false, tag);

        // Zero tabs means first setup: both tabs are added and the news fragment is shown. On
        // later calls, the fragment for the selected tab is put back only if it is not already
        // added; e.g. with the second tab selected, othersFragment returns to the frame.
        if ( tabLayout.getTabCount() == 0 ) {
            // The first tab's text is news_from, a space, and the label with double quotes
            // removed, the all_the_news_about text removed, and surrounding spaces trimmed; e.g.
            // label "\"Foo\"" gives news_from + " Foo".
            tabLayout.addTab(tabLayout.newTab().setText(getActivity().getResources().getString(R.string.news_from) + " " + label.replace("\"","").replace(getResources().getString(R.string.all_the_news_about), "").trim()));
            tabLayout.addTab(tabLayout.newTab().setText(getActivity().getResources().getString(R.string.news_from_others)));
            android.app.FragmentManager manager;
            // getChildFragmentManager exists on platform fragments only from API 17
            // (JELLY_BEAN_MR1). Earlier devices use the activity's manager, so there the story
            // fragment is not a child of this one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                manager = getActivity().getFragmentManager();
            } else {
                manager = getChildFragmentManager();
            }
            manager.beginTransaction().replace(nestedFrame.getId(), newsFragment).commit();
        } else {
            switch ( tabLayout.getSelectedTabPosition() ) {
                case 1:
                    if ( !othersFragment.isAdded() ) {
                        android.app.FragmentManager manager;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            manager = getChildFragmentManager();
                        } else {
                            manager = getActivity().getFragmentManager();
                        }
                        manager.beginTransaction().replace(nestedFrame.getId(), othersFragment).commit();
                    }
                    break;
                case 0:
                    if ( !newsFragment.isAdded() ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            android.app.FragmentManager manager = getChildFragmentManager();
                            manager.beginTransaction().replace(nestedFrame.getId(), newsFragment).commit();
                        } else {
                            android.app.FragmentManager manager = getActivity().getFragmentManager();
                            manager.beginTransaction().replace(nestedFrame.getId(), newsFragment).commit();
                        }
                    }
                    break;
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs are told apart by their text, so this string must be built exactly as in
                // the addTab call above. Selecting a tab whose fragment is already added changes
                // nothing.
                if ( tab.getText().equals(getActivity().getResources().getString(R.string.news_from) + " " + label.replace("\"","").replace(getResources().getString(R.string.all_the_news_about), "").trim()) ) {
                    // Navegar para aba de notícias
                    if ( newsFragment.isAdded() ) return;
                    android.app.FragmentManager manager;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        manager = getChildFragmentManager();
                    } else {
                        manager = getActivity().getFragmentManager();
                    }
                    manager.beginTransaction().replace(nestedFrame.getId(), newsFragment).commit();
                }
                else if ( tab.getText().equals(getActivity().getResources().getString(R.string.news_from_others) ) ) {
                    // Navegar para aba de outras notícias
                    if ( othersFragment.isAdded() ) return;
                    android.app.FragmentManager manager;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        manager = getChildFragmentManager();
                    } else {
                        manager = getActivity().getFragmentManager();
                    }
                    manager.beginTransaction().replace(nestedFrame.getId(), othersFragment).commit();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    private void loadProfile() {

        // Drops the call while an earlier profile request is still running, e.g. when onResume and
        // a transition end arrive together.
        if ( loading ) return;
        loading = true;

        // No request is made for a null or empty tag.
        if ( tag == null || tag.equals("")) return;

        com.tasks.TaskRunner.execute(getActivity(), new com.tasks.BackgroundTask<Object>() {
            @Override
            public Object call() throws Exception {
                // Carregar o Json
                if ( getActivity() == null ) return null;
                // e.g. tag "abc" requests "profile?t=abc".
                String path = "profile?t=" + tag;
                final JSONObject profileJson = ApiClient.getJson(getActivity(), path, AppUtils.getAccessToken(getActivity()));
                // Kept in a field for use outside this request; the menu handlers below use the
                // local profileJson.
                profile = profileJson;

                if ( getActivity() == null ) return null;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Without a "favourite" key the options menu is left as it was. With one,
                        // the menu is cleared and rebuilt with two always-shown items.
                        if ( profileJson.has("favourite") ) {
                            ((HomeActivity) getActivity()).getOptionsMenu().clear();
                            // favourite 0 gives a star item that calls starFeed. Any other integer
                            // gives an unstar item that opens the notification options for this
                            // profile. Both branches add the same Settings item, which opens
                            // SettingsActivity. A favourite value that is not an integer throws
                            // JSONException, which is printed and leaves the menu cleared.
                            try {
                                // Se o perfil não está favoritado
                                if ( profileJson.getInt("favourite") == 0 ) {
                                    ((HomeActivity) getActivity()).getOptionsMenu()
                                            .add("star")
                                            .setIcon(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_star_border))
                                            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem menuItem) {
                                                    starFeed();
                                                    // Returning false means the click is not marked as
                                                    // consumed, so the menu can pass it on to other
                                                    // handlers.
                                                    return false;
                                                }
                                            });
                                    ((HomeActivity) getActivity()).getOptionsMenu()
                                            .add("Settings")
                                            .setIcon(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_24dp))
                                            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem menuItem) {
                                                    getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
                                                    return false;
                                                }
                                            });
                                } else {
                                    ((HomeActivity) getActivity()).getOptionsMenu()
                                            .add("unstar")
                                            .setIcon(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_star))
                                            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                    @Override
                                                    public boolean onMenuItemClick(MenuItem item) {
                                                        // Opens the notification options rather than
                                                        // removing the favourite directly.
                                                        openNotificationOptions(profileJson);
                                                        return false;
                                                    }
                                                });
                                    ((HomeActivity) getActivity()).getOptionsMenu()
                                            .add("Settings")
                                            .setIcon(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_24dp))
                                            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem menuItem) {
                                                    getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
                                                    return false;
                                                }
                                            });
                                }
                            } catch ( JSONException e ) {
                                e.printStackTrace();
                            }
                        }
                        // Logs the whole profile JSON whether or not the favourite key is present.
                        Logger.log("NOISEFEED - object data:", profileJson.toString());



                        // Set on the UI thread after the menu has been updated.
                        loaded = true;
                    }
                });

                return null;

            }
        }, new com.tasks.TaskCallback<Object>() {
            @Override
            public void onSuccess(Context context, Object result) {
                // Both outcomes clear loading so a later onResume can request the profile again. A
                // failed request shows nothing to the user.
                loading = false;

            }

            @Override
            public void onError(Context context, Exception e) {
                loading = false;

            }
        });

    }

    public String getLabel() {
        // Returns the label as stored, which is null when the fragment has no arguments.
        return label;
    }

    public void openNotificationOptions(JSONObject profileJson) {

        // tag and label are taken from the arguments, not from the fields. config carries the
        // whole profile as a JSON string. is_favorite is true only when favourite equals 1, so 2
        // gives false. If favourite is missing or not an integer, is_favorite is left out and the
        // activity still starts.
        Intent intent = new Intent( getActivity(), NotificationOptionsActivity.class);

        intent.putExtra("tag", getArguments().getString("tag"));
        intent.putExtra("label", getArguments().getString("label"));
        intent.putExtra("config", profileJson.toString());
        try {
            intent.putExtra("is_favorite", ( profileJson.getInt("favourite") == 1 ));
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        getActivity().startActivity(intent);

    }

    public void starFeed() {

        // Request body that asks for "all" for both digest and push.
        final JSONObject settings = new JSONObject();
        try {
            settings.put("digest", "all");
            settings.put("push", "all");
        } catch (JSONException e) {
            Logger.log("noisefeed", e.getMessage());
            e.printStackTrace();
        }

        ( (OfflineAwareActivity) getActivity() ).getProgressDialog().show();

        // The progress dialog shown above is dismissed in both callbacks. Each callback then calls
        // onResume, so loadProfile fetches the profile again and the menu shows the updated star
        // state.
        com.tasks.TaskRunner.execute(getActivity(), new com.tasks.BackgroundTask<Object>() {
            @Override
            public Object call() throws Exception {
                // e.g. tag "abc" posts to "favourite/tag/abc".
                final String path = "favourite/tag/" + tag;
                ApiClient.postJson(getActivity(), path, settings, AppUtils.getAccessToken(getActivity()));
                Logger.log("NOISEFEED - starred", path);

                return null;
            }
        }, new com.tasks.TaskCallback<Object>() {
            @Override
            public void onSuccess(Context context, Object result) {
                // When the fragment is detached or no longer added, this callback returns before
                // dismissing the dialog.
                if (getActivity() == null || ! isAdded() ) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ( ( OfflineAwareActivity) getActivity()).getProgressDialog().dismiss();
                        onResume();
                    }
                });

            }

            @Override
            public void onError(Context context, Exception e) {
                if (getActivity() == null || ! isAdded() ) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ( (OfflineAwareActivity) getActivity()).getProgressDialog().dismiss();
                        onResume();
                    }
                });

            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();

        // Every resume asks for the profile again; loadProfile drops the call while a request is
        // still running.
        loadProfile();
    }

    @Override
    public void onDetach() {

        // Sets the platform Fragment's private mChildFragmentManager field to null through
        // reflection before the superclass detach runs. A missing or inaccessible field only
        // prints a stack trace.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        super.onDetach();
    }
}
