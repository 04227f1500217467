/*
 * Shows a list of option strings in a dialog, each with an optional image. The constructor turns
 * the parallel options and resources arrays into ListDialogItem objects. getView reuses cells
 * through a ViewHolder and picks how to set the image from the resource's runtime type: an Integer
 * resource id, a Bitmap or a Drawable.
 */
package org.alvalix.velvalin.utils.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.models.ListDialogItem;
import org.velvalin.nettalktext.R;

public class ListDialogAdapter extends BaseAdapter{
	private LayoutInflater mInflater; 
	private List<ListDialogItem> mItems = new ArrayList<ListDialogItem>();
	private Context mContext;
	
	public ListDialogAdapter(Context context, String[] options, Object[] resources){
		if (options != null){
			// Images are paired with options only when the resources array has exactly as many
			// entries as options. For example, 3 options with 2 resources gives 3 title-only
			// items. A null options array leaves the list empty.
			boolean hasResources = (resources != null && resources.length == options.length);
			for (int x = 0;x<options.length;x++){
				mItems.add(hasResources ? new ListDialogItem(options[x], resources[x]) : new ListDialogItem(options[x]));
			}
		}
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// mItems is created at declaration, so this normally returns its size.
		return mItems != null ? mItems.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return mItems != null ? mItems.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		// Row ids are simply positions.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListDialogItem item = (ListDialogItem) getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.cell_custom_list_dialog_item, null);
			holder.title = (TextView)convertView.findViewById(R.id.cell_custom_list_dialog_item_title);
			holder.image = (ImageView)convertView.findViewById(R.id.cell_custom_list_dialog_item_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(item.getTitle());
		// A null resource hides the image; a non-null one makes it visible first, because a
		// recycled cell may have been hidden.
		if (item.getResource() != null){
			holder.image.setVisibility(View.VISIBLE);
			if(item.getResource() instanceof Integer){
				holder.image.setImageResource((Integer)item.getResource());
			} else if(item.getResource() instanceof Bitmap){
				holder.image.setImageBitmap((Bitmap)item.getResource());
			}
			else if(item.getResource() instanceof Drawable){
				holder.image.setImageDrawable((Drawable)item.getResource());
			}
		} else {
			holder.image.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private class ViewHolder{
		TextView title;
		ImageView image;
	}
}
