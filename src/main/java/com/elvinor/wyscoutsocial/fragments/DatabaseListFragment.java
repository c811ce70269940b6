/*
 * Shows the category list for one navigation tag in a RecyclerView with sticky section headers.
 * The tag and label arrive in the arguments bundle from newInstance and are read once in
 * onCreateView, which builds the view a single time and reuses it afterwards. Loading starts when
 * the enter animation ends, or at once when there is no animation. loadData runs a background task
 * that shows any cached JSON, then fetches the list from the server, caches it and refills the
 * adapter. For a tag starting with "p_" whose entries include no "ps_" tag, the task replaces this
 * screen with a detail screen instead. The loading and loaded flags keep a load from running twice
 * at once or again after it has finished.
 */
package com.elvinor.wyscoutsocial.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TypeConverter;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tasks.BackgroundTask;
import com.tasks.TaskCallback;
import com.tasks.TaskRunner;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.adapters.CategoryAdapter;
import com.elvinor.wyscoutsocial.api.ApiClient;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.utils.AppUtils;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.json.JSONArray;

public class DatabaseListFragment extends Fragment {

    /**
     * Sent as the t query parameter; a null or empty tag requests the list without a parameter.
     */
    private String tag;
    /**
     * Handed to every CategoryAdapter and to the detail screen that may replace this list.
     */
    private String label;

    /**
     * Built on the first onCreateView and returned on later calls, so the list and its data
     * survive the view being requested again.
     */
    private View rootView;

    private UltimateRecyclerView recyclerView;

    private CategoryAdapter adapter;

    // The section headers of the current adapter; a new adapter's headers replace them.
    private RecyclerView.ItemDecoration headersDecoration;

    private ProgressBar progressBar;

    /**
     * Set once cached or fresh data has been shown; a later enter transition then only hides the
     * progress bar and does not load again.
     */
    boolean loaded = false;
    /**
     * Keeps loadData from starting a second task while one is running; the callback clears it on
     * success or error.
     */
    boolean loading = false;

    /**
     * Stores tag and label in the arguments bundle, which onCreateView reads, so the values are
     * still there when the framework re-creates the fragment.
     */
    public static DatabaseListFragment newInstance(String tag, String label) {
        DatabaseListFragment databaseListFragment  = new DatabaseListFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        args.putString("label", label);
        databaseListFragment.setArguments(args);
        return databaseListFragment;
    }

