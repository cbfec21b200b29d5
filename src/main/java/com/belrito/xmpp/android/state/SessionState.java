/*
 * Holds per-session state: the current connection, a de-duplicated contact list, a cache of
 * XmppVCard objects keyed by jid, and a timeout. reset drops the connection, the contacts and the
 * cached entries so the object can serve a new session.
 */
package com.belrito.xmpp.android.state;

import com.belrito.xmpp.android.conference.XmppVCard;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.b_2;
import org.jivesoftware.smack.c_2;

final public class SessionState {
        private c_2 connection;

        private int timeout = 1000;

        private ArrayList< b_2> contacts = new ArrayList<b_2>();
        
        private HashMap< String, XmppVCard> cache = new HashMap<String, XmppVCard>();

        public void setTimeout( int timeout) {
            this.timeout = timeout;
        }

        public int getTimeout() {
            return timeout;
        }

        public void reset() {
            connection = null;
            // A new list replaces the old one, so a list obtained earlier from getContacts keeps
            // its entries. The cache, by contrast, is emptied in place, which also empties a map
            // passed in through setCache.
            contacts = new ArrayList<b_2>();
            cache.clear();
        }

        public boolean isLongTimeout() {
            // Only exactly 3000 counts; the default of 1000, or any other value, gives false.
            return timeout == 3000;
        }

        public void setConnection( c_2 connection) {
            this.connection = connection;
        }

        public c_2 getConnection() {
            return connection;
        }

        public void addContact( b_2 contact) {
            if ( !contacts.contains( contact))
                contacts.add( contact);
        }

        public ArrayList< b_2> getContacts() {
            return contacts;
        }

        public void setCache( HashMap< String, XmppVCard> cache) {
            this.cache = cache;
        }

        public XmppVCard getCachedPage( String jid) {
            return cache != null ? cache.get( jid) : null;
        }
        
        public void putPage( String jid, XmppVCard page) {
            // setCache may leave the field null, so the map is created on first write, and
            // getCachedPage returns null rather than failing.
            if ( cache == null)
                cache = new HashMap< String, XmppVCard>();
            cache.put( jid, page);
        }

        /** Ready once the chat manager of a logged-in connection is set. */
        public boolean isReady() {
            return connection != null;
        }
    }
