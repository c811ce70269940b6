/*
 * Fills the abstract binding by locating its five views in the inflated layout, and tracks whether
 * a rebind is pending. sViewsWithIds assigns slots 1 to 4 to the views found by id, and slot 0
 * holds the root ScrollView. No variables or observable fields are bound, so a rebind only resets
 * the dirty flag.
 */
package com.elvinor.wyscoutsocial.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.elvinor.wyscoutsocial.R;

public class ActivityNotificationOptionsBindingImpl extends ActivityNotificationOptionsBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot numbers must match the indexes cast in the private constructor, and the count of
        // five passed to mapBindings covers slots 0 through 4.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.digest_mail_radio_group_option_2, 1);
        sViewsWithIds.put(R.id.push_notifications_radio_group_option_2, 2);
        sViewsWithIds.put(R.id.push_notifications_radio_group_option_3, 3);
        sViewsWithIds.put(R.id.unstar_button, 4);
    }

    public ActivityNotificationOptionsBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ActivityNotificationOptionsBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.support.v7.widget.SwitchCompat) bindings[1]
            , (android.support.v7.widget.SwitchCompat) bindings[2]
            , (android.support.v7.widget.SwitchCompat) bindings[3]
            , (android.widget.ScrollView) bindings[0]
            , (com.elvinor.wyscoutsocial.views.CustomMaterialButton) bindings[4]
            );
        // Clears the tag the layout put on the root for mapping. setRootTag then ties this binding
        // to root, so later lookups on that view return this instance.
        this.scroll.setTag(null);
        setRootTag(root);
        // Runs after the field initializer has set mDirtyFlags to all ones; it narrows the flags
        // to bit 0 and schedules the first executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Stays true from construction or invalidateAll until executeBindings clears the flags.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns true for any id without storing the value.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing under the same lock means an invalidateAll that races with this
            // call is either consumed here or leaves a fresh flag for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
