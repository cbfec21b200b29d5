package com.belrito.xmpp.android.conference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.a.e_2;

/**
 * Provides the feature list for the connection.
 */
final class AccountManager2$12 implements e_2 {
   final AccountManager2 accountManager;

   AccountManager2$12(AccountManager2 manager) {
      this.accountManager = manager;
   }

   /**
    * Copies the features into a new list on each call, so callers can change it freely.
    */
   public final List<String> b() {
      List<String> features = new ArrayList<>();
      Iterator<String> iterator = org.jivesoftware.a.i.a(this.accountManager.connection).c();

      while(iterator.hasNext()) {
         features.add(iterator.next());
      }

      return features;
   }

   /**
    * Always returns null.
    */
   public final List<org.jivesoftware.a.c.i.a_2> a() {
      return null;
   }
}
