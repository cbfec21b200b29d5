/*
 * Background thread that first sends queryContent inside a jabber:iq:private query addressed to
 * the account's jid, then, unless that text contains "auto-provisioned", publishes an update item
 * to a pubsub node. Each phase builds a packet as an anonymous d whose a() returns the child XML.
 * It opens a collector from new g(iq.q()) before sending and waits up to retryDelay ms. A null
 * reply, or one whose o() equals a_2.d, is thrown as XMPPException. Each phase tries up to ten
 * times, sleeping retryDelay after each failure while connection.g() is true and ending the thread
 * when it is false.
 */
package com.belrito.xmpp.android.roombridge;

import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.state.Account2;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.b.g;
import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.c.d.a_2;
import org.jivesoftware.smack.e_2;
import org.jivesoftware.smack.k;

public class BridgeRegistrar extends Thread {

	private static final String TAG = Logger2.tagFor(BridgeRegistrar.class);
	private String jid;
	private e_2 connection;
	private String queryContent;
	private long retryDelay;
	/**
	 * Limit for each of the two loops separately, so one run sends at most 20 packets.
	 */
	private static final int retryCount = 10;
	private String node;
	Account2 account;

	public BridgeRegistrar(e_2 connection, Account2 account,
			String queryContent,String node) {
		this.connection = connection;
		this.queryContent = queryContent;
		jid = account.getJid();
		// Delay between retries in milliseconds, also used as the response timeout.
		retryDelay = account.getReplyTimeout();
		this.account = account;
		this.node = node;
	}

	@Override
	public void run() {

		int i = 0;
		boolean success = false;
		while (!success && i < retryCount) {
			try {
				// Captured by the anonymous packet below and shadows the field; its text goes
				// inside the query element without escaping, so it must already be XML.
				final String queryContent = this.queryContent;
				d iq = new d() {

					@Override
					public String a() {
						return "<query xmlns=\"jabber:iq:private\">"
								+ queryContent + "</query>";
					}
				};

				iq.a(a_2.b);
				iq.q(jid);

				String xml = iq.q();

				// The collector exists before the packet is sent, so a reply that arrives at once
				// is not missed; the finally block ends it even on timeout or failure.
				k collector = connection
						.a(new g(xml));
				d response;
				try {
					connection.a(iq);

					// Wait up to a certain number of milliseconds for a response.
					response = (d) collector
							.a((long) retryDelay);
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
				success = true;
			} catch (Exception e) {
				success = false;
				Logger2.error(TAG, e.getMessage(), e);
				// With a reply timeout of 5000 ms, a phase that keeps failing takes ten waits plus
				// ten sleeps, about 100 s; a false g() ends the whole thread and skips the publish
				// phase.
				if (connection.g()) {
					try {
						sleep(retryDelay);
					} catch (InterruptedException e1) {
						Logger2.error(TAG, e1.getMessage(), e1);
					}
				} else {
					return;
				}

			}
			i++;
		}

		// Reached after success and after ten failures alike; only this text check decides whether
		// to publish.
		if (this.queryContent.contains("auto-provisioned")){
			
			return;
			
		}
		i = 0;
		success = false;
		while (!success && i < retryCount) {
			try {
				d iq = new d() {

					@Override
					public String a() {

						// Node and item id both become
						// my-room-call-bridge-update-<username>-<domain>, e.g. username u1 and
						// domain host give my-room-call-bridge-update-u1-host.
						String query1;
						//building xml for node name

						query1 = "<publish node=\"my-room-call-bridge-update-"+account.getUsername()+"-"+account.getDomain()+"\">"
									+ "<item id=\"my-room-call-bridge-update-"+account.getUsername()+"-"+account.getDomain()+"\"><my-room-call-bridge></my-room-call-bridge></item></publish>";

						return "<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">"
									+ query1 + "</pubsub>";
					}
				};

				iq.a(a_2.b);
				// Sent to the node address passed in, not to the account's own jid as in the first
				// phase.
				iq.q(node);

				String xml = iq.q();

				k collector = connection
						.a(new g(xml));
				d response;
				try {
					connection.a(iq);

					// Wait up to a certain number of milliseconds for a response.
					response = (d) collector.a((long) retryDelay);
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
				return;
			} catch (Exception e) {
				success = false;
				Logger2.error(TAG, e.getMessage(), e);
				if (connection.g()) {
					try {
						sleep(retryDelay);
					} catch (InterruptedException e1) {
						Logger2.error(TAG, e1.getMessage(), e1);
					}
				} else {
					return;
				}
			}

			i++;
		}
	}
}
