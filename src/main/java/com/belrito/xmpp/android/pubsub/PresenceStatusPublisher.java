/*
 * Runs on its own thread to fetch the account's stored presence status from a pubsub service and,
 * when subscribe is set, to subscribe to that node, creating the node if the server reports it
 * missing. run() drives both phases with retry loops bounded at ten tries, pausing for the reply
 * timeout between tries and cutting the retries short when connection.g() is false. Each attempt
 * goes through sendPubSubRequest, which sends one pubsub element and waits for the reply. An items
 * reply that PubSubProvider parses into a PresenceStatusItem stores its status text as the account
 * token and pushes it to the presence listeners.
 */
package com.belrito.xmpp.android.pubsub;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.conference.AccountManager2;
import com.belrito.xmpp.android.state.Account2;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.b.g;
import org.jivesoftware.smack.c.h;
import org.jivesoftware.smack.d.d;
import org.jivesoftware.smack.e_2;
import org.jivesoftware.smack.k;
import org.jivesoftware.smack.s;
import org.xmlpull.v1.XmlPullParser;

public class PresenceStatusPublisher extends Thread {
  private static final String LOG_TAG = Logger2.getTag(PresenceStatusPublisher.class);

  private long timeout;
  private String jid;
  private Context context;
  private Account2 settings;
  private String serviceName;
  private boolean subscribe;
  private e_2 connection;

  public PresenceStatusPublisher(Context c, e_2 connection, Account2 settings,
      boolean subscribe, String serviceName) {
    this.jid = settings.getJid();
    this.context = c;
    this.subscribe = subscribe;
    this.timeout = settings.getReplyTimeout();
    this.connection = connection;
    this.settings = settings;
    this.serviceName = serviceName;
  }

  @Override
  public void run() {
    // The provider is paired with the pubsub element and namespace only for the fetch phase;
    // b(...) with the same pair runs on both exits from that phase, before the early return and
    // after the loop.
    d.a().a("pubsub", "http://jabber.org/protocol/pubsub", new PubSubProvider());

    // Fetch the stored presence status items, max number of tries is 10
    for (int i = 0; i < 10; i++) {
      try {
        sendPubSubRequest("items", org.jivesoftware.smack.c.d.a_2.a);
        break;
      } catch (Exception e) {
        Logger2.logException(LOG_TAG, e.getMessage(), e);
        // When g() is false, no further fetch tries are made and run() ends without subscribing.
        if (!connection.g()) {
          d.a().b("pubsub", "http://jabber.org/protocol/pubsub");
          return;
        }

        try {
          sleep(timeout);
        } catch (InterruptedException ex) {
          Logger2.logException(LOG_TAG, ex.getMessage(), ex);
        }
      }
    }

    d.a().b("pubsub", "http://jabber.org/protocol/pubsub");
    if (subscribe) {
      // Try to subscribe to the user's presence node, max number of tries is 10
      for (int i = 0; i < 10; i++) {
        try {
          sendPubSubRequest("subscribe", org.jivesoftware.smack.c.d.a_2.b);
          break;
        } catch (Exception e) {
          Logger2.logException(LOG_TAG, e.getMessage(), e);
          // Only this error text leads to node creation; any other failure waits and retries the
          // subscribe.
          if (e.getMessage() != null && e.getMessage().contains("item-not-found(404)")) {
            // Try to create presence status item node, max number of tries is 10
            boolean created = false;
            // A failed create pauses before retrying. When g() is false, the create loop ends and
            // the subscribe loop moves on to its next try without pausing.
            for (int j = 0; j < 10; j++) {
              try {
                sendPubSubRequest("create", org.jivesoftware.smack.c.d.a_2.b);
                created = true;
                break;
              } catch (Exception ex) {
                Logger2.logException(LOG_TAG, ex.getMessage(), ex);
                if (connection.g()) {
                  try {
                    sleep(timeout);
                  } catch (InterruptedException ei) {
                    Logger2.logException(LOG_TAG, ei.getMessage(), ei);
                  }
                } else
                  break;
              }
            }
            // When create succeeded, the failed subscribe is not counted, so the next pass retries
            // subscribe on the same try number.
            if (created)
              i--;
          } else {
            if (!connection.g())
              return;

            try {
              sleep(timeout);
            } catch (InterruptedException ex) {
              Logger2.logException(LOG_TAG, ex.getMessage(), ex);
            }
          }
        }
      }
    }
  }

