/*
 * Stand-in for ModalBottomSheetDialogFragment (com.commit451, not served by any registry here),
 * written for this project from its callers: a bottom sheet listing the options added (title,
 * optional icon) under an optional header. A tap hands the Option to the Listener (the parent
 * fragment if it is one, else the activity) and closes the sheet.
 */
package com.commit451.modalbottomsheetdialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

/**
 * Builder.show flattens the requests into three parallel arrays (ids, titles, icon resource ids
 * with 0 for none) in the fragment's arguments, and onCreateView rebuilds one Option and one plain
 * TextView row per index from them.
 */
public class ModalBottomSheetDialogFragment extends BottomSheetDialogFragment {
	private static final String ARG_IDS = "ids";
	private static final String ARG_TITLES = "titles";
	private static final String ARG_ICONS = "icons";
	private static final String ARG_HEADER_TITLE = "header_title";
	private static final String ARG_HEADER_LAYOUT = "header_layout";

	public interface Listener {
		void onModalOptionSelected(String tag, Option option);
	}

	public static class Builder {
		private final ArrayList<OptionRequest> options = new ArrayList<OptionRequest>();
		private String headerTitle;
		private int headerLayoutRes;

		public Builder add(OptionRequest option) {
			options.add(option);
			return this;
		}

		/** layoutRes is inflated above the options; title goes into its TextView @android:id/title. */
		public Builder header(String title, int layoutRes) {
			headerTitle = title;
			headerLayoutRes = layoutRes;
			return this;
		}

		public void show(FragmentManager fragmentManager, String tag) {
			int[] ids = new int[options.size()];
			String[] titles = new String[options.size()];
			int[] icons = new int[options.size()];
			for (int i = 0; i < options.size(); i++) {
				ids[i] = options.get(i).id;
				titles[i] = options.get(i).title;
				icons[i] = options.get(i).iconRes != null ? options.get(i).iconRes : 0;
			}
			Bundle args = new Bundle();
			args.putIntArray(ARG_IDS, ids);
			args.putStringArray(ARG_TITLES, titles);
			args.putIntArray(ARG_ICONS, icons);
			args.putString(ARG_HEADER_TITLE, headerTitle);
			args.putInt(ARG_HEADER_LAYOUT, headerLayoutRes);
			ModalBottomSheetDialogFragment fragment = new ModalBottomSheetDialogFragment();
			fragment.setArguments(args);
			fragment.show(fragmentManager, tag);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = requireArguments();
		Context context = inflater.getContext();
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);

		if (args.getInt(ARG_HEADER_LAYOUT) != 0) {
			View header = inflater.inflate(args.getInt(ARG_HEADER_LAYOUT), list, false);
			((TextView) header.findViewById(android.R.id.title)).setText(args.getString(ARG_HEADER_TITLE));
			list.addView(header);
		}

		int[] ids = args.getIntArray(ARG_IDS);
		String[] titles = args.getStringArray(ARG_TITLES);
		int[] icons = args.getIntArray(ARG_ICONS);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		for (int i = 0; i < ids.length; i++) {
			final Option option = new Option(ids[i], titles[i], icons[i]);
			TextView row = new TextView(context);
			row.setText(option.title);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			row.setPadding(padding, padding, padding, padding);
			row.setCompoundDrawablePadding(padding);
			row.setCompoundDrawablesWithIntrinsicBounds(option.iconRes, 0, 0, 0);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onOptionSelected(option);
				}
			});
			list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return list;
	}

	private void onOptionSelected(Option option) {
		Listener listener = getParentFragment() instanceof Listener
				? (Listener) getParentFragment()
				: getActivity() instanceof Listener ? (Listener) getActivity() : null;
		if (listener != null)
			listener.onModalOptionSelected(getTag(), option);
		dismiss();
	}
}
