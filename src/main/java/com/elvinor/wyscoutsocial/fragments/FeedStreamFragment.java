/*
 * Shows the post stream for the "readlist/livestream" path in a single-column list by handing JSON
 * post arrays to a PostFeedAdapter2. loadData runs a background task that first gives any cached
 * array to the adapter, then fetches the stream from the network, saves it to the local database
 * and gives that to the adapter too; each result reaches the views through runOnUiThread. The
 * loading flag lets only one job run at a time and is cleared only by the task callbacks. Loads
 * start from onResume, from a pull-to-refresh and from the enter transition. When a result is
 * empty and the fragment was created as selected, the parent ViewPager moves to page 1.
 */
package com.elvinor.wyscoutsocial.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.tasks.BackgroundTask;
import com.tasks.TaskCallback;
import com.tasks.TaskRunner;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.adapters.PostFeedAdapter2;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.Logger;
import com.elvinor.wyscoutsocial.api.ApiClient;

import java.lang.reflect.Field;

import org.json.JSONArray;

public class FeedStreamFragment extends ResizeFragment{

    private UltimateRecyclerView recyclerView;
    private PostFeedAdapter2 feedAdapter;
    private View rootView;
    private ProgressBar progressBar;
    private View loadMoreProgressBar;
    private String label;
    /**
     * Taken from the "is_selected" argument; when it is true, an empty result moves the parent
     * ViewPager to page 1.
     */
    private boolean selected = false;
    private boolean initialized = false;
    boolean loaded = false;
    /**
     * Set when loadData starts a job and cleared only in onError and onSuccess; while it is true,
     * further loadData calls return at once.
     */
    public boolean loading = false;

    /**
     * The selected flag and the label are both stored as arguments, and onCreateView reads them
     * back the first time the view is built.
     */
    public static FeedStreamFragment newInstance(boolean selected, String tag) {
        FeedStreamFragment f = new FeedStreamFragment();

        Bundle args = new Bundle();
        args.putBoolean("is_selected", selected);
        args.putString("label", tag);
        f.setArguments(args);

        return f;
    }

    public String getLabel(){
        return label;
    }

