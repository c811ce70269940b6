/*
 * Shows a feed of social posts in a RecyclerView, each held as a JSON object whose "_source"
 * object ModelFactory.parseModel turns into a SocialPost for binding. The posts array is filled by
 * the constructor, replaced by replacePosts or extended by appendPosts. The counts, the row and
 * header binds, the click handler and getLastPublishedDate all read it by position. A click copies
 * the post's id and read-list state into its "_source" and opens a PostDialog. The dialogShowing
 * flag blocks a second dialog until the first is dismissed.
 */
package com.elvinor.wyscoutsocial.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.api.ModelFactory;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.fragments.PostDialog;
import com.elvinor.wyscoutsocial.models.SocialPost;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.DateFormatter;
import com.elvinor.wyscoutsocial.utils.Logger;
import com.elvinor.wyscoutsocial.utils.ReadListCache;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;

public class PostFeedAdapter extends UltimateViewAdapter {

    /**
     * A new array holding the caller's entries, so later additions or removals in the caller's
     * array do not reach it.
     */
    private JSONArray posts;
    private Context context;

    /**
     * Both spacings are 5dp in pixels. If dpToPx gives 15 for 5dp, the first row's top margin is
     * 30px, the gaps between rows are 7px each (15 / 2 in integer division) and the side margins
     * are 15px.
     */
    int spacingLarge = 0;
    int spacingSmall = 0;

    /**
     * True from the click that opens a PostDialog until its dismiss listener runs; taps in between
     * open nothing.
     */
    private boolean dialogShowing = false;

