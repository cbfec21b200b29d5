/*
 * Immutable holder of the four voice mail counts from one message waiting indication; the
 * constructor stores each argument unchanged, so callers must pass them in field order.
 */
package com.belrito.voipclient;

/**
 * Voice mail counts carried by one message waiting indication.
 */
public class MWIMessagesInfo {

	public final int newMessages;
	public final int oldMessages;
	public final int newUrgentMessages;
	public final int oldUrgentMessages;

	public MWIMessagesInfo(int newMessages, int oldMessages, int newUrgentMessages, int oldUrgentMessages) {
		this.newMessages = newMessages;
		this.oldMessages = oldMessages;
		this.newUrgentMessages = newUrgentMessages;
		this.oldUrgentMessages = oldUrgentMessages;
	}
}
