/*
 * Shows a paged feed of a tag's posts in a recycler view: load fetches them on a background task
 * and showPosts draws them on the UI thread. onResume calls load(null) for the first page, and
 * reaching the end of the list calls load with the adapter's last published date to get the next
 * older page. The loading flag keeps to one load at a time. The first page is also saved in
 * LocalDatabase under its path and token, so the next visit can show it before the network
 * answers.
 */
package com.elvinor.wyscoutsocial.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.tasks.BackgroundTask;
import com.tasks.TaskCallback;
import com.tasks.TaskRunner;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.adapters.PostFeedAdapter;
import com.elvinor.wyscoutsocial.api.ApiClient;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.utils.AppUtils;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * The posts of one tag, "stories?t=tag&own=1|0", newest first in pages of PAGE_SIZE: own=1 shows
 * the posts of the tag's own accounts, own=0 those of others, no own both; tag "" the posts of
 * every starred tag. The first page shows the cached copy first (not when opened from a push,
 * whose news the cache cannot hold yet); the end of the list fetches the page older than
 * getLastPublishedDate.
 */
public class StoriesFragment extends ResizeFragment {

    /**
     * Page length expected here: a page with fewer posts than this ends loading more.
     */
    private static final int PAGE_SIZE = 10;

    private UltimateRecyclerView recyclerView;
    private PostFeedAdapter feedAdapter;
    private View rootView;
    private ProgressBar progressBar;
    /**
     * Filled from the arguments in onCreateView; the fields keep these defaults when there are no
     * arguments.
     */
    private String tag = "";
    private String own = ""; // "&own=1", "&own=0", or "" for both
    private boolean fromPush = false;
    /**
     * True from the start of load until its callback runs.
     */
    public boolean loading = false;

    public static StoriesFragment newInstance(boolean own, String tag) {
        StoriesFragment f = new StoriesFragment();

        Bundle args = new Bundle();
        args.putBoolean("own", own);
        args.putString("tag", tag);
        f.setArguments(args);

        return f;
    }

    public static StoriesFragment newInstanceFromPush(boolean own, String tag) {
        StoriesFragment f = newInstance(own, tag);
        // Changes the bundle that newInstance has already set, so onCreateView reads from_push
        // along with the other keys.
        f.getArguments().putBoolean("from_push", true);
        return f;
    }

    /**
     * A hashtag's stream: a hashtag has no accounts of its own, so every post that carries it.
     */
    public static StoriesFragment newInstance(String tag) {
        // Sets no "own" key, so onCreateView leaves own as "" and the query has no own parameter.
        StoriesFragment f = new StoriesFragment();

        Bundle args = new Bundle();
        args.putString("tag", tag);
        f.setArguments(args);

        return f;
    }

