// Stand-in for the renamed smackx XHTMLExtensionProvider (org.jivesoftware.a.e.q); the project only registers it.
package org.jivesoftware.a.e;

import org.jivesoftware.smackx.provider.XHTMLExtensionProvider;

public class q extends XHTMLExtensionProvider {
}
