/*
 * Shows the blocked-user screen with the action bar hidden. Its one button opens the link stored
 * under "support_url" in the application's constant dictionary in whatever app handles that URL,
 * or shows an error toast when no such link is set.
 */
package ru.beltabex.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import ru.beltabex.app.ChocoApplication;
import ru.taboo.app.R;

public class BlockedUserActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocked_user);
		
		getSupportActionBar().hide();
		
		findViewById(R.id.btn_write_support).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String supportUrl = "";
				// The dictionary may be null or may lack the key. Either case leaves supportUrl
				// empty, which leads to the toast branch below.
				if(ChocoApplication.constantDictionary != null && ChocoApplication.constantDictionary.has("support_url")) {
					supportUrl = ChocoApplication.constantDictionary.optString("support_url");
				}

				if( !supportUrl.isEmpty() ) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(supportUrl));
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						// no app can open the link; ignore
					}
				}
				else {
					ChocoApplication.getInstance().showToast(R.string.str_my_profile_system_row_names_support_service_error);
				}
			}
		});
	}
}
