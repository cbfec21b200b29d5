/*
 * Turns a server's reported version and its advertised service sections into capability flags,
 * which the getters then map to the protocol version strings to send. Callers must call
 * applyServerInfo first. Until then every flag is false, so each instance getter returns "20.0".
 * Each call to applyServerInfo recomputes all flags from scratch, so the last call wins.
 */
package com.belrito.android.xsilibrary.request;

import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.SectionEntry;
import com.belrito.android.xsilibrary.core.ServiceSection;
import com.belrito.android.xsilibrary.core.Version;

public final class ServerVersions {
    private boolean enterpriseDirectorySupported = false;
    private boolean callSupported = false;
    private boolean profileSupported = false;
    private boolean directoryEnabled = false;
    private boolean newerThan21 = false;
    private boolean refreshSupported = false;

    public ServerVersions() {
    }

    public String getBaseVersion() {
        String version;

        if (callSupported) {
            version = "21.1";
        } else {
            version = "20.0";
        }

        return version;
    }

    public String getProfileVersion() {
        String version;

        if (profileSupported) {
            version = "21.7";
        } else {
            version = "20.0";
        }

        return version;
    }

    /**
     * Checks run from newest to oldest, and any directory type other than ENTERPRISE gets "20.0".
     * For example, a 21.3 server yields enterpriseDirectorySupported true but directoryEnabled
     * false, giving "21.2".
     */
    public String getEnterpriseVersion(final DirectoryType directoryType) {
        String version;

        if (newerThan21 && DirectoryType.ENTERPRISE == directoryType) {
            version = "22.0";
        } else if (directoryEnabled && DirectoryType.ENTERPRISE == directoryType) {
            version = "21.5";
        } else if (enterpriseDirectorySupported && DirectoryType.ENTERPRISE == directoryType) {
            version = "21.2";
        } else {
            version = "20.0";
        }

        return version;
    }

    /**
     * Static and stateless, so it can be called before any server info is applied.
     */
    public static String getLegacyVersion(final boolean sipRegistered) {
        return sipRegistered ? "20.0" : "19.0";
    }

    public boolean isDirectoryEnabled() {
        return directoryEnabled;
    }

    /**
     * Flags are first derived from major and minor numbers, and section labels can then only raise
     * them to true. For example, 21.6 sets callSupported, enterpriseDirectorySupported and
     * directoryEnabled, but profileSupported stays false unless the profile section lists "21.7".
     */
    public void applyServerInfo(final Version info) {
        boolean callSupported = info.getMajor() > 21 || (info.getMajor() == 21 && info.getMinor() > 0);

        boolean enterpriseDirectorySupported = info.getMajor() > 21 || (info.getMajor() == 21 && info.getMinor() > 1);

        boolean directoryEnabled = info.getMajor() > 21 || (info.getMajor() == 21 && info.getMinor() >= 5);

        boolean profileSupported = info.getMajor() > 21 || (info.getMajor() == 21 && info.getMinor() > 6);

        boolean newerThan21 = info.getMajor() > 21;

        // Refresh starts at 22.5: 22.4 gives false, while 22.5 and 23.0 give true.
        boolean refreshSupported = info.getMajor() > 22 || (info.getMajor() == 22 && info.getMinor() > 4);

        for (ServiceSection group : info.getGroups()) {
            if (group.getName().equals("/v2.0/user/%userid%/directories/enterprise")) {
                for (SectionEntry item : group.getItems()) {
                    if (item.getLabel().equals("21.2")) {
                        enterpriseDirectorySupported = true;
                    }
                    if (item.getLabel().equals("21.5")) {
                        directoryEnabled = true;
                    }
                }
            } else if (group.getName().equals("/v2.0/user/%userid%/profile")) {
                for (SectionEntry item : group.getItems()) {
                    if (item.getLabel().equals("21.7")) {
                        profileSupported = true;
                    }
                }
            } else if (!refreshSupported && group.getName().equals("/v2.0/user/%userid%/voicemessagingmessages/refresh")) {
                for (SectionEntry item : group.getItems()) {
                    if (item.getLabel().equals("22.5")) {
                        refreshSupported = true;
                    }
                }
            }
        }

        // Locals are copied into the fields only after the loop, so no getter ever sees a
        // half-built mix of old and new flags from this thread.
        this.enterpriseDirectorySupported = enterpriseDirectorySupported;
        this.directoryEnabled = directoryEnabled;
        this.newerThan21 = newerThan21;
        this.callSupported = callSupported;
        this.profileSupported = profileSupported;
        this.refreshSupported = refreshSupported;
    }
}
