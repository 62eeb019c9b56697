/*
 * Stand-in for ModalBottomSheetDialogFragment (com.commit451, not served by any registry here),
 * written for this project from its callers: the option chosen in the menu.
 */
package com.commit451.modalbottomsheetdialogfragment;

public class Option {
	private final int id;
	final String title;
	final int iconRes;

	Option(int id, String title, int iconRes) {
		this.id = id;
		this.title = title;
		this.iconRes = iconRes;
	}

	public int getId() {
		return id;
	}
}
