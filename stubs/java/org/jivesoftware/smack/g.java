// Stand-in for the renamed Smack 3 ConnectionCreationListener (org.jivesoftware.smack.g).
package org.jivesoftware.smack;

public interface g extends ConnectionCreationListener {

    /** connectionCreated */
    void a(e_2 connection);

    @Override
    default void connectionCreated(Connection connection) {
        a(e_2.of(connection));
    }
}