  private void sendPubSubRequest(String method, org.jivesoftware.smack.c.d.a_2 type)
      throws Exception {
    org.jivesoftware.smack.c.d request = new org.jivesoftware.smack.c.d() {
      @Override
      public final String a() {
        // The jid attribute is the account jid with the display name as resource. The node joins
        // username and domain, so user and host give presence-status-text-user-host.
        String jid = PresenceStatusPublisher.this.jid
            + "/"
            + PresenceStatusPublisher.this.settings.getDisplayName();
        String node = "presence-status-text-"
            + PresenceStatusPublisher.this.settings.getUsername()
            + "-"
            + PresenceStatusPublisher.this.settings.getDomain();
        StringBuffer buf = new StringBuffer();
        buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
        // method becomes the element name (items, subscribe or create). node and jid pass through
        // escapeXml because they are built from account settings.
        buf.append("<").append(method).append(" node=\"").append(escapeXml(node))
            .append("\" jid=\"").append(escapeXml(jid)).append("\">");
        buf.append("</").append(method).append(">");
        buf.append("</pubsub>");
        return buf.toString();
      }
    };
    request.a(type);
    request.q(this.serviceName);

    // The collector is built before the request is sent, and its a() in finally runs whether
    // sending or waiting throws.
    String str = request.q();
    k collector = this.connection.a(new g(str));
    org.jivesoftware.smack.c.d response;
    try {
      this.connection.a(request);

      response = (org.jivesoftware.smack.c.d) collector.a(this.timeout);
    } finally {
      collector.a();
    }

    // A missing reply and an error-typed reply both become XMPPException, which the retry loops in
    // run() catch. The message taken from s() is among the texts run() tests for
    // item-not-found(404).
    if (response == null) {
      throw new XMPPException("No response from the server.");
    }

    if (response.o() == org.jivesoftware.smack.c.d.a_2.d) {
      throw new XMPPException(response.s());
    }

    // Handle presence status type 'items' response
    if (type == org.jivesoftware.smack.c.d.a_2.a && response instanceof PresenceStatusItem) {
      // Only a parsed PresenceStatusItem that answers an items request and carries this account's
      // key updates the token. The key is username-domain, the part parseItems cuts from the node
      // after its prefix.
      PresenceStatusItem item = (PresenceStatusItem) response;
      if (item.getAccountKey().equals(
          this.settings.getUsername() + "-" + this.settings.getDomain())) {
        this.settings.setToken(item.getStatusText());
        // Publish presence status update
        h presence = connection.l().d(this.jid);
        // When the current presence's address contains the presence mode's status marker (this
        // client's resource) and the account is offline, a new unavailable presence with a(-500)
        // from the same address is used instead.
        if (presence != null && presence.d_() != null
            && presence.d_().contains(
                AccountManager2.getInstance(context).getPresenceMode().getStatusMarker())
            && AccountManager2.getInstance(context).isOffline()) {
          String from = presence.d_();
          presence = new h(h.b.unavailable);
          presence.a(-500);
          presence.a_(from);
        }
        // The presence status is set to the token, and each registered listener receives the
        // presence before AccountManager2 is told to update.
        if (presence != null && presence.d_() != null) {
          presence.b(this.settings.getToken());
          for (s l : AccountManager2.getInstance(context).getListenerRegistry().getListeners()) {
            l.a(presence);
          }

          AccountManager2.getInstance(context).update();
        }
      }
    }
  }

  /**
   * & is replaced first so that the & in entities added by later replacements is not escaped
   * again; < becomes &lt; rather than &amp;lt;.
   */
  private static String escapeXml(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  private static final class ItemsProvider implements org.jivesoftware.smack.d.a_2 {
    private ItemsProvider() {
    }

    @Override
    public final org.jivesoftware.smack.c.d a(XmlPullParser ppp) throws Exception {
      return parseItems(ppp);
    }

    /**
     * Walks parser events until the closing pubsub tag. The items node yields the account key
     * after its prefix, the item id is remembered, and text inside status is kept only when that
     * id carries the data-item prefix. Any part that is missing leaves the item's empty-string
     * default in place.
     */
    public static PresenceStatusItem parseItems(XmlPullParser ppp) throws Exception {
      PresenceStatusItem item = new PresenceStatusItem();
      int i = ppp.getEventType();
      String name = ppp.getName();
      String value;
      String id = null;

      while (!(i == XmlPullParser.END_TAG && "pubsub".equals(name))) {
        i = ppp.next();
        name = ppp.getName();
        if (i == XmlPullParser.START_TAG) {
          if (name.equals("items")) {
            value = ppp.getAttributeValue(null, "node");
            if (!TextUtils.isEmpty(value) && value.contains("presence-status-text-")) {
              item.setAccountKey(value.substring(value.indexOf("presence-status-text-")
                  + "presence-status-text-".length()));
            }
          } else if (name.equals("item")) {
            id = ppp.getAttributeValue(null, "id");
          } else if ("status".equals(name)
              && !TextUtils.isEmpty(id)
              && id.contains("presence-status-text-data-item-")) {
            while (!(i == XmlPullParser.END_TAG && "status".equals(name))) {
              i = ppp.next();
              if (i == XmlPullParser.TEXT) {
                item.setStatusText(ppp.getText());
                i = ppp.next();
              }
            }
          }
        }
      }
      return item;
    }
  }

  private static final class PubSubProvider implements org.jivesoftware.smack.d.a_2 {
    private PubSubProvider() {
    }

    @Override
    public final org.jivesoftware.smack.c.d a(XmlPullParser ppp) throws Exception {
      new ItemsProvider();
      // Delegates to parseItems, so a reply handled here arrives as a PresenceStatusItem, which is
      // what sendPubSubRequest checks with instanceof.
      PresenceStatusItem item = ItemsProvider.parseItems(ppp);
      return item;
    }
  }
}
