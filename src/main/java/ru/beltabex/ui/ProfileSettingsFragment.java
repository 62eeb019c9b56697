package ru.beltabex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import ru.beltabex.adapter.ProfileSettingsAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.util.LPAsyncTask;
import ru.taboo.app.R;

/**
 * Settings of my account: push toggles, the notifications switch, subscriptions, support and
 * account deletion, all drawn and handled by ProfileSettingsAdapter.
 */
public class ProfileSettingsFragment extends BaseFragment {

	private ProfileSettingsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ChocoApplication.sendGoogleAnalyticsScreenView("Profile Settings");

		root = inflater.inflate(R.layout.fragment_profile_settings, null);
		UserHomeActivity.currentInflatedRoot = root;

		// Kept in a field because onResume, which runs after onCreateView, redraws it.
		adapter = new ProfileSettingsAdapter(getActivity(), this);
		((ExpandableListView) root.findViewById(R.id.profile_settings_list)).setAdapter(adapter);

		// The push rows stay dimmed and inert until the user's notify settings come from the server.
		new LPAsyncTask<Void, Void, ChocoResponse>(null) {
			@Override
			protected ChocoResponse doInBackground(Void... params) {
				// initUser(false) loads the account again; only a successful answer enables the
				// push rows.
				return ChocoApplication.getInstance().getAccountService().initUser(false);
			}

			@Override
			protected void onPostExecute(ChocoResponse result) {
				super.onPostExecute(result);
				// On failure the push rows stay inert. The toast is skipped once the fragment has
				// left its activity.
				if (result.ok) {
					adapter.waitForGettingNotifySettings = false;
					adapter.notifyDataSetChanged();
				} else if (getActivity() != null) {
					ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
				}
			}
		}.executeInThreadPool();

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The notifications switch shows the system state, which may have changed in the app settings.
		adapter.notifyDataSetChanged();
	}

	@Override
	public String getActionBarTitle() {
		return ChocoApplication.getInstance().getString(R.string.str_profile_settings_title);
	}

	@Override
	public void cleanUp() {

	}
}
