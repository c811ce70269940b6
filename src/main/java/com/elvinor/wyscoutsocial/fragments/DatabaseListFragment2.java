/*
 * Shows a drill-down category list inside a fragment. onCreateView builds the view once and reuses
 * it. onCreateAnimator starts the list fetch when the enter transition ends, or at once if there
 * is no animator. loadList then fetches a JSON array on a background task and swaps a new
 * CategoryAdapter2 into the recycler view on the UI thread. The loaded and loading flags are
 * shared between these paths, so a list already on screen is not fetched again and a second fetch
 * is not started while one is running.
 */
package com.elvinor.wyscoutsocial.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.adapters.CategoryAdapter2;
import com.elvinor.wyscoutsocial.api.ApiClient;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.views.ListItemDecoration;

import java.lang.reflect.Field;

import org.json.JSONArray;

public class DatabaseListFragment2 extends ResizeFragment {

    private View rootView;
    private UltimateRecyclerView recyclerView;
    private ProgressBar progressBar;
    private String tag, label;
    private CategoryAdapter2 adapter;

    /**
     * loaded turns true once a list has been put on screen, or when a later enter transition finds
     * it already loaded. loading stops loadList from starting a second request while one is in
     * flight.
     */
    boolean loaded = false, loading = false;

    /**
     * Stores tag and label under the keys "tag" and "label". onCreateView reads them back by the
     * same keys, so the two places must stay in sync.
     */
    public static DatabaseListFragment2 newInstance(String tag, String label){

        DatabaseListFragment2 fragment = new DatabaseListFragment2();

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

        // A zero nextAnim means there is no transition resource. anim stays null and control goes
        // to the last branch below, and a null return lets the transition run without an animator.
        if ( nextAnim != 0 ) anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);


            if ( (anim != null) && enter ) {

                // Assumes the inflated resource is an AnimatorSet whose first child is an
                // ObjectAnimator, and gives that child's first PropertyValuesHolder a
                // ResizeConverter. setConverter exists only from Lollipop (API 21), so older
                // devices run the animation without it.
                PropertyValuesHolder p = ((ObjectAnimator)((AnimatorSet) anim).getChildAnimations().get(0)).getValues()[0];
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) p.setConverter(new ResizeConverter());

                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Loading waits until the enter animation has finished. If the list was
                        // already loaded, only the progress bar is hidden.
                        if ( !loaded ) {
                            loadList();
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    loaded = true;
                                }
                            });
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

            } else if ( (anim != null) && !enter ) {

                // Exit transitions get the same converter but no listener, so leaving the fragment
                // starts no loading.
                PropertyValuesHolder p = ((ObjectAnimator)((AnimatorSet) anim).getChildAnimations().get(0)).getValues()[0];
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) p.setConverter(new ResizeConverter());

            } else if ( (anim == null) && enter ) {
                // O animador não foi chamado, então devo abrir a lista de forma normal

                if ( !loaded ) {
                    loadList();
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            loaded = true;
                        }
                    });
                }

            }


        return anim;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // The inflated view is kept in rootView, so coming back to this fragment reuses the same
        // views, adapter and list instead of building them again.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.base_database_list, null);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);

            recyclerView = (UltimateRecyclerView) rootView.findViewById(R.id.recyclerview);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager( getActivity() );
            recyclerView.setLayoutManager(llm);
            // The empty layout is attached here, and loadList hides it only when a non-empty array
            // arrives.
            recyclerView.setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_KEEP_HEADER);
            recyclerView.addItemDecoration(new ListItemDecoration(getActivity()));
            // Starts with an empty JSONArray so the recycler has an adapter before any data has
            // been fetched.
            adapter = new CategoryAdapter2(getActivity(), new JSONArray(), label, tag);
            final com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration headersDecoration = new com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration(adapter);
            recyclerView.addItemDecoration(headersDecoration);
            // The sticky-header decoration keeps its headers between layouts, so they are
            // invalidated whenever this adapter reports a full data change.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    headersDecoration.invalidateHeaders();
                }
            });
            recyclerView.setAdapter(adapter);

            // Arguments are read only on the first onCreateView. Without arguments, tag and label
            // stay null and loadList requests the top level.
            if ( getArguments() != null ) {
                tag = getArguments().getString("tag");
                label = getArguments().getString("label");
            }

        }

        return rootView;

    }

    private void loadList() {

        // Only one list request runs at a time. The flag is cleared in both result callbacks.
        if ( loading ) return;
        loading = true;

        com.tasks.TaskRunner.execute(getActivity(), new com.tasks.BackgroundTask<Object>() {
            @Override
            public Object call() throws Exception {
                // Carregar o Json
                if ( getActivity() == null ) return null;

                String path = null;
                // A null or empty tag requests the top level. Otherwise the tag is sent as a query
                // parameter, e.g. tag "abc" gives "nav-drilldown?t=abc".
                if ( tag == null || tag.equals("") ) {
                    path = "nav-drilldown";
                } else {
                    path = "nav-drilldown?t=" + tag;
                }
                // Blocking network call on the background thread. An exception here leaves call()
                // before the UI is touched, so loaded stays false.
                final JSONArray items = ApiClient.getJsonArray(getActivity(), path, AppUtils.getAccessToken(getActivity()));

                // Checked again because the fragment can detach while the request is in flight.
                if ( getActivity() == null ) return null;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            // The list is replaced rather than updated: a new adapter and a fresh
                            // vertical layout manager are set on the recycler.
                            adapter = new CategoryAdapter2(getActivity(), items, label, tag);
                            progressBar.setVisibility(View.GONE);
                            LinearLayoutManager llm = new LinearLayoutManager( getActivity() );
                            llm.setOrientation(LinearLayoutManager.VERTICAL);
                            recyclerView.setLayoutManager(llm);
                            recyclerView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            // With zero items the empty view stays visible.
                            if ( items.length() > 0 ) recyclerView.getEmptyView().setVisibility(View.GONE);


                        loaded = true;
                    }
                });

                return null;

            }
        }, new com.tasks.TaskCallback<Object>() {
            @Override
            public void onSuccess(Context context, Object result) {
                // loading is cleared before the detach check, so a detached fragment does not
                // block later loads.
                loading = false;
                if ( getActivity() == null ) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

            }

            @Override
            public void onError(Context context, Exception e) {
                loading = false;
                if ( getActivity() == null ) return;
                // On failure the spinner is hidden and a server-error toast is shown. loaded stays
                // false, so the next enter transition tries the request again.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
            }
        });

    }

    public String getLabel() {
        // Returns an empty string for both a null and an empty label, so callers never get null.
        return ( label == null || label.equals("") ) ? "" : label;
    }

    @Override
    public void onDetach() {
        // Sets the platform Fragment's private mChildFragmentManager field to null through
        // reflection before the superclass detach runs. If the field is missing or cannot be
        // accessed, the stack trace is printed and detaching continues.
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
