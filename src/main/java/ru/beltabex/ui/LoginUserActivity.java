/*
 * Login screen. onCreate clears cookies, fills both fields with the last saved login and password,
 * and leaves the result CANCELED. send() trims and saves the input and shows inline errors for
 * empty fields. It then runs a background task that clears local data, logs out and authenticates.
 * On success it opens the splash screen and finishes with RESULT_OK; otherwise it shows an inline
 * or toast error. Pressing back clears cookies and restores the earlier session from persistent
 * storage in the background.
 */
package ru.beltabex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.LPCookieManager;
import ru.beltabex.util.Settings;
import ru.beltabex.util.SoftKeyboardUtil;
import ru.taboo.app.R;

/**
 * Login activity
 *
 */

public class LoginUserActivity extends BaseActivity implements View.OnClickListener, SoftKeyboardUtil.OnSoftKeyBoardHideListener{
	
	private static final String TAG = "LoginUserActivity";
	
	private EditText userLoginView = null;
	private EditText userPasswordView = null;
	
	
	private View errorLoginContainer = null;
	private TextView errorLoginTextView = null;
	
	private View errorPassContainer = null;
	private TextView errorPassTextView = null;
	
	private Button loginButton = null;
	
	/**
	 * Refers to this activity inside the anonymous tasks, where this would mean the inner object.
	 */
	private Activity mActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		
		ChocoApplication.sendGoogleAnalyticsScreenView("login");
				
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
				
		setContentView(R.layout.activity_login_user);
		
		// Stays CANCELED unless send() succeeds, which sets RESULT_OK before finishing.
		setResult(RESULT_CANCELED);
		
		// clear cookies, if any
		LPCookieManager.getInstance().clearCookiesFromClientsAndPref();		
				
		SoftKeyboardUtil.observeSoftKeyBoard(this, this);
		
		userLoginView = (EditText) findViewById(R.id.user_login);
		// Filled from the values saved by the last send(). The selection puts the cursor after the
		// text, which needs the stored login to be non-null.
		String userLogin = Settings.getLastUserLogin();
		userLoginView.setText(userLogin);
		userLoginView.setSelection(userLogin.length());
		
		userPasswordView = (EditText)findViewById(R.id.user_password);
		String userPass = Settings.getLastUserPassword();
		userPasswordView.setText(userPass);
		
		userPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {

				// activate SEND as enter is pressed
				if(actionId==EditorInfo.IME_ACTION_DONE){				
					// Returning false after send() lets the editor go on with its default handling
					// of the action.
					send();
				}
				return false;
			}});
				
		errorLoginContainer = findViewById(R.id.error_login_container);
		errorLoginTextView = (TextView) findViewById(R.id.error_login_string);
		
		errorPassContainer = findViewById(R.id.error_pass_container);
		errorPassTextView = (TextView) findViewById(R.id.error_pass_string);		
		
		loginButton = (Button) findViewById(R.id.login_auth_btn_ok);
		loginButton.setOnClickListener(this);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		findViewById(R.id.mainLayout).setOnClickListener(this);
		
		
		ChocoApplication.showSoftKeyboard(this, InputMethodManager.SHOW_FORCED, 0);
		
		// Any click or focus change on either field hides both error rows, so a shown error goes
		// away once the user edits again.
		userLoginView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				errorLoginContainer.setVisibility(View.GONE);
				errorPassContainer.setVisibility(View.GONE);
			}		
		});
		
		userLoginView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {				
				errorLoginContainer.setVisibility(View.GONE);
				errorPassContainer.setVisibility(View.GONE);
			}		
		});
		
		userPasswordView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				errorLoginContainer.setVisibility(View.GONE);
				errorPassContainer.setVisibility(View.GONE);
			}		
		});
		userPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {				
				errorLoginContainer.setVisibility(View.GONE);
				errorPassContainer.setVisibility(View.GONE);
			}		
		});
		
		errorLoginContainer.setVisibility(View.GONE);
		errorPassContainer.setVisibility(View.GONE);		
		
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.login_auth_btn_ok:
			// Only the button path is gated on isOnline(true); the keyboard DONE action calls
			// send() directly.
			if(!ChocoApplication.getInstance().getAccountService().isOnline(true)){
				return;
			}
			
			send();
			break;
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.mainLayout:
			ChocoApplication.hideSoftKeyboard(this, 0);
			break;
		}		
	}
	
	//SEND to server
	private void send(){
		
		// clear cookies, if any
		LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
		
		// Both values are trimmed, so input made only of spaces counts as empty. The trimmed
		// values are saved to Settings even when the checks below fail.
		final String newUserLogin = userLoginView.getText().toString().trim();
		final String newUserPassword = userPasswordView.getText().toString().trim();
		
		userLoginView.setText(newUserLogin);
		
		Settings.setLastUserLogin(newUserLogin);
		Settings.setLastUserPassword(newUserPassword);
		
		// Focus is cleared before the checks because the focus listeners hide both error rows;
		// clearing it afterwards would hide the errors just shown.
		userLoginView.clearFocus();
		userPasswordView.clearFocus();
		
		// check
		boolean err = false;
		if(newUserLogin == null || newUserLogin.isEmpty()){
			errorLoginContainer.setVisibility(View.VISIBLE);
			errorLoginTextView.setText(R.string.err_username_null);
			err = true;
		}
		if(newUserPassword == null || newUserPassword.isEmpty()){
			errorPassContainer.setVisibility(View.VISIBLE);
			errorPassTextView.setText(R.string.err_password_null);
			err = true;
		}
		// Both checks run before this return, so an empty login and an empty password show both
		// errors at once.
		if(err) return;
		
		ChocoApplication.hideSoftKeyboard(this, 0);
		
		// send login
		new LPAsyncTask<String, Void, ChocoResponse>(mActivity){
			
			@Override
			protected void onPreExecute() {

				// showDialog is set false before the superclass hook runs. The button is disabled
				// and dimmed to 0.5 so no second login starts; onPostExecute re-enables it on
				// every outcome.
				showDialog = false;
				super.onPreExecute();
								
				loginButton.setEnabled(false);
				loginButton.setAlpha(0.5f);
			}
			
			@Override
			protected ChocoResponse doInBackground(String... params) {
				
				ChocoApplication.clearDBandMaps();
				
				// params hold the trimmed login and password, in the order passed to
				// executeInThreadPool.
				if (params[0] == null || params[1] == null) {
					return new ChocoResponse(ChocoResponse.UNKNOWN_ERROR,
							getString(R.string.err_username_password_null),
							null);
				}
				
				// clear
				try{
					
					// Local data is cleared, then the old session is logged out, then authUser
					// runs, and its response goes straight to onPostExecute. An exception falls
					// through to an UNKNOWN_ERROR response carrying the err_unknown text.
					ChocoApplication.clearDBandMaps();
					
					ChocoApplication.getInstance().getAccountService()
							.logoutUser();
					
					return ChocoApplication.getInstance().getAccountService()
							.authUser(params[0], params[1]);
				}
				catch(Exception e){
					Log.e(TAG,"",e);
				}
				return new ChocoResponse(ChocoResponse.UNKNOWN_ERROR,
						getString(R.string.err_unknown),
						null);
			}
			
			@Override
			protected void onPostExecute(ChocoResponse response){
				super.onPostExecute(response);
				// On success the splash screen starts before this activity finishes with
				// RESULT_OK, and the first-launch flag is cleared.
				if(response.ok){
					// return to splash screen
					Intent intent = ChocoApplication.getInstance().getSplashIntent();
					mActivity.startActivity(intent);
					setResult(RESULT_OK);
					finish();
					// reset login enter 
					Settings.setFirstLaunch(false);
				}
				else{
					// ERR_CODE_ACCESS_DENIED is shown inline under the password field; any other
					// code shows strErr as a long toast.
					switch(response.errno){
					case ChocoResponse.ERR_CODE_ACCESS_DENIED:
						errorPassContainer.setVisibility(View.VISIBLE);
						errorPassTextView.setText(R.string.err_bad_login);
						break;
					default:
						ChocoApplication.getInstance().showToast(
								response.strErr.toString(),
								Toast.LENGTH_LONG);
					}
					
				}
				
				loginButton.setEnabled(true);
				loginButton.setAlpha(1f);

			}
		}.executeInThreadPool(newUserLogin,newUserPassword);
	}

	
	@Override
	public void  onSoftKeyBoardVisibilityChanged(boolean show, int keyboardHeight){
		
		// Stores the height only when it has changed and is more than a fifth of the screen
		// height. On a 1920-pixel screen the limit is 384, so a report of 300 is ignored and 700
		// is stored. The show flag is not read.
		int current = ChocoApplication.getInstance().getCurrentKeyboardHeight();
		if(current != keyboardHeight && (keyboardHeight > mActivity.getResources().getDisplayMetrics().heightPixels/5)){
			ChocoApplication.getInstance().setCurrentKeyboardHeight(keyboardHeight);
		}
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		
		overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
				
		
		// clear cookies, if any
		LPCookieManager.getInstance().clearCookiesFromClientsAndPref();	
		
		// back - need to restore auth from persist
		new LPAsyncTask<Void,Void,Integer>(null){
			@Override
			protected Integer doInBackground(Void... params){
				ChocoApplication.getInstance().getAccountService().authUser(null, null);
				CookieManager.getInstance().setupCookieFromPersistStorage();
				ChocoApplication.getInstance().getAccountService().initUser(true);
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer result) {				
				super.onPostExecute(result);				
			}
			
		}.executeInThreadPool();
		
	}
	
	
}
