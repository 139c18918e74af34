/*
 * Builds a vertical list of rows from the MenuItems added so far and shows it as a focusable popup
 * below the anchor view. show reads the item list at call time and builds fresh rows, so items
 * added later appear only on the next show. The popup field holds the latest popup, which each
 * row's click handler dismisses before calling the listener.
 */
package com.valvorio.smsbackuprestore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup list of MenuItems shown under the view that opens it. Tapping an item closes the popup
 * and tells the listener the item's position and id.
 */
public class ActionMenu {

	public interface OnMenuItemSelectedListener {
		void onMenuItemSelected(ActionMenu menu, int position, int menuId);
	}

	private final Context context;
	private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	private OnMenuItemSelectedListener listener;
	private PopupWindow popup;

	public ActionMenu(Context context) {
		this.context = context;
	}

	public void addItem(MenuItem item) {
		items.add(item);
	}

	public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		// Density turns dp into pixels: at a density of 2.0 the padding is 24 px and each icon 64
		// px square.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		int iconSize = (int) (32 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < items.size(); i++) {
			final int position = i;
			final MenuItem item = items.get(i);
			TextView row = new TextView(context);
			row.setText(item.title);
			row.setTextColor(Color.rgb(33, 33, 33));
			row.setTextSize(16);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad * 2, pad);
			row.setCompoundDrawablePadding(pad);
			if (item.icon != null) {
				// setCompoundDrawables draws the icon with the bounds it already has, so they are
				// set first; without them the icon would not show at the intended size.
				item.icon.setBounds(0, 0, iconSize, iconSize);
				row.setCompoundDrawables(item.icon, null, null, null);
			}
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The popup is closed before the listener runs. The field is read at click
					// time, so this is the popup created below.
					popup.dismiss();
					if (listener != null)
						listener.onMenuItemSelected(ActionMenu.this, position, item.id);
				}
			});
			list.addView(row);
		}
		// Being focusable lets the popup take touches and the back key. The background is set
		// together with outside-touchable so that taps outside close it.
		popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(anchor);
	}
}
