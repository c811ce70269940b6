/*
 * Shows a screen with an "Object" tab and a "Posts" tab that swaps one of two cached child
 * fragments into a nested frame. The view is inflated once in onCreateView and reused, and the
 * arguments are read there. The tabs are built by setupTabs. It runs when the enter animation from
 * onCreateAnimator ends, or at once when there is no enter animation. Fragment transactions go
 * through the child fragment manager from API 17 on, and through the activity's manager below
 * that. onDetach clears the private child manager field by reflection.
 */
package com.elvinor.wyscoutsocial.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.PropertyValuesHolder;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvinor.wyscoutsocial.R;

import java.lang.reflect.Field;

public class DatabaseSwipeFragment extends ResizeFragment {

    /**
     * Set to true once the enter animation has ended, or at once when the fragment enters without
     * an animation.
     */
    boolean animationDone = false;
    private View rootView;
    private TabLayout tabLayout;
    private FrameLayout nestedFrame;
    private String tag;
    private String label;
    private Fragment postsFragment;
    private Fragment objectFragment;

    /**
     * True only while a setupTabs call is running; another call made in that time does nothing.
     */
    public boolean tabsLoading = false;

    public DatabaseSwipeFragment() { }

    /**
     * Stores only "label" in the arguments, so onCreateView reads a null "tag" for fragments made
     * here, and that null is what FeedStreamFragment receives.
     */
    public static DatabaseSwipeFragment newInstance(String label) {
        DatabaseSwipeFragment fragment = new DatabaseSwipeFragment();
        Bundle args = new Bundle();
        args.putString("label", label);
        fragment.setArguments(args);
        return fragment;
    }

    private void markAnimationDone() {
        this.animationDone = true;
        // Tabs are built only after the enter animation, so the nested transaction is not
        // committed while the container is still resizing.
        setupTabs();
    }

    public String getLabel() {
        // Never returns null: a missing or empty label gives "".
        if (this.label != null && !this.label.equals("")) {
            return this.label;
        } else {
            return "";
        }
    }

    @Override
    public void onDetach() {
        // Reset Fragment's private child fragment manager via reflection

        try {
            // Once the field is null, the next getChildFragmentManager call builds a new manager
            // instead of reusing the one bound to the previous host. If the platform's Fragment
            // has no such field, the exception is printed and detaching goes on as usual.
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

    /**
     * Needs tabLayout and nestedFrame from onCreateView. Calling it again keeps the same two child
     * fragments and only shows the one for the selected tab.
     */
    public void setupTabs() {
        if (!tabsLoading) {
            tabsLoading = true;

            // Each child fragment is created once and kept, so switching tabs keeps the same
            // instances.
            if (objectFragment == null) {
                // Create the object tab's fragment
                objectFragment = new DatabaseListFragment3();

            }
            if (postsFragment == null) {
                postsFragment = FeedStreamFragment.newInstance(false, tag);
            }

            // A tab count of zero marks the first setup, and only then are the two tabs added. A
            // later call, such as after the view is reused, must not add them a second time.
            if (tabLayout.getTabCount() == 0) {
                // No tabs yet: add them and show the fragment of the first tab
                tabLayout.addTab(tabLayout.newTab().setText("Object"));
                tabLayout.addTab(tabLayout.newTab().setText("Posts"));

                FragmentTransaction transaction;
                // Child fragment managers exist only from API 17 (JELLY_BEAN_MR1), so older
                // devices use the activity's manager with the same container id.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    transaction = getActivity().getFragmentManager().beginTransaction();
                } else {
                    transaction = getChildFragmentManager().beginTransaction();
                }
                transaction.replace(nestedFrame.getId(), objectFragment).commit();
            } else {
                // Tabs already exist: show the fragment of the selected tab
                switch(tabLayout.getSelectedTabPosition()) {
                    case 0: // Object
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            getChildFragmentManager().beginTransaction().replace(nestedFrame.getId(), objectFragment).commit();
                        } else {
                            getActivity().getFragmentManager().beginTransaction().replace(nestedFrame.getId(), objectFragment).commit();
                        }
                        break;
                    case 1: // Posts
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            getChildFragmentManager().beginTransaction().replace(nestedFrame.getId(), postsFragment).commit();
                        } else {
                            getActivity().getFragmentManager().beginTransaction().replace(nestedFrame.getId(), postsFragment).commit();
                        }
                        break;
                }
            }

            // A repeated setup replaces the listener of the one before.
            tabLayout.clearOnTabSelectedListeners();
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tabs are matched by their text, so these strings must stay equal to the ones
                    // passed to setText above.
                    if (tab.getText().equals("Object")) { // Object
                        FragmentTransaction transaction;
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                            transaction = getChildFragmentManager().beginTransaction();
                        } else {
                            transaction = getActivity().getFragmentManager().beginTransaction();
                        }
                        transaction.replace(nestedFrame.getId(), objectFragment).commit();
                    } else if (tab.getText().equals("Posts")) { // Posts
                        FragmentTransaction transaction;
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                            transaction = getChildFragmentManager().beginTransaction();
                        } else {
                            transaction = getActivity().getFragmentManager().beginTransaction();
                        }
                        transaction.replace(nestedFrame.getId(), postsFragment).commit();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            tabsLoading = false;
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
        Animator anim = null;
        // A nextAnim of 0 means no animation resource was given, so anim stays null.
        if (nextAnim != 0) {
            anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        }
            if (anim != null && enter){
                // Assumes the resource is an AnimatorSet whose first child is an ObjectAnimator;
                // any other shape throws a ClassCastException here. Only the first value holder of
                // that child gets the converter.
                PropertyValuesHolder values = (((android.animation.ObjectAnimator)((android.animation.AnimatorSet) anim).getChildAnimations().get(0)).getValues())[0];

                // setConverter is only available from API 21
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    values.setConverter(new ResizeConverter());
                }

                // Tab setup waits for this listener, so the nested content appears only after the
                // entering resize finishes.
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        markAnimationDone();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

            } else if (anim != null && !enter) {
                // Exit animations get the same converter but no listener, because tabs are set up
                // only on enter.
                PropertyValuesHolder values = (((android.animation.ObjectAnimator)((android.animation.AnimatorSet) anim).getChildAnimations().get(0)).getValues())[0];
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    values.setConverter(new ResizeConverter());
                }
            } else if (anim == null && enter) {
                // Entering without an animation would never fire the end listener, so the tabs are
                // set up directly.
                markAnimationDone();
            }
        return anim;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and returned again on later calls. tabLayout, nestedFrame and the
        // argument values are therefore read only on the first call.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.database_swipe_feeds, null);

            tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
            // An indicator height of 0 hides the line under the selected tab.
            tabLayout.setSelectedTabIndicatorHeight(0);
            nestedFrame = (FrameLayout) rootView.findViewById(R.id.nested_frame);

            if (getArguments() != null) {
                tag = getArguments().getString("tag");
                label = getArguments().getString("label");
            }

        }
        return rootView;
    }
}
