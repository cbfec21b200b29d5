/*
 * Holds one queued request: its type (0 for a buddy request, 1 for a group chat invite), the
 * sender jid, a display name, and for invites the room and subject. Equality decides which entries
 * the queue treats as duplicates.
 */
package com.belrito.android.common.callfeatures;

/**
 * Represents an entry of the Request Queue.
 * 
 */
public final class RequestEntry {
	
	private int type;
	private String room;
	private String jid;
	private String displayName;
	private String subject;
	
	public final int getType() {
		return this.type;
	}
	
	public final void setType(final int type) {
		this.type = type;
	}
	
	public final String getRoom() {
		return this.room;
	}
	
	public final void setRoom(final String room) {
		this.room = room;
	}
	
	public final String getJid() {
		return this.jid;
	}
	
	public final void setJid(final String jid) {
		this.jid = jid;
	}
	
	public final void setSubject(final String subject) {
		this.subject = subject;
	}
	
	public final String getDisplayName() {
		return this.displayName;
	}
	
	public final void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}
	
	@Override
	public final boolean equals(final Object object) {
		if (!(object instanceof RequestEntry)) {
			return false;
		}
		RequestEntry request = (RequestEntry) object;
		if (this.type != request.type) {
			return false;
		}
		// A null jid never matches, so an entry without a jid is not equal even to itself and is
		// never found by contains or remove.
		if (this.jid == null || !this.jid.equals(request.jid)) {
			return false;
		}
		// type 1 is a group chat invite, which also has to match the room
		if (this.type == 1
				&& (this.room == null || !this.room.equals(request.room))) {
			return false;
		}
		return true;
	}
	
	@Override
	public final int hashCode() {
		// Sums the type, jid and room hashes; a buddy entry built with only type and jid gets 0
		// from room.
		return this.type + 29
				+ (this.jid == null ? 0 : this.jid.hashCode())
				+ (this.room == null ? 0 : this.room.hashCode());
	}
	
}
