/*
 * Feeds a RecyclerView list of category rows from a JSONArray of JSON objects. The rows are sorted
 * through AppUtils.sortJsonArray and, when the tag is neither null nor the text "null", preceded
 * by a synthetic "all the news" row flagged is_head. The constructor and replaceCategories build
 * that list the same way into the items field, which the counts, onBindViewHolder,
 * onBindHeaderViewHolder and generateHeaderId all index. Binding fills a row's title, image and
 * styling from its JSON keys. A click passes the row's tag and label to the hosting HomeActivity,
 * either as a database item or as a new database fragment, chosen from the row's type.
 */
package com.elvinor.wyscoutsocial.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter extends UltimateViewAdapter {

    private Context context;
    /**
     * Starts as an empty array so counting and binding still work when the constructor gets null.
     * It is only ever replaced as a whole, by the constructor and replaceCategories, never edited
     * in place.
     */
    private JSONArray items = new JSONArray();
    /**
     * When this is null or the text "null", no head row is added and onBindViewHolder skips its
     * padding and image-visibility step.
     */
    private String tag;
    /**
     * Text for the head row. It must be non-null whenever a head row is built, because equals is
     * called on it.
     */
    private String label;

    public CategoryAdapter(Context context, JSONArray items, String label, String tag) {
        this.context = context;
        this.tag = tag;
        this.label = label;

        // If items is null, this.items stays an empty list.
        if (items != null) {
            // Sorting happens before the head row is inserted, so the head row stays at index 0.
            items = AppUtils.sortJsonArray(items);
            try {
                JSONArray newList = new JSONArray();
                // prepend an "all the news" header row when a tag is set
                if (items.length() > 0 && tag != null && !tag.equals("null")) {
                    JSONObject firstObj = new JSONObject();
                    // An empty label picks all_the_news. Otherwise the label is quoted after
                    // all_the_news_about, e.g. label Italy gives that string followed by a space
                    // and "Italy" in double quotes.
                    firstObj.put("label", (label.equals("")) ? context.getResources().getString(R.string.all_the_news) : (context.getResources().getString(R.string.all_the_news_about) + " \"" + label + "\""));
                    firstObj.put("tag", tag + "");
                    // is_head selects the gray styling in onBindViewHolder and the
                    // pushDatabaseItem branch on click.
                    firstObj.put("is_head", true);
                    newList.put(firstObj);
                }

                // Copies the sorted rows after the optional head row, so with a head row the
                // sorted row k lands at index k + 1.
                for (int i = 0; i < items.length(); i++) {
                    newList.put(items.getJSONObject(i));
                }
                // Assigned only after the whole copy succeeds, so a JSONException midway leaves
                // items as the empty array.
                this.items = newList;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the library's custom header view when one is set, e.g. 4 rows plus a
        // header view give 5.
        return items.length() + (customHeaderView != null ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createCategoryViewHolder(parent);
    }

    /**
     * Reached from onCreateViewHolder(parent, viewType). It inflates the same database_row layout
     * as createCategoryViewHolder and ignores viewType.
     */
    public UltimateRecyclerviewViewHolder onCreateCategoryHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.database_row, parent, false);
        CategoryViewHolder vh = new CategoryViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int adapterPosition) {
        // The cast relies on every bound holder coming from one of the two database_row factories.
        CategoryViewHolder catHolder = (CategoryViewHolder) holder;
        // A custom header view takes adapter position 0, so the rows sit one position later.
        final int position = (customHeaderView != null) ? adapterPosition - 1 : adapterPosition;

        // With 5 items and customHeaderView non-null, positions 1 to 5 bind rows 0 to 4 and position 0 keeps its inflated state.
        // With customHeaderView null, positions 0 to 4 bind rows 0 to 4.
        if (adapterPosition < getItemCount() && ((customHeaderView != null) ? adapterPosition <= items.length() : adapterPosition < items.length()) && ((customHeaderView != null) ? adapterPosition > 0 : true)) {

            try {

                if (items.getJSONObject(position).has("label")) {
                    catHolder.titleText.setText(items.getJSONObject(position).getString("label"));
                }
                // An image equal to the text "null" counts as absent and falls through to the
                // continent or default placeholder.
                if (items.getJSONObject(position).has("image") && items.getJSONObject(position).getString("image") != null && !items.getJSONObject(position).getString("image").equals("null")) {
                    Glide.with(context)
                            .load(items.getJSONObject(position).getString("image"))
                            .placeholder(R.drawable.ic_noise_placeholder)
                            .centerCrop().into(catHolder.imageView);
                } else if(items.getJSONObject(position).has("type") && items.getJSONObject(position).getString("type").equals("continent")){
                    // Builds a drawable name from the label, e.g. "North/Central America" gives
                    // placeholder_north_central_america. getIdentifier returns 0 when no such
                    // drawable exists.
                    int drawableResourceId = context.getResources().getIdentifier("placeholder_" + items.getJSONObject(position).getString("label").toLowerCase().replace(" ", "_").replace("/", "_"), "drawable", context.getPackageName());
                    Glide.with(context)
                            .load(drawableResourceId)
                            .override((int)AppUtils.dpToPx(context, 80), (int)AppUtils.dpToPx(context, 80))
                            .centerCrop().into(catHolder.imageView);
                } else {
                    Glide.with(context)
                            .load(R.drawable.ic_noise_placeholder)
                            .override((int)AppUtils.dpToPx(context, 80), (int)AppUtils.dpToPx(context, 80))
                            .centerCrop().into(catHolder.imageView);
                }

            } catch(JSONException error) {
                error.printStackTrace();
            }

            try {
                // getBoolean throws for rows without is_head, so ordinary rows reach the catch and
                // get the same white styling as the else branch.
                if (items.getJSONObject(position).getBoolean("is_head")) {
                    catHolder.bottomSeparator.setVisibility(View.GONE);
                    catHolder.rowLayout.setBackgroundColor(Color.parseColor("#1Aa6a6a6"));
                    catHolder.rippleLayout.setBackgroundResource(R.drawable.noisefeed_dark_ripple_effect_gray);
                } else {
                    catHolder.bottomSeparator.setVisibility(View.VISIBLE);
                    catHolder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                    catHolder.rippleLayout.setBackgroundResource(R.drawable.noisefeed_dark_ripple_effect);
                }

            } catch(JSONException e) {
                catHolder.bottomSeparator.setVisibility(View.VISIBLE);
                catHolder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                catHolder.rippleLayout.setBackgroundResource(R.drawable.noisefeed_dark_ripple_effect);
            }

            if (tag != null && !tag.equals("null")) {
                try {
                    // Only index 0 is affected: it hides the image and gets 7dp left padding
                    // unless its tag starts with ps_. E.g. tag "ps_12" keeps the image, while
                    // "abc" (length 3) hides it. The else branch resets both because holders are
                    // recycled.
                    if (position == 0 && (items.getJSONObject(position).getString("tag").length() <= 3 || !items.getJSONObject(position).getString("tag").substring(0, 3).equals("ps_"))) {
                        catHolder.titleText.setPadding((int) AppUtils.dpToPx(context, 7), 0, 0, 0);
                        catHolder.imageView.setVisibility(View.GONE);
                    } else {
                        catHolder.titleText.setPadding(0, 0, 0, 0);
                        catHolder.imageView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException error){
                    error.printStackTrace();
                }
            }

            // The listener captures the row index at bind time, and each rebind replaces it.
            // context must be a HomeActivity for either push call.
            catHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Logger.log("NOISEFEED - CLICKED ON: ", items.getJSONObject(position).toString());

                        // Head rows open the current category itself as an item, with the quoted
                        // head-row label.
                        if (items.getJSONObject(position).has("is_head")) {
                            ((HomeActivity) context).pushDatabaseItem(items.getJSONObject(position).getString("tag"), items.getJSONObject(position).getString("label"));
                        } else if (items.getJSONObject(position).has("tag") && items.getJSONObject(position).has("type")) {
                            // Types that start with x, contain self_player, or are longer than 3
                            // and contain ps_ open as an item; e.g. "xteam" calls pushDatabaseItem
                            // and "league" calls pushDatabaseFragment. Rows lacking tag or type do
                            // nothing.
                            if (items.getJSONObject(position).getString("type") != null && items.getJSONObject(position).getString("type").length() > 0 && (items.getJSONObject(position).getString("type").substring(0, 1).contains("x") || (items.getJSONObject(position).getString("type").contains("self_player")) || (items.getJSONObject(position).getString("type").length() > 3 && items.getJSONObject(position).getString("type").contains("ps_")))) {
                                ((HomeActivity) context).pushDatabaseItem(items.getJSONObject(position).getString("tag"), items.getJSONObject(position).getString("label"));
                            } else {
                                ((HomeActivity) context).pushDatabaseFragment(items.getJSONObject(position).getString("tag"), items.getJSONObject(position).getString("label"));
                            }
                        }
                    } catch (JSONException error) {
                        error.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Looks up the row's views once and sets the medium font at creation, so binding only changes
     * text, images and styling.
     */
    public class CategoryViewHolder extends UltimateRecyclerviewViewHolder {

        private TextView titleText;
        private ImageView imageView;
        private LinearLayout bottomSeparator;
        private RelativeLayout rowLayout;
        private RelativeLayout rippleLayout;

        public CategoryViewHolder(View v) {
            super(v);
            this.titleText = (TextView) v.findViewById(R.id.title);
            this.titleText.setTypeface(NoiseFeedApplication.mediumFont);
            this.imageView = (ImageView) v.findViewById(R.id.image_logo);
            this.bottomSeparator = (LinearLayout) v.findViewById(R.id.line_bottom_separator_full);
            this.rowLayout = (RelativeLayout) v.findViewById(R.id.rel_main_dbrow);
            this.rippleLayout = (RelativeLayout) v.findViewById(R.id.rel_ripple_effect);
        }

    }

    /**
     * Rebuilds items from a new array exactly as the constructor does, then redraws the whole
     * list. When sorting yields null the current items are kept, and the list is still refreshed.
     */
    public void replaceCategories(JSONArray items) {
        items = AppUtils.sortJsonArray(items);

        if (items != null) {

            items = AppUtils.sortJsonArray(items);

            try {
                JSONArray newList = new JSONArray();
                if (items.length() > 0 && tag != null && !tag.equals("null")) {

                    JSONObject firstObj = new JSONObject();
                    firstObj.put("label", (label.equals("")) ? context.getResources().getString(R.string.all_the_news) : (context.getResources().getString(R.string.all_the_news_about) + " \"" + label + "\""));
                    firstObj.put("tag", tag + "");
                    firstObj.put("is_head", true);
                    newList.put(firstObj);
                }

                for (int i = 0; i < items.length(); i++) {
                    newList.put(items.getJSONObject(i));
                }
                this.items = newList;
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }

        // Runs even after a failed rebuild, so the list always redraws from whatever items now
        // holds.
        notifyDataSetChanged();
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, final int position) {
        TextView banner = (TextView) holder.itemView
                .findViewById(R.id.title);
        banner.setTypeface(NoiseFeedApplication.boldFont);

        try {

            // Here position is used directly as an index into items, without the custom-header
            // offset used in onBindViewHolder.
            if(position >= 0 && position <= (items.length() - 1)) {

                if (items.getJSONObject(position).has("type")) {
                    // A type that is present but empty collapses and hides the header too.
                    if (items.getJSONObject(position).getString("type").toString().length() > 0) {

                        String type = items.getJSONObject(position).getString("type");
                        if (type != null && !type.equals("")) {

                            // Shows the string resource for the type and gives the parent full
                            // width and wrapped height. Rows without a usable type shrink the
                            // parent to 0 by 0 and hide it instead.
                            banner.setText(AppUtils.getStringResource(context, type));
                            ((ViewGroup) banner.getParent()).setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            ((ViewGroup) banner.getParent()).setVisibility(View.VISIBLE);

                        } else {
                            ((ViewGroup) banner.getParent()).setLayoutParams(new ViewGroup.LayoutParams(
                                    0,
                                    0));
                            ((ViewGroup) banner.getParent()).setVisibility(View.GONE);
                        }

                    } else {
                        ((ViewGroup) banner.getParent()).setLayoutParams(new ViewGroup.LayoutParams(
                                0,
                                0));
                        ((ViewGroup) banner.getParent()).setVisibility(View.GONE);
                    }
                } else {
                    ((ViewGroup) banner.getParent()).setLayoutParams(new ViewGroup.LayoutParams(
                            0,
                            0));
                    ((ViewGroup) banner.getParent()).setVisibility(View.GONE);
                }
            }else{
                banner.setText("out of range");
            }
        } catch (JSONException error) {
            error.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_category, parent, false);
        // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        RecyclerView.ViewHolder vh = new RecyclerView.ViewHolder(v) {
        };
        return vh;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateCategoryHolder(parent, viewType);
    }

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent) {

        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.database_row, parent, false);
        CategoryViewHolder vh = new CategoryViewHolder(v);
        return vh;
    }

    @Override
    public RecyclerView.ViewHolder newFooterHolder(View view) {
        return new UltimateRecyclerviewViewHolder<>(view);
    }

    @Override
    public RecyclerView.ViewHolder newHeaderHolder(View view) {
        return new UltimateRecyclerviewViewHolder<>(view);
    }

    @Override
    public int getAdapterItemCount() {
        // Counts the prepended header as a row, the same as getItemCount().
        return items.length();
    }

    @Override
    public long generateHeaderId(int position) {
        long id = 0;
        try {
            // Rows whose types get the same weight from AppUtils.getTypeWeight share a header id.
            // Rows without a type, such as the head row, get 0.
            if (items.getJSONObject(position).has("type")) {
                id = AppUtils.getTypeWeight(items.getJSONObject(position).getString("type").toString());
            }
        } catch (JSONException error) {
            error.printStackTrace();
        }
        return id;
    }
}
