// Stand-in for BreadcrumbToolbar (com.rokpetek.breadcrumbtoolbar, not served by any registry):
// a support Toolbar that shows a stack of crumbs as a row of clickable one-line titles after its own
// title, in the title's colour; the row scrolls sideways and shows its newest crumb. Clicking a crumb
// below the top tells the listener the stack size that brings it back on top (its depth); the owner
// then removes the crumbs above it with removeItem(), one per screen it pops. Removing the last crumb
// tells the listener the toolbar is empty.
package com.rokpetek.breadcrumbtoolbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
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
        final HorizontalScrollView row = new HorizontalScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Toolbar measures its own views before its title: the row leaves the title its width
                int room = MeasureSpec.getSize(widthMeasureSpec) - titleWidth();
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(room, 0), MeasureSpec.AT_MOST), heightMeasureSpec);
            }
        };
        row.setHorizontalScrollBarEnabled(false);
        row.addView(crumbs, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        crumbs.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                row.scrollTo(right, 0);
            }
        });
        addView(row, new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    // The width the toolbar's title text needs, with its margins; 0 when it has none
    private int titleWidth() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && getTitle() != null && getTitle().equals(((TextView) child).getText())) {
                TextView title = (TextView) child;
                return (int) Math.ceil(title.getPaint().measureText(getTitle().toString())) + title.getPaddingLeft()
                        + title.getPaddingRight() + getTitleMarginStart() + getTitleMarginEnd();
            }
        }
        return 0;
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
        crumb.setSingleLine();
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
