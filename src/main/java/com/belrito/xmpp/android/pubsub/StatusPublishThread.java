/*
 * Publishes a status string to the account's pubsub node on its own thread, trying up to ten
 * times. Each try builds the publish element with an XML serializer, sends it and waits for one
 * reply; a missing or error reply throws. The catch then either pauses for the reply timeout or,
 * when connection.g() is false, gives up. The node and item id are built the same way
 * PresenceStatusPublisher reads them back.
 */
package com.belrito.xmpp.android.pubsub;

import android.util.Xml;

import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.state.Account2;

import java.io.StringWriter;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.b.g;
import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.e_2;
import org.jivesoftware.smack.k;
import org.xmlpull.v1.XmlSerializer;

public class StatusPublishThread extends Thread {
  static final String LOG_TAG = Logger2.getTag(StatusPublishThread.class);

  private String jid;
  private long timeout;
  Account2 settings;
  private e_2 connection;
  private String serviceName;

  public StatusPublishThread(e_2 connection, Account2 settings, String jid,
      String serviceName) {
    this.connection = connection;
    this.jid = jid;
    // settings.getReplyTimeout() is used both as the reply wait and as the pause between retries,
    // in ms.
    this.timeout = settings.getReplyTimeout();
    this.settings = settings;
    this.serviceName = serviceName;
  }

  @Override
  public void run() {
    // Publish the user's presence status, max number of tries is 10
    for (int i = 0; i < 10; i++) {
      try {
        // The jid constructor argument is used as the published status text.
        String status = this.jid;
        d request = new d() {
          @Override
          public final String a() {
            StringWriter s = new StringWriter();
            XmlSerializer x = Xml.newSerializer();
            try {
              x.setOutput(s);
              // No startDocument: its XML declaration inside the stream is not well-formed XMPP,
              // and the server closes the stream. The serializer escapes the status text.
              x.startTag("http://jabber.org/protocol/pubsub", "pubsub");
              x.startTag(null, "publish");
              // Username user and domain host give node presence-status-text-user-host and id
              // presence-status-text-data-item-user-host. parseItems later cuts user-host from
              // that node, which matches the key check in PresenceStatusPublisher.
              String node = "presence-status-text-" + StatusPublishThread.this.settings.getUsername()
                  + "-" + StatusPublishThread.this.settings.getDomain();
              x.attribute(null, "node", node);
              x.startTag(null, "item");
              String id = "presence-status-text-data-item-"
                  + StatusPublishThread.this.settings.getUsername() + "-"
                  + StatusPublishThread.this.settings.getDomain();
              x.attribute(null, "id", id);
              x.startTag(null, "presencestorage");
              x.startTag(null, "presence");
              x.startTag(null, "status");
              x.text(status);
              x.endTag(null, "status");
              x.endTag(null, "presence");
              x.endTag(null, "presencestorage");
              x.endTag(null, "item");
              x.endTag(null, "publish");
              x.endTag("http://jabber.org/protocol/pubsub", "pubsub");
              x.endDocument();
              x.flush();
              s.close();
              return s.toString();
            } catch (Exception e) {
              // If serializing fails, a() logs the error and returns null instead of throwing.
              Logger2.error(LOG_TAG, "error occurred while creating xml file");
            }
            return null;
          }
        };
        request.a(org.jivesoftware.smack.c.d.a_2.b);
        request.q(this.serviceName);

        String str = request.q();
        // The collector exists before the request is sent and is released in finally whether the
        // send or the wait fails.
        k collector = this.connection.a(new g(str));
        d response;
        try {
          this.connection.a(request);

          response = (d) collector.a(this.timeout);
        } finally {
          collector.a();
        }

        if (response == null) {
          throw new XMPPException("No response from the server.");
        }

        // An error-typed reply throws, so the catch below counts it as a failed try; any other
        // reply reaches the break and ends the loop.
        if (response.o() == d.a_2.d) {
          throw new XMPPException(response.s());
        }
        break;
      } catch (Exception e) {
        Logger2.logException(LOG_TAG, e.getMessage(), e);
        // When g() is false, the remaining tries are skipped.
        if (this.connection.g()) {
          try {
            sleep(this.timeout);
          } catch (InterruptedException ex) {
            Logger2.logException(LOG_TAG, ex.getMessage(), ex);
          }
        } else
          break;
      }
    }
  }
}
