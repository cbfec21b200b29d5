// Stand-in for the renamed Smack 3 ConnectionConfiguration (org.jivesoftware.smack.f_2): the real
// configuration with renamed setters. The no-argument calls q(), j(), h(), l(), e(), f() set fixed
// values whose arguments the renaming removed; the values chosen here are documented on each.
package org.jivesoftware.smack;

import org.jivesoftware.smack.proxy.c;

public class f_2 extends ConnectionConfiguration {

    public f_2(String host, int port, String serviceName, c proxy) {
        super(host, port, serviceName, proxy);
    }

    /** getHost */
    public String b() {
        return getHost();
    }

    /** getPort */
    public int c() {
        return getPort();
    }

    /** setServiceName */
    public void c(String serviceName) {
        setServiceName(serviceName);
    }

    /** setReconnectionAllowed */
    public void b(boolean allowed) {
        setReconnectionAllowed(allowed);
    }

    /** setSecurityMode */
    public void a(a_2 mode) {
        setSecurityMode(SecurityMode.valueOf(mode.mode));
    }

    /** Certificate validation on or off: chain, root CA, self-signed, host name and expiry checks. */
    public void a(boolean validate) {
        setVerifyChainEnabled(validate);
        setVerifyRootCAEnabled(validate);
        setSelfSignedCertificateEnabled(!validate);
        setNotMatchingDomainCheckEnabled(validate);
        setExpiredCertificatesCheckEnabled(validate);
    }

    /** setTruststoreType */
    public void b(String type) {
        setTruststoreType(type);
    }

    /** SASL authentication on. */
    public void q() {
        setSASLAuthenticationEnabled(true);
    }

    /** Expired certificates are refused (until a(false) turns validation off). */
    public void j() {
        setExpiredCertificatesCheckEnabled(true);
    }

    /** Certificates for another host are refused (until a(false) turns validation off). */
    public void h() {
        setNotMatchingDomainCheckEnabled(true);
    }

    /** Self-signed certificates are refused (until a(false) turns validation off). */
    public void l() {
        setSelfSignedCertificateEnabled(false);
    }

    /** No trust store file: the platform store named by b(type) is used. */
    public void e() {
        setTruststorePath(null);
    }

    /** No trust store password (the platform store has none). */
    public void f() {
        setTruststorePassword(null);
    }

    /** SecurityMode: a = required, c = disabled. */
    public enum a_2 {
        a("required"), c("disabled");

        final String mode;

        a_2(String mode) {
            this.mode = mode;
        }
    }
}
