/*
 * Handles the intents, clicks and connection-manager callbacks of the sign-in screen, with one
 * loggingIn flag kept in step with the progress bar and buttons by setLoggingIn. handleIntent runs
 * from both onCreate and onNewIntent, so a running instance also reacts to later logout, SSO or
 * edit-server intents. Credentials pass through AppPreferences: startLogin writes them there and,
 * when a token type is stored, swaps the password for a long-lived token on a worker thread before
 * calling the connection manager. Callbacks can arrive off the main thread, so those that touch
 * views post their work with runOnUiThread.
 */
package com.belrito.android.common.login;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ResourceConfig;
import com.belrito.android.common.listeners.LoginCallback;
import com.belrito.android.helpers.AppInfo;
import com.belrito.android.helpers.IntentFactory;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.e.JwtToken;
import com.belrito.android.xsilibrary.e.StoredCredentials;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.ui.setting.EditLoginInfoActivity;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;

import uk.co.hihi.connect.R;

/**
 * Sign-in screen. It takes the user name, password and remember-me choice (or an SSO provider),
 * hands them to the connection manager and follows its callbacks: on success it opens the main
 * screen, on failure it shows the message the login path reports. It also runs the logout that
 * the other screens ask for with ACTION_LOGOUT.
 */
public class LoginActivity extends AppCompatActivity implements LoginCallback, View.OnClickListener {

    public static final String ACTION_LOGIN = "com.belrito.android.common.login.LoginActivity.ACTION_LOGIN";
    public static final String ACTION_LOGOUT = "com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT";
    public static final String ACTION_SSO_LOGIN = "com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN";
    public static final String ACTION_SSO_LOGIN_FAILED = "com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED";
    // The trailing space is part of the action EditLoginInfoActivity sends.
    public static final String ACTION_EDIT_LOGIN_INFO = "com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO ";
    public static final String EXTRA_LOGOUT_REASON = "com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON";
    /**
     * Extra holding an ArrayList of StoredCredentials, read only for ACTION_EDIT_LOGIN_INFO and
     * shown in the provider spinner.
     */
    public static final String EXTRA_SSO_LIST = "com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST";
    /**
     * Boolean extra of ACTION_EDIT_LOGIN_INFO; when true the password field is emptied. It
     * defaults to false when absent.
     */
    public static final String EXTRA_HAS_SERVER_CHANGE = "com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE";
    /**
     * Extra holding the serialized SignInInfo of an SSO login; a missing value is reported as a
     * failed login.
     */
    public static final String EXTRA_SIGNIN_USER_INFO = "com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO";
    public static final String EXTRA_IS_TOKEN_ENCRYPTED = "com.belrito.android.common.login.LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED";

    private static final String TAG = Logger2.getTag(LoginActivity.class);
    /**
     * Lets onRequestPermissionsResult recognise the prompt started by onPermissionsRequired and
     * ignore other requests.
     */
    private static final int REQUEST_CALL_PERMISSIONS = 1;

    private ClientCommonApplication application;
    private EditText userField;
    private EditText passwordField;
    private CheckBox rememberMe;
    private TextView serverView;
    private TextView errorView;
    private ProgressBar progress;
    private Button signInButton;
    private Button ssoButton;
    private Spinner ssoProviders;
    /**
     * SSO providers in spinner order, so a spinner position indexes straight into this list.
     */
    private ArrayList<StoredCredentials> ssoList = new ArrayList<>();
    /**
     * Set by startLogin and logout, and cleared by the success, logout and failure paths. While it
     * is true, startLogin returns at once.
     */
    private boolean loggingIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.setScreenshotFlags(this);
        application = ClientCommonApplication.getInstance();
        setContentView(R.layout.login_layout);

        userField = (EditText) findViewById(R.id.login_username);
        passwordField = (EditText) findViewById(R.id.login_password);
        rememberMe = (CheckBox) findViewById(R.id.login_remember_me);
        serverView = (TextView) findViewById(R.id.login_server);
        errorView = (TextView) findViewById(R.id.login_error);
        progress = (ProgressBar) findViewById(R.id.login_progress);
        signInButton = (Button) findViewById(R.id.login_sign_in);
        ssoButton = (Button) findViewById(R.id.login_sso_sign_in);
        ssoProviders = (Spinner) findViewById(R.id.login_sso_provider);

        signInButton.setOnClickListener(this);
        ssoButton.setOnClickListener(this);
        findViewById(R.id.login_edit_server).setOnClickListener(this);

