package com.belrito.android.common.settings;

import com.belrito.android.common.config.AccountSettings;

/**
 * Which contact-name settings the configuration lets the user change (the "visible" attribute of
 * contacts-display-name-order, contacts-sort-order and contacts-short-names).
 */
public final class CommonPreferences {

    private final AccountSettings config;

    public CommonPreferences(AccountSettings config) {
        this.config = config;
    }

    public boolean isNameDisplayOrderEnabled() {
        return config.isDisplayNameOrderVisible();
    }

    public boolean isNameSortOrderEnabled() {
        return config.isSortOrderVisible();
    }

    public boolean isShortNameEnabled() {
        return config.isShortNamesVisible();
    }
}
