/*
 * Shows feed entries held in a JSONArray as rows of a grouped UltimateRecyclerview list with
 * category headers. The constructor puts a built "all starred" row ahead of the given entries, so
 * row 0 is that row whenever the input is non-empty. onBindViewHolder sets each row's title, logo
 * and background, and attaches a click that passes the entry's tag and label to the hosting
 * HomeActivity. generateHeaderId and onBindHeaderViewHolder group rows under headers taken from
 * each entry's "type". The Context must be a HomeActivity, because it is cast to one when a row is
 * clicked.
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
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ALL", "deprecation"})
public class NoiseFeedAdapter extends com.marshalchen.ultimaterecyclerview.UltimateViewAdapter {
    // Starts as an empty array, so the count and bind methods work when the constructor gets null
    // or the copy fails.
    private JSONArray items = new JSONArray();
    private Context context;
    private String tag;

    public NoiseFeedAdapter(Context ctx, JSONArray arr, String tag) {
        this.context = ctx;
        this.tag = tag;
        if (arr != null) {
            try {
                // Empty input gives an empty list with no starred row. With n entries, items ends
                // with n + 1 rows: for example, 3 entries give the starred row at 0 and the
                // entries at 1 to 3.
                if (arr != null && arr.length() > 0) {
                    // First row leads to all the starred items
                    JSONArray temp = new JSONArray();
                    JSONObject obj = new JSONObject();
                    // The label joins the all_the_news_about text, a space and the starreds text
                    // in quotes. These are the two texts the bind step later searches for when it
                    // picks the gray style.
                    obj.put("label", ctx.getResources().getString(R.string.all_the_news_about) + " \"" + ctx.getResources().getString(R.string.starreds) + "\"");
                    // Row 0's logo is set to GONE during bind, so this empty image is never seen.
                    obj.put("image", "");
                    temp.put(obj);
                    // getJSONObject throws if an element is not an object. Because items is
                    // assigned only after the loop, the catch then leaves items as the empty
                    // default and drops every entry.
                    for (int i = 0; i < arr.length(); i++) {
                        temp.put(arr.getJSONObject(i));
                    }
                    items = temp;
                } else {
                    items = new JSONArray();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // For example, 4 entries plus a header view give 5.
        return items.length() + (customHeaderView != null ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Both onCreateViewHolder variants inflate database_row into a FeedViewHolder, so the cast
        // in onBindViewHolder holds for the rows they create.
        return this.createRow(parent);
    }

    public UltimateRecyclerviewViewHolder createRowViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.database_row, parent, false);
        return new FeedViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int adapterPosition) {
        final FeedViewHolder h = (FeedViewHolder) holder;
        // A custom header view takes adapter position 0, so the rows sit one position later.
        final int position = (this.customHeaderView != null) ? adapterPosition - 1 : adapterPosition;
        // Binds only positions below getItemCount(). The second test adds nothing beyond the first, and when
        // customHeaderView is non-null position 0 is skipped as well.
        if (adapterPosition < getItemCount() && (this.customHeaderView != null ? adapterPosition <= items.length() : adapterPosition < items.length()) && (this.customHeaderView == null || adapterPosition > 0)) {
            try {
                if (items.getJSONObject(position).has("label")) {
                    h.titleView.setText(items.getJSONObject(position).getString("label"));
                }
                // Row 0 hides its logo and indents its title by 10dp. Other rows reset the padding
                // to 0 because holders are recycled and may still carry the indent.
                if (position == 0) {
                    h.logoView.setVisibility(View.GONE);
                    h.titleView.setPadding((int) AppUtils.dpToPx(h.titleView.getContext(), 10), 0, 0, 0);
                } else {
                    h.logoView.setVisibility(View.VISIBLE);
                    h.titleView.setPadding(0, 0, 0, 0);
                }
                if (items.getJSONObject(position).has("type") && items.getJSONObject(position).getString("type").equals("continent")) {
                    // The drawable name comes from the label, lowercased, with spaces and slashes
                    // turned into underscores: "North America" becomes placeholder_north_america.
                    // getIdentifier returns 0 when no such drawable exists.
                    int drawableId = context.getResources().getIdentifier("placeholder_" + items.getJSONObject(position).getString("label").toLowerCase().replace(" ", "_").replace("/", "_"), "drawable", context.getPackageName());
                    Glide.with(context).load(drawableId).centerCrop().override((int) AppUtils.dpToPx(context, 80), (int) AppUtils.dpToPx(context, 80)).placeholder(R.drawable.ic_noise_placeholder).into(h.logoView);
                } else {
                    // org.json's getString returns the text "null" for a JSON null value, so that
                    // text is treated as having no image.
                    if (items.getJSONObject(position).has("image") && items.getJSONObject(position).getString("image") != null && !items.getJSONObject(position).getString("image").equals("null")) {
                        Glide.with(context).load(items.getJSONObject(position).getString("image")).centerCrop().placeholder(R.drawable.ic_noise_placeholder).into(h.logoView);
                    } else {
                        // Entries without a usable image show the hash placeholder, drawn into an
                        // 80dp square.
                        Glide.with(context).load(R.drawable.ic_hash_placeholder).centerCrop().override((int) AppUtils.dpToPx(context, 80), (int) AppUtils.dpToPx(context, 80)).placeholder(R.drawable.ic_noise_placeholder).into(h.logoView);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The gray style is chosen by the label's text, not by position: row 0's label holds
                // the all_the_news_about and starreds texts.
                if (items.getJSONObject(position).getString("label").contains(context.getResources().getString(R.string.all_the_news_about)) && items.getJSONObject(position).getString("label").contains(context.getResources().getString(R.string.starreds))) {
                    h.bottomSeparator.setVisibility(View.GONE);
                    h.mainLayout.setBackgroundColor(Color.parseColor("#1Aa6a6a6"));
                    h.rippleLayout.setBackgroundResource(R.drawable.noisefeed_dark_ripple_effect_gray);
                } else {
                    h.bottomSeparator.setVisibility(View.VISIBLE);
                    h.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                    h.rippleLayout.setBackgroundResource(R.drawable.noisefeed_dark_ripple_effect);
                }
            } catch (JSONException ex) {
                // When the label is missing, getString throws. The row then gets the normal white
                // style, so a recycled holder that was gray does not stay gray.
                h.bottomSeparator.setVisibility(View.VISIBLE);
                h.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                h.rippleLayout.setBackgroundResource(R.drawable.noisefeed_dark_ripple_effect);
            }
            // tag is compared with the text "null" as well as with null. When it is set,
            // the logo rule for row 0 is applied again.
            if (tag != null && !tag.equals("null")) {
                if (position == 0) {
                    h.logoView.setVisibility(View.GONE);
                } else {
                    h.logoView.setVisibility(View.VISIBLE);
                }
            }

            // The listener holds the final position and reads items when the click happens. After
            // clear(), getJSONObject throws and the catch logs the error, so the click does
            // nothing.
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Row 0 opens the starred list with an empty tag. A tagged entry whose
                        // type is not "hashtag" goes to pushStarredItem with its tag and label. A
                        // tagged entry of type "hashtag" reaches pushFavoritesPost with its tag as
                        // both arguments. A tagged entry with no "type" throws in getString, so
                        // the click is dropped.
                        Logger.log("NOISEFEED - CLICKED ON: ", items.getJSONObject(position).toString());
                        // POSIZIONE ZERO == ALL FAVORITES
                        if (position == 0) {
                            ((HomeActivity) context).pushStarredItem("", h.getContext().getResources().getString(R.string.starreds));
                        } else if (items.getJSONObject(position).has("tag") && !items.getJSONObject(position).getString("type").equals("hashtag")) {
                            ((HomeActivity) context).pushStarredItem(items.getJSONObject(position).getString("tag"), items.getJSONObject(position).getString("label"));
                        } else if (items.getJSONObject(position).has("tag") && !items.getJSONObject(position).getString("type").equals("hahstag")) {
                            ((HomeActivity) context).pushFavoritesPost(items.getJSONObject(position).getString("tag"), items.getJSONObject(position).getString("tag"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * **********************VIEW HOLDERS*********************
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The title is looked up by id on each bind, because the header holder keeps no fields.
        TextView headerText = (TextView) holder.itemView.findViewById(R.id.title);
        headerText.setTypeface(NoiseFeedApplication.boldFont);
        try {
            // Positions outside items write "out of range" into the header instead of a category.
            if (position >= 0 && position <= this.items.length() - 1) {
                // An entry with no "type" collapses the header to 0×0 and hides it, so it takes no
                // space.
                if (!items.getJSONObject(position).has("type")) {
                    ((ViewGroup) headerText.getParent()).setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                    ((ViewGroup) headerText.getParent()).setVisibility(View.GONE);
                } else if (items.getJSONObject(position).getString("type").toString().length() <= 0) {
                    // An empty type leaves the header as it is
                } else {
                    String text = items.getJSONObject(position).getString("type");
                    // A type that contains "self" hides the header as well. Any other type is
                    // passed to AppUtils.getStringResource for the header text, and the header
                    // gets full width and wrapped height again.
                    if (text != null && (!text.equals("") && !text.contains("self"))) {
                        headerText.setText(AppUtils.getStringResource(context, text));
                        ((ViewGroup) headerText.getParent()).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ((ViewGroup) headerText.getParent()).setVisibility(View.VISIBLE);
                    } else {
                        ((ViewGroup) headerText.getParent()).setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                        ((ViewGroup) headerText.getParent()).setVisibility(View.GONE);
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
        // The header holder is an empty anonymous subclass; onBindHeaderViewHolder finds its title by id.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_category, parent, false);
        return new RecyclerView.ViewHolder(view) {

        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses the same layout and holder.
        return this.createRowViewHolder(parent, viewType);
    }

    public FeedViewHolder createRow(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.database_row, parent, false);
        return new FeedViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder newFooterHolder(View v) {
        // Footer views use a plain holder from the library and are not bound by this adapter.
        return new UltimateRecyclerviewViewHolder<>(v);
    }

    @Override
    public RecyclerView.ViewHolder newHeaderHolder(View v) {
        // Header views passed in by the library also use a plain holder.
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
            // Rows whose types get the same weight share a header id, so they fall under one
            // header. An entry without "type" gets 0, and a position outside items throws and also
            // returns 0.
            return (this.items.getJSONObject(position).has("type")) ? AppUtils.getTypeWeight(this.items.getJSONObject(position).getString("type").toString()) : 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void clear() {
        // items is replaced before notifyDataSetChanged(), so any count read afterwards is 0.
        this.items = new JSONArray();
        this.notifyDataSetChanged();
    }

    // Looks up its child views once when created, so bind does not repeat findViewById for each
    // row.
    public class FeedViewHolder extends UltimateRecyclerviewViewHolder {
        private TextView titleView;
        private ImageView logoView;
        private LinearLayout bottomSeparator;
        private RelativeLayout mainLayout;
        private RelativeLayout rippleLayout;

        public FeedViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            // The medium font is set once per holder, not on every bind.
            titleView.setTypeface(NoiseFeedApplication.mediumFont);
            logoView = (ImageView) v.findViewById(R.id.image_logo);
            bottomSeparator = (LinearLayout) v.findViewById(R.id.line_bottom_separator_full);
            mainLayout = (RelativeLayout) v.findViewById(R.id.rel_main_dbrow);
            rippleLayout = (RelativeLayout) v.findViewById(R.id.rel_ripple_effect);
        }
    }
}
