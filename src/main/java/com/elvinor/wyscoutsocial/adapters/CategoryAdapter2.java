/*
 * Feeds an UltimateRecyclerView with category rows built from a JSONArray. When a tag is given, a
 * synthetic "all the news" row is placed in front of them. The constructor builds the working
 * items array once, and row binding, sticky-header binding and header ids all index into it. An
 * inherited custom header view, when present, shifts row adapter positions by one, and
 * onBindViewHolder undoes that shift before reading items. Clicking a row passes its tag and label
 * to the hosting HomeActivity, which takes either the read-list path or the favorites path
 * depending on the row's fields.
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
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter2 extends com.marshalchen.ultimaterecyclerview.UltimateViewAdapter {
	

	/**
	 * Starts empty, so a null input or a JSONException during construction leaves an adapter with
	 * zero rows rather than a null array.
	 */
	private JSONArray items = new JSONArray();
	/**
	 * When this is anything but null or the string "null", it turns on the synthetic first row and
	 * hides the logo at position 0.
	 */
	private String tag;
	/**
	 * Used for Glide and resources, and cast to HomeActivity on click, so it must be that
	 * activity.
	 */
	private Context context;


	public CategoryAdapter2(Context context, JSONArray items, String label, String tag) {
		super();
		
		this.context = context;
		
		this.tag = tag;


		
		if(items!=null) {
			try {
				// A new array is built, so prepending the head row leaves the caller's array
				// unchanged, although the row objects themselves are shared.
				JSONArray newItems = new JSONArray();
				// add the header item
				if( tag != null && !tag.equals("null")) {
					JSONObject f_item = new JSONObject();
					// For example, label "Serie A" gives "All the news about Serie A".
					f_item.put("label", "All the news about "+label);
					f_item.put("tag", ""+tag);
					f_item.put("is_head", true);
					
					newItems.put(f_item);
				} 
				for(int i=0;i<items.length();i++) {

			
					newItems.put(items.getJSONObject(i));
				}
				// Assigned only after every copy succeeds; if any getJSONObject throws, items
				// stays the earlier empty array.
				this.items = newItems;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}





	@Override
	public int getItemCount() {
		// customHeaderView is inherited. For example, 4 items with a custom header view give 5.
		return items.length() + (customHeaderView != null ? 1 : 0);
	}
	
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		return inflateCategoryViewHolder(parent);
	}


	/**
	 * viewType is ignored; every row uses the same database_row layout as
	 * inflateCategoryViewHolder.
	 */
	public com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder onCreateCategoryHolder(ViewGroup viewGroup, int viewType) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.database_row, viewGroup, false);
		return new CategoryViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int adapterPosition) {
			CategoryViewHolder ph = (CategoryViewHolder)holder;
            // A custom header view takes adapter position 0, so the rows sit one position later.
            final int position = (customHeaderView != null) ? adapterPosition - 1 : adapterPosition;
            // With a custom header and 3 items, adapter positions 1 to 3 pass and map to items 0
            // to 2, while position 0 (the header view) and position 4 return early. Without a
            // header, positions 0 to 2 pass.
            if(adapterPosition >= getItemCount() || (customHeaderView==null && adapterPosition >= items.length()) || (customHeaderView!=null && adapterPosition > items.length()) || (customHeaderView!=null && adapterPosition <= 0)) {
            	return;
            }
		
        	    try {
        		    // A row without a label keeps whatever text the recycled holder showed last.
        		    if(items.getJSONObject(position).has("label")) {
                        ph.title.setText(items.getJSONObject(position).getString("label"));
                    }
                   
					// Image order: an explicit image URL wins, then a bundled drawable for
					// continent rows, then the placeholder.
					if(items.getJSONObject(position).has("image")) {
                        Glide.with(this.context)
						.load(items.getJSONObject(position).getString("image"))
						.placeholder(R.drawable.ic_noise_placeholder)
						.centerCrop()
						.into(ph.imageLogo);

                    } else if(items.getJSONObject(position).has("type") && items.getJSONObject(position).getString("type").equals("continent")) {
                    	// The drawable name comes from the label: "North America" becomes
                    	// placeholder_north_america, and slashes also become underscores. The
                    	// image is sized to 80dp square.
                    	int resID = this.context.getResources().getIdentifier("placeholder_"+items.getJSONObject(position).getString("label").toLowerCase().replace(" ", "_").replace("/", "_"), "drawable", this.context.getPackageName());
                    	Glide.with(this.context)
							.load(resID)
                    		.override((int) AppUtils.dpToPx(this.context, 80),(int) AppUtils.dpToPx(this.context, 80))
							.centerCrop()
							.placeholder(R.drawable.ic_noise_placeholder)
							.into(ph.imageLogo);
                    } else {
                    	// A reused holder must not keep the previous row's logo.
                    	Glide.with(this.context)
							.load(R.drawable.ic_noise_placeholder)
							.centerCrop()
							.into(ph.imageLogo);
                    }
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					// getBoolean throws when is_head is absent, so ordinary rows reach the catch
					// branch, which applies the same white styling as the else branch. Both styles
					// are always set because holders are recycled.
					if(items.getJSONObject(position).getBoolean("is_head")) {
                                         
                        ph.separatorBottom.setVisibility(View.GONE);
                        ph.mainRow.setBackgroundColor(Color.parseColor("#a6a6a6"));
						ph.rippleRow.setBackgroundResource(R.drawable.noisefeed_dark_ripple_effect_gray);
					}
					else
					{
                        ph.separatorBottom.setVisibility(View.VISIBLE);
                        ph.mainRow.setBackgroundColor(this.context.getResources().getColor(R.color.white));
                        ph.rippleRow.setBackgroundResource(R.drawable.noisefeed_dark_ripple_effect);
					}
				} catch (JSONException e) {
				    ph.separatorBottom.setVisibility(View.VISIBLE);
                    ph.mainRow.setBackgroundColor(this.context.getResources().getColor(R.color.white));
                    ph.rippleRow.setBackgroundResource(R.drawable.noisefeed_dark_ripple_effect);
				}
		
             // When the synthetic first row exists it sits at position 0 and shows no logo. Other
             // rows set visibility back explicitly because holders are reused.
             if(this.tag!=null && !this.tag.equals("null"))
			 {
			 	if(position == 0)
				{

			 		ph.imageLogo.setVisibility(View.GONE);
				}
				else
				{
					ph.imageLogo.setVisibility(View.VISIBLE);
				}
			 }
			
			// The listener captures the position from this bind, so it reads the item the holder
			// showed when it was bound.
			ph.itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							
							Logger.log("NOISEFEED - CLICKED ON: ", items.getJSONObject(position).toString());
							// Only the key's presence is checked, not its value, so any row with
							// an is_head key takes the read-list path.
							if(items.getJSONObject(position).has("is_head")) {
								((HomeActivity)context).pushReadListItem(items.getJSONObject(position).getString("tag"),items.getJSONObject(position).getString("label"));
							}
							else if(items.getJSONObject(position).has("tag") &&  items.getJSONObject(position).has("type")) {
								// Only rows with both tag and type reach here. A type containing
								// "x" or "self_player" goes to the read list, and any other type
								// goes to favorites. Rows missing either key do nothing on click.
								if(items.getJSONObject(position).getString("type").contains("x")||items.getJSONObject(position).getString("type").contains("self_player"))	{
									((HomeActivity)context).pushReadListItem(items.getJSONObject(position).getString("tag"),items.getJSONObject(position).getString("label"));	
								}
								else {
									((HomeActivity)context).pushFavoritesItem(items.getJSONObject(position).getString("tag"), items.getJSONObject(position).getString("label"));
								}
								
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					
					}
				});
            
            
           
        }
    

	// This is a headers
	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// Here position indexes items directly, with none of the custom-header shift used for
		// rows.
		TextView tv = (TextView)viewHolder.itemView.findViewById(R.id.title);
		tv.setTypeface(NoiseFeedApplication.boldFont);
		try {

			// An out-of-range position only sets the text "out of range" and leaves the header's
			// visibility as it was.
			if(position >= 0 && position <= items.length()-1) {
				if(items.getJSONObject(position).has("type")) {
					if(items.getJSONObject(position).getString("type").toString().length() > 0) { 
						String type = items.getJSONObject(position).getString("type");
						// A header is shown only for a non-empty type that does not contain
						// "self", and its text is the string resource found for that type. Every
						// other case shrinks the parent to 0x0 and hides it, so it takes no space.
						if(type != null && !type.equals("") && !type.contains("self")) {

							tv.setText(AppUtils.getStringResource(this.context, type));
							((ViewGroup)tv.getParent()).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							((ViewGroup)tv.getParent()).setVisibility(View.VISIBLE);
						} else {
							((ViewGroup)tv.getParent()).setLayoutParams(new ViewGroup.LayoutParams(0, 0));
							((ViewGroup)tv.getParent()).setVisibility(View.GONE);
						}
						

					} else {
						((ViewGroup)tv.getParent()).setLayoutParams(new ViewGroup.LayoutParams(0, 0));
						((ViewGroup)tv.getParent()).setVisibility(View.GONE);
					}
				} else {
					((ViewGroup)tv.getParent()).setLayoutParams(new ViewGroup.LayoutParams(0, 0));
					((ViewGroup)tv.getParent()).setVisibility(View.GONE);
				}
			} else {
				tv.setText("out of range");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.header_category, viewGroup, false);
			// RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
			return new RecyclerView.ViewHolder(v) {};
	}
	
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return onCreateCategoryHolder(viewGroup, viewType);
	}

	@Override
	public RecyclerView.ViewHolder newFooterHolder(View view) {
		return new com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder<>(view);
	}

	@Override
	public RecyclerView.ViewHolder newHeaderHolder(View view) {
		return new com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder<>(view);
	}

	/**
	 * Called by the single-argument onCreateViewHolder.
	 */
	public CategoryViewHolder inflateCategoryViewHolder(ViewGroup viewGroup) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.database_row, viewGroup, false);
			return new CategoryViewHolder(v);
	}
	
	/**
	*
	* ViewHolder Class
	*
	**/

	public class CategoryViewHolder extends com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder {

		private TextView title;
        private ImageView imageLogo;
		private LinearLayout separatorBottom;
        private RelativeLayout mainRow;
        private RelativeLayout rippleRow;


		/**
		 * Looks up the row views once; the title gets the application's medium font.
		 */
		public CategoryViewHolder(View v) {
			super(v);
			title = (TextView)v.findViewById(R.id.title);
			title.setTypeface(NoiseFeedApplication.mediumFont);
			
			imageLogo = (ImageView)v.findViewById(R.id.image_logo);
			
			separatorBottom = (LinearLayout)v.findViewById(R.id.line_bottom_separator_full);

            mainRow = (RelativeLayout)v.findViewById(R.id.rel_main_dbrow);

            rippleRow = (RelativeLayout) v.findViewById(R.id.rel_ripple_effect);

		}
	}


	@Override
	public int getAdapterItemCount() {
		// Counts the rows, including the synthetic head row but not the custom header view that
		// getItemCount adds.
		return this.items.length();
	}

	


	@Override
	public long generateHeaderId(int position) {
			try {
				// The header id is the weight AppUtils gives the row's type. Rows without a type,
				// or whose lookup throws, get 0.
				if(this.items.getJSONObject(position).has("type")) {
					return AppUtils.getTypeWeight(this.items.getJSONObject(position).getString("type").toString());
				}
				} catch (JSONException e) {
				e.printStackTrace();
			}
		return 0;
	}
	
	
}
