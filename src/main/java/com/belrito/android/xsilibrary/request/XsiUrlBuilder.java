/*
 * Builds request URLs for an XSI-style REST interface from a server URL, a user id and an actions
 * path. The constructor normalizes these once into three bases: serverUrl cut at the actions
 * marker, actionsUrl ending after the actions path, and xsiUrl with the version resource added.
 * Most methods go through buildUrl, which joins xsiUrl, the user path resource, the encoded user
 * id and a service segment, and then append a resource name or query parameters. Search and call
 * values are encoded with URLEncoder, while the device-token and unavailable-codes URLs use
 * Uri.Builder. Path segments are string resources read from the Context on each call.
 */
package com.belrito.android.xsilibrary.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.FeatureCodes;
import com.belrito.android.xsilibrary.R;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.address.BridgeData;
import com.belrito.android.xsilibrary.model.Subscriber;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class XsiUrlBuilder {
    private static final String TAG = "d";

    /**
     * Full base of server root, actions path and version; stays null when serverUrl was null, and
     * every builder that starts from it then has a null base.
     */
    private String xsiUrl;
    /**
     * Server root with everything from the actions marker onward removed; used directly by the
     * subscriber and endpoint URLs.
     */
    private String serverUrl;
    private String userId;
    private Context context;
    /**
     * xsiUrl as it stood before the version was added, so it ends with the actions path.
     */
    private String actionsUrl;

    /**
     * A non-empty actionsPath is given a slash on each side, so "xsi" becomes "/xsi/"; the default
     * resource path is used as it stands.
     */
    public XsiUrlBuilder(Context context, String userId, String serverUrl, String actionsPath) {
        this.context = context;
        this.userId = userId;
        this.serverUrl = serverUrl;

        if (TextUtils.isEmpty(actionsPath)) {
            actionsPath = context.getString(R.string.default_actions_path);
        } else {
            if (!actionsPath.startsWith("/")) {
                actionsPath = "/" + actionsPath;
            }

            if (!actionsPath.endsWith("/")) {
                actionsPath += "/";
            }
        }

        //Cateches the case where the url entered already contains the actions path
        if (this.serverUrl != null && this.serverUrl.contains("/com.belrito.xsi-actions")) {
            // Keeps only the part before the marker, so a URL entered with the actions path and
            // version already in it is reduced to the bare root before they are added back.
            this.serverUrl = this.serverUrl.substring(0, this.serverUrl.indexOf("/com.belrito.xsi-actions"));
        }

        // This reads the trimmed field, so when the entered URL already holds the actions path it
        // is added only once below.
        xsiUrl = this.serverUrl;

        //Check for nulls
        if (xsiUrl != null) {
            // Removes a trailing "/user" (5 characters) so that buildUrl, which adds the user path
            // itself, does not repeat that segment.
            if (xsiUrl.endsWith("/user")) {
                xsiUrl = xsiUrl.substring(0, xsiUrl.length() - 5);
            }

            // A contains check rather than endsWith, so the actions path is added only when it
            // appears nowhere in the URL.
            if (!xsiUrl.contains(actionsPath)) {
                xsiUrl += actionsPath;
            }

            // Taken before the version is appended; withActionsPath and resolveActionsPath build
            // on this shorter base.
            actionsUrl = xsiUrl;

            String xsiVersion = context.getString(R.string.default_xsi_version);

            // The version is added once; a root that already ends with it is left unchanged.
            if (!xsiUrl.endsWith(xsiVersion)) {
                xsiUrl += xsiVersion;
            }
        }
    }

    /**
     * Drops the last character of actionsUrl, normally its trailing slash, and appends path:
     * ".../xsi/" with "/x" gives ".../xsi/x". Needs a non-null serverUrl at construction.
     */
    public final String withActionsPath(String path) {
        return actionsUrl.substring(0, actionsUrl.length() - 1) + path;
    }

    /**
     * Enterprise directory lookup by impId; "/i" is appended after the encoded value.
     */
    public final StringBuilder buildImpIdUrl(String impId) {
        return buildUrl(getDirectoriesPath()).append(DirectoryType.ENTERPRISE.getName()).append("?impId=").append(encodeUrlValue(impId)).append("/i");
    }

    /**
     * Uses the argument as the query value; the userId field still supplies the user segment
     * through buildUrl.
     */
    public final StringBuilder buildUserIdUrl(String userId) {
        return buildUrl(getDirectoriesPath()).append(DirectoryType.ENTERPRISE.getName()).append("?userId=").append(encodeUrlValue(userId));
    }

    public final StringBuilder buildNumberSearchUrl(String number, DirectoryType directoryType) {
        StringBuilder request = buildUrl(getDirectoriesPath());
        request.append(directoryType.getName());

        // isEqual is false, so the number is wrapped in wildcards, e.g. "5551234" becomes
        // "*5551234*".
        String encodedNumber = encodeSearchTerm(number, false);
        // Encoded numbers longer than 22 characters are cut to 21 and given a closing "*", so the
        // value sent is at most 22 characters.
        if (encodedNumber.length() > 22) {
            int end = 21;
            // Backs off when a '%' sits at index 20 or 19, so the cut never leaves a partial "%"
            // or "%2" escape; a '%' at 20 gives 20 characters plus "*".
            if (encodedNumber.charAt(end - 1) == '%') {
                end -= 1;
            } else if (encodedNumber.charAt(end - 2) == '%') {
                end -= 2;
            }
            encodedNumber = encodedNumber.substring(0, end) + "*";
        }

        request.append("?number=").append(encodedNumber);

        // Only the enterprise directory also matches extension and mobile number, joined with OR.
        if (directoryType == DirectoryType.ENTERPRISE) {
            // After the truncation above the value is at most 22 characters, so this holds for
            // every number.
            if (encodedNumber.length() <= 22) {
                request.append("&extension=").append(encodedNumber);
            }

            request.append("&mobileNo=").append(encodedNumber);
            request.append("&searchCriteriaModeOr=true");
        }

        return request;
    }

    /**
     * isExactSearch picks between one search term matched against several fields and a
     * first-name/last-name split; isEqual turns off the wildcard wrapping in encodeSearchTerm.
     */
    public final StringBuilder buildDirectorySearchUrl(String name, String sortColumn, boolean searchNumber, DirectoryType directoryType, boolean isExactSearch, boolean isEqual) {
        StringBuilder request = null;
        String encodedName;

        switch (directoryType) {
            case ENTERPRISE:
                if (isExactSearch) {
                    request = buildUrl(getDirectoriesPath());
                    request.append(DirectoryType.ENTERPRISE.getName());

                    // An empty name or a lone "*" leaves the URL with the directory name and no
                    // query at all.
                    if (!TextUtils.isEmpty(name) && !"*".equals(name)) {
                        encodedName = encodeSearchTerm(name, isEqual);
                        request.append("?name=").append(encodedName).append("/i");

                        // The caps apply to the encoded term, wildcards included; a long term
                        // still searches name, email and impId but skips number (over 25),
                        // extension (over 22) or mobile (over 30).
                        if (searchNumber && encodedName.length() <= 25) {
                            request.append("&number=").append(encodedName);
                        }

                        if (searchNumber && encodedName.length() <= 22) {
                            request.append("&extension=").append(encodedName);
                        }

                        if (searchNumber && encodedName.length() <= 30) {
                            request.append("&mobileNo=").append(encodedName);
                        }

                        request.append("&emailAddress=").append(encodedName).append("/i");
                        request.append("&impId=").append(encodedName).append("/i");

                        request.append("&searchCriteriaModeOr=true");

                        if (sortColumn != null) {
                            request.append("&sortColumn=").append(sortColumn);
                        }
                    }
                } else {
                    request = buildUrl(getDirectoriesPath());
                    request.append(DirectoryType.ENTERPRISE.getName());
                    String firstName, lastName;
                    // Splits at the first space: "Ann Lee" with isEqual false gives "*Ann*" and
                    // "*Lee*", and searchCriteriaModeOr=false makes both fields match.
                    int spaceIndex = name.indexOf(' ', 0);
                    if (spaceIndex != -1) {
                        firstName = encodeSearchTerm(name.substring(0, spaceIndex).trim(), isEqual);
                        lastName = encodeSearchTerm(name.substring(spaceIndex, name.length()).trim(), isEqual);

                        request.append("?firstName=").append(firstName).append("/i");
                        request.append("&lastName=").append(lastName).append("/i");
                        request.append("&searchCriteriaModeOr=false");
                    } else {
                        // A single word is tried as first name, last name and the contact fields,
                        // any of which may match.
                        if (!TextUtils.isEmpty(name) && !"*".equals(name)) {
                            encodedName = encodeSearchTerm(name, isEqual);
                            request.append("?firstName=").append(encodedName).append("/i");
                            request.append("&lastName=").append(encodedName).append("/i");

                            if (encodedName.length() <= 25) {
                                request.append("&number=").append(encodedName);
                            }

                            if (encodedName.length() <= 22) {
                                request.append("&extension=").append(encodedName);
                            }

                            if (encodedName.length() <= 30) {
                                request.append("&mobileNo=").append(encodedName);
                            }

                            request.append("&emailAddress=").append(encodedName).append("/i");
                            request.append("&impId=").append(encodedName).append("/i");

                            request.append("&searchCriteriaModeOr=true");
                        }
                    }
                }

                break;

            // Other directory types are searched only by name and number.
            default:
                request = buildUrl(getDirectoriesPath());
                request.append(directoryType.getName());

                if (!TextUtils.isEmpty(name) && !"*".equals(name)) {
                    encodedName = encodeSearchTerm(name, isEqual);
                    request.append("?name=").append(encodedName).append("/i");
                    request.append("&number=").append(encodedName);
                    request.append("&searchCriteriaModeOr=true");
                }
        }

        return request;
    }

    /**
     * With isEqual false, inner asterisks are removed and the term wrapped in new ones: "ab*c"
     * becomes "*abc*"; URLEncoder leaves '*' as it is and turns a space into '+'.
     */
    private static String encodeSearchTerm(String term, boolean isEqual) {
        if (isEqual) {
            return encodeUrlValue(term);
        }

        return encodeUrlValue("*" + term.replace("*", "") + "*");
    }

    /**
     * The calling and called party addresses are each encoded before they are added as query
     * values.
     */
    public final String buildImrnUrl(String imrnId, String conferenceUri) {
        StringBuilder result = buildUrl(context.getString(R.string.default_imrn_url));

        result.append("?callingPartyAddress=").append(encodeUrlValue(imrnId));
        result.append("&calledPartyAddress=").append(encodeUrlValue(conferenceUri));
        String conferenceId = null;
        String pinId = null;

        // Added only when a conference id is set
        if (!TextUtils.isEmpty(conferenceId)) {
            result.append("&conferenceId=").append(encodeUrlValue(conferenceId));

            // Added only when a pin is set
            if (!TextUtils.isEmpty(pinId)) {
                result.append("&pin=").append(encodeUrlValue(pinId));
            }
        }

        return result.toString();
    }

    public final String buildNewCallUrl(String destination, String roomId, String pin, boolean isImrnCall) {
        StringBuilder result = buildUrl(context.getString(R.string.default_newcall_url));

        result.append("?address=").append(encodeUrlValue(destination));

        // For an IMRN call the room id goes out as roomId and any pin is ignored; otherwise it is
        // sent as conferenceId with the pin only when one is given.
        if (!TextUtils.isEmpty(roomId)) {
            if (isImrnCall) {
                result.append("&roomId=").append(encodeUrlValue(roomId));
            } else {
                result.append("&conferenceId=").append(encodeUrlValue(roomId));

                if (!TextUtils.isEmpty(pin)) {
                    result.append("&pin=").append(encodeUrlValue(pin));
                }
            }
        }

        return result.toString();
    }

    public final String getDeviceUrl() {
        return buildUrl(context.getString(R.string.default_device_url)).toString();
    }

    /**
     * Uri.Builder encodes the query values itself, so they are not passed through encodeUrlValue
     * here, which would encode them twice.
     */
    public final String buildDeviceTokenUrl(String deviceName, String deviceLevel) {
        StringBuilder sb = buildUrl(context.getString(R.string.default_device_token_url));
        Uri.Builder builder = Uri.parse(sb.toString()).buildUpon();

        builder.appendQueryParameter("deviceName", deviceName);
        builder.appendQueryParameter("deviceLevel", deviceLevel);

        return builder.toString();
    }

    /**
     * Each service URL is the user base, the services segment and the service name, with no
     * trailing slash.
     */
    public final String getRemoteOfficeUrl() {
        return buildUrl(getServicesSegment()).append("RemoteOffice").toString();
    }

    public final String getBroadWorksMobilityUrl() {
        return buildUrl(getServicesSegment()).append("BroadWorksMobility").toString();
    }

    /**
     * Unlike withActionsPath, removes the last character only when it is a slash, so it also works
     * when actionsUrl does not end in one.
     */
    public final String resolveActionsPath(String path) {
        StringBuilder sb = new StringBuilder(actionsUrl);

        if (sb.toString().endsWith("/")) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.append(path).toString();
    }

    public final String getVoiceMessagingUrl() {
        return buildUrl(getServicesSegment()).append("VoiceMessaging").toString();
    }

    public final String getMessageSummaryUrl() {
        return buildUrl("/calls/MessageSummary").toString();
    }

    public final String getLogoutUrl() {
        return buildUrl("/j_logout").toString();
    }

    public final String getSimultaneousRingUrl() {
        return buildUrl(getServicesSegment()).append("SimultaneousRingPersonal").toString();
    }

    public final String getCallWaitingUrl() {
        return buildUrl(getServicesSegment()).append("CallWaiting").toString();
    }

    public final String getBroadWorksAnywhereUrl() {
        return buildUrl(getServicesSegment()).append("BroadWorksAnywhere").toString();
    }

    public final String getCallRecordingUrl() {
        return buildUrl(getServicesSegment()).append("CallRecording").toString();
    }

    public final String getServicesBaseUrl() {
        return buildUrl(getServicesSegment()).toString();
    }

    /**
     * The segment name comes from FeatureCodes for the given code.
     */
    public final String buildServiceUrl(int featureCode) {
        return buildUrl(getServicesSegment()).append(FeatureCodes.nameForCode(featureCode)).toString();
    }

    public final String getProfileUrl() {
        return buildUrl(context.getString(R.string.default_profile_url)).toString();
    }

    /**
     * The location id is appended as given, without encoding.
     */
    public final String buildLocationUrl(String locationId) {
        return buildLocationBuilder().append(locationId).toString();
    }

    public final String getBasicCallLogUrl() {
        return buildUrl(getBasicCallLogPath()).toString();
    }

    /**
     * isSelected chooses the enhanced log over the basic one; received is checked before missed,
     * and anything else is treated as placed, giving e.g. ".../received/" plus the call id.
     */
    public final String buildCallLogUrl(CallRecord callData) {
        StringBuilder result = buildUrl(callData.isSelected() ? getEnhancedCallLogPath() : getBasicCallLogPath());

        if (callData.isReceived()) {
            result.append("received");
        } else if (callData.isMissed()) {
            result.append("missed");
        } else {
            result.append("placed");
        }

        return result.append("/").append(callData.getCallId()).toString();
    }

    public final String getEnhancedCallLogUrl() {
        return buildUrl(getEnhancedCallLogPath()).toString();
    }

    /**
     * 64, 32 and 128 map to received, missed and placed; any other value returns the bare enhanced
     * call log URL.
     */
    public final String buildCallLogUrlByType(int type) {
        StringBuilder result = buildUrl(getEnhancedCallLogPath());

        if (64 == type) {
            result.append("received");
        } else if (32 == type) {
            result.append("missed");
        } else if (128 == type) {
            result.append("placed");
        }

        return result.toString();
    }

    public final String getLocationUrl() {
        return buildLocationBuilder().toString();
    }

    public final String buildLocationPathUrl(String path) {
        return buildLocationBuilder().append(path).toString();
    }

    /**
     * Starts from xsiUrl plus the group path, not the user path; appendPath encodes the group id,
     * while the fixed three segments are added already encoded.
     */
    public final String getUnavailableCodesUrl(UserProfileData userProfile) {

        Uri.Builder builder = Uri.parse(xsiUrl + context.getString(R.string.default_group_path)).buildUpon();

        builder.appendPath(userProfile.getGroupId());
        builder.appendEncodedPath("services/callcenter/unavailablecodes");

        // The service provider value is sent under a different parameter name for enterprise
        // profiles.
        if (userProfile.isEnterprise()) {
            builder.appendQueryParameter("enterpriseId", userProfile.getServiceProvider());
        } else {
            builder.appendQueryParameter("serviceproviderId", userProfile.getServiceProvider());
        }

        return builder.toString();
    }

    public final String getCallCenterUrl() {
        return buildUrl(getServicesSegment()).append("callcenter").toString();
    }

    /**
     * Built from xsiUrl with a callcenter segment instead of the user path.
     */
    public final String getCallCenterProfileUrl(String agentId) {
        return new StringBuilder(xsiUrl).append("/callcenter/").append(encodeUrlValue(agentId)).append("/profile").toString();
    }

    public final String getPersonalAssistantUrl() {
        return buildUrl(getServicesSegment()).append("personalassistant").toString();
    }

    public final String getMeetMeConferenceUrl() {
        return buildUrl(getServicesSegment()).append("meetmeconference").toString();
    }

    /**
     * Joined to serverUrl, the root without actions path or version, so the object's path alone
     * decides the rest of the URL.
     */
    public final String buildSubscriberUrl(Subscriber address) {
        return serverUrl + address.getPath();
    }

    public final String buildSubscriberConferenceUrl(Subscriber address) {
        return serverUrl + address.getPath() + "/conference";
    }

    public final String buildEndpointUrl(BridgeData endpoint) {
        return serverUrl + endpoint.getPath();
    }

    /**
     * Ends in "/Location/", so callers append a location id or a sub-path straight after it.
     */
    private StringBuilder buildLocationBuilder() {
        return buildUrl(getServicesSegment()).append("BroadWorksAnywhere").append("/Location/");
    }

    /**
     * Versions are listed from xsiUrl itself, outside any user.
     */
    public final String getVersionsUrl() {
        StringBuilder sb = new StringBuilder(xsiUrl);

        sb.append("/versions");

        return sb.toString();
    }

    public final String getCollaborateUrl() {
        return buildUrl(getServicesSegment()).append("collaborate").toString();
    }

    /**
     * Common base for the user-scoped URLs: xsiUrl, the user path resource, the encoded userId
     * field, then the given segment.
     */
    private StringBuilder buildUrl(String service) {
        return new StringBuilder().append(xsiUrl).append(getUserPath()).append(encodeUrlValue(userId)).append(service);
    }

    /**
     * Encodes for a query value, with spaces as '+'; on the encoding exception it logs and returns
     * an empty string, which UTF-8, a charset every Java runtime supports, does not raise.
     */
    private static String encodeUrlValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger2.error(TAG, "", e);
        }

        return "";
    }

    /**
     * Read from resources on every call rather than cached, so each URL reflects the current
     * resource value.
     */
    private String getServicesSegment() {
        return context.getString(R.string.default_services_url);
    }

    private String getBasicCallLogPath() {
        return context.getString(R.string.default_basic_calllog_url);
    }

    private String getUserPath() {
        return context.getString(R.string.default_user_path);
    }

    private String getEnhancedCallLogPath() {
        return context.getString(R.string.default_enhanced_calllog_url);
    }

    private String getDirectoriesPath() {
        return context.getString(R.string.default_directories_url);
    }
}
