// Stand-in for the renamed Smack 3 ConnectionListener (org.jivesoftware.smack.h): d() =
// connectionClosed, a(e) = connectionClosedOnError, e() = reconnectionSuccessful. The project has no
// handler for the other two Smack events.
package org.jivesoftware.smack;

public interface h extends ConnectionListener {

    void d();

    void a(Exception e);

    void e();

    @Override
    default void connectionClosed() {
        d();
    }

    @Override
    default void connectionClosedOnError(Exception e) {
        a(e);
    }

    @Override
    default void reconnectionSuccessful() {
        e();
    }

    @Override
    default void reconnectingIn(int seconds) {
    }

    @Override
    default void reconnectionFailed(Exception e) {
    }
}
