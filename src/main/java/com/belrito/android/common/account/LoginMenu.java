package com.belrito.android.common.account;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.callfeatures.PhoneIdentity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ResourceConfig;
import com.belrito.android.helpers.AppInfo;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.e.StoredCredentials;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.request.AuthChallenge;
import com.welmelin.android.common.display.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import uk.co.hihi.connect.R;

public class LoginMenu {
	private static final String tag = "com.belrito.android.common.k.e";
	private static List<PhoneIdentity> menuItems = null;

	public static boolean isSingleRegion() {
		List<PhoneIdentity> regions = getMenuItems();
		return regions.size() == 1 && !regions.get(0).isFromDirectory();
	}

	private static boolean hasUserDefinedRegion() {
		for (PhoneIdentity item : getMenuItems()) {
			if (item.isFromDirectory()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the list of login regions contains an item with the given
	 * host name.
	 * 
	 * @param host
	 * @return true if hostname is in the list
	 */
	public static boolean containsHost(final String host) {
		for (PhoneIdentity item : getMenuItems()) {
			if (host.equals(item.getPhoneNumber())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the list of login regions, loading it on first use.
	 * 
	 * @return the list of login regions
	 */
	public static List<PhoneIdentity> getMenuItems() {
		if (menuItems == null) {
			loadMenuItems();
		}
		return menuItems;
	}

	/**
	 * Updates the custom user defined region so that the latest user defined
	 * values are used.
	 */
	public static void updateUserDefined() {
		if (menuItems == null) {
			return;
		}
		for (PhoneIdentity item : menuItems) {
			if (item.isFromDirectory()) {
				String phoneNumber = AppPreferences.getXsiUrl();
				String extension = AppPreferences.resolveActionsPath();
				if (!phoneNumber.isEmpty()) {
					item.setPhoneNumber(phoneNumber);
					item.setExtension(extension);
				}
				break;
			}
		}
	}

	private static void loadMenuItems() {

		final Resources resources = CallController.getInstance().getContext()
				.getResources();
		menuItems = new ArrayList<PhoneIdentity>();

		// Use only the ResourceConfig values if loginUrl is defined.
		if (!TextUtils.isEmpty(ResourceConfig.loginUrl)) {
			PhoneIdentity item = new PhoneIdentity();
			item.setPhoneNumber(ResourceConfig.loginUrl);
			item.setExtension(ResourceConfig.xsiActionsPath);
			item.setSipUri(ResourceConfig.defaultContactDomain);
			item.setFromDirectory(false);
			menuItems.add(item);
			return;
		} // Otherwise, read the login menu for default XSP, domain, etc.

		TypedArray loginMenu = resources.obtainTypedArray(R.array.loginMenu);
		final String userDefinedHost = AppPreferences.getXsiUrl();
		final String userDefinedXsi = AppPreferences.resolveActionsPath();
		try {
			// Iterate through menu list, each entry spans 5 slots
			for (int i = 0; i < loginMenu.length();) {
				PhoneIdentity item = new PhoneIdentity();
				item.setDisplayName(loginMenu.getString(resources
						.getInteger(R.integer.locale)
						+ i));
				if ("user_defined".equalsIgnoreCase(item
						.getDisplayName())) {
					item.setFromDirectory(true);
				}
				item.setUserId(loginMenu.getString(resources
						.getInteger(R.integer.regionName) + i));

				// User defined regions without a name get the resource string region name.
				if (item.isFromDirectory()
						&& TextUtils.isEmpty(item.getUserId())) {
					item.setUserId(resources
							.getString(R.string.login_regions_advanced));
				}

				// Display user defined XSP in the menu.
				if (item.isFromDirectory() && !userDefinedHost.isEmpty()) {
					item.setPhoneNumber(userDefinedHost);
					item.setExtension(userDefinedXsi);
				} else {
					item.setPhoneNumber(loginMenu.getString(resources
							.getInteger(R.integer.hostname) + i));
					item.setExtension(loginMenu.getString(resources
							.getInteger(R.integer.xsiactionsstring) + i));
				}

				item.setSipUri(loginMenu.getString(resources
						.getInteger(R.integer.domain) + i));

				// Only add valid regions and if it is user defined, make sure
				// there is no user defined region yet.
				if (item.hasIdentity()
						&& (!item.isFromDirectory() || !hasUserDefinedRegion())) {
					menuItems.add(item);
				}
				i += 5;
			}
		} catch (Exception ex) {
			Logger2.error(tag, "Exception while parsing loginMenu.", ex);
		} finally {
			loginMenu.recycle();
		}

		// The items matching the user locale are listed on top.
		Locale defaultLocale = null;
		if (Build.VERSION.SDK_INT >= 24) {
			defaultLocale = CallController.getInstance().getContext()
					.getResources().getConfiguration().getLocales().get(0);
		} else {
			defaultLocale = CallController.getInstance().getContext()
					.getResources().getConfiguration().locale;
		}

		// Add the locale items in a new list and add the new list to the top
		List<PhoneIdentity> locales = new ArrayList<PhoneIdentity>();
		Iterator<PhoneIdentity> iterator = menuItems.listIterator();
		while (iterator.hasNext()) {
			final PhoneIdentity menuItem = iterator.next();
			if (menuItem.getDisplayName().equals(defaultLocale.toString())) {
				locales.add(menuItem);
				iterator.remove();
			}
		}
		menuItems.addAll(0, locales);
		if (menuItems.isEmpty()) {
			PhoneIdentity item = new PhoneIdentity();
			item.setPhoneNumber(userDefinedHost);
			item.setExtension(userDefinedXsi);
			item.setSipUri(ResourceConfig.defaultContactDomain);
			item.setFromDirectory(true);
			menuItems.add(item);
		}
	}

	public static ArrayList<StoredCredentials> fetchDirectory(Context context) {
		ArrayList<StoredCredentials> dirEntries = new ArrayList<StoredCredentials>();
		String xsiUrl = null;
		try {
			// XSI must be present
			xsiUrl = AppPreferences.resolveXsiUrl();
			AuthChallenge authChallenge = XsiClient.getServerVersions(context,
					AppInfo.getUserAgent(context), xsiUrl);
			if (!authChallenge.getBearer()) {
				AppPreferences
						.setLastTokenType(authChallenge.getBroadWorksSso() ? 3
								: -1);
				return dirEntries;
			}
			AppPreferences.setLastTokenType(2);
		} catch (XsiException e) {
			AppPreferences.setLastTokenType(-1);
			return dirEntries;
		}
		try {
			// XSI is present; go to the directory api

			String ssoContext = null;
			if (CommonUtils.isUserDefinedSso(context)) {
				ssoContext = AppPreferences.getEnterpriseEmail();
				int idx = ssoContext.indexOf('@');
				if (idx > 0 && ssoContext.length() > ++idx) {
					String domain = ssoContext.substring(idx);
					if (domain.contains(".")) {
						ssoContext = domain;
					}
				}
			} else {
				ssoContext = context.getString(R.string.sso_context);
			}
			dirEntries = XsiClient.getSsoIdpList(AppInfo.getUserAgent(context),
					xsiUrl, ssoContext);

		} catch (XsiException e) {
			Logger2.error(tag, "Exception while fetching the identity provider list.", e);
		}
		return dirEntries;
	}
}
