/*
 * Runs autocomplete searches and shows the results in a list with sticky headers. search records
 * the query, starts the refresh spinner and calls loadSuggestions. loadSuggestions fetches results
 * on a background task and hands them to the adapter on the UI thread, or shows an error toast.
 * onCreateView must have run first, because both paths use recyclerView and adapter. Animation and
 * detach handling match the other resizing fragments.
 */
package com.elvinor.wyscoutsocial.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.PropertyValuesHolder;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.tasks.BackgroundTask;
import com.tasks.TaskCallback;
import com.tasks.TaskRunner;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.adapters.SearchResultsAdapter;
import com.elvinor.wyscoutsocial.api.ApiClient;
import com.elvinor.wyscoutsocial.utils.AppUtils;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.json.JSONArray;

public class SearchFragment extends ResizeFragment {

    private String label;
    private String tag;

    private View rootView;
    private UltimateRecyclerView recyclerView;
    private SearchResultsAdapter adapter;

    /**
     * Static, so the last query is shared by every SearchFragment instance and outlives any one of
     * them.
     */
    public static String searchQuery = "";

    /**
     * Set to true after the first set of results has been given to the adapter.
     */
    boolean resultsLoaded = false;

    public SearchFragment() { }

    public static SearchFragment newInstance(String tag, String label) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        args.putString("label", label);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onDetach() {
        // Reset Fragment's private child fragment manager via reflection
        try {
            // Clearing the private child manager makes the next getChildFragmentManager call
            // create a new one. If the field is absent, the exception is printed and detach still
            // completes.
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

    private void loadSuggestions(final String query) {
        // The serial executor runs searches one after another in call order, so results from an
        // older query are applied before those of a newer one.
        TaskRunner.execute(getActivity(), new BackgroundTask<Object>(){
            @Override
            public Object call() throws Exception {
                // The fragment can be detached while the task waits or runs, so getActivity is
                // checked again before each use.
                if (getActivity() == null) return null;

                // Fetch the autocomplete suggestions for the query
                String urlPath = "autocomplete";
                if (query != null && !query.equals("")) {
                    // The query is URL-encoded as UTF-8, so "a b" becomes "autocomplete?q=a+b".
                    urlPath = "autocomplete?q=" + URLEncoder.encode(query, "UTF-8");
                }

                if (getActivity() == null) return null;
                final JSONArray results;
                // An empty query skips the network and clears the list with an empty array.
                if (query.equals("")) {
                    results = new JSONArray();
                } else {
                    results = ApiClient.getJsonArray(getActivity(), urlPath, AppUtils.getAccessToken(getActivity()));
                }

                if (getActivity() == null) return null;
                // Views and the adapter may only be changed on the UI thread, so the results are
                // applied there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set the new results
                        adapter.replaceData(results, query);

                        // Hide the empty view
                        if (results.length() > 0) {
                            // The empty view is hidden only when there are results; with zero
                            // results it is left as it was.
                            recyclerView.getEmptyView().setVisibility(View.GONE);
                        }
                        // Stop refreshing
                        recyclerView.mSwipeRefreshLayout.setRefreshing(false);

                        resultsLoaded = true;
                    }
                });

                return null;
            };
        }, new TaskCallback<Object>() {
            @Override
            public void onSuccess(Context context, Object resultObject) {
                if (getActivity() == null) return;

            }

            @Override
            public void onError(Context context, Exception e) {
                if (getActivity() == null) return;
                // Stops the spinner started by search and reports the failure with a long toast.
                recyclerView.mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
            }

        }, AsyncTask.SERIAL_EXECUTOR);

    }

    /**
     * Requires onCreateView to have run, because recyclerView must exist. The spinner turned on
     * here is turned off by the UI-thread runnable or by onError.
     */
    public void search(String query) {
        searchQuery = query;
        recyclerView.mSwipeRefreshLayout.setRefreshing(true);
        loadSuggestions(query);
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
        if (nextAnim != 0) {
            anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        }
            if (anim != null && enter){
                // Assumes an AnimatorSet whose first child is an ObjectAnimator; the converter is
                // set only from API 21.
                PropertyValuesHolder values = (((android.animation.ObjectAnimator)((android.animation.AnimatorSet) anim).getChildAnimations().get(0)).getValues())[0];

                // setConverter is only available from API 21
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    values.setConverter(new ResizeConverter());
                }
            } else if (anim != null && !enter) {
                PropertyValuesHolder values = (((android.animation.ObjectAnimator)((android.animation.AnimatorSet) anim).getChildAnimations().get(0)).getValues())[0];
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    values.setConverter(new ResizeConverter());
                }
            }
        return anim;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, adapter and list setup are created only once, and later calls return the
        // cached view.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.search_fragment, null);

            recyclerView = (UltimateRecyclerView) rootView.findViewById(R.id.recyclerview);
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            // EMPTY_KEEP_HEADER keeps the header visible while the empty view is shown.
            recyclerView.setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_KEEP_HEADER);

            // A blank view and a listener that does nothing stand in for load-more, so scrolling
            // to the end loads nothing.
            View loadMoreView = new View(getActivity());
            recyclerView.setLoadMoreView(loadMoreView);

            recyclerView.reenableLoadmore();

            recyclerView.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
                @Override
                public void loadMore(int itemsCount, int maxLastVisiblePosition) {
                }
            });

            // label and tag must be read before the adapter is built, because the adapter receives
            // them.
            if (getArguments() != null) {
                tag = getArguments().getString("tag");
                label = getArguments().getString("label");
            }

            adapter = new SearchResultsAdapter(getActivity(), new JSONArray(), label, tag);
            final StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(adapter);
            // Sticky headers are computed and kept by the decoration, so they are cleared whenever
            // the adapter reports a full data change. Otherwise they would show the previous
            // results.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged(){
                    headersDecoration.invalidateHeaders();
                }
            });

            recyclerView.addItemDecoration(headersDecoration);
            recyclerView.setAdapter(adapter);

        }

        return rootView;
    }
}
