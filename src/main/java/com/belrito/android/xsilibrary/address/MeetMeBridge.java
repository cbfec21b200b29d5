package com.belrito.android.xsilibrary.address;

import com.belrito.android.xsilibrary.model.Subscriber;

import java.net.URI;

/**
 * A MeetMe conferencing bridge of the user: id, name, dial-in number and extension, its URI on the
 * server and whether it is active.
 */
public final class MeetMeBridge implements Subscriber {

    private final String id;
    private final String name;
    private final String number;
    private final String extension;
    private final String bridgeUri;
    private final boolean active;

    public MeetMeBridge(String id, String name, String number, String extension, String bridgeUri, boolean active) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.extension = extension;
        this.bridgeUri = bridgeUri;
        this.active = active;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getNumber() {
        return number;
    }

    public final String getExtension() {
        return extension;
    }

    public final String getBridgeUri() {
        return bridgeUri;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * The dial-in number; the extension is the fallback when it is empty.
     */
    public final String getPreferredNumber() {
        return number;
    }

    public final String getFallbackNumber() {
        return extension;
    }

    @Override
    public final String getPath() {
        return pathOf(bridgeUri);
    }

    /**
     * The path of a URI given either as a path or as a full URL.
     */
    static String pathOf(String uri) {
        if (uri == null || !uri.contains("://")) {
            return uri;
        }
        return URI.create(uri).getRawPath();
    }
}
