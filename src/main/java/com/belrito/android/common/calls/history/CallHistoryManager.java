/*
 * Downloads the call log on a background thread, rewrites its records using contact and local-name
 * lookups, and hands the result to a listener; two static helpers pick the number text and avatar
 * for one record. The singleton keeps one download runnable: fetchLatestCallHistory starts a new
 * thread only when none exists or the last one has finished, otherwise it just re-targets the
 * running one's listener. getCurrentCallLogData exposes the log only after the runnable marks
 * itself finished, and clear detaches the listener and drops the runnable so the next fetch starts
 * a new download. The static helpers do not touch this state.
 */
package com.belrito.android.common.calls.history;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.lookup.LocalContactSearch;
import com.belrito.android.common.avatar.AvatarUtils;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.android.xsilibrary.core.CallLog;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.Contact;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Handles loading Call History
 */
public class CallHistoryManager {

    /**
     * Markers for a record with no usable number; getCallLogNumber compares against all three
     * ignoring case, and the download loop treats Unavailable like an empty display name.
     */
    public static final String CALL_LOG_UNAVAILABLE = "Unavailable";
    public static final String CALL_LOG_PRIVATE = "Private";
    public static final String CALL_LOG_ANONYMOUS = "Anonymous";

    /**
     * Null before the first fetch and after clear; replaced only when null or finished.
     */
    private XsiCallHistorDownloadRunnable xsiCallHistorDownloadRunnable;

    private static volatile CallHistoryManager instance;

    /**
     * Double-checked locking: the volatile field keeps another thread from seeing a half-built
     * instance, and the inner check stops two threads that both saw null from creating two
     * managers.
     */
    public static CallHistoryManager getInstance() {
        if (instance == null) {
            synchronized (CallHistoryManager.class) {
                if (instance == null) {
                    instance = new CallHistoryManager();
                }
            }
        }
        return instance;
    }

    /**
     * While a download runs, the new listener replaces the old one, so only the latest caller is
     * notified and no second request is sent.
     */
    public void fetchLatestCallHistory(CallHistoryFetchListener callHistoryFetchListener) {
        if (xsiCallHistorDownloadRunnable != null && !xsiCallHistorDownloadRunnable.isFinished()) {
            xsiCallHistorDownloadRunnable.setListener(callHistoryFetchListener);
        }
        else {
            xsiCallHistorDownloadRunnable = new XsiCallHistorDownloadRunnable(callHistoryFetchListener);
            final Thread xsiCallHistoryThread = new Thread(xsiCallHistorDownloadRunnable, "XsiCallHistorDownloadThread");
            xsiCallHistoryThread.start();
        }
    }

    /**
     * While a download is running or none has started, each call returns a new empty CallLog
     * rather than partial data.
     */
    public CallLog getCurrentCallLogData() {
        if (xsiCallHistorDownloadRunnable != null && xsiCallHistorDownloadRunnable.isFinished()) {
            return xsiCallHistorDownloadRunnable.latestCallLogData;
        }
        return new CallLog();
    }

    /**
     * Nulling the listener first keeps the still-running thread from calling back into it; the
     * thread itself is not stopped and runs to the end.
     */
    public void clear() {
        if (xsiCallHistorDownloadRunnable != null) {
            xsiCallHistorDownloadRunnable.setListener(null);
            xsiCallHistorDownloadRunnable = null;
        }
    }

    /**
     * Static, so it holds no reference to the manager; the volatile fields are written on the
     * download thread and read from callers' threads.
     */
    private static class XsiCallHistorDownloadRunnable implements Runnable {
        private volatile CallLog latestCallLogData = new CallLog();
        private volatile CallHistoryFetchListener callHistoryFetchListener;
        private volatile boolean isFinished = false;

        public XsiCallHistorDownloadRunnable(CallHistoryFetchListener callHistoryFetchListener) {
            this.setListener(callHistoryFetchListener);
        }

        public void setListener(CallHistoryFetchListener callHistoryFetchListener) {
            this.callHistoryFetchListener = callHistoryFetchListener;
        }

        public boolean isFinished() {
            return isFinished;
        }

