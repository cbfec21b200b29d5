package com.belrito.xmpp.android.state;

import com.belrito.xmpp.android.conference.MessageListener;

import java.util.ArrayList;

import org.jivesoftware.smack.d_2;
import org.jivesoftware.smack.s;

/**
 * Getters hand out the live lists rather than copies, so changes made by callers are seen by the
 * registry.
 */
final public class ListenerRegistry {
        private ArrayList< s> packetListeners = new ArrayList< s> ();

        private ArrayList< s> rosterListeners = new ArrayList< s> ();

        private ArrayList< MessageListener> messageListeners = new ArrayList< MessageListener> ();

        private ArrayList< d_2> chatListeners = new ArrayList< d_2> ();

        /**
         * Packet, message and chat listeners are appended without a duplicate check, so adding one
         * twice stores it twice. Only roster listeners are deduplicated.
         */
        public void addPacketListener( s listener) {
            packetListeners.add( listener);
        }

        public ArrayList< s> getPacketListeners() {
            return packetListeners;
        }

        public void addRosterListener( s listener) {
            if ( !rosterListeners.contains( listener))
                rosterListeners.add( listener);
        }

        /**
         * Removes the first entry equal to the listener. If it is absent, nothing changes.
         */
        public void removeRosterListener( s listener) {
            rosterListeners.remove( listener);
        }
        public ArrayList< s> getRosterListeners() {
            return rosterListeners;
        }

        public void addMessageListener( MessageListener listener) {
            messageListeners.add( listener);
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
    }
