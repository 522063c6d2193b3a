/*
 * Shows the ShareContent's platform list as an icon grid and sends the tapped entry through
 * ShareHelper or a CustomShareChannel. While the popup is open, the activity window is dimmed to
 * alpha 0.6, and dismiss restores it to 1. The grid adapter holds the same list object that
 * ShareHelper edits, and refresh() redraws the grid after those edits.
 */
package com.lorrazo.share.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrazo.common.R;
import com.lorrazo.share.model.CustomShareChannel;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.model.SharePlatform;

import java.util.ArrayList;

public class SharePopupWindow extends PopupWindow {
	private Activity activity;
	private View contentView;
	private ShareHelper shareHelper;
	PlatformAdapter adapter;
	/**
	 * content must be set before init, because initGrid reads its list. configurePlatforms runs
	 * last, so its edits reach an adapter that already exists and that refresh can redraw.
	 */
	public SharePopupWindow(Activity activity, ShareHelper shareHelper, final ShareContent content) {
		super(activity);
		this.shareHelper = shareHelper;
		this.activity = activity;
		this.content = content;
		init(activity);
		shareHelper.configurePlatforms(this);
	}
	private void init(Context context) {
		contentView = LayoutInflater.from(context).inflate(R.layout.custom_board, null);
		
		// Dims the whole activity window, which pairs with the reset in dismiss.
		WindowManager.LayoutParams lp=activity.getWindow().getAttributes();
        lp.alpha = 0.6f;
        activity.getWindow().setAttributes(lp);
        initGrid(context);
		setContentView(contentView);
    	setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    	setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    	setFocusable(true);
    	setBackgroundDrawable(new ColorDrawable(0));
    	setTouchable(true);
	}
	ShareContent content;
	private void initGrid(Context context) {
		GridView gv = (GridView) contentView.findViewById(R.id.platform_grid);
		gv.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation));
		adapter = new PlatformAdapter(context, content.getPlatforms());
	    gv.setAdapter(adapter);
	    gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The position indexes the live list, in the same order the adapter shows. Custom
				// channels run their own share and all others go to shareTo; the popup closes in
				// either case.
				SharePlatform platform = content.getPlatforms().get(position);
				if (platform instanceof CustomShareChannel) {
					((CustomShareChannel) platform).share(activity, content, shareHelper);
				} else
					shareHelper.shareTo(platform);
				dismiss();
			}
		});
	}
	/**
	 * Call after changing the content's list; the adapter is pointed at that list and redrawn.
	 * Before the grid exists, this does nothing.
	 */
	public void refresh() {
		if (adapter != null) {
			adapter.setPlatforms(content.getPlatforms());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		WindowManager.LayoutParams lp=activity.getWindow().getAttributes();
        lp.alpha = 1f;
        activity.getWindow().setAttributes(lp);
	}

	/**
	 * Each grid cell reads its label and icon from one platform; a null list shows an empty grid.
	 */
	private class PlatformAdapter extends BaseAdapter {
		ArrayList<SharePlatform> platforms;
		Context context;
		public void setPlatforms(ArrayList<SharePlatform> platforms) {
			this.platforms = platforms;
		}
		PlatformAdapter(Context context, ArrayList<SharePlatform> platforms) {
			this.platforms = platforms;
			this.context = context;
		}
		@Override
		public int getCount() {
			return platforms==null?0:platforms.size();
		}

		@Override
		public Object getItem(int position) {
			return platforms==null?null:platforms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			// Reuses a recycled view when one is given and inflates a new cell only otherwise.
			if (itemView==null) {
				itemView = LayoutInflater.from(context).inflate(R.layout.custom_board_item, null);
			}
			TextView tv = (TextView) itemView.findViewById(R.id.platform_name);
			ImageView iv = (ImageView) itemView.findViewById(R.id.platform_icon);
			SharePlatform platform = platforms.get(position);
			iv.setImageResource(platform.getIconRes());
			tv.setText(platform.getLabel());
			return itemView;
		}
	}
}
