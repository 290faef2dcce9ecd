/*
 * Supplies drawer rows from a list of DrawerItem, inflating drawer_list_item and filling its icon
 * and title for each position.
 */
package cyralix.servo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cyralix.offeria.R;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {

	Context context;
	/**
	 * The list is held as passed in, not copied, so changes to the caller's list show on the next
	 * getCount or getView.
	 */
	List<DrawerItem> items;
	
	DrawerAdapter(Context context, List<DrawerItem> newItems){
		this.context = context;
		this.items = newItems;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position){
		// The id is the first index of an equal item, so duplicates share the id of their first
		// occurrence.
		return items.indexOf(getItem(position));
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;
		// Recycled rows reuse the ViewHolder in their tag and skip inflation and view lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.drawer_list_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.ViewIds.icon);
			holder.title = (TextView) convertView.findViewById(R.ViewIds.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DrawerItem row_pos = items.get(position);
		holder.icon.setImageResource(row_pos.getIcon());
		holder.title.setText(row_pos.getTitle());
		return convertView;
	}
	private class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
