// Stand-in for BottomBar (com.roughike.bottombar, not served by any registry): a row of tabs read
// from the xml resource named by app:bb_tabXmlResource, whose <tab> entries carry id, title and
// (optional) icon. Each tab is a clickable TextView with the tab's id; the first is selected at
// start. Clicking a tab selects it, or reselects it when it is already the current one.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

public class BottomBar extends LinearLayout {
    private int currentPosition = 0;
    private OnTabSelectListener selectListener;
    private OnTabReselectListener reselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int attr = getResources().getIdentifier("bb_tabXmlResource", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        int tabsXml = a.getResourceId(0, 0);
        a.recycle();
        try {
            XmlResourceParser parser = getResources().getXml(tabsXml);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("tab")) {
                    addTab(parser);
                }
            }
            parser.close();
        } catch (Exception e) {
            throw new IllegalStateException("bad bb_tabXmlResource", e);
        }
    }

    private void addTab(XmlResourceParser parser) {
        final TextView tab = new TextView(getContext());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            int ref = parser.getAttributeResourceValue(i, 0);
            switch (parser.getAttributeName(i)) {
                case "id":
                    tab.setId(ref);
                    break;
                case "title":
                    tab.setText(ref != 0 ? getResources().getString(ref) : parser.getAttributeValue(i));
                    break;
                case "icon":
                    tab.setCompoundDrawablesWithIntrinsicBounds(0, ref, 0, 0);
                    break;
            }
        }
        tab.setGravity(Gravity.CENTER);
        tab.setAlpha(getChildCount() == currentPosition ? 1f : 0.6f);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(indexOfChild(v));
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private void selectTab(int position) {
        if (position == currentPosition) {
            if (reselectListener != null) reselectListener.onTabReSelected(getChildAt(position).getId());
            return;
        }
        getChildAt(currentPosition).setAlpha(0.6f);
        getChildAt(position).setAlpha(1f);
        currentPosition = position;
        if (selectListener != null) selectListener.onTabSelected(getChildAt(position).getId());
    }

    // Tells the listener about the current tab at once, then about every selection
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        selectListener = listener;
        listener.onTabSelected(getChildAt(currentPosition).getId());
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        reselectListener = listener;
    }

    public int getCurrentTabPosition() {
        return currentPosition;
    }

    /**
     * Returns the tab's TextView; the real method returns a BottomBarTab.
     */
    public View getTabAtPosition(int position) {
        return getChildAt(position);
    }
}
