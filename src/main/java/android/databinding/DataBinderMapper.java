/*
 * Maps layout ids and root-view tags to binding objects for the app's one data-binding layout,
 * activity_notification_options. getDataBinder checks the tag on the layout's root before it
 * builds ActivityNotificationOptionsBindingImpl. getLayoutId turns that same tag back into the
 * layout id, and convertBrIdToString names BR ids from a fixed table.
 */
package android.databinding;

import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.databinding.ActivityNotificationOptionsBindingImpl;

/**
 * Made by the data-binding compiler: maps the app's data-binding layouts (only
 * activity_notification_options) to their binding classes for DataBindingUtil.
 */
class DataBinderMapper {
    // the app's minSdkVersion; 14 and up keeps the binding in the root's R.id.dataBinding tag
    final static int TARGET_MIN_SDK = 21;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        switch (layoutId) {
            // A matching layout id with any other root tag throws instead of returning null, so a
            // root inflated from a different layout is caught at once. Any other layout id falls
            // through to null.
            case R.layout.activity_notification_options: {
                final Object tag = view.getTag();
                if ("layout/activity_notification_options_0".equals(tag)) {
                    return new ActivityNotificationOptionsBindingImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for activity_notification_options is invalid. Received: " + tag);
            }
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View[] views, int layoutId) {
        // no layout has a merge root
        return null;
    }

    /**
     * Returns 0 for any tag but the known layout's, null included, since equals is called on the
     * literal.
     */
    int getLayoutId(String tag) {
        if ("layout/activity_notification_options_0".equals(tag)) {
            return R.layout.activity_notification_options;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        // Ids outside 0..sKeys.length-1 give null; with the one-entry table only id 0 yields
        // "_all".
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    private static class InnerBrLookup {
        // BR ids: only _all (0), as no layout declares a variable
        static String[] sKeys = new String[]{"_all"};
    }
}
