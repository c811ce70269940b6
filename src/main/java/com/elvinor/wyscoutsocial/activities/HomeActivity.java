/*
 * Runs the app's main screen: a bottom bar of five tabs, each with its own stack of fragments, a
 * breadcrumb toolbar that mirrors the shown stack, and a search view laid over the content. Other
 * screens call the push methods, which put a fragment on a fixed tab's stack, add a breadcrumb and
 * swap the stack top into the single content container. Back presses, the toolbar arrow, the
 * search up button and breadcrumb pops all end in popFragment, which pops whichever stack
 * currentStack maps to the bar's current tab and swaps the new top in. Selecting a tab creates
 * that tab's root fragment on its first visit, or otherwise shows the saved top again and rebuilds
 * the breadcrumbs from the stack. onCreate sends users with no stored token to the login screen;
 * for the rest it builds the views and listeners and may open a post dialog from a notification.
 */
package com.elvinor.wyscoutsocial.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.mukesh.tinydb.TinyDB;
import com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbar;
import com.roughike.bottombar.BottomBar;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.fragments.DatabaseListFragment;
import com.elvinor.wyscoutsocial.fragments.DatabaseListFragment2;
import com.elvinor.wyscoutsocial.fragments.DatabaseSwipeFragment;
import com.elvinor.wyscoutsocial.fragments.FeedStreamFragment;
import com.elvinor.wyscoutsocial.fragments.NewsFeedFragment;
import com.elvinor.wyscoutsocial.fragments.PostDialog;
import com.elvinor.wyscoutsocial.fragments.SearchFragment;
import com.elvinor.wyscoutsocial.fragments.StoriesFragment;
import com.elvinor.wyscoutsocial.fragments.SwipeFeedsFragment;
import com.elvinor.wyscoutsocial.services.firebase.MyFirebaseMessagingService;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.Logger;
import com.elvinor.wyscoutsocial.utils.ReadListCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the home activity class
 * The basic function of the home activity is to manage the fragment stacks and restart an appropriate animation and switch for each fragment.
 *
 * */

public class HomeActivity extends OfflineAwareActivity implements BreadcrumbToolbar.BreadcrumbToolbarListener {

    /**
     * Doubles as the support action bar. The push methods add breadcrumb items to it, popFragment
     * removes them one at a time, and updateToolbar rebuilds them all.
     */
    private BreadcrumbToolbar toolbar;
    /**
     * The single container that every tab's fragments are swapped into. Its padding is reset on
     * each tab switch and pop, with no bottom padding while the search tab hides the bottom bar.
     */
    private FrameLayout contentContainer;
    /**
     * Its current tab position is what currentStack uses to pick the active stack.
     */
    private BottomBar bottomBar;
    private MaterialSearchView searchView;
    /**
     * Parent that the bottom bar is detached from while search is open and attached to again when
     * search closes.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * Options menu saved by onCreateOptionsMenu so getOptionsMenu can return it; it stays null
     * until the menu is first created.
     */
    private Menu menu;

    /**
     * One back stack per bottom-bar tab, in the tab order 0 to 4 used by currentStack. The top
     * fragment is the one shown, and index 0 is the root that the tab creates on its first visit.
     */
    private Stack<Fragment> feedStack= new Stack<>();
    private Stack<Fragment> databaseStack = new Stack<>();
    private Stack<Fragment> favoritesStack = new Stack<>();
    private Stack<Fragment> readListStack = new Stack<>();
    private Stack<Fragment> searchStack = new Stack<>();

    /**
     * Position of the last selected non-search tab. The search branches of both tab listeners
     * never write it, so popFragment can click this tab to leave the search tab from its root.
     */
    private int selectedTab = 0;
    /**
     * Set to true in onCreate when no login token is stored and the activity hands over to
     * LoginActivity.
     */
    private boolean redirectToLogin = false;

