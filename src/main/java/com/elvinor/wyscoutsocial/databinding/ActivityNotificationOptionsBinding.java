/*
 * Declares typed references to the notification options screen's views and the factory methods
 * that produce a binding for that layout. Every inflate overload ends in DataBindingUtil.inflate
 * with R.layout.activity_notification_options, and it fills in the default DataBindingComponent
 * when none is passed. The bind methods wrap a view that was already inflated from that layout. A
 * subclass supplies the views through the protected constructor, so the public final fields are
 * set once and never reassigned.
 */
package com.elvinor.wyscoutsocial.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ScrollView;

import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.views.CustomMaterialButton;

public abstract class ActivityNotificationOptionsBinding extends android.databinding.ViewDataBinding {
    @NonNull
    public final SwitchCompat digestMailRadioGroupOption2;
    @NonNull
    public final SwitchCompat pushNotificationsRadioGroupOption2;
    @NonNull
    public final SwitchCompat pushNotificationsRadioGroupOption3;
    @NonNull
    public final ScrollView scroll;
    @NonNull
    public final CustomMaterialButton unstarButton;
    /**
     * Receives views that a subclass has already looked up, and passes localFieldCount to
     * ViewDataBinding unchanged.
     */
    protected ActivityNotificationOptionsBinding(android.databinding.DataBindingComponent bindingComponent, View root, int localFieldCount
        , SwitchCompat digestMailRadioGroupOption2
        , SwitchCompat pushNotificationsRadioGroupOption2
        , SwitchCompat pushNotificationsRadioGroupOption3
        , ScrollView scroll
        , CustomMaterialButton unstarButton
    ) {
        super(bindingComponent, root, localFieldCount);
        this.digestMailRadioGroupOption2 = digestMailRadioGroupOption2;
        this.pushNotificationsRadioGroupOption2 = pushNotificationsRadioGroupOption2;
        this.pushNotificationsRadioGroupOption3 = pushNotificationsRadioGroupOption3;
        this.scroll = scroll;
        this.unstarButton = unstarButton;
    }
    @NonNull
    public static ActivityNotificationOptionsBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the component stored as DataBindingUtil's default, which stays null unless the app
        // has set one.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityNotificationOptionsBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityNotificationOptionsBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Inflates without a parent, so the root is not attached and gets no parent layout params;
        // the caller must add it to a hierarchy itself.
        return android.databinding.DataBindingUtil.<ActivityNotificationOptionsBinding>inflate(inflater, R.layout.activity_notification_options, null, false, bindingComponent);
    }
    @NonNull
    public static ActivityNotificationOptionsBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // When attachToRoot is true the inflated views are added to root, so root must then be
        // non-null.
        return android.databinding.DataBindingUtil.<ActivityNotificationOptionsBinding>inflate(inflater, R.layout.activity_notification_options, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityNotificationOptionsBinding bind(@NonNull View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityNotificationOptionsBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The cast holds only if view was inflated from activity_notification_options, since bind
        // looks up the binding class registered for that layout.
        return (ActivityNotificationOptionsBinding)bind(bindingComponent, view, R.layout.activity_notification_options);
    }
}
