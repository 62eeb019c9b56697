/*
 * Stand-in for ModalBottomSheetDialogFragment (com.commit451, not served by any registry here),
 * written for this project from its callers: an option to add to the menu.
 */
package com.commit451.modalbottomsheetdialogfragment;

public class OptionRequest {
	final int id;
	final String title;
	final Integer iconRes;

	/** iconRes may be null: no icon. */
	public OptionRequest(int id, String title, Integer iconRes) {
		this.id = id;
		this.title = title;
		this.iconRes = iconRes;
	}
}
