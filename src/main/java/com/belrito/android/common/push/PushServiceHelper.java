package com.belrito.android.common.push;

import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallAppearance;
import com.belrito.android.xsilibrary.core.CallForwarding;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.UserProfile;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Reads from the XSI server the services that keep calls reaching this user's number while the app
 * is signed out (BroadWorks Anywhere location, mobility, remote office), for the exit confirmation.
 */
public final class PushServiceHelper
{
    /** Feature code of Remote Office (FeatureCodes.nameForCode). */
    private static final int REMOTE_OFFICE = 205;

    private PushServiceHelper()
    {
    }

    private static XsiClient xsi()
    {
        return ClientCommonApplication.getInstance().getXsiManager();
    }

    /** The BroadWorks Anywhere location of the number. */
    public static CallAppearance fetchAnywhereAppearance(String phoneNumber) throws XsiException
    {
        return xsi().getDirectoryEntry(phoneNumber);
    }

    /** The BroadWorks Mobility identity of the number, or null when it has none. */
    public static MobileIdentity fetchMobilitySettings(String phoneNumber) throws XsiException
    {
        for (MobileIdentity identity : xsi().getMobileIdentities())
        {
            if (StringUtils.phoneNumbersMatch(identity.getPhoneNumber(), phoneNumber))
            {
                return identity;
            }
        }
        return null;
    }

    /** The call preferences (profile) of the number. */
    public static UserProfile fetchUserProfile(String phoneNumber) throws XsiException
    {
        return xsi().getCallPreferencesFor(phoneNumber);
    }

    /** The remote office forwarding. */
    public static CallForwarding fetchRemoteOffice(String phoneNumber) throws XsiException
    {
        return xsi().getServiceSettings(REMOTE_OFFICE);
    }
}
