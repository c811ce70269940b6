// Stand-in for MaterialSearchView (com.miguelcatalan.materialsearchview, not served by any
// registry): a search bar of an up button (id action_up_btn, from stubs/src/main/res/values/ids.xml)
// and a one-line query field. Hidden (GONE) while closed. Typing reports the query to
// onQueryTextChange, the keyboard's search action to onQueryTextSubmit; a submit the listener does
// not handle closes the bar. Voice search is not offered: the app turns it off.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MaterialSearchView extends FrameLayout {
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText queryText;
    private boolean open = false;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        setVisibility(GONE);
        LinearLayout bar = new LinearLayout(context);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // This button gets no click handler here, while the real view's back button closes the
        // search.
        ImageButton upButton = new ImageButton(context);
        upButton.setId(getResources().getIdentifier("action_up_btn", "id", context.getPackageName()));
        upButton.setImageResource(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
        upButton.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(upButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        queryText = new EditText(context);
        queryText.setSingleLine(true);
        queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryText.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(queryText, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryTextListener != null) queryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        queryText.setOnEditorActionListener((v, actionId, event) -> {
            submit();
            return true;
        });
    }

    private void submit() {
        if (queryTextListener == null || !queryTextListener.onQueryTextSubmit(queryText.getText().toString())) {
            closeSearch();
        }
    }

    /**
     * Ignores its argument; the real view can show a voice button when given true.
     */
    public void setVoiceSearch(boolean voiceSearch) {
    }

    public void setTextColor(int color) {
        queryText.setTextColor(color);
    }

    public void setEllipsize(boolean ellipsize) {
        queryText.setEllipsize(ellipsize ? TextUtils.TruncateAt.END : null);
    }

    public void setHint(CharSequence hint) {
        queryText.setHint(hint);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public boolean isSearchOpen() {
        return open;
    }

    public void showSearch() {
        showSearch(true);
    }

    // animate: fades the bar in
    public void showSearch(boolean animate) {
        if (open) return;
        open = true;
        setVisibility(VISIBLE);
        if (animate) {
            setAlpha(0f);
            animate().alpha(1f);
        }
        queryText.requestFocus();
        if (searchViewListener != null) searchViewListener.onSearchViewShown();
    }

    public void closeSearch() {
        if (!open) return;
        open = false;
        queryText.clearFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
        setVisibility(GONE);
        if (searchViewListener != null) searchViewListener.onSearchViewClosed();
    }

    // Puts the query in the field (reported to onQueryTextChange) and, if asked, submits it
    public void setQuery(CharSequence query, boolean submit) {
        queryText.setText(query);
        queryText.setSelection(queryText.length());
        if (submit && !TextUtils.isEmpty(query)) submit();
    }
}
