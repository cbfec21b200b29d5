/*
 * Holds the presence, action and optional param strings of one cpr item, each starting as an empty
 * string; CprExtension writes them as form fields and CprParser fills them from field text.
 */
package com.belrito.xmpp.android.conference;

import java.io.Serializable;

/** CPR Item */
public final class CprItem implements Serializable {
    private String presence = "";
    private String action = "";
    private String param = "";
    
    public final String getPresence() {
        return presence;
    }
    
    public final void setPresence(String presence) {
        this.presence = presence;
    }
    
    public final String getAction() {
        return action;
    }
    
    public final void setAction(String action) {
        this.action = action;
    }
    
    public final String getParam() {
        return param;
    }
    
    public final void setParam(String param) {
        this.param = param;
    }
}
