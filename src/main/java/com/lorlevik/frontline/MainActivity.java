/*
 * Hosts the main screen: a bottom navigation bar switches among three fragments that share one
 * container and are shown or hidden rather than replaced. onCreate sends an unverified user to the
 * login screen, configures customer events, resumes downloads when online, lifts the scan button
 * above the navigation bar, and then either creates and adds all three fragments hidden or finds
 * them again by tag after recreation. showFragment swaps visibility and tracks the visible
 * fragment in currentFragmentTag. onSaveInstanceState stores that tag along with the title and
 * scan-button visibility, and onCreate reads them back.
 */
package com.lorlevik.frontline;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorlevik.analytics_sdk.AnalyticsMessenger;
import com.lorlevik.frontline.core.FrontlineActivity;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.IntentFactory;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.ConfigService;
import com.lorlevik.frontline.service.DeepLinkService;
import com.lorlevik.frontline.service.HeaderProvider;
import com.lorlevik.frontline.service.ProcedureService;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.frontline.ui.core.FrontlineAlertDialog;
import com.lorlevik.frontline.ui.library.LibraryFragment;
import com.lorlevik.frontline.ui.myprocedures.MyProceduresFragment;
import com.lorlevik.frontline.ui.settings.SettingsFragment;
import com.lorlevik.vuforia.customerEvents.CustomerEventService;
import com.lorlevik.vuforia.dpuc.customerEvents.CustomerEventsHelper;

import java.util.Objects;

public class MainActivity extends FrontlineActivity{

	private static final FrontlineLogger log = new FrontlineLogger(MainActivity.class);

	private BottomNavigationView navView;
	private FloatingActionButton scanButton;
	private LibraryFragment libraryFragment;
	private Fragment myProceduresFragment;
	private Fragment settingsFragment;
	private TextView titleView;
	private String currentFragmentTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Returns before any view lookup, so no field is set when redirecting to login.
		if (!UserInfoService.getInstance().initAndVerifyLoginState()){
			Intent intent = IntentFactory.createLoginActivityIntent(this);
			startActivity(intent);
			finish();
			return;
		}

		configureCustomerEventsService();

		if (FrontlineApplication.isNetworkAvailable()) {
			FrontlineApplication.resumeProcedureDownload();
		}

		navView = findViewById(R.id.nav_view);
		progressSpinner = findViewById(R.id.progressSpinner);
		titleView = findViewById(R.id.titleView);
		progressBarTextView = findViewById(R.id.progressBarTextView);

