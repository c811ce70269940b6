package com.elvinor.wyscoutsocial.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.g_2;
import com.marshalchen.ultimaterecyclerview.d_2;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists search hits shaped as "_id", "_type" and a "_source" object with "label" and "image".
 * Unlike NoiseFeedAdapter, the constructor adds no leading row.
 */
@SuppressWarnings("unchecked")
public class SearchResultsAdapter extends com.marshalchen.ultimaterecyclerview.e {
    private JSONArray items;
    private Context context;
    private String query;

    public SearchResultsAdapter(Context ctx, JSONArray arr, String queryText, String classe) {
        this.context = ctx;
        this.query = classe;
        if (arr != null){
            try {
                // The array is copied, but each row object is the same one held in arr.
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
    public int a() {
        return items.length();
    }

    @Override
    public RecyclerView.x a(ViewGroup parent) {
        return this.createRow(parent);
    }

    public d_2 createRowViewHolder(ViewGroup parent, int viewType) {
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.database_row, parent, false);
        return new SearchViewHolder(v1);
    }

    @Override
    public void a(RecyclerView.x holder, final int position) {
        SearchViewHolder h = (SearchViewHolder) holder;
        // This is the same guard as in NoiseFeedAdapter: only positions below a() are bound, and
        // position 0 is skipped when b is non-null.
        if (position < a() && (this.b != null ? position <= items.length() : position < items.length()) && (this.b == null || position > 0)) {
            try {
                if (items.getJSONObject(position).has("_source") && items.getJSONObject(position).getJSONObject("_source").has("label")) {
                    h.titleView.setText(items.getJSONObject(position).getJSONObject("_source").getString("label"));
                }
                // Continents, competitions and hashtags use local drawables. Every other type uses
                // _source.image.
                if (items.getJSONObject(position).has("_type") && (items.getJSONObject(position).getString("_type").equals("continent") || items.getJSONObject(position).getString("_type").equals("competition") || items.getJSONObject(position).getString("_type").equals("hashtag"))) {
                    Resources resources = context.getResources();
                    if (items.getJSONObject(position).getString("_type").equals("continent")) {
                        // The drawable name comes from the label, so "North America" becomes
                        // "placeholder_north_america". A missing drawable gives id 0.
                        int drawableId = resources.getIdentifier("placeholder_" + items.getJSONObject(position).getJSONObject("_source").getString("label").toLowerCase().replace(" ", "_").replace("/", "_"), "drawable", context.getPackageName());
                        g_2.b(context).a(Integer.valueOf(drawableId)).d().a((int) AppUtils.dpToPx(context, 80), (int) AppUtils.dpToPx(context, 80)).a(R.drawable.ic_noise_placeholder).a(h.logoView);
                    } else if (items.getJSONObject(position).getString("_type").equals("hashtag")) {
                        g_2.b(context).a(Integer.valueOf(R.drawable.ic_hash_placeholder)).d().a((int) AppUtils.dpToPx(context, 80), (int) AppUtils.dpToPx(context, 80)).a(R.drawable.ic_noise_placeholder).a(h.logoView);
                        // Hashtag rows built by replaceData have no _source, so the title step
                        // above is skipped and "#" plus the tag is shown instead.
                        h.titleView.setText("#" + items.getJSONObject(position).getString("tag"));
                    } else {
                        int drawableId = resources.getIdentifier("placeholder_competition", "drawable", context.getPackageName());
                        g_2.b(context).a(Integer.valueOf(drawableId)).d().a((int) AppUtils.dpToPx(context, 80), (int) AppUtils.dpToPx(context, 80)).a(R.drawable.ic_noise_placeholder).a(h.logoView);
                    }
                } else if (items.getJSONObject(position).has("_source") && items.getJSONObject(position).getJSONObject("_source").has("image")) {
                    // An empty string and the text "null" both count as no image and fall back to
                    // the noise placeholder.
                    if (items.getJSONObject(position).getJSONObject("_source").getString("image") != null && !items.getJSONObject(position).getJSONObject("_source").getString("image").equals("") && !items.getJSONObject(position).getJSONObject("_source").getString("image").equals("null")) {
                        h.logoView.setVisibility(View.VISIBLE);
                        g_2.b(context).a(items.getJSONObject(position).getJSONObject("_source").getString("image")).a(R.drawable.ic_noise_placeholder).d().a(h.logoView);
                    } else {
                        h.logoView.setVisibility(View.VISIBLE);
                        g_2.b(context).a(Integer.valueOf(R.drawable.ic_noise_placeholder)).d().a(h.logoView);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // query holds classe, not queryText. When it is set and is not the text "null", row 0
            // hides its logo.
            if (query != null && !query.equals("null")) {
                if (position == 0) {
                    h.logoView.setVisibility(View.GONE);
                } else {
                    h.logoView.setVisibility(View.VISIBLE);
                }
            }
            h.a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Rows with _source open by _id and label. A hashtag row opens a post
                        // search with the tag in both arguments. A row with neither key throws on
                        // "_type", so the click does nothing.
                        Logger.log("NOISEFEED - CLICKED ON: ", items.getJSONObject(position).toString());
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
     * newList and tag must not be null; pass "" for no hashtag row. With tag "goal" and 2 results,
     * items becomes [hashtag row, result 0, result 1].
     */
    public void replaceData(JSONArray newList, String tag) {
        int size = newList.length();
        this.items = new JSONArray();
        this.d(size, 0);
        // A non-empty tag becomes a leading hashtag row
        if (!tag.equals("")){
            try {
                JSONObject temp = new JSONObject("{\"_type\":\"hashtag\"}");
                temp.put("tag", tag);
                items.put(temp);
                this.c(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < newList.length(); i++) {
            try {
                // Each entry is stored as given, and binding later reads it with getJSONObject.
                items.put(newList.get(i));
                this.c(i + 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.f();
    }

    /**
     * **********************VIEW HOLDERS*********************
     */
    @Override
    public void a_(RecyclerView.x holder, int position) {
        TextView headerText = (TextView) holder.a.findViewById(R.id.title);
        headerText.setTypeface(NoiseFeedApplication.boldFont);
        try {
            if (position >= 0 && position <= this.items.length() - 1){
                // Only a non-empty _type without "self" sets and shows the header. Otherwise the
                // header is left as the reused holder had it, and it is never hidden here.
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
    public RecyclerView.x b(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_category, parent, false);
        return new RecyclerView.x(view) {

        };
    }

    @Override
    public RecyclerView.x b(ViewGroup parent, int viewType) {
        return this.createRowViewHolder(parent, viewType);
    }

    public SearchViewHolder createRow(ViewGroup parent) {
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.database_row, parent, false);
        return new SearchViewHolder(v1);
    }

    @Override
    public RecyclerView.x e(View v) {
        return new d_2<>(v);
    }

    @Override
    public RecyclerView.x f(View v) {
        return new d_2<>(v);
    }

    @Override
    public int j() {
        return items.length();
    }

    @Override
    public long j(int position) {
        try {
            // The hashtag row's weight comes from the type "hashtag". Rows without _type, or a
            // JSON error, give 0.
            return this.items.getJSONObject(position).has("_type") ? AppUtils.getTypeWeight(this.items.getJSONObject(position).getString("_type").toString()) : 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public class SearchViewHolder extends d_2 {
        private TextView titleView;
        private ImageView logoView;

        /**
         * Only the title and logo are looked up. This adapter never touches the layout's separator
         * or background views.
         */
        public SearchViewHolder(View v1) {
            super(v1);
            titleView = (TextView) v1.findViewById(R.id.title);
            titleView.setTypeface(NoiseFeedApplication.mediumFont);
            logoView = (ImageView) v1.findViewById(R.id.image_logo);
        }
    }
}
