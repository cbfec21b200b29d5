/*
 * Keeps eight separate lists of listeners, one per kind of event, that other code fills with the
 * add methods and reads through the getters. Getters return the lists themselves, so anything a
 * caller adds or removes through them changes the registry. Only roster listeners and handlers are
 * checked for duplicates, and only roster listeners can be removed. Every other add method appends
 * even when the listener is already present.
 */
package com.belrito.xmpp.android.state;

import com.belrito.xmpp.android.conference.ChatListener;
import com.belrito.xmpp.android.conference.ConferenceListener;
import com.belrito.xmpp.android.conference.ConnectionListener;
import com.belrito.xmpp.android.conference.MessageListener;
import com.belrito.xmpp.android.conference.XmppPacketListener;
import com.belrito.xmpp.android.conference.XmppServerListener;

import java.util.ArrayList;

import org.jivesoftware.smack.d_2;
import org.jivesoftware.smack.s;

final public class ListenerRegistry {
        private ArrayList< s> rosterListeners = new ArrayList< s> ();

        private ArrayList< d_2> chatListeners = new ArrayList< d_2> ();

        private ArrayList< MessageListener> messageListeners = new ArrayList< MessageListener> ();

        private ArrayList< ChatListener> subscriptionListeners = new ArrayList< ChatListener> ();

        private ArrayList< ConferenceListener> conferenceListeners = new ArrayList< ConferenceListener> ();

        private ArrayList< ConnectionListener> connectionListeners = new ArrayList< ConnectionListener> ();

        private ArrayList< XmppServerListener> serverListeners = new ArrayList< XmppServerListener> ();

        private ArrayList< XmppPacketListener> packetListeners = new ArrayList< XmppPacketListener> ();

        public void addPacketListener( XmppPacketListener listener) {
            packetListeners.add( listener);
        }

        public ArrayList< XmppPacketListener> getPacketListeners() {
            return packetListeners;
        }

        public void addRosterListener( s listener) {
            // contains uses equals, so a listener equal to one already registered is not added
            // again.
            if ( !rosterListeners.contains( listener))
                rosterListeners.add( listener);
        }

        public void removeRosterListener( s listener) {
            // Removes only the first matching entry; because addRosterListener avoids duplicates,
            // that is the whole registration.
            rosterListeners.remove( listener);
        }
        public ArrayList< s> getRosterListeners() {
            return rosterListeners;
        }

        public void addMessageListener( MessageListener listener) {
            // No duplicate check: a listener added twice is stored twice, unlike addHandler, which
            // skips one already present.
            messageListeners.add( listener);
        }

        /**
         * A handler gets every event of the service: message, conference and roster events (see
         * XmppLoginHandler). Adding it again changes nothing.
         */
        public < T extends MessageListener & ConferenceListener> void addHandler( T handler) {
            // Each list is checked separately, so a handler added earlier through
            // addMessageListener is still added to the conference and roster lists.
            if ( !messageListeners.contains( handler))
                messageListeners.add( handler);
            if ( !conferenceListeners.contains( handler))
                conferenceListeners.add( handler);
            addRosterListener( handler);
        }

        public ArrayList< MessageListener> getMessageListeners() {
            return messageListeners;
        }

        public void addChatListener( d_2 listener) {
            chatListeners.add( listener);
        }

        public ArrayList< d_2> getChatListeners() {
            return chatListeners;
        }

        public void addSubscriptionListener( ChatListener listener) {
            subscriptionListeners.add( listener);
        }

        public ArrayList< ChatListener> getSubscriptionListeners() {
            return subscriptionListeners;
        }

        public void addListener( ConferenceListener listener) {
            // Appends to the same conference list that addHandler fills, so passing a handler here
            // after addHandler stores it twice.
            conferenceListeners.add( listener);
        }

        public ArrayList< ConferenceListener> getListeners() {
            return conferenceListeners;
        }

        /**
         * Returns the same list object as getListeners.
         */
        public ArrayList< ConferenceListener> getAll() {
            return conferenceListeners;
        }

        public void addConnectionListener( ConnectionListener listener) {
            connectionListeners.add( listener);
        }

        public ArrayList< ConnectionListener> getConnectionListeners() {
            return connectionListeners;
        }

        public void addServerListener( XmppServerListener listener) {
            serverListeners.add( listener);
        }

        public ArrayList< XmppServerListener> getServerListeners() {
            return serverListeners;
        }
    }
