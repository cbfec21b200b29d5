/*
 * Login step where the user picks a server region, may edit the server address and XSI actions
 * path, and enters a phone number and enterprise email. onViewCreated fills the fields from the
 * region list and saved preferences and hides the phone and email fields by mode; each text
 * watcher recomputes whether Continue is enabled. The selected region travels from the spinner to
 * the Continue handler as the address field's tag. Continue checks that the server is reachable,
 * saves all values to AppPreferences and reports to the host activity whether the address or email
 * was edited.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.belrito.android.common.account.LoginMenu;
import com.belrito.android.common.adapters.RegionAdapter;
import com.belrito.android.common.callfeatures.PhoneIdentity;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.welmelin.android.common.display.CommonUtils;

import java.util.List;

import uk.co.hihi.connect.R;

public class LoginServerNumberFragment extends Fragment {

    private static final String TAG = LoginServerNumberFragment.class.getSimpleName();

    private EditText serverAddressField;
    private EditText phoneNumberField;
    private EditText enterpriseEmailField;
    private Button continueButton;
    /**
     * Becomes true when the address or email is edited to differ from its saved value, ignoring
     * case; nothing in this fragment sets it back to false.
     */
    private boolean serverChanged;

    /**
     * The host activity must implement this; Continue casts the activity to it.
     */
    public interface ServerChangeListener {
        void onServerChanged(boolean serverChanged);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.login_server_number_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Phone-only mode, when calls are not supported, hides the phone field; ssoMode, true when
        // isUserDefinedSso is false, hides the email field. updateContinueButton recomputes both
        // flags the same way.
        boolean phoneOnlyMode = !CommonUtils.isCallSupported(getActivity());
        boolean ssoMode = !CommonUtils.isUserDefinedSso(getActivity());

        // Get XSI values
        final Spinner spinner = (Spinner) view.findViewById(R.id.region_selector);
        final List<PhoneIdentity> protoList = LoginMenu.getMenuItems();
        final RegionAdapter adapter = new RegionAdapter(getActivity(), protoList);
        spinner.setAdapter(adapter);
        String xsiUrl = AppPreferences.getXsiUrl();
        String xsiActionsPath = AppPreferences.resolveActionsPath();


        // Built only to look up the spinner position of the saved setup: phoneNumber holds the XSI
        // URL and extension holds the actions path, the same mapping the region entries use below.
        PhoneIdentity currentRegion = new PhoneIdentity();
        currentRegion.setPhoneNumber(xsiUrl);
        currentRegion.setExtension(xsiActionsPath);

        serverAddressField = (EditText) view.findViewById(R.id.login_server_address);
        final EditText xsiActionsPathField = (EditText) view.findViewById(R.id.login_xsi_actions_path);
        phoneNumberField = (EditText) view.findViewById(R.id.login_phone_number);
        enterpriseEmailField = (EditText) view.findViewById(R.id.login_enterprise_email);
        continueButton = (Button) view.findViewById(R.id.login_continue);
        final TextView enterNumberTooltip = (TextView) view.findViewById(R.id.login_enter_number_tooltip);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PhoneIdentity region = adapter.getRegion(position);
                // The tag carries the chosen region to the Continue handler.
                serverAddressField.setTag(region);
                serverAddressField.setText(region.getPhoneNumber());
                xsiActionsPathField.setText(region.getExtension());
                // Only regions from the directory let the user edit the address and actions path;
                // other regions hide them.
                if (region.isFromDirectory()) {
                    serverAddressField.setVisibility(View.VISIBLE);
                    xsiActionsPathField.setVisibility(View.VISIBLE);
                } else {
                    serverAddressField.setVisibility(View.GONE);
                    xsiActionsPathField.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });

        // With several regions the spinner is shown and set to the saved one; with exactly one it
        // is hidden and the fields are filled directly. With none, no tag is set, so Continue does
        // nothing.
        if (protoList.size() > 1) {
            spinner.setVisibility(View.VISIBLE);
            spinner.setSelection(adapter.getPosition(currentRegion)); // set to current region by default
        } else if (protoList.size() == 1) {
            spinner.setVisibility(View.GONE);
            PhoneIdentity region = protoList.get(0);
            serverAddressField.setTag(region);
            serverAddressField.setText(region.getPhoneNumber());
            xsiActionsPathField.setText(region.getExtension());
        }

        // Hide the server fields if the only region is not user-defined, else show the saved values
        if (protoList.size() == 1 && !protoList.get(0).isFromDirectory()) {
            serverAddressField.setVisibility(View.GONE);
            xsiActionsPathField.setVisibility(View.GONE);
        }
        else {
            serverAddressField.setVisibility(View.VISIBLE);
            String otherRegion = AppPreferences.getXsiUrl();
            if (!TextUtils.isEmpty(otherRegion)) {
                serverAddressField.setText(otherRegion);
                xsiActionsPathField.setText(xsiActionsPath);
            }
            serverAddressField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Compared without case, so changing ABC to abc does not count as an edit.
                    if (!otherRegion.equalsIgnoreCase(serverAddressField.getText().toString())) {
                        serverChanged = true;
                    }
                    updateContinueButton();
                }
            });
        }

        if (phoneOnlyMode) {
            phoneNumberField.setVisibility(View.GONE);
            enterNumberTooltip.setVisibility(View.GONE);
        } else {
            String phoneNumber = AppPreferences.getOwnPhoneNumber();
            phoneNumberField.setText(phoneNumber);

            phoneNumberField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The hint is shown whenever the phone field is empty, including after the
                    // user deletes its text.
                    if (s.length() == 0) {
                        enterNumberTooltip.setVisibility(View.VISIBLE);
                    } else {
                        enterNumberTooltip.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateContinueButton();
                }

            });

            if (TextUtils.isEmpty(phoneNumber)) {
                enterNumberTooltip.setVisibility(View.VISIBLE);
            } else {
                enterNumberTooltip.setVisibility(View.GONE);
            }
        }

        if (ssoMode) {
            enterpriseEmailField.setVisibility(View.GONE);
        } else {
            String email = AppPreferences.getEnterpriseEmail();
            enterpriseEmailField.setText(email);

            enterpriseEmailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // The saved email is read again on every edit and compared without case.
                    if (!AppPreferences.getEnterpriseEmail().equalsIgnoreCase(enterpriseEmailField.getText().toString())) {
                        serverChanged = true;
                    }
                    updateContinueButton();
                }
            });
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneIdentity region = (PhoneIdentity) serverAddressField.getTag();
                // No tag means no region was ever chosen, so the tap is ignored.
                if (region == null) {
                    return;
                }
                String serverAddress = region.getPhoneNumber();
                String xsiActionsPath = region.getExtension();
                // Directory regions take the typed address and path; other regions use their
                // preset values.
                if (region.isFromDirectory()) {
                    serverAddress = serverAddressField.getText().toString();
                    xsiActionsPath = xsiActionsPathField.getText().toString();
                }

                serverAddress = serverAddress.trim();
                // An unreachable address only shows a toast; nothing is saved and the host is not
                // notified.
                final boolean isServerReachable = XsiClient.isServerReachable(serverAddress);
                if(!isServerReachable){
                    Toast.makeText(getActivity(), R.string.invalidcontactname, Toast.LENGTH_SHORT).show();
                }
                else {
                    // All five values are saved before the host is told, so its callback reads the
                    // new settings.
                    AppPreferences.setXsiUrl(serverAddress);
                    AppPreferences.setXsiActionsPath(xsiActionsPath);
                    AppPreferences.setXsiDomain(region.getSipUri());
                    AppPreferences.setOwnPhoneNumber(phoneNumberField.getText().toString().trim());
                    AppPreferences.setEnterpriseEmail(enterpriseEmailField.getText().toString().trim());

                    CommonUtils.hideSoftKeyboard(getActivity(), continueButton);
                    Activity activity = getActivity();
                    // The cast on the next line throws ClassCastException if the host activity
                    // does not implement ServerChangeListener.
                    Logger2.debug(TAG, "Calling onServerChanged(" + serverChanged + ")");
                    ((ServerChangeListener) activity).onServerChanged(serverChanged);
                }
            }
        });

        updateContinueButton();
    }

    @Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, which on first display comes after onViewCreated has built the
		// region list.
		LoginMenu.updateUserDefined();
	}

	/**
	 * Enables Continue only when every shown field is filled: phone number (not trimmed), email
	 * (trimmed) and server address. For example, in phone-only and SSO mode, a non-empty address
	 * alone enables it; with the phone field shown and empty, it stays disabled.
	 */
	private void updateContinueButton() {
        boolean phoneOnlyMode = !CommonUtils.isCallSupported(getActivity());
        boolean ssoMode = !CommonUtils.isUserDefinedSso(getActivity());
        boolean enabled;
        
        enabled = (phoneOnlyMode || !TextUtils.isEmpty(phoneNumberField.getText().toString())) // if the phone number field is shown, it is not empty
                && (ssoMode || !TextUtils.isEmpty(enterpriseEmailField.getText().toString().trim())) // if the email field is shown, it is not empty
                && !TextUtils.isEmpty(serverAddressField.getText().toString()); // server address is not empty

        continueButton.setEnabled(enabled);
    }
}
