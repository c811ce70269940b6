/*
 * Shows a list of JSON entries with sticky section headers, loaded for the
 * "favourites/nav-drilldown" path with the user's access token. onCreateView builds the view tree
 * once, with an empty adapter. loadData then runs a background task that first puts any cached
 * copy on screen, then fetches from the network, saves that result to the local database and
 * rebuilds the list again. loadData is started from onResume and from the enter transition, and
 * the shared loading flag lets only one job run at a time. Each rebuild swaps in a new adapter and
 * a new header decoration together.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.tasks.BackgroundTask;
import com.tasks.TaskCallback;
import com.tasks.TaskRunner;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.adapters.NoiseFeedAdapter;
import com.elvinor.wyscoutsocial.api.ApiClient;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.Logger;

import java.lang.reflect.Field;

import org.json.JSONArray;

public class DatabaseListFragment3 extends ResizeFragment {

	private UltimateRecyclerView recyclerView;
	private View rootView;
	private ProgressBar progressBar;
	/**
	 * tag is read from the "tag" argument and passed to every adapter built here; label comes from
	 * the "label" argument and is what getLabel returns.
	 */
	private String tag, label;
	private View noDataView;
	private NoiseFeedAdapter adapter;
	// The section headers of the current adapter; a new adapter's headers replace them.
	private RecyclerView.ItemDecoration headersDecoration;
	boolean loaded = false;
	/**
	 * Set when loadData starts a job and cleared by the network rebuild or by either task
	 * callback; while it is true, further loadData calls do nothing. It is public, so code holding
	 * the fragment can read or change it.
	 */
	public boolean loading = false;

	/**
	 * The given string goes under the "label" key, which onCreateView reads back into label the
	 * first time the view is built.
	 */
	public static DatabaseListFragment3 newInstance(String tag) {
		DatabaseListFragment3 f = new DatabaseListFragment3();

		Bundle args = new Bundle();
		args.putString("label", tag);
		f.setArguments(args);

		return f;
	}

	public String getLabel(){
		return label;
	}


	public void loadData(){

		// A call that arrives while a job runs is dropped, not queued, so onResume followed by the
		// end of the enter animation still starts only one job.
		if(!loading) {
			loading = true;
			TaskRunner.execute(getActivity(), new BackgroundTask<Object>() {
				@Override
				public Object call() throws Exception {
					// If the fragment is already detached when the job starts, returning here ends
					// the job before any database or network call.
					if(getActivity() == null)
						return null;

					// show cached data first, then refresh from the network
					final JSONArray cachedJson = NoiseFeedApplication.getLocalDatabase().getCachedJson("favourites/nav-drilldown", AppUtils.getAccessToken(getActivity()));
					// The cached array and the network array both go through sortJsonArray, so the
					// two displays use the same ordering.
					final JSONArray cached = cachedJson != null ? AppUtils.sortJsonArray(cachedJson) : null;
					if (cached != null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The fragment may have been detached while the job ran.
								if (getActivity() == null)
									return;
								// The old adapter is cleared before the new one, built from the
								// cached array and the current tag, replaces it.
								adapter.clear();
								adapter = new NoiseFeedAdapter(getActivity(), cached, tag);
								StickyRecyclerHeadersDecoration wrapper = new StickyRecyclerHeadersDecoration(adapter);
								// The previous header decoration is removed first; without that,
								// each rebuild would leave one more decoration on the list, each
								// drawing its own headers.
								recyclerView.removeItemDecoration(headersDecoration);
								headersDecoration = wrapper;
								recyclerView.addItemDecoration(wrapper);
								// When the adapter reports a data change, the decoration's cached
								// headers are invalidated so the sticky headers are worked out
								// again from the new data.
								adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
									@Override
									public void onChanged() {
										wrapper.invalidateHeaders();
									}
								});
								recyclerView.setAdapter(adapter);

								progressBar.setVisibility(View.GONE);

								// An empty cached array still counts as a result: the list is
								// shown empty and the no-data view appears.
								if (cached.length() > 0)
									noDataView.setVisibility(View.GONE);
								else
									noDataView.setVisibility(View.VISIBLE);
								loaded = true;
								Logger.log("NOISEFEED", "FROM CACHE\n" + cached);

							}
						});
					}

					// This runs on the worker thread once the cached rebuild has only been posted,
					// so the request can start before the cached list is on screen. If it throws,
					// the save and the second rebuild below never run.
					final JSONArray array = AppUtils.sortJsonArray(ApiClient.getJsonArray(getActivity(), "favourites/nav-drilldown", AppUtils.getAccessToken(getActivity())));
					// The fresh array replaces the cached copy, stamped with the current time in
					// milliseconds, so the next load shows it from the cache first.
					NoiseFeedApplication.getLocalDatabase().saveJson("favourites/nav-drilldown", AppUtils.getAccessToken(getActivity()), array.toString(), System.currentTimeMillis());


					// This is the same rebuild as for the cache, using the network array. It also
					// clears loading, so a new load can begin as soon as the list is on screen.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getActivity() == null)
								return;
							adapter.clear();
							adapter = new NoiseFeedAdapter(getActivity(), array, tag);
							StickyRecyclerHeadersDecoration wrapper = new StickyRecyclerHeadersDecoration(adapter);
							recyclerView.removeItemDecoration(headersDecoration);
							headersDecoration = wrapper;
							recyclerView.addItemDecoration(wrapper);
							adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
								@Override
								public void onChanged() {
									wrapper.invalidateHeaders();
								}
							});
							recyclerView.setAdapter(adapter);

							progressBar.setVisibility(View.GONE);

							if (array.length() > 0)
								noDataView.setVisibility(View.GONE);
							else
								noDataView.setVisibility(View.VISIBLE);
							loaded = true;

							loading = false;

						}
					});


					return null;
				}
			}, new TaskCallback<Object>() {
				@Override
				public void onError(Context context, Exception e) {
					// loading is cleared before the detached check, so a failed job does not block
					// later loads even when the fragment is gone.
					loading = false;
					if(getActivity() == null)
						return;
					progressBar.setVisibility(View.GONE);
					Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(Context context, Object o) {
					// The network rebuild returns early without clearing loading when the fragment
					// is detached, so loading is cleared here as well.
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
		// nextAnim is 0 when the transaction has no animation. The if below guards only the load;
		// the chain after it runs in either case, with anim possibly null.
		Animator anim = null;
		if (nextAnim != 0)
			anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);

			if (anim != null && enter) {
				// The animator resource must be an AnimatorSet whose first child is an
				// ObjectAnimator; any other shape fails here with a cast or index exception.
				ObjectAnimator objectAnimator = (ObjectAnimator) ((AnimatorSet) anim).getChildAnimations().get(0);
				PropertyValuesHolder valuesHolder = objectAnimator.getValues()[0];
				// PropertyValuesHolder.setConverter exists only from API 21, so older devices run
				// the animation without the ResizeConverter.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					valuesHolder.setConverter(new ResizeConverter());

				anim.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The list is loaded only after the enter transition has finished.
						loadData();
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
			} else if (anim != null && !enter) {
				ObjectAnimator objectAnimator = (ObjectAnimator) ((AnimatorSet) anim).getChildAnimations().get(0);
				PropertyValuesHolder valuesHolder = objectAnimator.getValues()[0];
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					valuesHolder.setConverter(new ResizeConverter());
			} else if (anim == null && enter) {
				// With no enter animation there is nothing to wait for, so loading starts at once.
				loadData();
			}
		return anim;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree is built once and kept in rootView; later calls return the same views,
		// adapter and decoration.
		if(rootView == null) {
			// The layout is inflated with no parent, so its root layout params are not resolved
			// against the container.
			rootView = inflater.inflate(R.layout.base_database_list, null);

			if(getArguments() != null) {
				tag = getArguments().getString("tag");
				label = getArguments().getString("label");
			}

			progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
			recyclerView = (UltimateRecyclerView) rootView.findViewById(R.id.recyclerview);
			noDataView = rootView.findViewById(R.id.no_data);

			recyclerView.setHasFixedSize(true);

			LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
			recyclerView.setLayoutManager(mLayoutManager);
			recyclerView.setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_KEEP_HEADER);

			// The refresh indicator cycles through these colors; all three are the same here.
			int colors[] = {ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark), ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark),
					ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark)};


			recyclerView.setDefaultSwipeToRefreshColorScheme(colors);

			// An empty adapter and its header decoration are in place before any data arrives.
			// headersDecoration records the decoration so that loadData can remove it when it
			// swaps adapters.
			adapter = new NoiseFeedAdapter(getActivity(), new JSONArray(), tag);
			final StickyRecyclerHeadersDecoration wrapper = new StickyRecyclerHeadersDecoration(adapter);
			headersDecoration = wrapper;
			recyclerView.addItemDecoration(wrapper);

			adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					wrapper.invalidateHeaders();
				}
			});
			recyclerView.setAdapter(adapter);

		}
		return rootView;
	}

	@Override
	public void onDetach() {
		try {
			// Nulling the private field means a later getChildFragmentManager call builds a new
			// manager instead of reusing this one. If the field is missing or not accessible, the
			// exception is only printed and detaching goes on.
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
		// Every resume starts a reload; the loading flag drops it if an earlier job is still
		// running.
		loadData();
	}
}
