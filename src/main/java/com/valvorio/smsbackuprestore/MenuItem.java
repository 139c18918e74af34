package com.valvorio.smsbackuprestore;

import android.graphics.drawable.Drawable;

/** One entry of an ActionMenu: the id handed back on selection, its title and its icon. */
public class MenuItem {
	final int id;
	final String title;
	final Drawable icon;

	public MenuItem(int id, String title, Drawable icon) {
		this.id = id;
		this.title = title;
		this.icon = icon;
	}
}