        @Override
        public void run() {
            final ClientCommonApplication clientCommonApplication = ClientCommonApplication.getInstance();
            try {
                // The licence decides between the enhanced and the plain call log request.
                if (LicenseManager.getInstance().canXmppOutbound()) {
                    latestCallLogData = clientCommonApplication.getXsiManager().getEnhancedCallLogs();
                } else {
                    latestCallLogData = clientCommonApplication.getXsiManager().getCallLogs();
                }

                final LocalContactSearch localContactSearch = new LocalContactSearch(ClientCommonApplication.getInstance());

                // Both caches live for one run and are keyed on the formatted number; containsKey
                // is used, so a null result is cached too and a miss is not retried. Example: five
                // records from one number cost one findContactByNumber call.
                final Map<String, Contact> cache = new HashMap<>();
                final Map<String, String> nameCache = new HashMap<>();

                // resolve contacts and local names for the numbers in the call log
                Contact contact = null;
                final List<CallRecord> callRecords = latestCallLogData.getCallRecords();
                for (final CallRecord call : callRecords) {
                    final String number = call.getFormattedNumber();
                    if (cache.containsKey(number)) {
                        contact = cache.get(number);
                    } else {
                        contact = clientCommonApplication.getRingManager().getContactCache().findContactByNumber(number);
                        cache.put(number, contact);
                    }
                    if (contact != null) {
                        // A matched contact replaces the number with its BW user id and leaves the
                        // record's name untouched.
                        // A contact without a BW user id keeps the number.
                        if (contact.getBwUserId() != null) {
                            call.setNumber(contact.getBwUserId().getValue());
                        }
                    } else {
                        String displayName = null;

                        final String callDisplayName = call.getDisplayName();
                        // The local lookup runs only when the record has no name or the name is
                        // Unavailable in any case; otherwise displayName stays null and the record
                        // is left as it is.
                        if (TextUtils.isEmpty(callDisplayName)
                                || CallHistoryManager.CALL_LOG_UNAVAILABLE
                                .equalsIgnoreCase(callDisplayName)) {
                            if (nameCache.containsKey(number)) {
                                displayName = nameCache.get(number);
                            } else {
                                displayName = localContactSearch.lookupName(number);
                                nameCache.put(number, displayName);
                            }
                        }

                        if (!TextUtils.isEmpty(displayName)) {
                            // Selected placed calls get the local name as alt name; every other
                            // record has its name overwritten.
                            if (call.isSelected() && call.isPlaced()) {
                                call.setAltName(displayName);
                            } else {
                                call.setName(displayName);
                            }
                        }
                    }
                }

                // The listener is read only at the end, so one swapped in by
                // fetchLatestCallHistory during the download receives the result.
                if (callHistoryFetchListener != null) {
                    callHistoryFetchListener.onCallLogsFetched(latestCallLogData);
                }
            } catch (XsiException e) {
                if (callHistoryFetchListener != null) { callHistoryFetchListener.onCallLogsFetchFailed(e); }
            }
            // Set after the callback on both paths, so getCurrentCallLogData called inside
            // onCallLogsFetched still returns an empty log; listeners get the data from the
            // argument.
            isFinished = true;
        }
    }

    /**
     * Returns the formatted number, or for an empty, Unavailable, Private or Anonymous one the
     * no_number string when alwaysDisplayNumber is true and an empty string otherwise. Example:
     * "private" matches ignoring case, so with false it yields "".
     */
    public static String getCallLogNumber(final CallRecord call, Context context, boolean alwaysDisplayNumber) {
        String number = call.getFormattedNumber();
        if (TextUtils.isEmpty(number) || CALL_LOG_UNAVAILABLE.equalsIgnoreCase(number)
                || CALL_LOG_PRIVATE.equalsIgnoreCase(number) || CALL_LOG_ANONYMOUS.equalsIgnoreCase(number)) {
            return alwaysDisplayNumber? context.getString(R.string.no_number): "";
        }
        return number;
    }

    public static void populateAvatar(final CallRecord call, final ImageView avatar) {

        final ClientCommonApplication clientCommonApplication = ClientCommonApplication.getInstance();
        // The contact is looked up by the record's sort index, not by its number.
        final Contact contact = clientCommonApplication.getRingManager().getContactCache().findContact(call.getSortIndex());

        if(contact != null) {
            final XmppContact xmppContact = DisplayNames.findPersonForVCard(contact);
            if(xmppContact != null) {
                clientCommonApplication.getDisplayImageManager().loadImage(xmppContact.getUri(), avatar, DisplayNames.formatCallerName(contact, xmppContact));
            } else if(!contact.getConferenceNumbers().isEmpty()) {
                avatar.setImageDrawable(PresenceUtils.getPresenceDrawable(R.drawable.avatar_conference, R.color.PrimaryButton));
            } else {
                AvatarUtils.setAvatar(avatar, DisplayNames.formatVCardName(contact));
            }
        } else { // a number matching the user's own address gets the conference avatar
            final CallAddress callAddres = com.belrito.android.common.chat.ChatManager.getInstance().getMyRoomAddress();
            final String callNumber = call.getFormattedNumber();
            boolean isOwnContact = false;
            // Both numbers must be non-empty before libphonenumber compares them; any result other
            // than NO_MATCH or NOT_A_NUMBER, such as EXACT_MATCH or NSN_MATCH, counts as the
            // user's own number.
            if (!TextUtils.isEmpty(callNumber) && !TextUtils.isEmpty(callAddres.getNumber())) {
                final PhoneNumberUtil.MatchType numberMatch = PhoneNumberUtil.getInstance().isNumberMatch(callNumber, callAddres.getNumber());
                isOwnContact = !PhoneNumberUtil.MatchType.NO_MATCH.equals(numberMatch) &&
                        !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(numberMatch);
            }
            // Test calls and the user's own number get the conference drawable; anyone else gets
            // initials built from the record's display name.
            if(clientCommonApplication.getCallController().isTestCall(callNumber) || isOwnContact){
                avatar.setImageDrawable(PresenceUtils.getPresenceDrawable(R.drawable.avatar_conference, R.color.PrimaryButton));
            } else {
                AvatarUtils.setAvatar(avatar, UiUtils.getInitialsFromName(call.getDisplayName()));
            }
        }
    }
}