    // Recursively clears the padding of every TextView in the layout
    private void clearTextPadding(ViewGroup layout) {
        // Walks the tree depth first. TextViews get zero padding, other ViewGroups are descended
        // into, and any other view is left alone. It runs on the bottom bar after every tab
        // selection and after the bar is attached again when search closes.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                child.setPadding(0, 0, 0, 0);
            } else if (child instanceof ViewGroup) {
                clearTextPadding((ViewGroup) child);
            }
        }
    }

    // Rebuilds the breadcrumb toolbar from the titles of the fragments in the stack
    private void updateToolbar(Stack<Fragment> stack){
        // Clears every breadcrumb first, so the result shows only the given stack, whatever
        // earlier pushes added.
        toolbar.cleanToolbar();
        toolbar.setTitle(getResources().getString(R.string.app_name) + " | ");
        ArrayList<String> titles = new ArrayList<>();
        // Walks from the top of the stack down. Fragment types not listed below are skipped, so
        // there can be fewer breadcrumbs than fragments in the stack.
        for (int i = stack.size() - 1; i >= 0; i--){
            String currentTitle = "";
            if (stack.get(i) instanceof DatabaseListFragment){
                currentTitle = ((DatabaseListFragment)stack.get(i)).getTitle();
            } else if (stack.get(i) instanceof DatabaseSwipeFragment) {
                currentTitle = ((DatabaseSwipeFragment) stack.get(i)).getLabel();
            } else if (stack.get(i) instanceof DatabaseListFragment2){
                currentTitle = ((DatabaseListFragment2)stack.get(i)).getLabel();
            } else if (stack.get(i) instanceof SwipeFeedsFragment){
                currentTitle = ((SwipeFeedsFragment)stack.get(i)).getLabel();
            } else if (stack.get(i) instanceof SearchFragment){
                currentTitle = getResources().getString(R.string.search);
            } else if (stack.get(i) instanceof NewsFeedFragment){
                currentTitle = ((NewsFeedFragment)stack.get(i)).getLabel();
            } else if (stack.get(i) instanceof StoriesFragment){
                // StoriesFragment supplies no label here, so its fragment tag is used as the
                // title.
                currentTitle = stack.get(i).getTag();
            } else if (stack.get(i) instanceof FeedStreamFragment){
                currentTitle = ((FeedStreamFragment)stack.get(i)).getLabel();
            } else {
                continue;
            }
            titles.add(currentTitle);
        }
        // Titles were collected top first, and reversing them puts the root first. Example: a
        // DatabaseListFragment titled A under a NewsFeedFragment labelled B is collected as [B, A]
        // and reversed to [A, B], so the breadcrumbs read A then B.
        Collections.reverse(titles);
        for (String title : titles){
            toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(title));
        }
        // With more than one fragment, the navigation arrow is enabled and sent to onBackPressed.
        // At the root the icon is removed and the home button is disabled.
        if (stack.size() > 1){
            toolbar.setTitle(getResources().getString(R.string.app_name) + " | ");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            toolbar.setTitle(getResources().getString(R.string.app_name) + " | ");
            toolbar.setNavigationIcon(null);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        // Rebuilds the options menu, because onCreateOptionsMenu picks its items from the current
        // stack.
        supportInvalidateOptionsMenu();
    }

    // When opened from a notification, switches to the third tab and shows the notified post in a dialog
    private void handleNotificationIntent() {
        // Does nothing unless the launch intent carries the starred-push flag set to true.
        if (getIntent().getBooleanExtra(MyFirebaseMessagingService.starredPushExtra, false)) {
            // Clicking the third tab runs the favorites branch of the tab select listener, which
            // shows that tab's stack first.
            bottomBar.getTabAtPosition(2).performClick();
            // Posting to the bar's queue defers the dialog until the work already queued there has
            // run, so the dialog opens over the switched tab.
            bottomBar.post(new Runnable() {
                @Override
                public void run() {
                    com.google.firebase.messaging.RemoteMessage remoteMessage = getIntent().getParcelableExtra(MyFirebaseMessagingService.remoteMessageExtra);
                    if (remoteMessage != null) {
                        MyFirebaseMessagingService.clearUnread(remoteMessage.getData().get("author"));
                        try {
                            JSONObject p = new JSONObject();
                            // The payload keys "author", "post_type", "link", "post_id" and
                            // "entity_id" form the post object handed to PostDialog. Post types
                            // other than "ig" and "rss" get only the owner name and the entity id.
                            p.put("owner", new JSONObject());
                            p.getJSONObject("owner").put("name", remoteMessage.getData().get("author"));
                            p.put("entity_id", remoteMessage.getData().get("entity_id"));
                            String postType = remoteMessage.getData().get("post_type");
                            switch (postType) {
                                case "ig":
                                    p.put("ig", new JSONObject());
                                    p.getJSONObject("ig").put("link", remoteMessage.getData().get("link"));
                                    break;
                                case "rss":
                                    p.put("rss", new JSONObject());
                                    p.getJSONObject("rss").put("link", remoteMessage.getData().get("link"));
                                    break;
                            }
                            // The post gets an _id and a readlist flag only when the payload has a
                            // post_id. The flag repeats what ReadListCache reports for that id in
                            // this context.
                            if (remoteMessage.getData().containsKey("post_id")) {
                                if (ReadListCache.isRead(remoteMessage.getData().get("post_id"), HomeActivity.this))
                                    p.put("readlist", true);
                                else
                                    p.put("readlist", false);
                                p.put("_id", remoteMessage.getData().get("post_id"));
                            }
                            PostDialog.newInstance(remoteMessage.getData().get("entity_id"), remoteMessage.getData().get("post_type"), p)
                                    .show(getFragmentManager(), "Post Fragment");
                        } catch (JSONException e) {
                            // A JSON error is only printed, and no dialog is shown in that case.
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    // Checks if the user is logged in or not
    private boolean isUserLoggedIn() {
        // Reads the token saved under current_logged_token. A null token, an empty string or the
        // text {} all count as logged out; any other value counts as logged in with no further
        // check.
        TinyDB tinyDB = new TinyDB(this);
        String token = tinyDB.getString("current_logged_token");
        if (token != null) {
            return !token.equals("") && !token.equals("{}");
        } else return false;
    }

    @Override
    public void onBreadcrumbToolbarItemPop(int position) {
        Logger.log("stacksize", "" + position);
        popToSize(position);
    }

    // Functions to push the NewFragments in the corresponding stacks during the navigation
    // 'Database' tab
    public void pushDatabaseFragment(String publisher, String title){
        // Each push follows the same order: create the fragment, put it on its tab's stack, add a
        // breadcrumb with its title, then show the new top. On the first visit to the database
        // tab, this is called with an empty publisher and title to build the root.
        DatabaseListFragment newFragment = DatabaseListFragment.newInstance(publisher, title);
        databaseStack.add(newFragment);
        toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(title));
        showStackTop(databaseStack);
    }

    public void pushDatabaseItem(String publisher, String title){
        NewsFeedFragment newFragment = NewsFeedFragment.newInstance(publisher, title);
        databaseStack.add(newFragment);
        toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(title));
        showStackTop(databaseStack);
    }

    public void pushDatabaseDetail(String publication, String title){
        // Unlike pushDatabaseItem, this adds no breadcrumb and swaps the fragment in with no
        // animation.
        NewsFeedFragment newFragment = NewsFeedFragment.newInstance(publication, title);
        databaseStack.add(newFragment);
        showStackTopWithoutAnimation(databaseStack);
    }

    // 'Favorites' tab
    public void pushFavoritesFragment(String title){
        // The tab select listener calls this with Starred to build the favorites root.
        DatabaseSwipeFragment newFragment = DatabaseSwipeFragment.newInstance(title);
        favoritesStack.add(newFragment);
        toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(title));
        showStackTop(favoritesStack);
    }

    public void pushFavoritesItem(String publisher, String title){
        DatabaseListFragment2 newFragment = DatabaseListFragment2.newInstance(publisher, title);
        favoritesStack.add(newFragment);
        toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(title));
        showStackTop(favoritesStack);
    }

    public void pushFavoritesPost(final String websiteId, final String postTitle){
        // The work is posted to the search view's queue instead of running at once. The inner post
        // then closes the search and restores the 56 dp bottom padding, which search mode sets to
        // zero, after the fragment is shown.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                StoriesFragment newFragment = StoriesFragment.newInstance(websiteId);
                favoritesStack.add(newFragment);
                toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(postTitle));
                showStackTop(favoritesStack);
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchView.closeSearch();
                        contentContainer.setPadding(0, (int) AppUtils.dpToPx(HomeActivity.this, 56), 0, (int) AppUtils.dpToPx(HomeActivity.this, 56));
                    }
                });
            }
        });
    }

    // 'ReadList' tab
    public void pushReadListFragment(String title){
        // Called with Read List to build the read-list root on the first visit to that tab.
        FeedStreamFragment newFragment = FeedStreamFragment.newInstance(false, title);
        readListStack.add(newFragment);
        toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(title));
        showStackTop(readListStack);
    }

    public void pushReadListItem(String publisher, String title){
        FeedStreamFragment newFragment = FeedStreamFragment.newInstance(false, title);
        favoritesStack.add(newFragment);
        toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(title));
        showStackTop(favoritesStack);
    }


    public void pushStarredItem(String publisher, String title){
        // Starred entries open as a NewsFeedFragment on the favorites stack.
        NewsFeedFragment newFragment = NewsFeedFragment.newInstance(publisher, title);
        favoritesStack.add(newFragment);
        toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(title));
        showStackTop(favoritesStack);
    }

    // 'Search' tab
    public void pushSearchItem(final String publication, final String title){
        // Uses the same deferred pattern as pushFavoritesPost, but pushes a NewsFeedFragment onto
        // the search stack. The try covers only the outer post call, not the runnables that run
        // later.
        try {
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    NewsFeedFragment newFragment = NewsFeedFragment.newInstance(publication, title);
                    searchStack.add(newFragment);
                    toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(title));
                    showStackTop(searchStack);
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            searchView.closeSearch();
                            contentContainer.setPadding(0, (int) AppUtils.dpToPx(HomeActivity.this, 56), 0, (int) AppUtils.dpToPx(HomeActivity.this, 56));
                        }
                    });
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void pushSearchResult(String query, String label){
        // The search tab pushes this with an empty query and label on each selection. The typed
        // query then reaches the fragment through onQueryTextChange.
        SearchFragment newFragment = SearchFragment.newInstance(query, label);
        searchStack.add(newFragment);
        toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(label));
        showStackTop(searchStack);
    }

    public void pushSearchPost(final String websiteId, final String postTitle){
        // Deferred like pushFavoritesPost; pushes a StoriesFragment for the given website id onto
        // the search stack.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                StoriesFragment newFragment = StoriesFragment.newInstance(websiteId);
                searchStack.add(newFragment);
                toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(postTitle));
                showStackTop(searchStack);
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchView.closeSearch();
                        contentContainer.setPadding(0, (int) AppUtils.dpToPx(HomeActivity.this, 56), 0, (int) AppUtils.dpToPx(HomeActivity.this, 56));
                    }
                });
            }
        });
    }

    // 'Feed' tab
    public void pushFeedItem(String publisher, String title){
        // Called with an empty publisher and the dashboard string to build the feed root.
        SwipeFeedsFragment newFragment = SwipeFeedsFragment.newInstance(publisher, title);
        feedStack.add(newFragment);
        toolbar.addItem(new com.rokpetek.breadcrumbtoolbar.BreadcrumbToolbarItem(title));
        showStackTop(feedStack);
    }

    public Menu getOptionsMenu() {
        return menu;
    }

    // Get the current Stack of th current Tab of the navigation
    public Stack<Fragment> currentStack() {
        // Maps the bar's current tab position to its stack. Returns null when the bar is not yet
        // bound, or for any position outside 0 to 4.
        if (bottomBar != null) {
            switch (bottomBar.getCurrentTabPosition()) {
                case 0:
                    return feedStack;
                case 1:
                    return databaseStack;
                case 2:
                    return favoritesStack;
                case 3:
                    return readListStack;
                case 4:
                    return searchStack;
            }
        }
        return null;
    }

    // Function to pop to an arbitrary fragment position in the current stack
    public void popToSize(int position){
            // Calls popFragment once per step until the size reaches position; for example, size 4
            // and position 1 gives three calls. The count goes down locally, which also ends the
            // loop at the root, where popFragment removes nothing: size 1 and position 0 makes one
            // call that leaves the search tab or hands back to the superclass. Java monitors are
            // reentrant, so the nested synchronized popFragment calls do not block.
            synchronized (this){
                int stackSize = currentStack().size();
                while (stackSize > position){
                    popFragment();
                    stackSize --;
                }
            }
    }

    // Show one fragment at the time, always replace it
    public synchronized void showStackTop(Stack<Fragment> stack){
        try {
            // A lone root fragment uses the still animators, and deeper fragments slide in from
            // the right. commitAllowingStateLoss lets the swap run even after state is saved, and
            // executePendingTransactions applies it at once, before the toolbar state below is
            // set.
            if (stack.size() == 1){
                getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).replace(contentContainer.getId(), stack.peek()).commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            } else {
                getFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_from_right, R.animator.slide_to_left).replace(contentContainer.getId(), stack.peek()).commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            }
            supportInvalidateOptionsMenu();
        } catch (Exception e){
            // A failed transaction is only printed; the toolbar state below is still set from the
            // stack size.
            e.printStackTrace();
        }
        if (stack.size() > 1){
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            toolbar.setTitle(getResources().getString(R.string.app_name) + " | ");
            toolbar.setNavigationIcon(null);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        supportInvalidateOptionsMenu();
    }

    public synchronized void showStackTopWithoutAnimation(Stack<Fragment> stack){
        // Same as showStackTop, but both branches pass 0 for the animators, so the swap is instant
        // at any stack size. pushDatabaseDetail is the caller.
        try {
            if (stack.size() == 1){
                getFragmentManager().beginTransaction().setCustomAnimations(0, 0).replace(contentContainer.getId(), stack.peek()).commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            } else {
                getFragmentManager().beginTransaction().setCustomAnimations(0, 0).replace(contentContainer.getId(), stack.peek()).commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            }
            supportInvalidateOptionsMenu();
        } catch (Exception e){
            e.printStackTrace();
        }
        if (stack.size() > 1){
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            toolbar.setTitle(getResources().getString(R.string.app_name) + " | ");
            toolbar.setNavigationIcon(null);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        supportInvalidateOptionsMenu();
    }


//  Pop the top fragment on the stack and update the toolbar, so that when it returns to the prev fragment, it pops on to the position in the stack.
    public synchronized void popFragment(){
        try{
            // With more than one fragment the top one is popped. At the root, a back press instead
            // leaves the search tab or is handed to the superclass.
            if (currentStack().size() > 1){
                final FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Two entries means this pop lands on the root, so the back arrow and home button
                // are turned off in advance.
                if (currentStack().size() == 2) {
                    toolbar.setTitle(getResources().getString(R.string.app_name) + " | ");
                    toolbar.setNavigationIcon(null);
                    getSupportActionBar().setHomeButtonEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
                // The stack is popped at once, but the fragment swap runs later in a posted
                // runnable.
                final Fragment removed = currentStack().pop();
                if (currentStack().size() >= 1) {
                    try {
                        final Fragment previous = currentStack().peek();
                        // A SearchFragment is shown with the bottom bar hidden, so it gets only
                        // the top padding; any other fragment gets 56 dp at the top and bottom.
                        if (previous instanceof SearchFragment) {
                            contentContainer.setPadding(0, (int) AppUtils.dpToPx(this, 56), 0, 0);
                        } else {
                            contentContainer.setPadding(0, (int) AppUtils.dpToPx(this, 56), 0, (int) AppUtils.dpToPx(this, 56));
                        }
                        // Deferred to the container's queue. If the previous fragment is neither
                        // added nor being removed, it replaces the container with the pop
                        // animators and its breadcrumb is dropped. Otherwise the swap is skipped
                        // and the popped fragment goes back on the stack, unless it is already
                        // there, so the stack matches what is on screen.
                        contentContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                transaction.setCustomAnimations(R.animator.pop_enter, R.animator.pop_exit);
                                if (!previous.isAdded() && !previous.isRemoving()) {
                                    transaction.replace(contentContainer.getId(), previous).commit();
                                    try {
                                        toolbar.removeItem();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Logger.log("NOISEFEED", "too early popbackstack call, re add removed fragment");
                                    if (!currentStack().contains(removed)) {
                                        currentStack().add(removed);
                                    }
                                }
                            }
                        });
                        // Returning to the search root opens the search field again.
                        if (currentStack() == searchStack && currentStack().size() == 1) {
                            searchView.showSearch(true);
                        }
                        supportInvalidateOptionsMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // At the search root, back clicks the last non-search tab stored in selectedTab
                // instead of leaving. Example: feed tab, then search, then back at the search root
                // clicks tab 0.
                if (bottomBar.getCurrentTabPosition() == 4){
                    bottomBar.getTabAtPosition(selectedTab).performClick();
                } else {
                    // If navigation is at the root level of the stack the HomeActivity is finished
                    getSupportActionBar().setHomeButtonEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    // On other tabs, an open search is closed before the press goes to the
                    // superclass's onBackPressed.
                    if (currentStack() != searchStack && searchView.isSearchOpen()) {
                        searchView.closeSearch();
                    }
                    super.onBackPressed();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Every back route ends here: the toolbar arrow, the home menu item, the search view's up
        // button and breadcrumb pops all go through popFragment.
        popFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Checks if the user is logged in or not, if not redirects to LoginActivity */
        if (!isUserLoggedIn()) {
            redirectToLogin = true;
            // Both overridePendingTransition calls pass 0. The activity finishes right after
            // starting LoginActivity, and none of the views below are built.
            Intent intent = new Intent(this, LoginActivity.class);
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            ((NoiseFeedApplication)getApplication()).onHomeCreated();
            // The theme is applied before setContentView, so the layout inflates with it.
            setTheme(R.style.AppTheme_NoActionBar);
            // On API 23 and above the status bar is tinted. Older versions instead drop the title
            // and go fullscreen, and requestWindowFeature has to come before setContentView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.blu_scuro));
            } else {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setContentView(R.layout.activity_home);
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout_container);
            toolbar = (BreadcrumbToolbar) findViewById(R.id.toolbar);
            toolbar.setBreadcrumbToolbarListener(this);
            toolbar.setBackgroundColor(getResources().getColor(R.color.blu_scuro));
            toolbar.setTitle(R.string.app_name);
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
            // Registering the breadcrumb toolbar as the action bar is what makes the
            // getSupportActionBar calls here and in the toolbar helpers work.
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            bottomBar = (BottomBar) findViewById(R.id.bottomBar);
            contentContainer = (FrameLayout) findViewById(R.id.contentContainer);
            searchView = (MaterialSearchView) findViewById(R.id.search_view);
            // Lifts the search view 4 dp so it draws above the content.
            ViewCompat.setElevation(searchView, (int) AppUtils.dpToPx(this, 4));

            searchView.setVoiceSearch(false);
            searchView.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.grey));
            searchView.setEllipsize(true);
            searchView.setHint(getResources().getString(R.string.search));

            searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting only hides the keyboard, and returning true marks the submit as
                    // handled. The search itself runs on each text change.
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String query) {
                    // The query is passed on only on the search tab and only when its top is a
                    // SearchFragment; anywhere else, typing has no effect. Returning false leaves
                    // the default handling to the search view.
                    if (currentStack() != null && currentStack().size() > 0 && currentStack() == searchStack && currentStack().peek() instanceof SearchFragment) {
                        ((SearchFragment) currentStack().peek()).search(query);
                    }
                    return false;
                }
            });

            searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
                @Override
                public void onSearchViewShown() {
                    // The bottom bar is detached while search is open and attached again on close.
                    // The getParent checks stop it from being removed or added twice.
                    if (bottomBar.getParent() != null) {
                        coordinatorLayout.removeView(bottomBar);
                    }
                    // A non-empty query saved in the static SearchFragment.searchQuery is put back
                    // into the field and submitted.
                    if (!SearchFragment.searchQuery.equals("")){
                        searchView.setQuery(SearchFragment.searchQuery, true);
                    }
                }
                @Override
                public void onSearchViewClosed() {
                    supportInvalidateOptionsMenu();
                    if (bottomBar.getParent() == null) {
                        coordinatorLayout.addView(bottomBar);
                        bottomBar.setVisibility(View.VISIBLE);
                        // After the bar is attached again, its label padding is cleared, as it is
                        // after each tab selection.
                        clearTextPadding(bottomBar);
                    }
                }
            });

            // The search view's up arrow posts two runnables that run in order: first the back
            // press, then closing the search.
            searchView.findViewById(R.id.action_up_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            searchView.closeSearch();
                        }
                    });
                }
            });

            // Search starts closed, so the bottom bar shows until the search tab or the menu item
            // opens it.
            searchView.closeSearch();

            bottomBar.setOnTabReselectListener(new com.roughike.bottombar.OnTabReselectListener() {
                @Override
                public void onTabReSelected(int tabId) {
                    // Reselecting a tab pops its stack back to the root. Reselecting search leaves
                    // selectedTab unchanged and opens the search field if it is closed.
                    switch (tabId) {
                        case R.id.tab_feed:
                            selectedTab = 0;
                            popToSize(1);
                            break;
                        case R.id.tab_database:
                            selectedTab = 1;
                            popToSize(1);
                            break;
                        case R.id.tab_favorites:
                            selectedTab = 2;
                            popToSize(1);
                            break;
                        case R.id.tab_read_list:
                            selectedTab = 3;
                            popToSize(1);
                            break;
                        case R.id.tab_search:
                            popToSize(1);
                            if (!searchView.isSearchOpen()) {
                                searchView.showSearch();
                            }
                            break;
                    }
                }
            });

            /*
            * If the selected tab is the first time visited, so stack has 0 size, then update toolbar and push specified fragment.
            * Else if the stack has some fragments, then update toolbar and add top fragment on screen.
            * */
            bottomBar.setOnTabSelectListener(new com.roughike.bottombar.OnTabSelectListener() {
                @Override
                public void onTabSelected(int tabId) {
                    // Handler on the calling thread's looper, used for the 500 ms delayed toolbar
                    // rebuilds and fragment re-adds below.
                    final Handler handler = new Handler();
                    switch (tabId) {
                        case R.id.tab_feed:
                            selectedTab = 0;
                            // Normal tabs pad the container by 56 dp at the top and bottom; the
                            // search branch sets the bottom to 0 because it hides the bottom bar.
                            contentContainer.setPadding(0, (int) AppUtils.dpToPx(HomeActivity.this, 56), 0, (int) AppUtils.dpToPx(HomeActivity.this, 56));
                            if (searchView.isSearchOpen()) {
                                searchView.closeSearch();
                            }
                            try {
                                contentContainer.removeAllViews();
                                // First visit: push the root, apply it at once, drop the
                                // breadcrumb the push added, then rebuild the breadcrumbs from the
                                // stack 500 ms later.
                                if (feedStack.size() == 0){
                                    pushFeedItem("", getResources().getString(R.string.dashboard));
                                    getFragmentManager().executePendingTransactions();
                                    toolbar.cleanToolbar();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateToolbar(feedStack);
                                        }
                                    }, 500);
                                } else {
                                    // Return visit: the breadcrumbs are rebuilt from this tab's
                                    // stack before its saved top is shown again.
                                    updateToolbar(feedStack);
                                    if (feedStack.size() > 0) {
                                        if (currentStack().size() > 0) {
                                            // Removes the fragment on top of whatever stack
                                            // currentStack reports, emptying the container before
                                            // the saved top goes back in.
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).remove(currentStack().peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                        }
                                        // If the saved top is still attached, it is removed first
                                        // and put back after 500 ms, but only if it has not been
                                        // attached again in the meantime.
                                        if (!feedStack.peek().isAdded()) {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).replace(contentContainer.getId(), feedStack.peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                        } else {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).remove(feedStack.peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!feedStack.peek().isAdded()) {
                                                        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).replace(contentContainer.getId(), feedStack.peek()).commit();
                                                        getFragmentManager().executePendingTransactions();
                                                    }
                                                }
                                            }, 500);
                                        }
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case R.id.tab_database:
                            // Same sequence as the feed tab, with the database root pushed with an
                            // empty publisher and title. Here the removal of an attached top
                            // commits with state loss allowed.
                            selectedTab = 1;
                            contentContainer.setPadding(0, (int) AppUtils.dpToPx(HomeActivity.this, 56), 0, (int) AppUtils.dpToPx(HomeActivity.this, 56));
                            try {
                                if (searchView.isSearchOpen()) {
                                    searchView.closeSearch();
                                }
                                contentContainer.removeAllViews();
                                if (databaseStack.size() == 0){
                                    pushDatabaseFragment("", "");
                                    getFragmentManager().executePendingTransactions();
                                    toolbar.cleanToolbar();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateToolbar(databaseStack);
                                        }
                                    }, 500);
                                } else {
                                    updateToolbar(databaseStack);
                                    if (databaseStack.size() > 0) {
                                        if (currentStack().size() > 0) {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).remove(currentStack().peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                        }
                                        if (!databaseStack.peek().isAdded()) {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).replace(contentContainer.getId(), databaseStack.peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                        } else {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).remove(databaseStack.peek()).commitAllowingStateLoss();
                                            getFragmentManager().executePendingTransactions();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!databaseStack.peek().isAdded()) {
                                                        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).replace(contentContainer.getId(), databaseStack.peek()).commit();
                                                        getFragmentManager().executePendingTransactions();
                                                    }
                                                }
                                            }, 500);
                                        }
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case R.id.tab_favorites:
                            // Same sequence as the feed tab, with Starred as the root title.
                            selectedTab = 2;
                            contentContainer.setPadding(0, (int) AppUtils.dpToPx(HomeActivity.this, 56), 0, (int) AppUtils.dpToPx(HomeActivity.this, 56));
                            if (searchView.isSearchOpen()) {
                                searchView.closeSearch();
                            }
                            try {
                                contentContainer.removeAllViews();
                                if (favoritesStack.size() == 0){
                                    pushFavoritesFragment("Starred");
                                    toolbar.cleanToolbar();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateToolbar(favoritesStack);
                                        }
                                    }, 500);
                                    getFragmentManager().executePendingTransactions();
                                } else {
                                    updateToolbar(favoritesStack);
                                    if (favoritesStack.size() > 0) {
                                        if (currentStack().size() > 0) {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).remove(currentStack().peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                        }
                                        if (!favoritesStack.peek().isAdded()) {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).replace(contentContainer.getId(), favoritesStack.peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                        } else {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).remove(favoritesStack.peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!favoritesStack.peek().isAdded()) {
                                                        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).replace(contentContainer.getId(), favoritesStack.peek()).commit();
                                                        getFragmentManager().executePendingTransactions();
                                                    }
                                                }
                                            }, 500);
                                        }
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case R.id.tab_read_list:
                            // Same sequence as the feed tab, with a Read List root built by
                            // pushReadListFragment.
                            selectedTab = 3;
                            contentContainer.setPadding(0, (int) AppUtils.dpToPx(HomeActivity.this, 56), 0, (int) AppUtils.dpToPx(HomeActivity.this, 56));
                            if (searchView.isSearchOpen()) {
                                searchView.closeSearch();
                            }
                            try {
                                contentContainer.removeAllViews();
                                if (readListStack.size() == 0){
                                    pushReadListFragment("Read List");
                                    toolbar.cleanToolbar();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateToolbar(readListStack);
                                        }
                                    }, 500);
                                    getFragmentManager().executePendingTransactions();
                                } else {
                                    updateToolbar(readListStack);
                                    if (readListStack.size() > 0) {
                                        if (currentStack().size() > 0) {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).remove(currentStack().peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                        }
                                        if (!readListStack.peek().isAdded()) {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).replace(contentContainer.getId(), readListStack.peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                        } else {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).remove(readListStack.peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!readListStack.peek().isAdded()) {
                                                        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).replace(contentContainer.getId(), readListStack.peek()).commit();
                                                        getFragmentManager().executePendingTransactions();
                                                    }
                                                }
                                            }, 500);
                                        }
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case R.id.tab_search:
                            // The search stack is emptied on every selection, so each visit starts
                            // from a new SearchFragment root.
                            searchStack.clear();
                            // Search hides the bottom bar, so the container keeps only its top
                            // padding.
                            contentContainer.setPadding(0, (int) AppUtils.dpToPx(HomeActivity.this, 56), 0, 0);
                            if (!searchView.isSearchOpen()) {
                                searchView.showSearch();
                            }
                                try {
                                    // The bar is hidden, and the search view is brought to the
                                    // front of its parent so it draws above the container.
                                    bottomBar.setVisibility(View.GONE);
                                    searchView.showSearch(true);
                                    searchView.bringToFront();
                                    contentContainer.removeAllViews();
                                    if (searchStack.size() == 0){
                                        pushSearchResult("", "");
                                        toolbar.cleanToolbar();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateToolbar(searchStack);
                                            }
                                        }, 500);
                                        getFragmentManager().executePendingTransactions();
                                    } else {
                                        if (!searchStack.peek().isAdded()) {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).replace(contentContainer.getId(), searchStack.peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                        } else {
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).remove(searchStack.peek()).commit();
                                            getFragmentManager().executePendingTransactions();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!searchStack.peek().isAdded()) {
                                                        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.still_enter, R.animator.still_exit).replace(contentContainer.getId(), searchStack.peek()).commit();
                                                        getFragmentManager().executePendingTransactions();
                                                    }
                                                }
                                            }, 500);
                                        }
                                        updateToolbar(searchStack);
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            break;
                    }
                    // Label padding on the bottom bar is cleared after every selection, whatever
                    // the tab.
                    clearTextPadding(bottomBar);
                }
                });
            // Runs after the listeners are set, so the tab click it may perform goes through the
            // select listener.
            handleNotificationIntent();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search action is inflated only at the search root. The if has no braces, so only the
        // inflate depends on it: the settings item is added on every call and opens
        // SettingsActivity. Returning true shows the menu, and the supportInvalidateOptionsMenu
        // calls elsewhere run this again.
        this.menu = menu;
        if (currentStack() != null && currentStack() == searchStack && currentStack().size() == 1)
                getMenuInflater().inflate(R.menu.menu, menu);
            this.menu.add(getResources().getString(R.string.settings))
                .setIcon(R.drawable.ic_settings_white_24dp)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only logs the extras when click_action is present; navigation is not changed here.
        if (intent.hasExtra("click_action")) {
            Logger.log("NOISEFEED", "" + intent.getExtras());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Opening search from the menu hides the bottom bar first.
            case R.id.action_search:
                bottomBar.setVisibility(View.GONE);
                if (searchView != null) {
                    searchView.showSearch(true);
                }
                return true;
            // The action bar's home arrow counts as a back press.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBreadcrumbToolbarEmpty() {
        // With no breadcrumbs left, the title is shown without the " | " separator.
        toolbar.setTitle(getResources().getString(R.string.app_name));
    }
}
