/*
 * Shows search results in a grouped UltimateRecyclerview list, using the same row layout as the
 * feed. Each entry is read through the keys "_type", "_id" and a "_source" object with "label" and
 * "image". replaceData can also put a built entry of _type "hashtag" that holds only a "tag" at
 * the front. Bind picks the title and logo from _type. A click sends the entry to
 * HomeActivity.pushSearchItem when it has "_source", or to pushSearchPost when it is a hashtag
 * entry. Headers are grouped by the weight of each entry's _type.
 */
package com.elvinor.wyscoutsocial.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class SearchResultsAdapter extends com.marshalchen.ultimaterecyclerview.UltimateViewAdapter {
    private JSONArray items = new JSONArray();
    private Context context;
    private String tag;

    public SearchResultsAdapter(Context ctx, JSONArray arr, String label, String tag) {
        this.context = ctx;
        this.tag = tag;
        // The entries are copied into a new array. If any element is not an object, getJSONObject
        // throws before items is assigned, and the list stays empty.
        if (arr != null){
            try {
                JSONArray temp = new JSONArray();
                for (int i = 0; i < arr.length(); i++) {
                    temp.put(arr.getJSONObject(i));
                }
                items = temp;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the header view when one is set. For example, 4 results plus a header
        // give 5.
        return items.length() + (this.customHeaderView != null ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return this.createRow(parent);
    }

    public UltimateRecyclerviewViewHolder createRowViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.database_row, parent, false);
        return new SearchViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int adapterPosition) {
        // Both onCreateViewHolder variants build a SearchViewHolder, so this cast holds for their
        // rows.
        SearchViewHolder h = (SearchViewHolder) holder;
        // A custom header view takes adapter position 0, so the rows sit one position later.
        final int position = (this.customHeaderView != null) ? adapterPosition - 1 : adapterPosition;
        // This is the same guard as in NoiseFeedAdapter: only positions below getItemCount() are bound, and
        // position 0 is skipped when customHeaderView is non-null.
        if (adapterPosition < getItemCount() && (this.customHeaderView != null ? adapterPosition <= items.length() : adapterPosition < items.length()) && (this.customHeaderView == null || adapterPosition > 0)) {
            try {
                // The title comes from _source.label. Hashtag entries change it below to "#" plus
                // the tag, so tag "derby" shows "#derby".
                if (items.getJSONObject(position).has("_source") && items.getJSONObject(position).getJSONObject("_source").has("label")) {
                    h.titleView.setText(items.getJSONObject(position).getJSONObject("_source").getString("label"));
                }
                // Continent, competition and hashtag entries each get a drawable from the app.
                // Every other type falls through to _source.image, if there is one.
                if (items.getJSONObject(position).has("_type") && (items.getJSONObject(position).getString("_type").equals("continent") || items.getJSONObject(position).getString("_type").equals("competition") || items.getJSONObject(position).getString("_type").equals("hashtag"))) {
                    Resources resources = context.getResources();
                    if (items.getJSONObject(position).getString("_type").equals("continent")) {
                        // As in NoiseFeedAdapter, "North America" looks up
                        // placeholder_north_america, and getIdentifier gives 0 when that drawable
                        // does not exist.
                        int drawableId = resources.getIdentifier("placeholder_" + items.getJSONObject(position).getJSONObject("_source").getString("label").toLowerCase().replace(" ", "_").replace("/", "_"), "drawable", context.getPackageName());
                        Glide.with(context).load(drawableId).centerCrop().override((int) AppUtils.dpToPx(context, 80), (int) AppUtils.dpToPx(context, 80)).placeholder(R.drawable.ic_noise_placeholder).into(h.logoView);
                    } else if (items.getJSONObject(position).getString("_type").equals("hashtag")) {
                        Glide.with(context).load(R.drawable.ic_hash_placeholder).centerCrop().override((int) AppUtils.dpToPx(context, 80), (int) AppUtils.dpToPx(context, 80)).placeholder(R.drawable.ic_noise_placeholder).into(h.logoView);
                        h.titleView.setText("#" + items.getJSONObject(position).getString("tag"));
                    } else {
                        // Every competition shares the single placeholder_competition drawable.
                        int drawableId = resources.getIdentifier("placeholder_competition", "drawable", context.getPackageName());
                        Glide.with(context).load(drawableId).centerCrop().override((int) AppUtils.dpToPx(context, 80), (int) AppUtils.dpToPx(context, 80)).placeholder(R.drawable.ic_noise_placeholder).into(h.logoView);
                    }
                } else if (items.getJSONObject(position).has("_source") && items.getJSONObject(position).getJSONObject("_source").has("image")) {
                    // An image counts as missing when it is empty or the text "null", which is
                    // what getString returns for a JSON null. Both branches set the logo to
                    // VISIBLE, which undoes a GONE left by a recycled row 0.
                    if (items.getJSONObject(position).getJSONObject("_source").getString("image") != null && !items.getJSONObject(position).getJSONObject("_source").getString("image").equals("") && !items.getJSONObject(position).getJSONObject("_source").getString("image").equals("null")) {
                        h.logoView.setVisibility(View.VISIBLE);
                        Glide.with(context).load(items.getJSONObject(position).getJSONObject("_source").getString("image")).placeholder(R.drawable.ic_noise_placeholder).centerCrop().into(h.logoView);
                    } else {
                        h.logoView.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.ic_noise_placeholder).centerCrop().into(h.logoView);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When tag is set and is not the text "null", row 0 hides its logo.
            if (tag != null && !tag.equals("null")) {
                if (position == 0) {
                    h.logoView.setVisibility(View.GONE);
                } else {
                    h.logoView.setVisibility(View.VISIBLE);
                }
            }
            // The listener reads items when the click happens. If the list has been replaced by
            // then, a lookup past the end throws and is caught, so the click does nothing.
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Logger.log("NOISEFEED - CLICKED ON: ", items.getJSONObject(position).toString());
                        // An entry with "_source" must also hold "_id", or getString throws and
                        // the click is dropped. An entry with neither "_source" nor "_type" throws
                        // in the same way.
                        if (items.getJSONObject(position).has("_source")) {
                            ((HomeActivity) context).pushSearchItem(items.getJSONObject(position).getString("_id"), items.getJSONObject(position).getJSONObject("_source").getString("label"));
                        } else if (items.getJSONObject(position).getString("_type").equals("hashtag")) {
                            ((HomeActivity) context).pushSearchPost(items.getJSONObject(position).getString("tag"), items.getJSONObject(position).getString("tag"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * newList and tag must both be non-null, because length() and equals are called on them
     * directly. items is rebuilt from scratch: for example, tag "derby" and 2 results give the
     * hashtag row at 0 and the results at 1 and 2. The final notifyDataSetChanged rebinds every
     * row after the inserts made one by one.
     */
    public void replaceData(JSONArray newList, String tag) {
        int size = newList.length();
        this.items = new JSONArray();
        this.notifyItemRangeRemoved(size, 0);
        // A non-empty tag becomes a leading hashtag row
        if (!tag.equals("")){
            try {
                // This builds the same shape that bind and click check for hashtags: _type
                // "hashtag" plus a "tag".
                JSONObject temp = new JSONObject("{\"_type\":\"hashtag\"}");
                temp.put("tag", tag);
                items.put(temp);
                this.notifyItemInserted(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < newList.length(); i++) {
            try {
                // get adds any value, not just objects. A value that is not an object is added
                // anyway, and later throws in bind's getJSONObject, where the catch logs it.
                items.put(newList.get(i));
                this.notifyItemInserted(i + 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * **********************VIEW HOLDERS*********************
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView headerText = (TextView) holder.itemView.findViewById(R.id.title);
        headerText.setTypeface(NoiseFeedApplication.boldFont);
        try {
            // Positions outside items write "out of range" into the header text.
            if (position >= 0 && position <= this.items.length() - 1){
                // Unlike NoiseFeedAdapter, an entry with no _type, an empty _type, or a _type
                // containing "self" leaves the header's visibility and layout as they were.
                if (items.getJSONObject(position).has("_type") && items.getJSONObject(position).getString("_type").toString().length() > 0) {
                    String text = items.getJSONObject(position).getString("_type");
                    if (text != null && (!text.equals("") && !text.contains("self"))) {
                        headerText.setText(AppUtils.getStringResource(context, text));
                        ((ViewGroup) headerText.getParent()).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ((ViewGroup) headerText.getParent()).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                headerText.setText("out of range");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_category, parent, false);
        // The anonymous holder has no fields, so onBindHeaderViewHolder finds the title by id.
        return new RecyclerView.ViewHolder(view) {

        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses the same layout and holder.
        return this.createRowViewHolder(parent, viewType);
    }

    public SearchViewHolder createRow(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.database_row, parent, false);
        return new SearchViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder newFooterHolder(View v) {
        return new UltimateRecyclerviewViewHolder<>(v);
    }

    @Override
    public RecyclerView.ViewHolder newHeaderHolder(View v) {
        return new UltimateRecyclerviewViewHolder<>(v);
    }

    @Override
    public int getAdapterItemCount() {
        // Counts only the entries, with no slot for a header view. getItemCount adds that slot.
        return items.length();
    }

    @Override
    public long generateHeaderId(int position) {
        try {
            // Entries whose types get the same weight share a header id. A missing _type, or a
            // position outside items, gives 0.
            return this.items.getJSONObject(position).has("_type") ? AppUtils.getTypeWeight(this.items.getJSONObject(position).getString("_type").toString()) : 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Keeps only the title and logo. Unlike FeedViewHolder, it sets no separator or background, so
     * rows keep the layout's default style.
     */
    public class SearchViewHolder extends UltimateRecyclerviewViewHolder {
        private TextView titleView;
        private ImageView logoView;

        public SearchViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            titleView.setTypeface(NoiseFeedApplication.mediumFont);
            logoView = (ImageView) v.findViewById(R.id.image_logo);
        }
    }
}