    /**
     * Returns at once while an earlier load is still running.
     */
    private void loadData(){

        if (loading)
            return;

        loading = true;

        // Runs off the UI thread, so every view change is posted with runOnUiThread; getActivity()
        // is checked first because the fragment may already be detached.
        BackgroundTask<Object> task = new BackgroundTask<Object>() {
            @Override
            public Object call() throws Exception {

                if (getActivity() == null)
                    return null;

                String url;
                // The tag is URL-encoded as UTF-8; for example, a space in the tag becomes "+" in
                // the query. The resulting url, together with the access token, is also the cache
                // key.
                if (tag != null && !tag.equals("")){
                    url = "nav-drilldown?t="+ URLEncoder.encode(tag, "UTF-8");
                }else{
                    url = "nav-drilldown";
                }
                // Show the cached list first, then refresh it from the server
                final JSONArray cached = NoiseFeedApplication.getLocalDatabase().getCachedJson(url, AppUtils.getAccessToken(getActivity()));


                // A cached list gets a new adapter and a new header decoration; the old decoration
                // is removed first so two header decorations never draw at the same time.
                if (cached != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new CategoryAdapter(getActivity(), cached, label, tag);
                            final com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration decoration = new com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration(adapter);
                            recyclerView.removeItemDecoration(headersDecoration);
                            headersDecoration = decoration;
                            recyclerView.addItemDecoration(decoration);
                            // The decoration keeps its own header views, so they are rebuilt
                            // whenever the adapter reports a full data change through onChanged.
                            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                                @Override
                                public void onChanged() {
                                    decoration.invalidateHeaders();
                                }
                            });
                            recyclerView.setAdapter(adapter);
                            progressBar.setVisibility(View.GONE);
                            // An empty cached list leaves the empty view showing.
                            if (cached.length() > 0){
                                recyclerView.getEmptyView().setVisibility(View.GONE);
                            }
                            loaded = true;
                        }
                    });
                }

                // A "p_" tag without any "ps_" entries is replaced by its detail view
                if(cached != null && cached.length() > 0 && tag != null && !tag.equals("") && tag.substring(0, 2).equals("p_")){
                    // add becomes true at the first entry whose tag contains "ps_". For example,
                    // entries tagged "p_1" and "ps_4" keep the list, while "p_1" and "p_2" alone
                    // switch to the detail screen. An entry without a "tag" string makes getString
                    // throw, which ends the task with an exception.
                    boolean add = false;
                    for (int i=0; i < cached.length(); i++){
                        if (cached.getJSONObject(i).getString("tag").contains("ps_")) {
                            add = true;
                            break;
                        }
                    }

                    // Pops the current stack entry and pushes a detail screen for the same tag and
                    // label; returning here also skips the server request.
                    if (!add){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((HomeActivity) getActivity()).currentStack().pop();
                                ((HomeActivity)getActivity()).pushDatabaseDetail(tag, label);
                            }
                        });

                        return null;
                    }
                }

                // The list is fetched even after a cached list was shown, so the screen is then
                // refreshed with the server's data.
                final JSONArray array = ApiClient.getJsonArray(getActivity(), url, AppUtils.getAccessToken(getActivity()));
                // The request can outlast the fragment, so the activity is checked again before
                // saving and posting.
                if (getActivity() == null)
                    return null;
                // Saved with the current time under the same url and token that the cache lookup
                // above uses.
                NoiseFeedApplication.getLocalDatabase().saveJson(url, AppUtils.getAccessToken(getActivity()), array.toString(), System.currentTimeMillis());

                // The "ps_" check is repeated on the fresh data, which can differ from the cached
                // copy and still send the user to the detail screen.
                if(array != null && array.length() > 0 && tag != null && !tag.equals("") && tag.substring(0, 2).equals("p_")){
                    boolean add = false;
                    for (int i=0; i < array.length(); i++){
                        if (array.getJSONObject(i).getString("tag").contains("ps_")) {
                            add = true;
                            break;
                        }
                    }

                    if (!add){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((HomeActivity) getActivity()).currentStack().pop();
                                ((HomeActivity)getActivity()).pushDatabaseDetail(tag, label);
                            }
                        });

                        return null;
                    }
                }

                // Refills the existing adapter in place rather than building a new one; that
                // adapter is the one from onCreateView or the one the cached branch created.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        adapter.replaceCategories(array);

                        progressBar.setVisibility(View.GONE);

                        if (array.length() > 0){
                            recyclerView.getEmptyView().setVisibility(View.GONE);
                        }
                        loaded = true;

                    }
                });


                return null;
            }
        };

        // Both release the loading flag and hide the progress bar; an error also says so.
        TaskCallback<Object> callback = new TaskCallback<Object>() {
            @Override
            public void onSuccess(Context context, Object o) {

                // loading is cleared before the activity check, so a detached fragment does not
                // stay stuck in the loading state.
                loading = false;
                if (getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });


            }

            @Override
            public void onError(Context context, Exception e) {

                // Same as on success, but the progress bar is hidden directly and a server-error
                // toast is shown.
                loading = false;
                if (getActivity() == null)
                    return;

                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();

            }
        };

        TaskRunner.execute(getActivity(), task, callback);
    }

    /**
     * Returns "" when no label was given and "Database" for an empty label; any other label, such
     * as "Leagues", is returned unchanged.
     */
    public String getTitle(){
        if (label == null)
            return "";

        if (label.equals(""))
            return "Database";

        return label;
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
        // A zero nextAnim means no animation resource, so anim is null and the no-animation branch
        // below handles the load.
        Animator anim = (nextAnim != 0) ? AnimatorInflater.loadAnimator(getActivity(), nextAnim) : null;
        // Enter and exit transitions get the converter; only an enter transition triggers the load.
            if (anim != null && enter) {
                // Requires the animator resource to be a set whose first child is an
                // ObjectAnimator; any other shape throws ClassCastException here.
                final AnimatorSet set = (AnimatorSet) anim;
                // get the first animator
                final ObjectAnimator objectAnimator = (ObjectAnimator) set.getChildAnimations().get(0);
                // get the first property
                PropertyValuesHolder propertyValuesHolder = objectAnimator.getValues()[0];

                // TypeConverter and setConverter exist only from API 21, so older devices animate
                // with the raw values from the resource.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    propertyValuesHolder.setConverter(new ResizeConverter());
                }

                // The load starts only when the enter animation ends; if data is already loaded,
                // the progress bar is just hidden.
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        if (!loaded) {
                            loadData();
                        }
                        else{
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
            }
            else if (anim != null && !enter) {
                // Exit transitions only get the converter; no listener is added, so leaving never
                // starts a load.
                final AnimatorSet set = (AnimatorSet) anim;
                // get the first animator
                final ObjectAnimator objectAnimator = (ObjectAnimator) set.getChildAnimations().get(0);
                // get the first property
                PropertyValuesHolder propertyValuesHolder = objectAnimator.getValues()[0];

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    propertyValuesHolder.setConverter(new ResizeConverter());
                }

            }
            else if (anim == null && enter) {
                if (!loaded) {
                    loadData();
                }
                else{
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

    /**
     * Converts the animated float values so that the offsets in the animation resource match the
     * device's screen width.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ResizeConverter extends TypeConverter<Float, Float> {

        public ResizeConverter() {
            super(Float.class, Float.class);
        }

        @Override
        public Float convert(Float value) {
            return convertDimension(value);
        }


        // Maps the placeholder offsets +/-1440 to the actual screen width
        public Float convertDimension(Float value){
            float newDimension = value;
            // The Float is unboxed and compared numerically; any other value passes through
            // unchanged, so 720 stays 720 while -1440 becomes minus the screen width.
            if (value == 1440){
                newDimension = AppUtils.getScreenWidth(getActivity());
            }
            else if(value == -1440){
                newDimension = -1 * AppUtils.getScreenWidth(getActivity());
            }
            return newDimension;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The view, recycler setup and first adapter are created only on the first call; later
        // calls return the same rootView with its loaded data.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.base_database_list, null);

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);

            recyclerView = (UltimateRecyclerView) rootView
                    .findViewById(R.id.recyclerview);
            recyclerView.setHasFixedSize(true);


            final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(manager);

            // loadData hides this empty view only when a list with at least one entry arrives.
            recyclerView.setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_KEEP_HEADER);


            // These must be set before loadData runs, which happens after the enter animation,
            // and before the adapter that shows them is built.
            if (getArguments() != null){
                tag = getArguments().getString("tag");
                label = getArguments().getString("label");
            }

            // Starts with an empty JSONArray so the list has an adapter and header decoration
            // before any data; loadData later replaces or refills it.
            adapter = new CategoryAdapter(getActivity(), new JSONArray(), label, tag);
            final com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration decoration = new com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration(adapter);
            headersDecoration = decoration;
            recyclerView.addItemDecoration(decoration);
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    decoration.invalidateHeaders();
                }
            });
            recyclerView.setAdapter(adapter);
        }

        return rootView;


    }

    @Override
    public void onDetach() {
        // Clear the framework's child fragment manager so a stale one is not reused
        try {
            // Reads the private mChildFragmentManager field of the framework Fragment by
            // reflection. If the field does not exist, the exception is only printed and detaching
            // continues.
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
