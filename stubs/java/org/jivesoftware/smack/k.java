// Stand-in for the renamed Smack 3 PacketCollector (org.jivesoftware.smack.k).
package org.jivesoftware.smack;

public class k {

    private final PacketCollector collector;

    k(PacketCollector collector) {
        this.collector = collector;
    }

    /** cancel */
    public void a() {
        collector.cancel();
    }

    /** nextResult */
    public org.jivesoftware.smack.c.f a(long timeout) {
        return org.jivesoftware.smack.c.f.of(collector.nextResult(timeout));
    }
}