		if (!FrontlineUtils.isTabletDevice(getResources()) && !FrontlineUtils.isOnHeadMountedTabletDevice()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		scanButton = findViewById(R.id.scanButton);
		// Looks up the navigation bar height by resource name at runtime; if the name is not found
		// the id is 0, the height stays 0 and the margin is unchanged. Example: a 168 px bar adds
		// 168 px to the button's bottom margin.
		int resourceId = getResources().getIdentifier("design_bottom_navigation_height",
				"dimen", getPackageName());
		int bottomNavigationViewHeight = 0;

		if (resourceId > 0) {
			bottomNavigationViewHeight = getResources().getDimensionPixelSize(resourceId);
		}

		// The cast requires the scan button's parent to be a CoordinatorLayout.
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) scanButton.getLayoutParams();
		layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin,
				layoutParams.bottomMargin + bottomNavigationViewHeight);
		scanButton.setLayoutParams(layoutParams);
		scanButton.setOnClickListener(__ -> startActivity(new Intent(this, ScannerActivity.class)));

		// After recreation the fragment manager has already restored the fragments, so they are
		// found by their class-name tags instead of being created twice. The title is hidden only
		// when the library fragment was current.
		if (savedInstanceState != null) {
			libraryFragment = (LibraryFragment) getFragmentByTagName(LibraryFragment.class.getName());
			myProceduresFragment = getFragmentByTagName(MyProceduresFragment.class.getName());
			settingsFragment = getFragmentByTagName(SettingsFragment.class.getName());
			currentFragmentTag = savedInstanceState.getString("currentFragmentTag");
			scanButton.setVisibility(savedInstanceState.getInt("scanButtonVisibility"));
			setTitleText(savedInstanceState.getString("title"), !LibraryFragment.class.getName().equals(currentFragmentTag));
		} else {
			// First creation: all three fragments are added hidden under class-name tags.
			// selectMenuItem then shows the first item's fragment, and any deep link captured
			// before login is offered once.
			libraryFragment = new LibraryFragment();
			myProceduresFragment = new MyProceduresFragment();
			settingsFragment = new SettingsFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_view, myProceduresFragment, MyProceduresFragment.class.getName())
					.add(R.id.content_view, libraryFragment, LibraryFragment.class.getName())
					.add(R.id.content_view, settingsFragment, SettingsFragment.class.getName())
					.hide(myProceduresFragment)
					.hide(libraryFragment)
					.hide(settingsFragment)
					.commit();

			selectMenuItem(navView.getMenu().getItem(0));
			showProcedureFoundDialog(DeepLinkService.getInstance().getUrlToProcessAfterLogin());
		}

		// selectMenuItem checks the item itself, so the listener returns false.
		navView.setOnNavigationItemSelectedListener(item -> {
			selectMenuItem(item);
			return false;
		});

		log.d("onCreate() complete.");
	}

	private void configureCustomerEventsService() {
		// The analytics correlation id is reused when present; otherwise a fresh unique id is
		// generated.
		String correlationId = AnalyticsMessenger.getCorrelationUUID();
		CustomerEventsHelper.configureService(this,
				correlationId == null ? CustomerEventService.newUniqueId() : correlationId,
				ConfigService.getInstance().getHostName(),
				UserInfoService.getInstance().getLoggedInUserId(),
				HeaderProvider.getInstance(),
				new ProcedureService.ConsumerEventsErrorCallback());
	}

	/**
	 * The scan button is hidden first and shown again only for the library and my-procedures tabs,
	 * so settings leaves it hidden. Titles are hidden for the library tab.
	 */
	private void selectMenuItem(MenuItem item) {
		item.setChecked(true);
		scanButton.setVisibility(View.GONE);

		boolean shouldShowTitles = item.getItemId() != R.id.navigation_library_menu;
		setTitleText(item.getTitle().toString(), shouldShowTitles);

		switch (item.getItemId()) {
			case R.id.navigation_library_menu:
				// A change of organization forces the library to reload its data and filters
				// before it is shown.
				if (UserInfoService.getInstance().hasUserChangedOrgs()){
					//if user changes orgs then we need to trigger an update and filter update
					libraryFragment.callResourceData(true, true);
				}
				showFragment(libraryFragment);
				scanButton.setVisibility(View.VISIBLE);
				break;
			case R.id.navigation_my_procedures_menu:
				showFragment(myProceduresFragment);
				scanButton.setVisibility(View.VISIBLE);
				break;
			case R.id.navigation_settings_menu:
				showFragment(settingsFragment);
				break;
		}
	}

	private void setTitleText(String titleText, boolean shouldShowTitle) {
		titleView.setVisibility(shouldShowTitle ? View.VISIBLE : View.GONE);
		titleView.setText(titleText);
	}


	/**
	 * Selects the menu item at index 1 through the same path as a tap; the switch then picks the
	 * fragment by the item's id.
	 */
	public void showLibraryFragment() {
		MenuItem item = navView.getMenu().getItem(1);
		selectMenuItem(item);
	}

	/**
	 * Selecting the tab that is already current is a no-op.
	 */
	protected void showFragment(Fragment fragmentToShow) {
		if (Objects.equals(currentFragmentTag, fragmentToShow.getTag())) {
			return;
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// When no fragment is found for the current tag, only the show step runs.
		Fragment currentFragment = getFragmentByTagName(currentFragmentTag);
		if (currentFragment != null) {
			transaction.hide(currentFragment);
		}

		transaction.show(fragmentToShow);
		transaction.commit();

		// Runs the commit right away so the swap is applied before currentFragmentTag is updated.
		getSupportFragmentManager().executePendingTransactions();

		currentFragmentTag = fragmentToShow.getTag();
	}

	private Fragment getFragmentByTagName(String tagName) {
		return getSupportFragmentManager().findFragmentByTag(tagName);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keys must match the ones read in onCreate's restore branch.
		outState.putString("currentFragmentTag", currentFragmentTag);
		outState.putString("title", titleView.getText().toString());
		outState.putInt("scanButtonVisibility", scanButton.getVisibility());
		super.onSaveInstanceState(outState);
	}

	public void showStoragePermissionDeniedUI() {
		// Built on the UI thread; pressing OK closes this activity.
		runOnUiThread(() -> {
			AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
				.setTitle(FrontlineUtils.getString(this, R.string.warning))
				.setMessage(FrontlineUtils.getString(this, R.string.storage_permission_error_message_for_using_custom_config_files))
				.setPositiveButton(FrontlineUtils.getString(MainActivity.this, R.string.ok), (dialog, which) -> MainActivity.this.finish()).create();
			FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(alertDialog);
			alertDialog.show();
		});
	}

	private void showProcedureFoundDialog(String deepLinkUrl) {
		// A null or empty URL shows no dialog.
		if (deepLinkUrl != null && !deepLinkUrl.isEmpty()) {
			ProcedureFoundDialogFactory.getInstance().showProcedureFoundDialog(this, deepLinkUrl, AnalyticsService.ProcedureNavigationOrigin.DeepLink, null);
		}
	}
}
