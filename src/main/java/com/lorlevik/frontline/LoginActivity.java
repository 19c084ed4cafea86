/*
 * Runs the sign-in screen. onCreate shows the spinner, disables the buttons and starts a silent,
 * non-interactive sign-in. A button tap stores the chosen auth protocol and starts an interactive
 * sign-in: app-auth from the main button, or device code from the companion-app button on
 * head-mounted devices. The authentication service reports back through
 * initializeUserAccountSetup, which loads user info asynchronously, settles the organization on
 * the UI thread, then opens MainActivity or the org picker. Each failure path resets the selected
 * protocol to null, and the paths that finish sign-in re-enable the buttons.
 */
package com.lorlevik.frontline;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FLException;
import com.lorlevik.frontline.core.FrontlineActivity;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.IntentFactory;
import com.lorlevik.frontline.core.Organization;
import com.lorlevik.frontline.core.PermissionType;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.ConfigService;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.frontline.ui.core.FrontlineAlertDialog;
import com.lorlevik.frontline.ui.login.OrgListFragment;

import java.util.List;
import java.util.Objects;

public class LoginActivity extends FrontlineActivity{

	private static final FrontlineLogger log = new FrontlineLogger(LoginActivity.class);
	private TextView customTenantTextView;
	private Button logInButton;
	private Button signInCompanionAppButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(FrontlineUtils.isOnHeadMountedTabletDevice() ? R.layout.rw_activity_login : R.layout.activity_login);

		// The extra is compared as the string "true", and Objects.equals makes a missing extra
		// (null) simply skip the message.
		if (Objects.equals(getIntent().getStringExtra("show_access_denied_message"), "true")) {
			FrontlineUtils.showError(this, R.string.access_denied_title, R.string.access_denied_message);
		}

		progressSpinner = findViewById(R.id.progressSpinner);
		// Spinner on and buttons off (next lines) cover the silent sign-in started at the end of
		// onCreate; they are restored when that attempt reports back.
		displayProgressBar(true);

