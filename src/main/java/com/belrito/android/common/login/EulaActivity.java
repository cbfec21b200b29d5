/*
 * Shows the license agreement and lets the user reach login only after accepting it. onCreate
 * hides the buttons and license icon behind a progress indicator. A background thread then waits
 * about a second and hands back to the UI thread, which loads the bundled license HTML, wires
 * clicks to this activity and reveals the controls. onClick sends each control to a confirmation
 * dialog or an email action. Only confirming acceptance records it in preferences and opens login;
 * confirming decline just closes the screen.
 */
package com.belrito.android.common.login;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.common.account.AccountHelper;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.fragments.AboutFragment;
import com.belrito.android.support.HtmlUtils;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class EulaActivity extends AppCompatActivity implements View.OnClickListener 	{

    private static final String tag = EulaActivity.class.getSimpleName();
	private WebView webView;
	private Button acceptButton;
	private Button rejectButton;
	private ImageView licenseImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		ClientCommonApplication.setScreenshotFlags(this);
		setContentView(R.layout.activity_eula);
		webView = (WebView) findViewById(R.id.eulaWebView);
		// Wide viewport with overview mode scales the license page to the screen width, while
		// scripts and zoom stay off so the page is static text.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDisplayZoomControls(false);
        // A transparent background lets the activity layout show behind the HTML.
        webView.setBackgroundColor(Color.TRANSPARENT);
        acceptButton = (Button) findViewById(R.id.eula_accept_button);
        rejectButton = (Button) findViewById(R.id.eula_reject_button);
		licenseImage = (ImageView) findViewById(R.id.email_license_imgview);
		// The controls stay hidden and have no listeners until the license has loaded, so nothing
		// can be accepted before the text is shown.
		acceptButton.setVisibility(View.GONE);
        rejectButton.setVisibility(View.GONE);
		licenseImage.setVisibility(View.GONE);
        ProgressActivity.showProgress(this);

		// The worker thread only delays. An interruption ends the sleep early and loading still
		// goes ahead, and all view work is posted back with runOnUiThread.
		Thread t = new Thread() {
            @Override
            public final void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {
                        // The raw-resource base URL lets relative references in the license HTML
                        // resolve against the app's raw resources; encoding and history URL are
                        // left null.
                        webView.loadDataWithBaseURL("file:///android_res/raw/", HtmlUtils.loadRawResource(EulaActivity.this, R.raw.license), "text/html", null, null);
                        acceptButton.setOnClickListener(EulaActivity.this);
                        rejectButton.setOnClickListener(EulaActivity.this);
                        licenseImage.setOnClickListener(EulaActivity.this);
                        acceptButton.setText(getString(R.string.eula_accept));
                        acceptButton.setVisibility(View.VISIBLE);
                        rejectButton.setText(getString(R.string.eula_decline));
                        rejectButton.setVisibility(View.VISIBLE);
                        licenseImage.setVisibility(View.VISIBLE);
                        TextView licenseView = (TextView) findViewById(R.id.license);
                        licenseView.setText(getString(R.string.license_agreement));
                        ProgressActivity.hideProgress(EulaActivity.this);
                    }
                });
            }
        };
        t.start();
	}

    @Override
    public void onDestroy() {
        acceptButton.setOnClickListener(null);
        rejectButton.setOnClickListener(null);
        super.onDestroy();
    }

    @Override
	public void onClick(View view) {
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(this);
        builder.setTitle((CharSequence) null);

		switch (view.getId())
		{
		case R.id.eula_accept_button:
		{
			builder.setMessage(getString(R.string.accept_content));
			builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int whichButton)
				{
					// Acceptance is stored before login starts, then this screen finishes so Back
					// does not return to the agreement.
					AppPreferences.setAccepted();
					AccountHelper.startLoginActivity(EulaActivity.this);
					dialog.dismiss();
					EulaActivity.this.finish();
				}
			});
			builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		}
		case R.id.eula_reject_button:
		{
			// The decline message takes the app name as its only format argument.
			builder.setMessage(String.format(getString(R.string.decline_content), getString(R.string.app_name)));
            // Reviewing only dismisses the dialog and leaves the agreement on screen with its
            // buttons active.
            builder.setPositiveButton(R.string.review_eula, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.decline_exit, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int whichButton)
				{
					// Exiting finishes without storing acceptance, so the agreement will be
					// required again.
					dialog.dismiss();
					EulaActivity.this.finish();
				}
			});
			builder.create().show();
			break;
		}
		case R.id.email_license_imgview:
			// The license icon skips any dialog and goes straight to emailing the license.
			AboutFragment.sendLicenseEmail(this);
			break;
		default:
			break;
		}
	}
}
