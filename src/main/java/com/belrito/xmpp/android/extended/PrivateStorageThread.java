/*
 * Uploads a contact-storage document and then announces its timestamp. run() first sends two
 * jabber:iq:private SET queries to the account jid: a timestamp element, then the storage XML.
 * Only after both are acknowledged does it publish the timestamp to a pubsub node named after the
 * account's username and domain. Every request creates a collector filtered on its packet id,
 * waits for the reply and turns a missing or error reply into an XMPPException, which triggers a
 * retry. The last-upload preference kept by StorageFiles is set before each publish and reset to
 * its default after each failed publish.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.state.Account2;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.e_2;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

/**
 * First stores the XML in private storage, then publishes the timestamp through pubsub. Each stage
 * is tried up to 10 times. The Account2 reply timeout (getReplyTimeout) is used as both the reply
 * wait and the pause between tries, in milliseconds.
 */
public class PrivateStorageThread extends Thread  {

	private static final String TAG = Logger2.getTag(PrivateStorageThread.class);
    private Context context;
	private String storageXml, storageKey;
	  String timestamp;
	  private long timeout;
	  private e_2 connection;
	  private String jid;
	  Account2 storageInfo;

	public PrivateStorageThread( Context context,  e_2 connection, Account2 storageInfo, String timestamp, String storageXml, String jid) {
		this.context = context;
		this.connection = connection;
		this.storageXml = storageXml;
		this.timestamp = timestamp;
		// storageKey is the account jid; it addresses the private-storage queries and also keys
		// the last-upload preference.
		storageKey = storageInfo.getJid();
		timeout = storageInfo.getReplyTimeout();
		this.storageInfo = storageInfo;
		this.jid = jid;
	}

	@Override
	public void run() {

		// For example, with a 5000 ms timeout a failing first-stage attempt can take up to two
		// reply waits plus one pause, about 15 s, so ten failures take about 150 s.
		int maxAttempts = 10;

		// send the timestamp
		String _timestamp = "<timestamp xmlns=\"bsft-private-storage\">" + timestamp + "</timestamp>";

		int attempts = 0;
		while (attempts < maxAttempts) {
			try {
				// The timestamp is sent first and the storage XML second. If the second send
				// fails, both are sent again on the next attempt. If all ten attempts fail, the
				// thread ends without publishing the timestamp.
				sendPrivateXml(_timestamp);
				sendPrivateXml(storageXml);
				break;				
			} catch (Exception e) {
				Logger2.error(TAG, e.getMessage(), e);
				// A false result from connection.g() ends the thread at once, with no further
				// attempts in either stage.
				if (connection.g() == false) return;

				try {
					// An interruption is only logged, and the retry loop continues.
					sleep(timeout);
				} catch (InterruptedException ex) {
					Logger2.error(TAG, ex.getMessage(), ex);
				}

				attempts++;
			}
		} // end of while ---------- timestamp ---------------------------------------------- 
		// attempts reaches 10 only when every first-stage attempt failed, so nothing is published.
		if (attempts == maxAttempts) return;

		attempts = 0;			
		while (attempts < maxAttempts) {
			try {		
				// The timestamp is recorded before the publish; the catch block overwrites it, so
				// it stays only if the server acknowledges.
				StorageFiles.saveLastUploadTimestamp(context, timestamp, storageKey);

				IQ request = new IQ() {
					@Override
					public String getChildElementXML() {											
						StringBuilder buf = new StringBuilder();	

						buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
						buf.append("<publish node=\"");
						buf.append("contact-storage-update-" + storageInfo.getUsername() + "-"
								+ storageInfo.getDomain());
						buf.append("\">");
						buf.append("<item id=\"");
						buf.append("contact-storage-date-item-" + storageInfo.getUsername() + "-"
								+ storageInfo.getDomain());
						buf.append("\">");				
						buf.append("<last-update>"+ timestamp + "</last-update>");
						buf.append("</item></publish></pubsub>"); 

						return buf.toString();
					}
				}; 

				request.setType(IQ.Type.SET);
				// The publish goes to the jid given to the constructor, not to the storage key.
				request.setTo(jid);

				String packetId = request.getPacketID();
				// The collector is registered before sending so that a fast reply is not missed,
				// and the finally block removes it even when sending throws.
				PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(packetId));
				IQ response;
				try {
					connection.sendPacket(request);
					response = (IQ) collector.nextResult(timeout);
				} finally {
					collector.cancel();
				}

				if (response == null) {
					throw new XMPPException("No response from the server.");
				} else if (response.getType() == IQ.Type.ERROR) {
					throw new XMPPException(response.getError());
				}			
				return;

			} catch (Exception e) {
				// Resetting to the default value makes isLastUploadChanged report a change for any
				// real timestamp afterwards.
				StorageFiles.saveLastUploadTimestamp(context, "1970-01-01T00:00:00", storageKey);

				Logger2.error(TAG, e.getMessage(), e);
				if (connection.g() == false) return;

				try {
					sleep(timeout);
				} catch (InterruptedException ex) {
					Logger2.error(TAG, ex.getMessage(), ex);
				}

				attempts++;
			}
		} // end of while
	}

	/**
	 * Wraps the given fragment in a jabber:iq:private query and sends it to storageKey; it returns
	 * normally only when a non-error reply arrives within the timeout.
	 */
	private void sendPrivateXml(String _event) throws Exception {
		IQ query = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns=\"jabber:iq:private\">"+ _event + "</query>";
			}
		};
		query.setType(IQ.Type.SET);
		query.setTo(storageKey);

		String packetId = query.getPacketID();
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(packetId));	
		IQ result;
		try {
			connection.sendPacket(query);
			
			result = (IQ) collector.nextResult(timeout);
		} finally {
			collector.cancel();
		}

		if (result == null) {								
			throw new XMPPException("No response from the server.");
		} else 	if (result.getType() == IQ.Type.ERROR) {			
			throw new XMPPException(result.getError());
		}
	}
}
