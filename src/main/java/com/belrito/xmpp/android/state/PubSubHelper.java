/*
 * Lists the items found for the connection's b() address whose info reports the pubsub subscribe
 * feature. Their a() values are returned in the order the items arrive.
 */
package com.belrito.xmpp.android.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.a.i;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.e_2;

final public class PubSubHelper {
        public static Collection< String> getSubscribedNodes( e_2 connection) throws XMPPException {
            List< String> result = new ArrayList< String> ();

            i discoManager = i.a( connection);
            org.jivesoftware.a.c.i discoverItems = discoManager.f( connection.b());

            org.jivesoftware.a.c.i.a_2 eventItem;

            // Inside the loop the name i refers to the iterator and hides the type i used above.
            // Calls on the type inside the loop must use its full name, org.jivesoftware.a.i.
            for ( Iterator< org.jivesoftware.a.c.i.a_2> i = discoverItems.c(); i.hasNext();) {
                eventItem = i.next();

                try {
                    if ( discoManager.e( eventItem.a()).d( "http://jabber.org/protocol/pubsub#subscribe")) {

                        result.add( eventItem.a());
                    }
                } catch ( Exception e) {
                    // items whose info cannot be fetched are skipped
                }
            }

            return result;
        }
    }
