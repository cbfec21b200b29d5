// Stand-in for the renamed Smack 3 ProviderManager (org.jivesoftware.smack.d.d): hands each
// registration to Smack's ProviderManager. Providers are real Smack providers (the renamed ones
// extend or implement them) or classes, as Smack accepts.
package org.jivesoftware.smack.d;

import org.jivesoftware.smack.provider.ProviderManager;

public class d {

    private final ProviderManager manager;

    private d(ProviderManager manager) {
        this.manager = manager;
    }

    /** getInstance */
    public static d a() {
        return new d(ProviderManager.getInstance());
    }

    /** addIQProvider */
    public void a(String elementName, String namespace, Object provider) {
        manager.addIQProvider(elementName, namespace, provider);
    }

    /** addExtensionProvider */
    public void b(String elementName, String namespace, Object provider) {
        manager.addExtensionProvider(elementName, namespace, provider);
    }

    /** removeIQProvider */
    public void b(String elementName, String namespace) {
        manager.removeIQProvider(elementName, namespace);
    }
}
