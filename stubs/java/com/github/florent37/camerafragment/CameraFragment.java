/*
 * Stand-in for florent37's CameraFragment library (not served by any registry here), written for
 * this project from its callers. The camera is a device, absent here: the fragment only says so.
 */
package com.github.florent37.camerafragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.florent37.camerafragment.configuration.Configuration;

public class CameraFragment extends Fragment {
	private static final String ARG_CONFIGURATION = "configuration";

	public static CameraFragment newInstance(Configuration configuration) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_CONFIGURATION, configuration);
		CameraFragment fragment = new CameraFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(inflater.getContext());
		text.setGravity(Gravity.CENTER);
		text.setText("Camera not available");
		return text;
	}
}
