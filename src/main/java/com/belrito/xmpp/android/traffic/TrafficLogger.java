/*
 * Writes a packet's XML to the debug log in 1000-character chunks, with a tag that depends on the
 * send flag. For a packet of type e whose e() is non-empty, the body element is cut out first.
 */
package com.belrito.xmpp.android.traffic;

import android.text.TextUtils;

import com.belrito.android.support.Logger2;

import org.jivesoftware.smack.c.e;
import org.jivesoftware.smack.c.f;

public final class TrafficLogger {
	public static void logTraffic(f packet, boolean send) {
		if (packet != null) {
			final int step = 1000;
			String packetXml = packet.p();
			boolean hasBody = packet instanceof e;
			int i = 0;
			String tag = "XMPP_TRAFFIC_LOGS";
			if (send)
				tag = "XMPP_TRAFFIC_LOGS_SENT";

			// if packet is a message packet, remove the body.
			if (hasBody
					&& !TextUtils.isEmpty(((e) packet).e())) {
				try {
					String[] startParts = packetXml.split("<body>");
					String[] endParts;
					// Exactly one literal <body> and one </body> are required. A second body, or a
					// body tag with attributes that doesn't match the literal, stops logging of
					// the whole packet.
					if (startParts.length != 2) {
						Logger2.error(tag,"can't remove text body!");
						return;
					} else {
						endParts = startParts[1].split("</body>");
						if (endParts.length != 2) {
							Logger2.error(tag,"can't remove text body!");
							return;
						} else {
							packetXml = startParts[0] + endParts[1];
						}
					}
				} catch (Exception e) {
					Logger2.error(tag,"can't remove text body!");
				}
			}
			
			// i runs up to length/1000 inclusive, so a 2500-character packet logs [0,1000),
			// [1000,2000) and [2000,2500).
			while (i <= packetXml.length() / step) {
				int start = i * step;
				int end = (i + 1) * step;
				if (end > packetXml.length())
					end = packetXml.length();

				Logger2.debug(tag,packetXml.substring(start, end));
				i++;
			}
		}
	}
}
