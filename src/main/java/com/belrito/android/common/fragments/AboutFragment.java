package com.belrito.android.common.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.DeviceInfo;
import com.belrito.android.support.HtmlUtils;

import uk.co.hihi.connect.R;

public class AboutFragment extends FocusFragment implements View.OnClickListener {
    public static final String TAG = "AboutFragment";
    private Button infoButton;
    private Button privacyButton;
    private Button legalButton;
    private View infoView;
    private View webViewLayout;
    private WebView legalWebView;
    private TextView sendEmailView;
    private TextView versionNameView;
    private TextView buildNumberView;
    private TextView copyrightView;
    private View topDotLine;
    private View bottomDotLine;
    private Toolbar toolBar;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, null, false);
        return view;
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolBar = (Toolbar)view.findViewById(R.id.tool_bar);
        toolBar.setVisibility(View.VISIBLE);
        // about_header is used as a format string whose placeholder receives app_name, so the
        // title names the app.
        String about_head = String.format(getResources().getString(R.string.about_header), getResources().getString(R.string.app_name));
        toolBar.setTitle(about_head);
        // Runs before the navigation icon is set; it invalidates the activity's options menu and
        // prepares the toolbar's own menu.
        refreshFocus();

        toolBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation goes through the activity's onBackPressed, so the activity and
                // its back stack decide which screen shows next.
                getActivity().onBackPressed();
            }
        });
        toolBar = view.findViewById(R.id.tool_bar);

        infoButton  = (Button) view.findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        privacyButton = (Button) view.findViewById(R.id.privacy);
        privacyButton.setOnClickListener(this);
        legalButton = (Button) view.findViewById(R.id.legal);
        legalButton.setOnClickListener(this);

        infoView = view.findViewById(R.id.infoView);
        webViewLayout = view.findViewById(R.id.webViewLayout);
        sendEmailView = view.findViewById(R.id.sendEmail);
        sendEmailView.setOnClickListener(this);

        topDotLine = (View) view.findViewById(R.id.topDotLine);
        // The dotted lines are decoration only, so screen readers are told to skip them.
        ViewCompat.setImportantForAccessibility(topDotLine, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        bottomDotLine = (View) view.findViewById(R.id.bottomDotLine);
        ViewCompat.setImportantForAccessibility(bottomDotLine, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);


        versionNameView = (TextView) view.findViewById(R.id.version_name);
        versionNameView.setText(getVersionName());

        copyrightView = (TextView) view.findViewById(R.id.copyright);
        copyrightView.setText(getString(R.string.app_name_with_product_family_prefix) + "\n" +
                getString(R.string.app_copyright) + "\n" + getString(R.string.app_website));

        buildNumberView = (TextView) view.findViewById(R.id.build_number);
        buildNumberView.setText(DeviceInfo.getBuildNumber(getActivity()));

        legalWebView = (WebView) view.findViewById(R.id.legalWebView);
        // Wide viewport plus overview mode scales the page to fit the screen width; JavaScript and
        // zoom are switched off, so the bundled HTML is shown as a static page.
        legalWebView.getSettings().setUseWideViewPort(true);
        legalWebView.getSettings().setLoadWithOverviewMode(true);
        legalWebView.getSettings().setJavaScriptEnabled(false);
        legalWebView.getSettings().setBuiltInZoomControls(false);
        legalWebView.getSettings().setSupportZoom(false);
        // This is to make webview background transparent
        legalWebView.setBackgroundColor(Color.TRANSPARENT);

        // Show the privacy policy link if a URL is configured, otherwise hide this text view.
        TextView privacyTextView = (TextView) view.findViewById(R.id.privacy_text_view);
        // An empty resource hides the link. A non-empty one has every %lang% replaced by
        // language_code, so a value such as policy/%lang%/index with language code fr becomes
        // policy/fr/index.
        final String conditionsURI = getString(R.string.privacyPolicyURL);
        if (TextUtils.isEmpty(conditionsURI))
        {
            // No URL configured, hide this text view.
            privacyTextView.setVisibility(View.GONE);
        }
        else
        {
            privacyTextView.setVisibility(View.VISIBLE);
            final String conditionsURIWithLanguage = conditionsURI.replace("%lang%", getString(R.string.language_code));
            privacyTextView.setClickable(true);
            privacyTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Open the link in an external viewer
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(conditionsURIWithLanguage));
                    // startActivity throws ActivityNotFoundException when no installed app can
                    // open the link; the catch turns that case into a tap that does nothing.
                    try
                    {
                        startActivity(browserIntent);
                    }
                    catch (Exception e)
                    {
                        // Ignored if no activity can open the link.
                    }
                }
            });
        }

        // Goes through onClick with the info id. No button is selected yet, so the info branch
        // runs: it selects the info button and hides the WebView. Without this call the screen
        // would start with no tab selected.
        infoButton.performClick();

    }


    @Override
    protected final View getFocusView() {
        return null;
    }

    /**
     * Appends a device-type label in brackets to the base version, for example 3.2 on a tablet
     * becomes 3.2 (followed by the version_tablet text). The result is put into
     * pre_about_mgs_version as a format argument; if formatting throws, the unformatted resource
     * is returned.
     */
    private String getVersionName() {
        final String baseVersion = DeviceInfo.getVersionName(getActivity());

        String versionName = "";
        if(ClientCommonApplication.getInstance().isTablet())
        {
            versionName = baseVersion + " (" + getString(R.string.version_tablet) + ")" ;
        }
        else
        {
            versionName =  baseVersion + " (" + getString(R.string.version_mobile) + ")" ;
        }
        try
        {
            return getString(R.string.pre_about_mgs_version, versionName);
        }
        catch (Exception e)
        {
            return getString(R.string.pre_about_mgs_version);
        }
    }

    @Override
    public void onClick(View view) {

        // Each tab branch runs only when its button is not already selected, so a repeated tap
        // neither reloads the WebView nor changes visibility.
        switch (view.getId()) {
            case R.id.info:
                if (!infoButton.isSelected()) {
                    // Toggle
                    infoButton.setSelected(true);
                    privacyButton.setSelected(false);
                    legalButton.setSelected(false);
                    infoView.setVisibility(View.VISIBLE);
                    webViewLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.privacy:
                if (!privacyButton.isSelected()) {
                    // Toggle
                    legalWebView.loadDataWithBaseURL("file:///android_res/raw/", HtmlUtils.readRawResource(getActivity(), R.raw.license), "text/html", null, null);
                    infoButton.setSelected(false);
                    privacyButton.setSelected(true);
                    legalButton.setSelected(false);
                    infoView.setVisibility(View.GONE);
                    webViewLayout.setVisibility(View.VISIBLE);
                    sendEmailView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.legal:
                if (!legalButton.isSelected()) {
                    // Toggle
                    legalWebView.loadDataWithBaseURL("file:///android_res/raw/", HtmlUtils.readRawResource(getActivity(), R.raw.legal), "text/html", null, null);
                    infoButton.setSelected(false);
                    privacyButton.setSelected(false);
                    legalButton.setSelected(true);
                    infoView.setVisibility(View.GONE);
                    webViewLayout.setVisibility(View.VISIBLE);
                    // The email link belongs only to the privacy tab; the info tab leaves it in
                    // whatever state it was last given.
                    sendEmailView.setVisibility(View.GONE);
                }
                break;
            case R.id.sendEmail:
                // Mails the license text, the same content the privacy tab shows.
                sendLicenseEmail(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // toolBar is set only in onViewCreated, so the guard covers a resume that happens without
        // a created view.
        if(toolBar != null) {
            AccessibilityAnnouncer.announce(getActivity(), getView(), toolBar.getTitle());
        }
    }

    @Override
    public final void refreshFocus() {
        // The activity menu is invalidated only while the fragment is attached; the toolbar's own
        // menu is prepared directly because it is not the activity's action bar.
        if (!(getActivity() == null) && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (toolBar != null) {
            onPrepareOptionsMenu(toolBar.getMenu());
        }
    }

    /**
     * Reads the license HTML, flattens it to plain text with Html.fromHtml and hands it to
     * HtmlUtils.sendEmail with the subject "app name- license agreement". It is static so any
     * screen with a Context can call it.
     */
    public static void sendLicenseEmail(Context mContext) {
        String htmlStr = HtmlUtils.readRawResource(mContext, R.raw.license);
        HtmlUtils.sendEmail(mContext, mContext.getResources().getString(R.string.app_name) + "- " +
                mContext.getResources().getString(R.string.license_agreement), Html.fromHtml(htmlStr).toString());
    }
}
