/*
 * Shows a feed of social posts from a JSONArray of results, where each element holds an _id and a
 * _source object that ModelFactory turns into a SocialPost. Rows are bound from that model, with
 * margins that double the top gap of the first card, and a load-more footer adds one to the counts
 * when enabled. Tapping a row adds the id and a read-list flag to its _source and opens a
 * PostDialog; when that dialog is dismissed, the FeedStreamFragment reloads. setPosts swaps in a
 * new result set and rebuilds the read-list cache from its ids.
 */
package com.elvinor.wyscoutsocial.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.api.ModelFactory;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.fragments.FeedStreamFragment;
import com.elvinor.wyscoutsocial.fragments.PostDialog;
import com.elvinor.wyscoutsocial.models.SocialPost;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.DateFormatter;
import com.elvinor.wyscoutsocial.utils.Logger;
import com.elvinor.wyscoutsocial.utils.ReadListCache;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFeedAdapter2 extends com.marshalchen.ultimaterecyclerview.UltimateViewAdapter {

	private Context context;
	private JSONArray posts;
	/**
	 * Its loadData is called whenever a post dialog is dismissed.
	 */
	private FeedStreamFragment refreshListener;

	/**
	 * Pixel values set in the constructor from 5dp.
	 */
	int firstItemTopMargin = 0;
	int itemSpacing = 0;

	/**
	 * apiResults must not be null. Elements are copied into a new array, and an element that fails
	 * to read is skipped.
	 */
	public PostFeedAdapter2(Context context, JSONArray apiResults, String owner, String category, FeedStreamFragment refreshListener) {

		this.context = context;
		this.refreshListener = refreshListener;

		// dpToPx depends on screen density. For example, at density 1.5, 5dp is 7.5, and the int
		// cast keeps 7 px.
		firstItemTopMargin = (int) AppUtils.dpToPx(this.context, 5);
		itemSpacing = (int) AppUtils.dpToPx(this.context, 5);


		this.posts = new JSONArray();

		for (int i = 0;i<apiResults.length();i++) {
			try {
				this.posts.put(apiResults.get(i));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}



	}

	@Override
	public int getItemCount() {
		// enableLoadMore is inherited; when it is on, the extra last position is the load-more
		// footer.
		if(enableLoadMore()) {
			return this.posts.length()+1;
		} else {
			return this.posts.length();
		}
	}

	@Override
	public long generateHeaderId(int i) {
		// Every post gets id 0, so all rows fall in one header group.
		return 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {

		return createPostViewHolder(parent);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

		// set the view holder
		if(!(viewHolder instanceof PostViewHolder)) {
			return;
		}
		PostViewHolder holder = (PostViewHolder) viewHolder;

		Logger.log("NOISEFEED -  recycling",""+position);

		try {
			// The first card gets twice the top margin. Every card gets half the spacing above and
			// below, so two neighbours together leave one full spacing: with 7 px spacing, 7/2
			// gives 3 px on each side, 6 px between cards.
			if(position == 0) {
				// add the margins as parameters, this is a full item
				RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
					RecyclerView.LayoutParams.MATCH_PARENT,
					RecyclerView.LayoutParams.WRAP_CONTENT
				);

				lp.topMargin = firstItemTopMargin*2;
				lp.bottomMargin = itemSpacing/2;
				lp.leftMargin = itemSpacing;
				lp.rightMargin = itemSpacing;

				viewHolder.itemView.setLayoutParams(lp);

			} else {
				// add the margins as parameters, this is a full item
				RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
					RecyclerView.LayoutParams.MATCH_PARENT,
					RecyclerView.LayoutParams.WRAP_CONTENT
				);

				lp.topMargin = itemSpacing/2;
				lp.bottomMargin = itemSpacing/2;
				lp.leftMargin = itemSpacing;
				lp.rightMargin = itemSpacing;

				viewHolder.itemView.setLayoutParams(lp);

			}

				// The raw _source is parsed on every bind. If _source is missing, a JSONException
				// is thrown and logged, and the holder keeps its old content.
				SocialPost post = ModelFactory.parseModel(posts.getJSONObject(position).getJSONObject("_source"));
				if (holder == null)
					return;

				// formatDateString can throw ParseException, which is caught below.
				if(holder.time!=null)
					holder.time.setText(DateFormatter.formatDateString(this.context, post.getDate()));

				if(holder.message!=null)
					holder.message.setText(post.getMessage());

				if(holder.owner!=null) {

					holder.owner.setText(post.getOwnerName());
				}

				if(holder.imageLogo!=null) {
					// The string "null" counts as no image, the same as null or empty, and the
					// logo view is then hidden.
					if(post.getOwnerImage()!=null && !post.getOwnerImage().equals("") && !post.getOwnerImage().equals("null")) {
						holder.imageLogo.setVisibility(View.VISIBLE);
						Glide.with(this.context)
							.load(post.getOwnerImage())
							.placeholder(R.drawable.ic_noise_placeholder)
							.centerCrop()
							.into(holder.imageLogo);
					} else {
						holder.imageLogo.setVisibility(View.GONE);
					}

				}

				if(holder.socialLogo!=null) {
					// An icon resource id of 0 means there is no icon, so the view is hidden.
					if(post.getIconResId()!=0) {
						holder.socialLogo.setVisibility(View.VISIBLE);
						Glide.with(this.context)
							.load(post.getIconResId())
							.placeholder(new ColorDrawable(Color.parseColor("#f2f2f2")))
							.centerCrop()
							.into(holder.socialLogo);
					} else {
						holder.socialLogo.setVisibility(View.GONE);
					}

				}
		} catch (ParseException e1) {
			Logger.log("NOISEFEED - error recycling",e1.getMessage());
			e1.printStackTrace();
		} catch (JSONException e1) {
			Logger.log("NOISEFEED - error recycling",e1.getMessage());
			e1.printStackTrace();
		}


		if(holder.itemView!=null )
			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						Logger.log("NOISEFEED - CLICKED ON POST", posts.getJSONObject(position).toString());
						// Copies the post's _id into _source and sets readlist from ReadListCache,
						// so the dialog gets one object holding both. This changes the stored post
						// in place.
						posts.getJSONObject(position).getJSONObject("_source").put("_id", posts.getJSONObject(position).getString("_id"));

						if(ReadListCache.isRead(posts.getJSONObject(position).getString("_id"), context)) {
							posts.getJSONObject(position).getJSONObject("_source").put("readlist", true);
						} else {
							posts.getJSONObject(position).getJSONObject("_source").put("readlist", false);
						}

						// entity_id and type must be present in _source; otherwise getString
						// throws and no dialog opens.
						PostDialog dialog = PostDialog.newInstance(posts.getJSONObject(position).getJSONObject("_source").getString("entity_id"), posts.getJSONObject(position).getJSONObject("_source").getString("type"), posts.getJSONObject(position).getJSONObject("_source"));
						dialog.setDismissListener(new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // The reload runs on every dismissal, whatever
                                            // happened in the dialog.
                                            refreshListener.loadData();
                                        }
                                    });
						// context must be an AppCompatActivity; the framework FragmentManager is
						// used, not the support one.
						dialog.show( ((android.support.v7.app.AppCompatActivity)context).getFragmentManager(), "Post Fragment");

					} catch (JSONException e1) {
						Logger.log("NOISEFEED - error recycling",e1.getMessage());
						e1.printStackTrace();
					}

				}



		});

	}

	/**
	 * Replaces every post and rebuilds the read-list cache: the cache is cleared first, then each
	 * new post's _id is marked as read.
	 */
	public void setPosts(JSONArray apiResults) {
		int firstChange = apiResults.length();

		this.posts = new JSONArray();
		notifyItemRangeRemoved(firstChange,0);
		notifyDataSetChanged();
		ReadListCache.clearReadList(this.context);

		for (int i = 0;i<apiResults.length();i++) {
			try {
				this.posts.put(apiResults.get(i));
				notifyItemInserted(i+1);
				// put runs before the _id lookup, so a post without an _id is still shown but is
				// not marked.
				ReadListCache.markAsRead(apiResults.getJSONObject(i).getString("_id"), context);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
		// A final full refresh rebinds every row after the per-item notices.
		notifyDataSetChanged();
	}
	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		TextView tv = (TextView) viewHolder.itemView.findViewById(R.id.title_text);

		Logger.log("NOISEFEED -  bind header view holder","");

		try {
			// Header text is the first character of the owner name, so "Owner" gives "O"; an empty
			// name gives an empty header.
			String ownerName = ModelFactory.parseModel(posts.getJSONObject(position).getJSONObject("_source")).getOwnerName();
			// An empty owner name is checked first because charAt(0) would throw on it.
			tv.setText(ownerName.isEmpty() ? "" : ""+ownerName.charAt(0));
			viewHolder.itemView.setBackgroundColor(Color.parseColor("#AA70DB93"));
			// This call overwrites the previous one, so the header ends up semi-transparent white.
			viewHolder.itemView.setBackgroundColor(Color.parseColor("#AAffffff"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {

		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.slm_header, parent, false);

		Logger.log("NOISEFEED -  create header view holder","");

		// init the view holder itself
		return new RecyclerView.ViewHolder(v) {};
	}



	public PostViewHolder createPostViewHolder(ViewGroup viewGroup) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.post_row , viewGroup, false);
		return new PostViewHolder(v);
	}

	@Override
	public RecyclerView.ViewHolder newFooterHolder(View view) {
		// Anonymous plain holders, so the instanceof check in onBindViewHolder skips footer and
		// header views.
		return new RecyclerView.ViewHolder(view) {};
	}

	@Override
	public RecyclerView.ViewHolder newHeaderHolder(View view) {
		return new RecyclerView.ViewHolder(view) {};
	}

	@Override
	public int getAdapterItemCount() {
		// Same count as getItemCount, footer included.
		if(enableLoadMore()) {
			return this.posts.length()+1;
		} else {
			return this.posts.length();
		}
	}

	class PostViewHolder extends RecyclerView.ViewHolder {

		private TextView owner;
		private TextView time;
		private TextView message;
		private ImageView imageLogo;
		private ImageView socialLogo;
		private LinearLayout separator;
		

		/**
		 * Finds each view once and sets fonts from the application: medium for owner and message,
		 * regular for time.
		 */
		public PostViewHolder(View v) {
			super(v);
			owner = (TextView)v.findViewById(R.id.owner);
			owner.setTypeface(NoiseFeedApplication.mediumFont);

			time = (TextView)v.findViewById(R.id.time);
			time.setTypeface(NoiseFeedApplication.regularFont);
			
			message = (TextView)v.findViewById(R.id.message);
			message.setTypeface(NoiseFeedApplication.mediumFont);
			
			imageLogo = (ImageView)v.findViewById(R.id.image_logo);
			
			socialLogo = (ImageView)v.findViewById(R.id.social_logo);
			
			separator = (LinearLayout)v.findViewById(R.id.separator_post);
			
			

		}
	}

}
