/*
 * Gives every subclass screen an offline banner and a tinted status bar. setContentView wraps the
 * subclass layout in a RelativeLayout root. The Snackbar anchors to that root, and the root gets
 * bottom padding while the banner shows. Between onResume and onPause the activity is a listener
 * on the app-wide connectivity receiver, whose onConnected and onDisconnected callbacks hide or
 * show the banner. A loading dialog is created on first request and dismissed in onDestroy.
 */
package com.elvinor.wyscoutsocial.activities;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.receivers.ConnectivityReceiver;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.views.LoadingDialog;

public class OfflineAwareActivity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityListener  {

	private LoadingDialog progressDialog;
	/**
	 * Assigned only in setContentView(int). Until then it is null, and both banner methods do
	 * nothing.
	 */
	private ViewGroup rootLayout;
	/**
	 * Created on the first show and reused afterwards, so repeated disconnects show the same
	 * Snackbar.
	 */
	private Snackbar offlineSnackbar;
	
	private void createOfflineSnackbar(View mainLayout) {
		
		if (offlineSnackbar == null) {
			// LENGTH_INDEFINITE keeps the banner up until hideOfflineBanner dismisses it.
			offlineSnackbar = Snackbar.make(mainLayout, getResources().getText(R.string.offline), Snackbar.LENGTH_INDEFINITE);
		}
	}

	private void showOfflineBanner() {

		if(rootLayout != null) {
			
			if (offlineSnackbar == null) {
				createOfflineSnackbar(rootLayout);
			}
			offlineSnackbar.show();
			
			if (rootLayout != null) {
				// Bottom padding of 47dp, converted to pixels by AppUtils.dpToPx, keeps the end of
				// the content from sitting under the Snackbar.
				rootLayout.setPadding(0, 0, 0, (int)AppUtils.dpToPx(this, 47));
			}
		}
	}
	
	public void showToast(final String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Created on first call. SettingsActivity.logout reaches this dialog through the
	 * OfflineAwareActivity type to dismiss it.
	 */
	public LoadingDialog getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this, false);
		}
		return progressDialog;
	}
	
	@Override
	public void onConnected() {
		hideOfflineBanner();
	}

	@Override
	public void onDisconnected() {
		showOfflineBanner();
	}
	
	protected void hideOfflineBanner() {
		
		if (rootLayout != null) {
			// Undoes the padding added by showOfflineBanner.
			rootLayout.setPadding(0, 0, 0, 0);
		}
		
		if (offlineSnackbar != null) {
			offlineSnackbar.dismiss();
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Window.setStatusBarColor needs API 21, so older devices keep the theme's status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			Window window = getWindow();
			// draw the system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// finally change the color
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		}
	}

	@Override
	public void onDestroy() {

        // Dismissed before super.onDestroy so the dialog window is not left attached to a
        // destroyed activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Mirrors onResume, so the shared receiver notifies this activity only while it is in the
		// foreground.
		NoiseFeedApplication.getConnectivityReceiver().removeListener(this);
		this.unregisterReceiver(NoiseFeedApplication.getConnectivityReceiver());
	}
	
	@Override
	public void onResume() {
		super.onResume();

		NoiseFeedApplication.getConnectivityReceiver().addListener(this);
		this.registerReceiver(NoiseFeedApplication.getConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void setContentView(int layoutResID) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A new root is built on each call. The content is inflated against it for layout params,
		// with attach false, and then added explicitly.
		rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));
		
		View contentView = inflater.inflate(layoutResID, rootLayout, false);

		rootLayout.addView(contentView);
		
		super.setContentView(rootLayout);
	}
}
