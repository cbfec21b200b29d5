/*
 * Carries one account's presence status text and renders it as a pubsub items element for that
 * account's node. parseItems in PresenceStatusPublisher fills accountKey and statusText from a
 * reply, and a() writes both into the same element layout.
 */
package com.belrito.xmpp.android.pubsub;

import org.jivesoftware.smack.c.d;

public final class PresenceStatusItem extends d {
  /**
   * Both fields start as empty strings, so if the setters are never called, a() yields the bare
   * node and item-id prefixes with empty status text.
   */
  private String statusText = "";
  private String accountKey = "";

  /**
   * @see d#a()
   */
  @Override
  public final String a() {
    final StringBuilder buf = new StringBuilder();
    buf.append("<pubsub xmlns=\"").append("http://jabber.org/protocol/pubsub").append("\">");
    buf.append("<").append("items").append(" node=\"");
    // The node and the item id share the account key, so key user-host gives node
    // presence-status-text-user-host and id presence-status-text-data-item-user-host.
    buf.append("presence-status-text-").append(this.accountKey);
    buf.append("\">");
    buf.append("<").append("item").append(" id=\"");
    buf.append("presence-status-text-data-item-").append(this.accountKey);
    buf.append("\">");
    buf.append("<").append("presencestorage").append(">");
    buf.append("<").append("presence").append(">");
    buf.append("<").append("status").append(">");
    buf.append(this.statusText);
    buf.append("</").append("status").append(">");
    buf.append("</").append("presence").append(">");
    buf.append("</").append("presencestorage").append(">");
    buf.append("</").append("item").append(">");
    buf.append("</").append("items").append(">");
    buf.append("</").append("pubsub").append(">");

    return buf.toString();
  }

  public final String getStatusText() {
    return this.statusText;
  }

  public final void setStatusText(String text) {
    this.statusText = text;
  }

  public final String getAccountKey() {
    return this.accountKey;
  }

  public final void setAccountKey(String accountKey) {
    this.accountKey = accountKey;
  }
}
