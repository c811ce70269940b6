// Stand-in for BreadcrumbToolbar (com.rokpetek.breadcrumbtoolbar, not served by any registry):
// a support Toolbar that shows a stack of crumbs as a row of clickable titles after its own title,
// in the title's colour. Clicking a crumb below the top tells the listener the stack size that
// brings it back on top (its depth); the owner then removes the crumbs above it with removeItem(),
// one per screen it pops. Removing the last crumb tells the listener the toolbar is empty.
package com.rokpetek.breadcrumbtoolbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BreadcrumbToolbar extends Toolbar {

    public interface BreadcrumbToolbarListener {
        void onBreadcrumbToolbarItemPop(int stackSize);

        void onBreadcrumbToolbarEmpty();
    }

    private final LinearLayout crumbs;
    private Integer crumbColor; // no initializer: the Toolbar constructor may already have set it
    private BreadcrumbToolbarListener listener;

    public BreadcrumbToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        crumbs = new LinearLayout(context);
        addView(crumbs, new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setTitleTextColor(int color) {
        super.setTitleTextColor(color);
        crumbColor = color;
    }

    public void setBreadcrumbToolbarListener(BreadcrumbToolbarListener listener) {
        this.listener = listener;
    }

    public void addItem(BreadcrumbToolbarItem item) {
        TextView crumb = new TextView(getContext());
        crumb.setText(crumbs.getChildCount() == 0 ? item.getTitle() : " > " + item.getTitle());
        crumb.setGravity(Gravity.CENTER_VERTICAL);
        if (crumbColor != null) crumb.setTextColor(crumbColor);
        crumb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int depth = crumbs.indexOfChild(v) + 1;
                if (depth < crumbs.getChildCount() && listener != null) {
                    listener.onBreadcrumbToolbarItemPop(depth);
                }
            }
        });
        crumbs.addView(crumb, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    // Removes the top crumb; throws when there is none
    public void removeItem() {
        crumbs.removeViewAt(crumbs.getChildCount() - 1);
        if (crumbs.getChildCount() == 0 && listener != null) {
            listener.onBreadcrumbToolbarEmpty();
        }
    }

    public void cleanToolbar() {
        crumbs.removeAllViews();
    }
}
