package ru.beltabex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.beltabex.adapter.MeetingsSearchSettingsAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.taboo.app.R;

/**
 * Who to look for among the meetings: age, gender, height, car. The values go straight into the
 * user; leaving the screen (back or the search button) makes the meetings list send them with
 * updateSearchSettings and reload (MeetingsFragment.onBackEvent).
 */
public class MeetingsSearchSettingsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_meetings_search_settings, null);
		UserHomeActivity.currentInflatedRoot = root;

		final LinearLayout list = (LinearLayout) root.findViewById(R.id.search_settings_list);
		final MeetingsSearchSettingsAdapter adapter = new MeetingsSearchSettingsAdapter(getActivity(), this);

		// each group row is followed by its editor, hidden; one editor shows at a time
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			final View group = adapter.getGroupView(i, false, null, list);
			list.addView(group);
			// Only child 0 of each group is built, and it is that group's whole editor.
			final View child = adapter.getChildView(i, 0, true, null, list);
			child.setVisibility(View.GONE);
			list.addView(child);
			// Registered with the adapter, which collapseGroups is then given together with the
			// list.
			adapter.addChildView(child);

			group.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Read before collapseGroups runs, so a tap on the open group's row closes it
					// instead of opening it again.
					boolean expand = child.getVisibility() == View.GONE;
					adapter.collapseGroups(list);
					((ImageView) group.findViewById(R.id.group_indicator)).setImageResource(expand
							? ru.beltabex.app.R.drawable.img_group_indicator_expanded : ru.beltabex.app.R.drawable.img_group_indicator);
					child.setVisibility(expand ? View.VISIBLE : View.GONE);
				}
			});
		}

		return root;
	}

	@Override
	public String getActionBarTitle() {
		return ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_title);
	}

	@Override
	public void cleanUp() {
	}
}
