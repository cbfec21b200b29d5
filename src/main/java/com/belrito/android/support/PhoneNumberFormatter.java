/*
 * Formats the number part of an address with the platform phone formatter and keeps any text after
 * the first '@' unchanged.
 */
package com.belrito.android.support;

import android.telephony.PhoneNumberUtils;

public final class PhoneNumberFormatter {
  
  public static String formatAddress(String address) {
    int index = address.indexOf('@');
    if (index >= 0) {
      final String number = address.substring(0, index);
      final String domain = address.substring(index+1);
      return PhoneNumberUtils.formatNumber(number) + '@' + domain;
    } else {
      // Without an '@', the whole string is treated as a number.
      return PhoneNumberUtils.formatNumber(address);
    }
  }
}
