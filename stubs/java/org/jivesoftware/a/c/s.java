// Stand-in for the renamed smackx PrivateData (org.jivesoftware.a.c.s): f() = toXML, the one member
// the project's private-data classes implement.
package org.jivesoftware.a.c;

public interface s {

    String f();
}