		String version = FrontlineUtils.getVersion();
		((TextView) findViewById(R.id.versionText)).setText(FrontlineUtils.getString(this, R.string.version, version));

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Phones are locked to portrait; tablets and head-mounted devices keep free rotation.
		if (!FrontlineUtils.isTabletDevice(getResources()) && !FrontlineUtils.isOnHeadMountedTabletDevice()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		logInButton = findViewById(R.id.button);
		// This runs before the companion button is looked up, which is fine because
		// changeLoginButtons skips a null companion button.
		changeLoginButtons(false);
		logInButton.setOnClickListener(__ -> initiateSignInFlow(AuthenticationServiceProvider.AuthProtocol.APP_AUTH));

		// The companion button is only looked up on head-mounted devices; elsewhere the field
		// stays null.
		if (FrontlineUtils.isOnHeadMountedTabletDevice()) {
			signInCompanionAppButton = findViewById(R.id.btn_sign_in_companion_app);
			signInCompanionAppButton.setOnClickListener(__ -> initiateSignInFlow(AuthenticationServiceProvider.AuthProtocol.DEVICE_CODE));
		}

		customTenantTextView = findViewById(R.id.customTenantTextView);

		// Silent attempt: interactive=false lets an existing session sign in without user input.
		initiateSignIn(false);
	}
	private void initiateSignInFlow(AuthenticationServiceProvider.AuthProtocol authProtocol) {
		// The protocol is stored before the network check, so it stays selected even when the
		// method returns early with the network error.
		AuthenticationServiceProvider.getInstance().setSelectedAuthProtocol(authProtocol, getApplicationContext());
		if (!FrontlineUtils.isNetworkAvailable()) {
			FrontlineUtils.showError(this, -1, R.string.network_currently_unavailable);
			return;
		}
		displayProgressBar(true);
		changeLoginButtons(false);
		initiateSignIn(true);
	}
	/**
	 * Passed as the callback to initiateLogIn. On initSuccess=false the protocol is cleared and
	 * the buttons come back so the user can retry.
	 */
	private void initializeUserAccountSetup(boolean initSuccess, boolean isSilentSignIn) {
		if (!initSuccess) {
			AuthenticationServiceProvider.getInstance().setSelectedAuthProtocol(null, FrontlineApplication.getContext());
			displayProgressBar(false);
			changeLoginButtons(true);
			log.log(Log.ERROR, "User account(s) are not available or mapped to this user");
			return;
		}

		// The continuation runs on the UI thread and only while the activity is not destroyed;
		// spinner and buttons are restored first, whatever the outcome.
		UserInfoService.getInstance().loadUserInfo().whenComplete((result, e) ->
				FrontlineUtils.runOnUiThreadIfNotDestroyed(LoginActivity.this, () -> {
					displayProgressBar(false);
					changeLoginButtons(true);

					if (e == null) {
						log.log(Log.INFO, "User successfully signed in the App");
						// Silent sign-ins send no sign-in analytics event, so restoring a session
						// does not count as a new sign-in.
						if (!isSilentSignIn) {
							AnalyticsService.getInstance().sendUserSignInEvent();
						}

						UserInfoService userInfoService = UserInfoService.getInstance();

						// Loads the remembered org id without a fetch, so getLoggedInUserOrgId may
						// already be set before the checks below.
						userInfoService.loadLastOrgIdNoFetch();
						List<Organization> organizations = userInfoService.getLoggedInUserOrgList();
						// Org cases: exactly one org is selected and the flow continues; no
						// remembered id with several orgs opens the picker and stays here; no orgs
						// stays on this screen. Example: three orgs with a remembered id go
						// straight on to MainActivity.
						if (organizations.size() == 1) {
							//on login -- if only one org just go directly to it
							userInfoService.setLoggedInUserOrgId(organizations.get(0).id);
						} else if (userInfoService.getLoggedInUserOrgId() == null
								&& organizations.size() > 1) {
							OrgListFragment.spawnOrgSelectionDialog(this, getLayoutInflater(), null);
							return;
						} else if (organizations.isEmpty()) {
							return;
						}

						// The incoming intent's data URI is passed on to MainActivity; finish()
						// then removes this screen from the back stack.
						Intent intent = IntentFactory.createNextActivityIntent(this, MainActivity.class, getIntent().getData());
						startActivity(intent);
						finish();
					} else {
						// On a failed user-info load the buttons are already re-enabled above, so
						// only the protocol is cleared.
						AuthenticationServiceProvider.getInstance().setSelectedAuthProtocol(null, FrontlineApplication.getContext());
						log.log(Log.ERROR, "User did not successfully signed in the App");
					}
				}));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Permission request was interrupted
		if (grantResults.length == 0){
			return;
		}

		// Any single denied permission closes the activity instead of continuing.
		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				finish();
				return;
			}
		}

		// Only the sign-in permission request retries the silent sign-in.
		if (requestCode == PermissionType.REQUEST_SIGNIN.requestCode){
			initiateSignIn(false);
		}
	}

	/**
	 * With no authentication service available, the UI is just returned to its idle state. Any
	 * exception clears the protocol, is logged, and ends in an error dialog.
	 */
	private void initiateSignIn(boolean interactive) {
		try {
			// Check to see that Frontline is able to initiate the login sequence
			AuthenticationServiceProvider.AuthenticationService authenticationService = AuthenticationServiceProvider.getInstance()
					.getAuthenticationService();
			if (authenticationService != null) {
				authenticationService.initiateLogIn(interactive, this::initializeUserAccountSetup, this);
			}
			else {
				displayProgressBar(false);
				changeLoginButtons(true);
			}
		} catch (Exception e) {
			AuthenticationServiceProvider.getInstance().setSelectedAuthProtocol(null, FrontlineApplication.getContext());
			log.log(Log.ERROR, e, "Unable to initiate sign in process");
			showError(e);
		}
	}

	private void showError(Exception e) {
		// A storage-read permission error gets the custom-config warning; every other exception
		// gets the generic unknown-error message.
		if (e instanceof FLException
			&& Objects.equals(((FLException)e).getErrorCode(), ErrorCode.STORAGE_READ_PERMISSION_ERROR)) {
			showError(R.string.warning, R.string.storage_permission_error_message_for_using_custom_config_files);
		} else {
			showError(R.string.error, R.string.unknown_error_message);
		}
	}

	private void showError(int titleId, int messageId) {
		// Posted with runOnUiThread so it may be called from any thread; pressing OK closes the
		// activity.
		runOnUiThread(() -> {
			AlertDialog dialog = new AlertDialog.Builder(this,  R.style.AppTheme_Dialog)
					.setTitle(FrontlineUtils.getString(this, titleId))
					.setMessage(FrontlineUtils.getString(this, messageId))
					.setPositiveButton(FrontlineUtils.getString(this, R.string.ok), (d, w) -> finish()).create();
			FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(dialog);
			dialog.show();
		});
	}

	private void changeLoginButtons(boolean isEnabled){
		logInButton.setEnabled(isEnabled);
		// The companion button only exists on head-mounted devices, hence the null check.
		if (signInCompanionAppButton != null) {
			signInCompanionAppButton.setEnabled(isEnabled);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on each resume so a tenant name changed elsewhere shows when returning here.
		displayCustomHostName();
	}

	public void displayCustomHostName() {
		String customHostName = ConfigService.getInstance().getCustomTenantName();
		// A null tenant name hides the label and clears its text.
		customTenantTextView.setVisibility((customHostName != null) ? View.VISIBLE : View.GONE);
		customTenantTextView.setText((customHostName != null) ? customHostName : "");
	}
}
