// Stand-in for the renamed Smack 3 PrivacyProvider (org.jivesoftware.smack.d.c); only registered.
package org.jivesoftware.smack.d;

import org.jivesoftware.smack.provider.PrivacyProvider;

public class c extends PrivacyProvider {
}