    /**
     * last null loads the first page in place of the list; otherwise the page older than last is
     * appended. A load already running makes this call a no-op.
     */
    private void load(final String last) {
        if (loading)
            return;
        loading = true;
        // The task's result goes to onSuccess or onError below, and both clear loading.
        TaskRunner.execute(getActivity(), new BackgroundTask<JSONArray>() {
            @Override
            public JSONArray call() throws Exception {
                // call() runs off the UI thread; a detached fragment has no activity to post to.
                if (getActivity() == null)
                    return null;

                // Example: tag "#goal" with own true gives "stories?t=%23goal&own=1", and buildUrl
                // leaves these '%' escapes as they are. This path, without last, is also the cache
                // key.
                String path = "stories?t=" + URLEncoder.encode(tag, "UTF-8") + own;
                String token = AppUtils.getAccessToken(getActivity());
                // A later page skips the cache: it comes straight from the network, is appended,
                // and is not saved.
                if (last != null)
                    return ApiClient.getJsonArray(getActivity(), path + "&last=" + URLEncoder.encode(last, "UTF-8"), token);

                // show cached posts first, then refresh from the network
                final JSONArray cachedPosts = fromPush ? null : NoiseFeedApplication.getLocalDatabase().getCachedJson(path, token);
                // The cached page is posted to the UI thread while call() goes on to the network,
                // and onSuccess then replaces it with the fresh page.
                if (cachedPosts != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPosts(cachedPosts, null);
                        }
                    });
                }
                // If this throws, the cached page stays on screen and nothing is saved.
                JSONArray networkPosts = ApiClient.getJsonArray(getActivity(), path, token);
                // The fresh reply overwrites the cache for this path and token and records the
                // current time.
                NoiseFeedApplication.getLocalDatabase().saveJson(path, token, networkPosts.toString(), System.currentTimeMillis());
                return networkPosts;
            }
        }, new TaskCallback<JSONArray>() {
            @Override
            public void onSuccess(Context context, JSONArray posts) {
                loading = false;
                // A null result, from a fragment that lost its activity during call(), shows
                // nothing. loading is already cleared, so the next load can run.
                if (posts != null && getActivity() != null)
                    showPosts(posts, last);
            }

            @Override
            public void onError(Context context, Exception e) {
                // Whatever is shown stays; the next resume or the end of the list tries again.
                e.printStackTrace();
                loading = false;
            }
        });
    }

    private void showPosts(JSONArray posts, String last) {
        // A null last means a first page: the list is replaced, the no-data view is toggled and
        // the progress bar hidden, whether the page came from the cache or the network. Example: 7
        // posts turn load-more off and 10 turn it back on; this check runs for the cached page and
        // again for the fresh one.
        if (last == null) {
            feedAdapter.replacePosts(posts);
            rootView.findViewById(R.id.no_data).setVisibility(posts.length() == 0 ? View.VISIBLE : View.GONE);
            progressBar.setVisibility(View.GONE);
        } else
            feedAdapter.appendPosts(posts);

        // A short page is the last one.
        if (posts.length() < PAGE_SIZE)
            recyclerView.disableLoadmore();
        else
            recyclerView.reenableLoadmore();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator anim = null;
        if (nextAnim != 0)
            anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);

        // The animator resources move by the ±1440 placeholder, which ResizeConverter turns into
        // the screen width. setConverter is available only from API 21.
        if (anim != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The cast needs every nextAnim resource to be an AnimatorSet whose first child is an
            // ObjectAnimator; any other shape throws ClassCastException.
            ObjectAnimator objectAnimator = (ObjectAnimator) ((AnimatorSet) anim).getChildAnimations().get(0);
            // Only the first value holder of that animator gets the converter.
            objectAnimator.getValues()[0].setConverter(new ResizeConverter());
        }
        return anim;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and adapter are created once and reused when the fragment's view is requested
        // again.
        if (rootView == null) {
            // Inflated without a parent, so no layout params from the container are applied to the
            // root.
            rootView = inflater.inflate(R.layout.fragment_feed, null);

            // The arguments are read only when the view is first built; later changes to them have
            // no effect.
            if (getArguments() != null) {
                if (getArguments().containsKey("own"))
                    own = "&own=" + (getArguments().getBoolean("own") ? "1" : "0");
                // A missing tag falls back to "".
                tag = getArguments().getString("tag", "");
                fromPush = getArguments().getBoolean("from_push");
            }

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
            recyclerView = (UltimateRecyclerView) rootView.findViewById(R.id.recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The load-more view is set before the adapter, so setAdapter turns loading more on.
            recyclerView.setLoadMoreView(R.layout.load_more_row);
            recyclerView.setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_KEEP_HEADER);
            // Load-more asks for the posts older than the last one shown; load drops the call if a
            // load is already running.
            recyclerView.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
                @Override
                public void loadMore(int itemsCount, int maxLastVisiblePosition) {
                    load(feedAdapter.getLastPublishedDate());
                }
            });

            // The adapter starts empty and the first load fills it.
            feedAdapter = new PostFeedAdapter(getActivity(), new JSONArray(), tag, "");
            recyclerView.setAdapter(feedAdapter);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // Runs after onCreateView has built rootView and the adapter, so showPosts has views to
        // update.
        super.onResume();
        // Reloads the first page on every resume, as the read list does.
        load(null);
    }
}
