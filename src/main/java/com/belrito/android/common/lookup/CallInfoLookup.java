/*
 * Resolves a caller's number to a name on a new background thread, trying three sources in turn
 * and stopping at the first hit: the roster held by the application's ring manager, then a contact
 * built by DisplayNames.stripScheme, then the device's contact book through LocalContactSearch.
 * The listener is called at most once, on that background thread, and is never called when nothing
 * matches, so callers must not wait for a reply.
 */
package com.belrito.android.common.lookup;

import android.text.TextUtils;

import com.belrito.android.common.callfeatures.CallInfoProvider;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.permissions.PermissionChecks;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.contact.Contact;
import com.welmelin.android.common.display.DisplayNames;

import org.belrito.common.application.ClientCommonApplication;

public class CallInfoLookup implements CallInfoProvider {

    private static final String LOG_TAG = Logger2.tagFor(CallInfoLookup.class);

    @Override
    public final void lookup(final String number, final CallInfoUpdateListener listener) {

        // Each call starts its own thread, so two lookups for the same number can run at once and
        // finish in either order.
        new Thread() {

            @Override
            public void run() {
                // Every source below is searched with this user part, not with the full string
                // that was passed in.
                String user = UiUtils.getUserPart(number);

                Logger2.e(LOG_TAG, "[lookup] 1. XMPP contact name search");
                com.belrito.xmpp.android.extended.Contact contact = ClientCommonApplication.getInstance().getRingManager().getRoster().findContactByNumber(user);
                if (contact != null) {
                    listener.onCallInfoUpdated(contact.getDisplayName(), contact.getFirstName(), contact.getLastName());
                    return;
                }

                Logger2.e(LOG_TAG, "[lookup] 2. Enterprise directories (XSI search)");
                Contact xsiContact = DisplayNames.stripScheme(user);
                if (xsiContact != null) {
                    listener.onCallInfoUpdated(null, xsiContact.getGivenName(), xsiContact.getFamilyName());
                    return;
                }

                // The device contact book is only queried when contacts permission is granted;
                // without it the lookup ends after the first two sources.
                if (PermissionChecks.hasContactsPermissions()) {
                    Logger2.e(LOG_TAG, "[lookup] 3. Local contact search");
                    LocalContactSearch localContactSearch = new LocalContactSearch(ClientCommonApplication.getInstance());
                    String lName = localContactSearch.lookupName(user);
                    if (!TextUtils.isEmpty(lName)) {
                        listener.onCallInfoUpdated(lName, null, null);
                        return;
                    }
                }

                Logger2.e(LOG_TAG, "[lookup] No match found");
            }
        }.start();
    }
}