        rememberMe.setVisibility(ResourceConfig.enableRememberPasswordOption ? View.VISIBLE : View.GONE);
        rememberMe.setChecked(AppPreferences.isRememberPassword());
        String user = AppPreferences.getLastLoggedInUser();
        userField.setText(user);
        if (!TextUtils.isEmpty(user)) {
            // The password is pre-filled only for a known last user, and only when the account
            // helper returns one for that user and the stored remember-me choice.
            String password = application.getAccountHelper().getPassword(user, AppPreferences.isRememberPassword());
            if (password != null) {
                passwordField.setText(password);
            }
        }

        // Runs the same dispatch as onNewIntent, so the launching intent decides the first state
        // of the screen.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent rather than the one that first created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so a server changed in EditLoginInfoActivity shows when the
        // user comes back.
        serverView.setText(AppPreferences.resolveXsiUrl());
    }

    @Override
    protected void onDestroy() {
        application.getConnectionManager().removeConnectionListener(this);
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        Logger2.info(TAG, "[trace] handleIntent " + action);
        // Logout is checked before the licence and logged-in checks, so it runs even when those
        // checks would leave the screen.
        if (ACTION_LOGOUT.equals(action)) {
            logout();
            return;
        }
        // The licence agreement comes first; EulaActivity starts the login again once accepted.
        if (!AppPreferences.isAccepted()) {
            startActivity(IntentFactory.createActivityIntent(this, EulaActivity.class));
            finish();
            return;
        }
        // An existing session skips the form entirely, before any SSO or edit extras are read.
        if (application.isLoggedIn()) {
            openMainScreen();
            return;
        }
        if (ACTION_SSO_LOGIN.equals(action)) {
            SignInInfo info = (SignInInfo) intent.getSerializableExtra(EXTRA_SIGNIN_USER_INFO);
            if (info != null && info.hasCredentials()) {
                userField.setText(info.getUserId());
                // The SSO token is passed in the password's place and is never remembered.
                startLogin(info.getUserId(), info.getToken(), false);
            } else {
                showError(getString(R.string.login_failed));
            }
        } else if (ACTION_SSO_LOGIN_FAILED.equals(action)) {
            showError(getString(R.string.login_failed));
        } else if (ACTION_EDIT_LOGIN_INFO.equals(action)) {
            @SuppressWarnings("unchecked")
            ArrayList<StoredCredentials> list = (ArrayList<StoredCredentials>) intent.getSerializableExtra(EXTRA_SSO_LIST);
            setSsoList(list);
            // A new server invalidates the password that belonged to the old one.
            if (intent.getBooleanExtra(EXTRA_HAS_SERVER_CHANGE, false)) {
                passwordField.setText("");
            }
        }
    }

    private void setSsoList(ArrayList<StoredCredentials> list) {
        ssoList.clear();
        if (list != null) {
            ssoList.addAll(list);
        }
        ArrayList<String> names = new ArrayList<>();
        // Index of the last used provider, or 0 when none matches. For example, providers A, B, C
        // with last name B give 1; with duplicate names the last match wins.
        int selected = 0;
        for (StoredCredentials provider : ssoList) {
            if (provider.getUsername().equals(AppPreferences.getLastSsoIdpName())) {
                selected = names.size();
            }
            names.add(provider.getUsername());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ssoProviders.setAdapter(adapter);
        ssoProviders.setSelection(selected);
        // With no providers, both the spinner and the SSO button are hidden.
        int visibility = ssoList.isEmpty() ? View.GONE : View.VISIBLE;
        ssoProviders.setVisibility(visibility);
        ssoButton.setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login_sign_in) {
            String user = userField.getText().toString().trim();
            String password = passwordField.getText().toString();
            // The user name is trimmed but the password is not. An empty server URL is reported
            // with the same missing-settings message as empty fields.
            if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password) || TextUtils.isEmpty(AppPreferences.resolveXsiUrl())) {
                showError(getString(R.string.missing_xsi_settings));
                return;
            }
            startLogin(user, password, rememberMe.isChecked());
        } else if (id == R.id.login_sso_sign_in) {
            int position = ssoProviders.getSelectedItemPosition();
            // Guards against the spinner's invalid position of -1 and against an empty provider
            // list.
            if (position >= 0 && position < ssoList.size()) {
                StoredCredentials provider = ssoList.get(position);
                // Stored before the browser opens, so setSsoList preselects this provider next
                // time.
                AppPreferences.setLastSsoIdpName(provider.getUsername());
                // The provider calls back SsoDeepLinkActivity through <package>://authCallback.
                XsiClient.launchSsoBrowser(this, provider, getPackageName());
            }
        } else if (id == R.id.login_edit_server) {
            startActivity(IntentFactory.createActivityIntent(this, EditLoginInfoActivity.class));
        }
    }

    private void startLogin(final String user, final String password, boolean remember) {
        // Drops a second attempt while one is running, e.g. a double tap or an SSO intent arriving
        // mid-login.
        if (loggingIn) {
            return;
        }
        // Stored before either path starts, because login is called with nothing but this
        // callback.
        AppPreferences.setLastLoggedInUser(user);
        AppPreferences.setSessionPassword(password);
        AppPreferences.setRememberPassword(remember);
        setLoggingIn(true);
        // With no stored token type, the typed password is used as is and no token exchange
        // happens.
        if (!AppPreferences.hasLastTokenType()) {
            application.getConnectionManager().login(this);
            return;
        }
        // The server takes tokens: the password or the identity provider's token is exchanged for the
        // long-lived token, which the session sends as its password in the XSI layer's bearer mode.
        new Thread("LongLiveTokenThread") {
            @Override
            public void run() {
                // Starts as a fresh token, so when getLongLiveToken throws, the logged failure
                // still goes through the isValid check below.
                JwtToken token = new JwtToken();
                try {
                    token = XsiClient.getLongLiveToken(AppInfo.getUserAgent(LoginActivity.this),
                            AppPreferences.resolveXsiUrl(), user, password);
                } catch (XsiException e) {
                    Logger2.error(TAG, "long-lived token refused", e);
                }
                // An invalid or refused token ends the attempt with the wrong-credentials message.
                // onLoginFailed posts to the UI thread, so this worker may call it.
                if (!token.isValid()) {
                    onUnauthorised();
                    return;
                }
                // From here the session password holds the token, so finishAuthentication in
                // onLoggedIn stores the token, not the typed password.
                AppPreferences.setSessionPassword(token.getToken());
                AppPreferences.setLastTokenExpiration(token.getExpiry());
                // Called on the worker thread; the callbacks that follow post their view work to
                // the UI thread.
                application.getConnectionManager().login(LoginActivity.this);
            }
        }.start();
    }

    private void logout() {
        // Progress stays visible and the buttons stay disabled until onLoggedOut clears the busy
        // state.
        setLoggingIn(true);
        AppPreferences.clearRestoreInfo();
        application.logout(this);
    }

    private void setLoggingIn(boolean value) {
        loggingIn = value;
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
        signInButton.setEnabled(!value);
        ssoButton.setEnabled(!value);
        // The error is hidden only when a new attempt starts; clearing the flag leaves any shown
        // message in place.
        if (value) {
            errorView.setVisibility(View.GONE);
        }
    }

    private void showError(String message) {
        // Clears the busy state first, so the user can try again after any failure.
        setLoggingIn(false);
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
        ToastHelper.show(this, message);
    }

    private void openMainScreen() {
        Intent intent = IntentFactory.createActivityIntent(this, MainActivity.class);
        // finish removes the sign-in screen, so Back from the main screen does not return to it.
        startActivity(intent);
        finish();
    }

    @Override
    public void onLoggedIn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoggingIn(false);
                // Hands the user, the session password (the token in token mode) and the remember
                // choice to the account helper before leaving.
                application.getAccountHelper().finishAuthentication(AppPreferences.getLastLoggedInUser(),
                        AppPreferences.getSessionPassword(), AppPreferences.isRememberPassword());
                openMainScreen();
            }
        });
    }

    @Override
    public void onLoginFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(message);
            }
        });
    }

    @Override
    public void onUnauthorised() {
        // The message is looked up on the calling thread, which may be the token worker; the view
        // work happens in onLoginFailed on the UI thread.
        onLoginFailed(getString(R.string.login_failed_wrong_username_and_or_password));
    }

    @Override
    public void onLoggedOut() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoggingIn(false);
                // The session password is always dropped. The field and the stored passwords are
                // cleared only when remember-me is off.
                AppPreferences.setSessionPassword(null);
                if (!AppPreferences.isRememberPassword()) {
                    passwordField.setText("");
                    application.getAccountHelper().clearPasswords();
                }
            }
        });
    }

    /**
     * The login stops before connecting until the call permissions are granted; the session is
     * then established from onRequestPermissionsResult.
     */
    @Override
    public void onPermissionsRequired() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(LoginActivity.this, new String[] {
                        Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
                }, REQUEST_CALL_PERMISSIONS);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The session starts whatever the grant results are, so a denied permission does not stop
        // it here.
        if (requestCode == REQUEST_CALL_PERMISSIONS) {
            application.getConnectionManager().startSessionInBackground();
        }
    }

    @Override
    public void onOfflineLoginAvailable() {
        // loggingIn stays true, so progress keeps showing until a later callback such as
        // onLoggedIn or onLoginFailed clears it.
        application.getConnectionManager().startSessionInBackground();
    }

    @Override
    public void onFallbackRequired() {
        // Handled like an offline login: the session starts in the background and the busy state
        // is kept.
        application.getConnectionManager().startSessionInBackground();
    }
}
