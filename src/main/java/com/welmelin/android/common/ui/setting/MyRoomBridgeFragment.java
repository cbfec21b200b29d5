/*
 * Shows the My Room bridge's dial-in number, conference id and two PINs as editable rows, filled
 * from the application's stored bridge data each time the screen starts. Each row's summary serves
 * as its edit buffer: onPreferenceChange copies a new value into the summary. saveMyRoomBridgeData
 * then compares the four summaries with the stored data and sends one update when any differ. The
 * preference fields are set in onViewCreated and used in onStart, so that order is required. When
 * the account uses XMPP presence or the license allows UVS calling, the rows are disabled instead
 * of listening for changes.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.View;

import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.preference.EditTextPreference;
import com.belrito.android.xsilibrary.address.BridgeData;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * This screen is shown for My Room Bridge when
 * the user wants to change conference details.
 */
public final class MyRoomBridgeFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{
    /**
     * Set in onViewCreated from keys in my_room_bridge_settings; the casts require those rows to
     * be the custom EditTextPreference type.
     */
    private EditTextPreference dialPref;
    private EditTextPreference confIdPref;
    private EditTextPreference moderatorPinPref;
    private EditTextPreference securityPinPref;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        addPreferencesFromResource(R.xml.my_room_bridge_settings);
        dialPref = (EditTextPreference)findPreference("dial");
        confIdPref = (EditTextPreference)findPreference("conf_id");
        moderatorPinPref = (EditTextPreference)findPreference("moderator_pin");
        securityPinPref = (EditTextPreference)findPreference("security_pin");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ClientCommonApplication.getInstance().getScreenStateManager().onScreenResumed();
    }

    @Override
    public void onStop()
    {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.onActivityStateChanged();
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        final ClientCommonApplication application = ClientCommonApplication.getInstance();

        // Either condition alone makes all four rows read-only.
        boolean readOnly = application.getUserConfig().isXmppPresence() || LicenseManager.getInstance().isUvsCallingAllowed();

        if (readOnly)
        {
            dialPref.setEnabled(false);
            confIdPref.setEnabled(false);
            moderatorPinPref.setEnabled(false);
            securityPinPref.setEnabled(false);
        }
        else
        {
            // Listeners are attached only in the editable case, so read-only rows never update
            // their summaries through onPreferenceChange.
            dialPref.setOnPreferenceChangeListener(this);
            confIdPref.setOnPreferenceChangeListener(this);
            moderatorPinPref.setOnPreferenceChangeListener(this);
            securityPinPref.setOnPreferenceChangeListener(this);
        }

        BridgeData bridgeData = application.getMyRoomDataManager().getMyRoomBridgeData();

        // With no bridge data the rows keep whatever summaries and text they already had.
        if (bridgeData == null)
        {
            return;
        }
        

        String telephone = "";
        // The preferred number wins, and an empty or null one falls back; for example a preferred
        // "" and a fallback "5550" give "5550".
        if (bridgeData.getDialIn() != null)
        {
            telephone = bridgeData.getDialIn().getPreferredNumber();
            if (TextUtils.isEmpty(telephone )) {
                 telephone = bridgeData.getDialIn().getFallbackNumber();
            }
        }
        
        // Update UI with values from the fetched bridge data
        dialPref.setSummary(telephone);
        // The summary is what the screen and saveMyRoomBridgeData read, and the text is what the
        // edit dialog starts with, so both are set.
        dialPref.setText(telephone);
        confIdPref.setSummary(bridgeData.getConferenceId());
        confIdPref.setText(bridgeData.getConferenceId());
        moderatorPinPref.setSummary(bridgeData.getModeratorPin());
        moderatorPinPref.setText(bridgeData.getModeratorPin());
        securityPinPref.setSummary(bridgeData.getSecurityPin());
        securityPinPref.setText(bridgeData.getSecurityPin());
    }

    public void saveMyRoomBridgeData()
    {

        boolean hasChanged = false;

        final ClientCommonApplication application = ClientCommonApplication.getInstance();

        // With XMPP presence enabled nothing is saved, whatever the summaries hold.
        if (!application.getUserConfig().isXmppPresence())
        {
            BridgeData myRoomBridgeData = application.getMyRoomDataManager().getMyRoomBridgeData();

            // Empty defaults mean that, with no stored bridge data, any non-empty summary counts
            // as a change.
            String dialNumber = "";
            String conferenceId = "";
            String moderatorPin = "";
            String securityPin = "";

            if (myRoomBridgeData != null)
            {
                if (myRoomBridgeData.getDialIn() != null)
                {
                    String telephone = myRoomBridgeData.getDialIn().getPreferredNumber();
                    if (TextUtils.isEmpty(telephone)) {
                         telephone = myRoomBridgeData.getDialIn().getFallbackNumber();
                    }
                    
                    dialNumber = telephone;
                }

                conferenceId = myRoomBridgeData.getConferenceId();
                moderatorPin = myRoomBridgeData.getModeratorPin();
                securityPin = myRoomBridgeData.getSecurityPin();
            }

            // Each changed summary replaces its stored value while unchanged ones keep it. For
            // example, if only the conference id summary went from "1234" to "5678", the update
            // sends "5678" along with the three stored values.
            if (!dialPref.getSummary().equals(dialNumber))
            {
                hasChanged = true;
                dialNumber = (String)dialPref.getSummary();
            }

            if (!confIdPref.getSummary().equals(conferenceId))
            {
                hasChanged = true;
                conferenceId = (String)confIdPref.getSummary();
            }

            if (!moderatorPinPref.getSummary().equals(moderatorPin))
            {
                hasChanged = true;
                moderatorPin = (String)moderatorPinPref.getSummary();
            }

            if (!securityPinPref.getSummary().equals(securityPin))
            {
                hasChanged = true;
                securityPin = (String)securityPinPref.getSummary();
            }

            if (hasChanged)
            {
                // All four values go in one call, including those that did not change.
                application.getMyRoomDataManager().updateMyRoomBridgeData(dialNumber, conferenceId, moderatorPin, securityPin);
            }
        }
    }

    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Returning true lets the preference keep the new value; the summary copy is what
        // saveMyRoomBridgeData later compares.
        preference.setSummary((CharSequence)newValue);
        return true;
    }

}
