/*
 * Feeds a list view one row per file or folder from three lists with matching positions. Paths
 * drive the count and the item, while names and sizes give the two texts. Rows are built in code
 * once and recycled through a ViewHolder kept as the row's tag. With zoom 1, a file is decoded at
 * reduced size as its own icon. Otherwise, or when decoding fails, a fixed drawable marks folders
 * and files.
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;

import java.io.File;
import java.util.List;

/**
 * Rows of the file browser: icon, name and size of each entry of the three parallel lists. With
 * zoom 1 an image file shows a small copy of itself as its icon.
 */
public class PhotoFileListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Must hold at least as many entries as paths, like sizes, because getView reads them by the
	 * same position.
	 */
	private final List names;
	private final List paths;
	private final List sizes;
	/**
	 * 1 turns on image icons, and any other value shows only the fixed drawables.
	 */
	private final int zoom;

	public PhotoFileListAdapter(Context context, List names, List paths, List sizes, int zoom) {
		this.context = context;
		this.names = names;
		this.paths = paths;
		this.sizes = sizes;
		this.zoom = zoom;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is built only when there is no view to recycle. A recycled row keeps its child
		// views and only gets new content below.
		if (convertView == null) {
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(8, 8, 8, 8);
			holder = new ViewHolder();
			holder.icon = new ImageView(context);
			// The icon side comes from ImageAdapter.convertDIP2PX(context, 40). The padding values
			// are plain pixels.
			int side = ImageAdapter.convertDIP2PX(context, 40);
			row.addView(holder.icon, new LinearLayout.LayoutParams(side, side));
			holder.name = new TextView(context);
			holder.name.setPadding(12, 0, 12, 0);
			row.addView(holder.name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			holder.size = new TextView(context);
			row.addView(holder.size);
			row.setTag(holder);
			convertView = row;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		File file = new File((String) paths.get(position));
		holder.name.setText((String) names.get(position));
		holder.size.setText((String) sizes.get(position));
		Bitmap thumbnail = null;
		if (zoom == 1 && file.isFile()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at one eighth of each side, so a 4000 by 3000 image becomes 500 by 375.
			options.inSampleSize = 8;
			thumbnail = BitmapFactory.decodeFile(file.getPath(), options);
		}
		// Files that are not images decode to null and fall back to a drawable. Every row
		// therefore sets an icon, which also replaces the one left on a recycled row.
		if (thumbnail != null) {
			holder.icon.setImageBitmap(thumbnail);
		} else {
			holder.icon.setImageResource(file.isDirectory() ? R.drawable.list : R.drawable.photo_background_item);
		}
		return convertView;
	}

	/**
	 * Holds the row's child views so recycled rows skip looking them up.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView size;
	}
}