    public void loadData(){

        // Calls from resume, refresh and the enter animation that overlap collapse into a single
        // job.
        if(!loading) {
            loading = true;
            // Load-more is switched off on the adapter each time a load starts.
            feedAdapter.enableLoadMore(false);
            TaskRunner.execute(getActivity(), new BackgroundTask<Object>() {
                @Override
                public Object call() throws Exception {
                    // A detached fragment ends the job before any database or network call.
                    if(getActivity() == null)
                        return null;

                    // show cached posts first, then refresh from the network
                    final JSONArray cachedPosts = NoiseFeedApplication.getLocalDatabase().getCachedJson("readlist/livestream", AppUtils.getAccessToken(getActivity()));
                    // A null cache skips straight to the network fetch; an empty non-null array is
                    // still shown, together with the no-data view.
                    if (cachedPosts != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The cached array is handed to the adapter as it is, without
                                // sorting.
                                feedAdapter.setPosts(cachedPosts);
                                Logger.log("feed stream", cachedPosts.length() + " " + cachedPosts.toString());
                                // On an empty array the no-data view appears, and a fragment
                                // created as selected also moves the parent ViewPager to page 1
                                // with a smooth scroll. rootView's parent must then be a
                                // ViewPager, or the cast fails.
                                if(cachedPosts != null && cachedPosts.length() == 0){
                                    rootView.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                                    if(selected)
                                        ((ViewPager)rootView.getParent()).setCurrentItem(1, true);

                                } else
                                    rootView.findViewById(R.id.no_data).setVisibility(View.GONE);

                                // The progress bar hides as soon as the cached posts are on
                                // screen, before the network answer arrives.
                                progressBar.setVisibility(View.GONE);
                                loaded = true;
                                Logger.log("NOISEFEED", "FROM CACHE\n" + cachedPosts);
                            }
                        });
                    }



                    // The fetch runs on the worker thread while the cached posts may still be
                    // waiting for the UI thread. If it throws, the save and the network display
                    // below are skipped.
                    final JSONArray networkPosts = ApiClient.getJsonArray(getActivity(), "readlist/livestream", AppUtils.getAccessToken(getActivity()));
                    // The raw network array is stored with the current time in milliseconds, so
                    // the next load shows it from the cache before fetching again.
                    NoiseFeedApplication.getLocalDatabase().saveJson("readlist/livestream", AppUtils.getAccessToken(getActivity()), networkPosts.toString(), System.currentTimeMillis());
                    // This runnable leaves loading alone; the task callbacks clear it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The network posts replace the cached ones in the adapter, and the
                            // same empty-array handling follows.
                            feedAdapter.setPosts(networkPosts);
                            Logger.log("feed stream", networkPosts.length() + " " + networkPosts.toString());
                            if(networkPosts != null && networkPosts.length() == 0){
                                rootView.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                                if(selected)
                                    ((ViewPager)rootView.getParent()).setCurrentItem(1, true);

                            } else
                                rootView.findViewById(R.id.no_data).setVisibility(View.GONE);

                            progressBar.setVisibility(View.GONE);
                            loaded = true;

                        }
                    });

                    return null;
                }
            }, new TaskCallback<Object>() {
                @Override
                public void onError(Context context, Exception e) {
                    // The error is printed and loading cleared, so a later pull or resume can
                    // retry. Whatever was shown from cache stays; the progress bar goes.
                    e.printStackTrace();
                    loading = false;
                    if(getActivity() == null)
                        return;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(Context context, Object o) {
                    // loading is cleared before the detached check, so the next load can start
                    // even after the fragment has detached.
                    loading = false;
                    if(getActivity() == null)
                        return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }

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
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // The if below guards only the load; the chain after it runs whether or not nextAnim was
        // 0.
        Animator anim = null;
        if(nextAnim != 0)
            anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);

            if(anim != null && enter){
                // The animator resource must be an AnimatorSet whose first child is an
                // ObjectAnimator; any other shape fails here with a cast or index exception.
                ObjectAnimator objectAnimator = (ObjectAnimator) ((AnimatorSet) anim).getChildAnimations().get(0);
                PropertyValuesHolder valuesHolder = objectAnimator.getValues()[0];
                // PropertyValuesHolder.setConverter exists only from API 21, so older devices
                // animate without the ResizeConverter.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    valuesHolder.setConverter(new ResizeConverter());

                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Loading waits until the enter transition ends.
                        loadData();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else if(anim != null && !enter){
                ObjectAnimator objectAnimator = (ObjectAnimator) ((AnimatorSet) anim).getChildAnimations().get(0);
                PropertyValuesHolder valuesHolder = objectAnimator.getValues()[0];
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    valuesHolder.setConverter(new ResizeConverter());
            } else if(anim == null && enter){
                // With no enter animation, loading starts at once.
                loadData();
            }
        return anim;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once: arguments are read and the list is wired only on the first call,
        // and later calls return the same views.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_feed, null);

            if(getArguments() != null) {
                selected = getArguments().getBoolean("is_selected");
                label = getArguments().getString("label");
            }

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
            loadMoreProgressBar = rootView.findViewById(R.id.load_more_progressbar);
            recyclerView = (UltimateRecyclerView) rootView.findViewById(R.id.recyclerview);

            // A grid with one span lays the posts out as a single column.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
            recyclerView.setLoadMoreView(R.layout.load_more_row);
            recyclerView.setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_KEEP_HEADER);
            // A pull-to-refresh calls loadData; while a job runs, the pull starts nothing new.
            recyclerView.setDefaultOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadData();
                }
            });

            int colors[] = {ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark), ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark),
                    ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark)};

            recyclerView.setDefaultSwipeToRefreshColorScheme(colors);

            // The adapter starts out empty and is given the fragment itself; setPosts fills it
            // later.
            feedAdapter = new PostFeedAdapter2(getActivity(), new JSONArray(), "", label, this);
            recyclerView.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
                @Override
                public void loadMore(int itemscount, int maxlastvisiblepostition) {

                }

            });

            recyclerView.setAdapter(feedAdapter);
        }
        return rootView;
    }



    @Override
    public void onDetach() {
        try {
            // Nulling the private field means a later getChildFragmentManager call builds a new
            // manager instead of reusing this one. A missing or inaccessible field is only
            // printed, and detaching goes on.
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

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads; a job that is still running turns the call into a no-op.
        loadData();
    }
}
