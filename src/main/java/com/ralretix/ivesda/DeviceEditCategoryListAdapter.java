/*
 * Adapts an array of DeviceEditCategory items to list rows, putting each item's getName() into the
 * row's R.id.label text view.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Checkable list of the device's settings categories; each row shows its category's name.
 */
public class DeviceEditCategoryListAdapter extends ArrayAdapter<DeviceEditCategory> {

	public DeviceEditCategoryListAdapter(Context context, int resource, DeviceEditCategory[] objects) {
		super(context, resource, R.id.label, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or reuses the row and writes the item's toString() into
		// R.id.label; the next line then replaces that text with getName().
		View row = super.getView(position, convertView, parent);
		((TextView) row.findViewById(R.id.label)).setText(getItem(position).getName());
		return row;
	}
}
