// Stand-in for the renamed hook interface org.jivesoftware.smack.u (not in stock Smack), implemented
// by XmppService: b(packet) is called for each outgoing packet and f() after it was queued (see
// w.a(u)); g() and h() are the reading-side pair.
package org.jivesoftware.smack;

public interface u {

    void b(org.jivesoftware.smack.c.f packet);

    void f();

    void g();

    void h();
}
