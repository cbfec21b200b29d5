// Stand-in for the renamed ping-failed callback (org.jivesoftware.a.d.a_2): a() = pingFailed.
package org.jivesoftware.a.d;

public interface a_2 {

    void a();
}
