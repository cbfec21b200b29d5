/*
 * Loads an account's contact storage on its own thread and passes it to the sync manager's flush.
 * A timestamp read from the server's private storage is checked with StorageFiles. If the stored
 * contacts are unchanged, the local file named after the account jid is decrypted and parsed;
 * otherwise, or when that local step fails, the contact storage is downloaded. If requested, the
 * thread then subscribes to the account's pubsub update node and creates the node when the server
 * reports it missing. Each server step gets up to 10 attempts, sleeping the retry delay between
 * failures, and most loops give up when connection.g() returns false.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.f.CryptoUtil;
import com.belrito.xmpp.android.conference.AccountManager2;
import com.belrito.xmpp.android.state.Account2;

import java.io.FileInputStream;

import org.jivesoftware.a.c.s;
import org.jivesoftware.a.e.m;
import org.jivesoftware.a.f_2;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.e_2;
import org.xmlpull.v1.XmlPullParser;

public class ContactStorageSyncThread extends Thread {
	private static final String TAG = Logger2.getTag(ContactStorageSyncThread.class);
	
	private boolean shouldSubscribe;
	private Context context;
	private String jid;
	/**
	 * Used both as the sleep between retries and as the wait for each pubsub reply in sendRequest.
	 */
	private long delayMs;
	private e_2 connection;
	private Account2 account;
	private String resource;

	public ContactStorageSyncThread(Context context, e_2 connection,
			Account2 account, boolean shouldSubscribe, String resource) {
		this.jid = account.getJid();
		this.context = context;
		this.shouldSubscribe = shouldSubscribe;
		this.delayMs = account.getRetryDelay();
		this.connection = connection;
		this.account = account;
		this.resource = resource;
	}

	public void run() {
		try {
			f_2 pepManager = new f_2(this.connection, this.jid);
			ExtendedPresenceManager session = new ExtendedPresenceManager();
			// Stays true when the timestamp cannot be fetched, so the stored contacts are downloaded
			boolean storageChanged = true;
			
			for (int i = 0; i < 10; i++) {
				try {
					// The parser is passed to f_2.a for the same element and namespace that
					// pepManager.b then requests.
					f_2.a("timestamp", "bsft-private-storage", new TimestampParser());
					org.jivesoftware.a.c.e timestampIq = (org.jivesoftware.a.c.e) pepManager.b("timestamp", "bsft-private-storage");
					String timestamp = timestampIq.a("timestamp");
					storageChanged = StorageFiles.isPrivateStorageChanged(context, timestamp, this.jid);
					break;
				} catch (Exception e) {
					Logger2.logException(TAG, e.getMessage(), e);

					if (!connection.g()) {
						return;
					}

					try {
						// An interrupted sleep is only logged, and the next attempt starts at
						// once.
						sleep(delayMs);
					} catch (InterruptedException ex) {
						Logger2.logException(TAG, ex.getMessage(), ex);
					}
				}
			}
			
			boolean fetchRemote = storageChanged;
			
			if (!storageChanged) {
				try {
					Context context = this.context;
					String jid = this.jid;
					StringBuffer fileContent = new StringBuffer();
					FileInputStream fis = context.openFileInput(jid);
					byte[] buffer = new byte[1024];
					int byteCount = 0;

					while ((byteCount = fis.read(buffer)) != -1) {
						fileContent.append(new String(buffer, 0, byteCount));
						buffer = new byte[1024];
					}

					fis.close();
					String decryptedPlaintext = CryptoUtil.decrypt(context, jid, fileContent.toString());
					session = com.belrito.xmpp.android.extended.ContactStorageParser.parseXml(decryptedPlaintext);
					session.setMode(ExtendedPresenceManager.MODE_TWO);
				} catch (Exception e) {
					// Any failure here, whether opening, decrypting or parsing the file, falls
					// back to the download below.
					fetchRemote = true;
				}
			}
			
			if (fetchRemote) {
				f_2.a("contact_storage", "bsft-private-storage", new ContactStorageParser());
				
				for (int i = 0; i < 10; i++) {
					try {
						ExtendedPresenceManager writeSession = (ExtendedPresenceManager) pepManager.b("contact_storage", "bsft-private-storage");
						
						// A null result means the storage was reached but held no parsable XML, so
						// an empty MODE_TWO session is used instead of retrying.
						if (writeSession != null) {
							session = writeSession;
							break;
						} else {
							Logger2.logMessage(TAG, "Private storage downloaded successfully, but no valid XML to be parsed => Start from fresh address book");
							session = new ExtendedPresenceManager();
							session.setMode(ExtendedPresenceManager.MODE_TWO);
							break;
						}
					} catch (Exception e) {
						Logger2.logException(TAG, e.getMessage(), e);

						if (!connection.g()) {
							return;
						}

						try {
							this.sleep(this.delayMs);
						} catch (InterruptedException ex) {
							Logger2.logException(TAG, ex.getMessage(), ex);
						}
					}
				}
				
				// Any session still at MODE_DEFAULT here becomes MODE_ONE, which flush handles by
				// notifying listeners with its pending session or a new one instead of this one.
				if (session.getMode() == ExtendedPresenceManager.MODE_DEFAULT) {
					session.setMode(ExtendedPresenceManager.MODE_ONE);
				}
			}

			// The local and downloaded paths both end here, so flush decides how the session
			// merges with queued changes.
			AccountManager2.getInstance(context).getContactSyncManager().flush(session);
			if (shouldSubscribe) {
				for (int i = 0; i < 10; i++) {
					try {
						sendRequest("subscribe");
						break;
					} catch (Exception e) {
						Logger2.logException(TAG, e.getMessage(), e);

						// Node missing: create it, and only if created retry without counting the attempt
						if (e.getMessage() != null && e.getMessage().contains("item-not-found(404)")) {
							if (createNode())
								i--;
						} else if (!connection.g()) {
							return;
						} else {
							// Unlike the 404 path, other errors check connection.g() and sleep
							// before the next attempt.
							try {
								sleep(this.delayMs);
							} catch (InterruptedException ex) {
								Logger2.logException(TAG, ex.getMessage(), ex);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception escaping the steps above is logged and ends the thread.
			Logger2.logException(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Up to 10 create attempts. Returns false if all fail, and the subscribe loop then counts its
	 * attempt.
	 */
	private boolean createNode() {
		for (int i = 0; i < 10; i++) {
			try {
				sendRequest("create");
				return true;
			} catch (Exception e) {
				Logger2.logException(TAG, e.getMessage(), e);

				if (!connection.g()) {
					return false;
				}

				try {
					this.sleep(this.delayMs);
				} catch (InterruptedException ex) {
					Logger2.logException(TAG, ex.getMessage(), ex);
				}
			}
		}
		return false;
	}

	private void sendRequest(final String action) throws Exception {
		// For action "subscribe", user "alice" and domain "example.com", the payload is a
		// subscribe element with node "contact-storage-update-alice-example.com" and the account
		// jid, inside a pubsub element.
		org.jivesoftware.smack.c.d request = new org.jivesoftware.smack.c.d() {
			public final String a() {
				return "<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">" +
						("<" + action + " node=\"contact-storage-update-") +
						account.getUserName() + "-" + account.getDomain() + "\" jid=\"" + jid +
						"\"/></pubsub>";
			}
		};

		request.a(org.jivesoftware.smack.c.d.a_2.b);
		request.q(this.resource);
		String packetID = request.q();
		// The collector matches on the request's packet ID and is obtained before
		// connection.a(request) sends the request.
		org.jivesoftware.smack.k collector = connection.a(
				new org.jivesoftware.smack.b.g(packetID));
		org.jivesoftware.smack.c.d response;
		try {
			connection.a(request);
			response = (org.jivesoftware.smack.c.d) 
					collector.a(delayMs);
		} finally {
			collector.a();
		}

		// A null reply after delayMs milliseconds is reported as no response; a reply of type
		// a_2.d throws with the text from response.s().
		if (response == null) {
			throw new XMPPException("No response from the server.");
		} else if (response.o() == org.jivesoftware.smack.c.d.a_2.d) {
			throw new XMPPException(response.s());
		}
	}

	private static final class TimestampParser implements m {
		public final s a(XmlPullParser parser) throws Exception {
			org.jivesoftware.a.c.e result = new org.jivesoftware.a.c.e(
					"timestamp", "bsft-private-storage");
			boolean done = false;

			// Reads events until the closing timestamp tag: empty start tags are stored with an
			// empty value, other start tags are skipped, and any text is stored under "timestamp",
			// so <timestamp>123</timestamp> yields timestamp=123.
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					
					if (!parser.isEmptyElementTag()) {
						continue;
					}
					
					result.a(elementName, "");
				} else if (eventType == XmlPullParser.TEXT) {
					result.a("timestamp", parser.getText());
				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals("timestamp")) {
					done = true;
				}
			}

			return result;
		}
	}

	private static final class ContactStorageParser implements m {
		public final s a(XmlPullParser parser) throws Exception {
			// Fully qualified because this nested class shadows the package's
			// ContactStorageParser.
			return com.belrito.xmpp.android.extended.ContactStorageParser.parseContactStorage(parser);
		}
	}
}
