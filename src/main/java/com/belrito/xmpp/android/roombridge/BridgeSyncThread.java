/*
 * Background thread that reads the bridge record from private storage into AccountManager2 and can
 * then subscribe to the bridge update pubsub node. run first hands f_2.a the BridgeParserProvider
 * with the element and namespace pair that f_2.b is later asked for; the result is cast to
 * RoomBridgeData. The read is tried up to ten times. When subscribe is set, run_subscribe sends a
 * subscribe request, and an item-not-found(404) error leads to create requests before subscribing
 * again. Every timeout and pause uses retryDelay, and a false connection.g() ends the thread in
 * the read loop and on non-404 subscribe errors.
 */
package com.belrito.xmpp.android.roombridge;

import android.content.Context;

import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.conference.AccountManager2;
import com.belrito.xmpp.android.state.Account2;

import org.jivesoftware.a.c.s;
import org.jivesoftware.a.e.m;
import org.jivesoftware.a.f_2;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.b.g;
import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.c.d.a_2;
import org.jivesoftware.smack.e_2;
import org.jivesoftware.smack.k;
import org.xmlpull.v1.XmlPullParser;

public class BridgeSyncThread extends Thread {
	
	private static final String TAG = Logger2.tagFor(BridgeSyncThread.class);
	private String jid;
	private boolean subscribe;
	/**
	 * Delay between retries in milliseconds, also used as the response timeout.
	 */
	private long retryDelay;
	private e_2 connection;
	/**
	 * One limit used by the read, subscribe and create loops, each counting on its own.
	 */
	private final int retryCount=10;
	private String node;
	private Account2 account;
	private Context context;
	
	public BridgeSyncThread(Context context, e_2 connection,Account2 account,boolean subscribe,String node){
		jid = account.getJid();
		this.subscribe = subscribe;
		retryDelay = account.getReplyTimeout();
		this.connection = connection;
		this.account = account;
		this.node = node;
		this.context = context;
	}
	
	@Override
	public void run(){
		
		// Pairs BridgeParserProvider with the same element name and namespace the read below
		// passes to f_2.b.
		f_2.a("my-room-call-bridge","bsft-private-storage",new BridgeParserProvider());
		
		int i = 0;
		boolean success = false;
		while(!success && i< retryCount){
			try{
				f_2 iq = new f_2(connection,jid);
				// A result that is not a RoomBridgeData fails the cast and is retried like any
				// other exception, as is a failure inside update.
				RoomBridgeData bridgeData  = (RoomBridgeData) iq.b("my-room-call-bridge","bsft-private-storage");
				
				AccountManager2.getInstance(context).update(bridgeData);
				success = true;
			} catch (Exception e) {
				Logger2.error(TAG, e.getMessage(),e);
				// Only a still-true g() leads to a retry; otherwise the thread ends before the
				// subscribe phase.
				if (connection.g()){
					success = false;
					try {
						sleep(retryDelay);
					} catch (InterruptedException e1) {
						Logger2.error(TAG, e1.getMessage(),e1);
					}
				} else {
					return;
				}
			}
			i++;
		}
		
		// Runs even when all ten reads failed.
		if (subscribe){
			
			int subscribeAttempt = 0;
			while (subscribeAttempt < retryCount) {
				try {
					run_subscribe("subscribe");
					return;
				} catch (Exception e) {
					Logger2.error(TAG, e.getMessage(), e);
					// Matched on the message text of the exception thrown by run_subscribe.
					if (e.getMessage().contains("item-not-found(404)")) {
						// The node does not exist yet: create it, then subscribe again
						int createAttempt = 0;
						while (createAttempt < retryCount) {
							try {
								run_subscribe("create");
							} catch (Exception e1) {
								Logger2.error(TAG, e1.getMessage(), e1);
								if (connection.g()) {
									try {
										sleep(retryDelay);
									} catch (InterruptedException e2) {
										Logger2.error(TAG, e2.getMessage(), e2);
									}
									createAttempt++;
									continue;
								}
							}
							// Reached after a successful create and also after a create that
							// failed while g() was false; the subscribe is then retried without a
							// sleep.
							break;
						}
						// Creating the node does not use up a subscribe attempt, unless it failed
						if (createAttempt < retryCount) subscribeAttempt--;
					} else {
						if (!connection.g()) {
							return;
						}
						try {
							sleep(retryDelay);
						} catch (InterruptedException e1) {
							Logger2.error(TAG, e1.getMessage(), e1);
						}
					}
					// When the create ended before its tenth failure, the decrement above cancels
					// this increment, e.g. subscribeAttempt 3 stays 3, so that subscribe attempt
					// is repeated.
					subscribeAttempt++;
				}
			}
		} 
	}
	
