/*
 * Hosts child fragments in a FrameLayout under a hidden TabLayout and shows a stories list first.
 * The view tree is built once in onCreateView. setup runs when the enter transition ends, or at
 * once when there is no animation; it builds the tab and places a child fragment in the frame.
 * Selecting tab 0, 1 or 2 swaps the frame to firstFragment, secondFragment or storiesFragment
 * unless that fragment is already added. Every swap uses the child fragment manager on API 17 and
 * later and the activity's fragment manager below that.
 */
package com.elvinor.wyscoutsocial.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvinor.wyscoutsocial.R;

import java.lang.reflect.Field;

public class SwipeFeedsFragment extends ResizeFragment {

	/**
	 * The frame whose content each fragment transaction replaces.
	 */
	private FrameLayout container;
	/**
	 * storiesFragment is created lazily in setupTabs; firstFragment and secondFragment are the
	 * targets of tab positions 0 and 1 in the selection listener.
	 */
	private Fragment firstFragment, secondFragment, storiesFragment;
	private TabLayout tabLayout;
	private View rootView;
	/**
	 * Both are read from the arguments on the first view creation; getLabel returns label.
	 */
	private String tag, label;

	/**
	 * Both tag and label are stored as arguments and read back in onCreateView.
	 */
	public static SwipeFeedsFragment newInstance(String tag, String label) {
		SwipeFeedsFragment f = new SwipeFeedsFragment();

		Bundle args = new Bundle();
		args.putString("tag", tag);
		args.putString("label", label);
		f.setArguments(args);

		return f;
	}

	boolean initialized = false;

	/**
	 * Marks the fragment as initialized and builds the tabs; in this class it is called only from
	 * the enter-transition paths of onCreateAnimator.
	 */
	private void setup(){
		initialized = true;
		setupTabs();
	}

	private void setupTabs() {

		// The fragment is created once and reused, so a repeated setup keeps the same instance.
		if(storiesFragment == null)
			storiesFragment = StoriesFragment.newInstance(false, "");

		// Tabs already present means the frame is brought back to the content for the selected
		// position; with no tabs, this is the first setup.
		if(tabLayout.getTabCount() != 0){
			switch (tabLayout.getSelectedTabPosition()){
				case 0:
					// Here position 0 restores the stories list, while the listener below maps
					// position 0 to firstFragment.
					if(!storiesFragment.isAdded()) {
						// getChildFragmentManager exists on this Fragment class only from API 17;
						// older devices put the child in the activity's fragment manager.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
							getChildFragmentManager().beginTransaction().replace(container.getId(), storiesFragment).commit();
						else
							getActivity().getFragmentManager().beginTransaction().replace(container.getId(), storiesFragment).commit();
					}
					break;
				case 1:
					if(!secondFragment.isAdded()) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
							getChildFragmentManager().beginTransaction().replace(container.getId(), secondFragment).commit();
						else
							getActivity().getFragmentManager().beginTransaction().replace(container.getId(), secondFragment).commit();
					}
					break;
				case 2:
					if(!storiesFragment.isAdded()) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
							getChildFragmentManager().beginTransaction().replace(container.getId(), storiesFragment).commit();
						else
							getActivity().getFragmentManager().beginTransaction().replace(container.getId(), storiesFragment).commit();
					}
					break;
			}
		} else {
			// The first setup adds a single tab with the stories title and shows storiesFragment
			// in the frame.
			TabLayout.Tab tab = tabLayout.newTab().setText(getActivity().getResources().getString(R.string.stories_tab_3));
			tabLayout.addTab(tab);

			// commitAllowingStateLoss lets this commit go through even after the host has saved
			// its state, where a plain commit throws IllegalStateException; the older branch still
			// uses commit.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				getChildFragmentManager().beginTransaction().replace(container.getId(), storiesFragment).commitAllowingStateLoss();
			else
				getActivity().getFragmentManager().beginTransaction().replace(container.getId(), storiesFragment).commit();
		}

		// A repeated setup replaces the listener of the one before.
		tabLayout.clearOnTabSelectedListeners();
		// Each selection swaps the frame only when the target is not already added, so a swap to
		// the fragment already shown is skipped.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				switch (tab.getPosition()){
					case 0:
						if(!firstFragment.isAdded()) {
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
								getChildFragmentManager().beginTransaction().replace(container.getId(), firstFragment).commit();
							else
								getActivity().getFragmentManager().beginTransaction().replace(container.getId(), firstFragment).commit();
						}
						break;
					case 1:
						if(!secondFragment.isAdded()) {
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
								getChildFragmentManager().beginTransaction().replace(container.getId(), secondFragment).commit();
							else
								getActivity().getFragmentManager().beginTransaction().replace(container.getId(), secondFragment).commit();
						}
						break;
					case 2:
						if(!storiesFragment.isAdded()) {
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
								getChildFragmentManager().beginTransaction().replace(container.getId(), storiesFragment).commit();
							else
								getActivity().getFragmentManager().beginTransaction().replace(container.getId(), storiesFragment).commit();
						}
						break;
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

	public String getLabel(){
		// Never returns null: a missing or empty label gives the empty string.
		if(label == null || label.equals(""))
			return "";
		else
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
	public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
		// The if below guards only the load; the chain after it runs whether or not nextAnim was
		// 0.
		Animator anim = null;
		if (nextAnim != 0)
			anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);

			if (anim != null && enter) {
				// The animator resource must be an AnimatorSet whose first child is an
				// ObjectAnimator; any other shape fails here with a cast or index exception.
				ObjectAnimator objectAnimator = (ObjectAnimator) ((AnimatorSet) anim).getChildAnimations().get(0);
				PropertyValuesHolder valuesHolder = objectAnimator.getValues()[0];
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					valuesHolder.setConverter(new ResizeConverter());

				anim.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The tabs are built only after the enter transition ends.
						setup();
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
				// With no enter animation, setup runs at once.
				setup();
			}
		return anim;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		// The view is built once; a later call returns the same views, with the same tabs and
		// frame.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.database_swipe_feeds, null);
			container = (FrameLayout) rootView.findViewById(R.id.nested_frame);
			tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
			// A zero-height indicator and GONE visibility keep the tab strip off screen, while its
			// tabs still decide the frame's content through setupTabs and the listener.
			tabLayout.setSelectedTabIndicatorHeight(0);
			tabLayout.setVisibility(View.GONE);

			if(getArguments() != null) {
				tag = getArguments().getString("tag");
				label = getArguments().getString("label");
			}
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
}