    /**
     * posts must be non-null, since its length is read at once.
     */
    public PostFeedAdapter(Context ctx, JSONArray posts, String id, String label) {
        this.context = ctx;
        this.spacingLarge = (int) AppUtils.dpToPx(this.context, 5);
        this.spacingSmall = (int) AppUtils.dpToPx(this.context, 5);

        this.posts = new JSONArray();
        for (int i = 0; i < posts.length(); i++) {
            try {
                // A failing entry is logged and skipped, so later entries move down one index.
                this.posts.put(posts.get(i));
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Must stay equal to getAdapterItemCount(), which counts the same way: one extra slot when enableLoadMore() is true.
        return ((enableLoadMore()) ? posts.length() + 1 : posts.length());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createPostViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Holders of any other type, such as headers and footers, are left untouched.
        if (holder instanceof PostViewHolder) {
            PostViewHolder postHolder = (PostViewHolder) holder;
            try {
                RecyclerView.LayoutParams lp;
                if (position == 0) {
                    // margins for first
                    lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = 2 * spacingLarge;
                    lp.bottomMargin = spacingSmall / 2;
                    lp.leftMargin = spacingSmall;
                    lp.rightMargin = spacingSmall;
                    holder.itemView.setLayoutParams(lp);
                } else {
                    // margins for the others
                    lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = spacingSmall / 2;
                    lp.bottomMargin = spacingSmall / 2;
                    lp.leftMargin = spacingSmall;
                    lp.rightMargin = spacingSmall;
                    holder.itemView.setLayoutParams(lp);
                }
                // Each bind re-parses _source. A missing _source throws, which skips the remaining
                // visuals, yet the click listener below is still set.
                SocialPost post = ModelFactory.parseModel(posts
                        .getJSONObject(position).getJSONObject("_source"));
                if (postHolder == null) {
                    return;
                }
                if (postHolder.timeText != null) {
                    postHolder.timeText.setText(DateFormatter.formatDateString(
                            context, post.getDate()));
                }
                if (postHolder.messageText != null) {
                    postHolder.messageText.setText(post.getMessage());
                }
                if (postHolder.ownerText != null) {
                    postHolder.ownerText.setText(post.getOwnerName());
                }

                if(postHolder.starredIcon != null){
                    // The star shows only when starred equals "1"; any other value or a missing
                    // key hides it.
                    if (post.getData().has("starred") && post.getData().getString("starred").equals("1")){
                        postHolder.starredIcon.setVisibility(View.VISIBLE);
                    } else{
                        postHolder.starredIcon.setVisibility(View.GONE);
                    }
                }

                if (postHolder.imageLogo != null) {
                    // An owner image that is null, empty or the text "null" hides the logo instead
                    // of loading a placeholder.
                    if (post.getOwnerImage() != null && !post.getOwnerImage().equals("") && !post.getOwnerImage().equals("null")) {
                        postHolder.imageLogo.setVisibility(View.VISIBLE);

                        Glide.with(context).load(post.getOwnerImage())
                                .placeholder(R.drawable.ic_noise_placeholder)
                                .centerCrop()
                                .into(postHolder.imageLogo);

                    } else {
                        postHolder.imageLogo.setVisibility(View.GONE);
                    }

                }
                if (postHolder.socialLogo != null) {
                    // Loads the network icon by resource id over a solid-color placeholder.
                    Glide.with(context).load(post.getIconResId())
                            .placeholder(new ColorDrawable(Color.parseColor("#f2f2f2")))
                            .centerCrop().into(postHolder.socialLogo);
                }
            } catch (ParseException error) {
                Logger.log("NOISEFEED - error recycling", error.getMessage());
                error.printStackTrace();
            } catch (JSONException error) {
                Logger.log("NOISEFEED - error recycling", error.getMessage());
                error.printStackTrace();
            }

            if (postHolder.itemView != null) {
                postHolder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            Logger.log("NOISEFEED - CLICKED ON POST", posts.getJSONObject(position).toString());
                            // PostDialog receives only _source, so the outer _id is copied into it
                            // first.
                            posts.getJSONObject(position).getJSONObject("_source").put("_id", posts.getJSONObject(position).getString("_id"));

                            // Stores the read-list state for this id into _source before the
                            // dialog opens, so the dialog gets the current value.
                            boolean read = ReadListCache.isRead(posts.getJSONObject(position).getString("_id"), context);
                            if (read) {
                                posts.getJSONObject(position).getJSONObject("_source").put("readlist", true);
                            } else {
                                posts.getJSONObject(position).getJSONObject("_source").put("readlist", false);
                            }

                            if (!dialogShowing) {
                                // Set before the dialog is built, so a second tap during creation
                                // is ignored.
                                dialogShowing = true;

                                PostDialog newPostDialog = PostDialog.newInstance(posts.getJSONObject(position).getJSONObject("_source").getString("entity_id"), posts.getJSONObject(position).getJSONObject("_source").getString("type"), posts.getJSONObject(position).getJSONObject("_source"));
                                // context must be an AppCompatActivity. Any other Context throws
                                // ClassCastException, which the JSONException catch does not
                                // handle.
                                newPostDialog.show(((AppCompatActivity) context).getFragmentManager(), "Post Fragment");
                                // Clears the flag on dismiss so the next tap can open a new
                                // dialog.
                                newPostDialog.setDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialogShowing = false;
                                    }
                                });
                            }
                        } catch (JSONException error) {
                            Logger.log("NOISEFEED - error recycling", error.getMessage());
                            error.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces every post with the entries of p and redraws the list; p must be non-null.
     */
    public void replacePosts(JSONArray p) {
        int sizen = p.length();
        // posts is emptied before notifyItemRangeRemoved(sizen, 0) runs, and sizen is the length of the new array, not
        // the old one.
        posts = new JSONArray();
        notifyItemRangeRemoved(sizen, 0);
        notifyDataSetChanged();

        for (int i = 0; i < p.length(); i++) {
            try {
                posts.put(p.get(i));
                // notifyItemInserted receives i + 1 for the item just stored at index i.
                notifyItemInserted(i + 1);
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }
        // The final full refresh brings the whole list in line with the new posts after the
        // per-item notifications.
        notifyDataSetChanged();
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, final int position) {
        TextView banner = (TextView) holder.itemView
                .findViewById(R.id.title_text);
        banner.setTypeface(NoiseFeedApplication.boldFont);

        Logger.log("NOISEFEED -  bind header view holder", "");

        try {
            // The header text is the first character of the owner name of the post at this
            // position; an empty name gives an empty header.
            String ownerName = ModelFactory.parseModel(posts.getJSONObject(position).getJSONObject("_source")).getOwnerName();
            banner.setText(ownerName.isEmpty() ? "" : String.valueOf(ownerName.charAt(0)));
            holder.itemView.setBackgroundColor(Color.parseColor("#AA70DB93"));
            // The later color call is the one that stays on the header.
            holder.itemView.setBackgroundColor(Color.parseColor("#AAffffff"));

        } catch (JSONException error) {
            error.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Inflates slm_header; the anonymous subclass is needed because RecyclerView.ViewHolder is
        // abstract.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.slm_header, parent, false);
        Logger.log("NOISEFEED -  create header view holder", "");

        RecyclerView.ViewHolder vh = new RecyclerView.ViewHolder(v) {
        };
        return vh;
    }

    /**
     * Adds p's entries after the current ones, keeping their order. Entries that are not JSON
     * objects are logged and skipped.
     */
    public void appendPosts(JSONArray p) {
        for (int i = 0; i < p.length(); i++) {
            try {
                posts.put(p.getJSONObject(i));
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }

        // notifyDataSetChanged() runs whenever the input had entries, even if every one of them was skipped.
        if (p.length() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Every post row uses the post_row layout, whatever its position.
     */
    public PostViewHolder createPostViewHolder(ViewGroup parent) {
        View root = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.post_row, parent, false);

        return new PostViewHolder(root);
    }

    @Override
    public RecyclerView.ViewHolder newFooterHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public RecyclerView.ViewHolder newHeaderHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public int getAdapterItemCount() {
        return ((enableLoadMore()) ? posts.length() + 1 : posts.length());
    }

    /**
     * ownerText, timeText and messageText must exist in post_row, since their fonts are set at
     * once. The image, star and separator views may be null, and binding checks them first.
     */
    class PostViewHolder extends RecyclerView.ViewHolder {

        private TextView ownerText;
        private TextView timeText;
        private TextView messageText;
        private ImageView imageLogo;
        private ImageView socialLogo;
        private View starredIcon;
        private LinearLayout separator;

        public PostViewHolder(View v) {
            super(v);
            this.ownerText = (TextView) v.findViewById(R.id.owner);
            this.ownerText.setTypeface(NoiseFeedApplication.mediumFont);

            this.timeText = (TextView) v.findViewById(R.id.time);
            this.timeText.setTypeface(NoiseFeedApplication.regularFont);
            this.messageText = (TextView) v.findViewById(R.id.message);
            this.messageText.setTypeface(NoiseFeedApplication.mediumFont);
            this.imageLogo = (ImageView) v.findViewById(R.id.image_logo);
            this.socialLogo = (ImageView) v.findViewById(R.id.social_logo);
            this.starredIcon = v.findViewById(R.id.starred);
            this.separator = (LinearLayout) v.findViewById(R.id.separator_post);
        }
    }

    @Override
    public long generateHeaderId(int position) {
        // Every position returns the same header id, 0.
        return 0;
    }

    /**
     * Returns the published date of the last post. Returns an empty string when posts
     * is empty or parsing throws anything.
     */
    public String getLastPublishedDate() {
        String publishedDate = "";
        if (posts.length() > 0) {
            try {
                // Reads the entry at index length − 1, e.g. index 19 when there are 20 posts.
                publishedDate = ModelFactory.parseModel(posts
                        .getJSONObject(posts.length() - 1).getJSONObject(
                                "_source")).getPublishedDate();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        return publishedDate;
    }
}