	/**
	 * Sends a pubsub element named by action for the bridge update node, addressed to node. It
	 * throws XMPPException when no reply comes within retryDelay or the reply's o() equals a_2.d,
	 * and run learns the outcome only through these exceptions.
	 */
	private void run_subscribe(final String action) throws Exception{
		
		d igp = new d() {
			
			@Override
			public String a() {
				
				String query1;
				
				// For username u1, domain host and action create this gives <create
				// node="my-room-call-bridge-update-u1-host" jid="<jid>"/>; the jid attribute is
				// sent for both actions.
				query1 = "<" + action + " node=\"my-room-call-bridge-update-"+account.getUsername()+"-"+account.getDomain()+"\" jid=\""
							+ jid + "\"/>";
				
				return "<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">"
							+ query1 + "</pubsub>";
			}
			
		};
		
		igp.a(a_2.b);
		igp.q(node);
		String xml = igp.q();
		k collector = connection.a(new g(xml));
		d response;
		try {
			connection.a(igp);
			
			// Wait up to a certain number of milliseconds for a response.
			response = (d) collector.a(retryDelay);
		} finally {
			collector.a();
		}

		// Check if we received an error response from the server.
		if (response == null) {
			throw new XMPPException("No response from the server.");
		}

		if (response.o() == a_2.d) {

			throw new XMPPException(response.s());
		}
	}
	
	/**
	 * Hands each parse to a new BridgeDataParser, which keeps no fields, so calls share no state.
	 */
	private static final class BridgeParserProvider implements m {

		@Override
		public s a(XmlPullParser parser) throws Exception {
			return new BridgeDataParser().a(parser);
		}
	}
	
	private static final class BridgeDataParser implements m {

		@Override
		public s a(XmlPullParser parser) throws Exception {
			boolean done = false;
			RoomBridgeData query = new RoomBridgeData();

			int eventType = parser.getEventType();

			String name = parser.getName();
			// If called while already on the closing tag, the loop is skipped and an empty record
			// is returned.
			if (eventType == XmlPullParser.END_TAG
					&& "my-room-call-bridge".equals(name)) {
				done = true;
			}

			while (!done) {

				eventType = parser.next();
				name = parser.getName();

				int expectedType = XmlPullParser.START_TAG;
				String expectedTag = "dial";
				// A TEXT event right after the start tag is stored and followed by one more
				// next(); an empty element such as <dial/> goes straight to its end tag and leaves
				// the default empty string.
				if (eventType == expectedType && expectedTag.equals(name)) {

					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						query.setDial(parser.getText());
						eventType = parser.next();
					}

				} else if (eventType == expectedType
						&& "moderatorPin".equals(name)) {

					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						query.setModeratorPin(parser.getText());
						eventType = parser.next();
					}

				} else if (eventType == expectedType
						&& "confId".equals(name)) {

					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						query.setConfId(parser.getText());
						eventType = parser.next();
					}

				} else if (eventType == expectedType
						&& "securityPin".equals(name)) {

					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						query.setSecurityPin(parser.getText());
						eventType = parser.next();
					}
					
				} else if (eventType == expectedType
						&& "auto-provisioned".equals(name)) {

					// No next() here: the end tag of auto-provisioned is passed over by the loop's
					// own next().
					query.markAutoProvisioned();
					
				} else if (eventType == XmlPullParser.END_TAG
						&& "my-room-call-bridge".equals(name)) {
					done = true;
				}
			}

			return query;
		}
	}
}
