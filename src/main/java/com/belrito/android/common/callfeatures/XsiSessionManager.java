/*
 * Wraps one user-directory group fetched from the XSI client. connect loads the group and keeps a
 * clone as backup. Callers then read and edit its id, name, option attributes and entry favorites,
 * and updateSession sends it back, rolling local edits back to the backup if the send fails.
 * session is null until connect succeeds and again after reset, so the other calls need connect
 * first.
 */
package com.belrito.android.common.callfeatures;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.Contact;
import com.belrito.android.xsilibrary.core.ContactGroup;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.common.application.ClientCommonApplication;

public class XsiSessionManager {
	
	private static XsiSessionManager instance;
	
	private ContactGroup sessionBackup;
	private ContactGroup session;
	
	private static final String TAG = "d";
	
	private XsiSessionManager() {}
	
	/**
	 * Lazily creates the single instance on first call.
	 */
	public static XsiSessionManager getInstance() {
		if (instance == null) {
			instance = new XsiSessionManager();
		}
		return instance;
	}
	
	public final void setSessionKey(final String key) {
		this.session.setId(key);
	}
	
	/**
	 * Looks up the option attributes using the group id as the key, so setSessionKey decides which
	 * value this returns.
	 */
	public final String getCurrentValue() {
		HashMap<String, String> param = this.getParameters();
		return param.get(this.session.getId());
	}
	
	public final HashMap<String, String> getParameters() {
		return this.session.getOptions().getAttributes();
	}
	
	public final ArrayList<String> getValues() {
		return this.session.getOptions().getItems();
	}
	
	/**
	 * Never returns null; when there are no entries, a new empty list is returned and edits to it
	 * do not reach the group.
	 */
	public final ArrayList<Contact> getLines() {
		if (this.session.getEntries() != null) {
			return this.session.getEntries();
		}
		return new ArrayList<Contact>();
	}
	
	public final void setSessionValue(final String value) {
		this.session.setName(value);
	}
	
	public final String getSessionId() {
		return this.session.getName();
	}
	
	public final boolean connect() {
		try {
			XsiClient xsi = ClientCommonApplication.getInstance().getXsiManager();
			// The license check picks which directory variant is requested; the backup is taken
			// only after a successful fetch.
			this.session = xsi.getUserDirectory(xsi.getUserProfile(), isCallCenterBasic());
			this.backupSession();
			return true;
		} catch (XsiException e) {
			Logger2.error(TAG, "", e);
		}
		return false;
	}
	
	private void backupSession() {
		try {
			this.sessionBackup = (ContactGroup) this.session.clone();
		} catch (CloneNotSupportedException e) {
			Logger2.error(TAG, "", e);
		}
	}
	
	public final boolean updateSession() {
		try {
			XsiClient xsi = ClientCommonApplication.getInstance().getXsiManager();
			xsi.updateUserDirectory(this.session);
			this.backupSession();
			return true;
		} catch (XsiException e) {
			Logger2.error(TAG, "", e);
			try {
				// Restores the state stored by connect or the last successful update, discarding
				// edits such as toggleLine calls made since then.
				this.session = (ContactGroup) this.sessionBackup.clone();
			} catch (CloneNotSupportedException e1) {
				Logger2.error(TAG, "", e1);
			}
		}
		return false;
	}
	
	public static boolean isCallCenterBasic() {
		return "Call Center - Basic".equals(LicenseManager.getInstance().getLicenseName());
	}
	
	/**
	 * Flips the favorite flag of the entry in place; the change reaches the server only through
	 * updateSession. A position outside the entries throws.
	 */
	public final void toggleLine(final int position) {
		Contact contact = this.session.getEntries().get(position);
		contact.setFavorite(!contact.isFavorite());
	}
	
	public final boolean isConfigured() {
		return this.session.getOptions().isEnabled();
	}
	
	public final boolean isActive() {
		return this.session.getOptions().isVisible();
	}
	
	public final void reset() {
		this.sessionBackup = null;
		this.session = null;
	}
}
