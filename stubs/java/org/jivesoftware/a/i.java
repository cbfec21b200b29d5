// Stand-in for the renamed smackx ServiceDiscoveryManager (org.jivesoftware.a.i): hands on to the
// manager Smack keeps for each connection.
package org.jivesoftware.a;

import java.util.Iterator;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

public class i {

    // Smack loads its startup classes when SmackConfiguration is first used. If that happens from
    // inside ServiceDiscoveryManager's own static setup, the other managers register their
    // connection listeners before it and find no discovery manager on a new connection.
    static {
        org.jivesoftware.smack.SmackConfiguration.getVersion();
    }

    private final ServiceDiscoveryManager manager;

    private i(ServiceDiscoveryManager manager) {
        this.manager = manager;
    }

    /** getInstanceFor; null until Smack has made the manager for this connection */
    public static i a(org.jivesoftware.smack.e_2 connection) {
        ServiceDiscoveryManager manager = ServiceDiscoveryManager.getInstanceFor(connection.unwrap());
        return manager == null ? null : new i(manager);
    }

    /** setIdentityName */
    public static void a(String name) {
        ServiceDiscoveryManager.setIdentityName(name);
    }

    /** setIdentityType */
    public static void b(String type) {
        ServiceDiscoveryManager.setIdentityType(type);
    }

    /** addFeature */
    public void c(String feature) {
        manager.addFeature(feature);
    }

    /** includesFeature */
    public boolean d(String feature) {
        return manager.includesFeature(feature);
    }

    /** getFeatures */
    public Iterator<String> c() {
        return manager.getFeatures();
    }

    /** discoverInfo */
    public org.jivesoftware.a.c.h e(String entity) throws XMPPException {
        return new org.jivesoftware.a.c.h(manager.discoverInfo(entity));
    }

    /** discoverItems */
    public org.jivesoftware.a.c.i f(String entity) throws XMPPException {
        return new org.jivesoftware.a.c.i(manager.discoverItems(entity));
    }

    /** setNodeInformationProvider */
    public void a(String node, e_2 provider) {
        manager.setNodeInformationProvider(node, provider);
    }
}
