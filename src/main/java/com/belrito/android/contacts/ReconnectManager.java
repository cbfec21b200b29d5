/*
 * When idle disconnect is enabled, tracks whether the app is in the background and whether the
 * screen is off. Either event starts a single timer thread that logs out of XMPP after about a
 * minute, unless a group chat or a call is active. Coming back to the foreground with the screen
 * on cancels the timer and logs in again if the session is inactive. With idle disconnect off,
 * screen events go to the sip manager instead and, on tablets, set away or resume presence. Timer
 * start, clear and cancel are synchronized on this manager, so the timer field holds at most one
 * live timer.
 */
package com.belrito.android.contacts;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.screen.ScreenStateListener;
import com.belrito.android.support.Logger2;

public class ReconnectManager implements ScreenStateListener
{
    private static String TAG = Logger2.getTag(ReconnectManager.class);

    /**
     * Set only when a timer starts; the timer thread measures its minute from this value.
     */
    private long idleStartTime = -1;
    /**
     * Volatile because the timer thread reads these flags while the UI thread writes them.
     */
    private volatile boolean inBackground;
    private volatile boolean screenOff;
    private IdleTimer idleTimer;

    private ClientCommonApplication app;

    public ReconnectManager()
    {
        this.app = ClientCommonApplication.getInstance();
    }

    /**
     * Acts only when the app was marked as in the background. The reconnect still waits until the
     * screen is on.
     */
    public final void onUserActive()
    {
        if (this.app.getUserConfig().isIdleDisconnectEnabled()
            && this.inBackground)
        {
            Logger2.error(TAG, "[reconnect] notifyUsage");
            this.inBackground = false;
            reconnectIfNeeded();
        }
    }

    public final void onEnterBackground()
    {
        if (this.app.getUserConfig().isIdleDisconnectEnabled())
        {
            Logger2.error(TAG, "[reconnect] notifyBackground");
            this.inBackground = true;
            startIdleTimer();
        }
    }

    @Override
    public final void onScreenOn()
    {
        if (this.app.getUserConfig().isIdleDisconnectEnabled())
        {
            Logger2.error(TAG, "[reconnect] onScreenOn");
            this.screenOff = false;
            reconnectIfNeeded();

        }
        else if (this.app.isSipProfileActive())
        {
            if (this.app.isTablet() && !this.app.getInCallHandler().isOffline())
            {
                this.app.getInCallHandler().resumeIfOnline();
            }

            this.app.getSipManager().handleScreenOn();
        }
    }

    @Override
    public final void onScreenOff()
    {
        if (this.app.getUserConfig().isIdleDisconnectEnabled())
        {
            Logger2.error(TAG, "[reconnect] onScreenOff");
            this.screenOff = true;
            startIdleTimer();

        }
        else if (this.app.isSipProfileActive())
        {
            if (this.app.isTablet() && !this.app.getInCallHandler().isOffline())
            {
                this.app.getInCallHandler().setAwayIfIdle();
            }

            this.app.getSipManager().handleScreenOff();
        }
    }

    /**
     * Has no effect while a timer already runs, because startIdleTimer creates one only when the
     * field is null, so the start time is not pushed back.
     */
    public final void restartIdleTimer()
    {
        if (this.app.getUserConfig().isIdleDisconnectEnabled()
            && (this.screenOff || this.inBackground))
        {
            startIdleTimer();
        }
    }

    private void reconnectIfNeeded()
    {
        // Both flags must be clear. The six resume hooks below call this regardless of the
        // idle-disconnect setting.
        if (!this.inBackground && !this.screenOff)
        {
            ChatManager.getInstance().syncChangeLog();
            cancelIdleTimer();

            if (!this.app.isSipProfileActive())
            {
                Logger2.error(TAG, "[reconnect] loginXmppOnForeground");
                this.app.getConnectionManager().loginXmpp();
            }
        }
    }

    /**
     * Logs out of XMPP once the app has stayed idle for a minute.
     */
    private final class IdleTimer extends Thread
    {
        private volatile boolean cancelled;

        @Override
        public final void run()
        {
            // Elapsed time is checked after each 10-second sleep, so the logout comes at the first
            // check at or after 60 seconds from the start.
            while (System.currentTimeMillis() - ReconnectManager.this.idleStartTime < 60000)
            {
                try
                {
                    sleep(10000);

                    if (this.cancelled) { return; }
                }
                catch (InterruptedException ex)
                {
                    // An interrupt does not stop the timer; only the cancelled flag does, and it
                    // is seen at the next wake-up.
                    ;
                }
            }

            if (this.cancelled) { return; }

            // The conditions are checked again because the screen, the background state, a group
            // chat or a call may have changed during the minute.
            if ((ReconnectManager.this.screenOff || ReconnectManager.this.inBackground)
                && !ChatManager.getInstance().hasActiveGroupChat() && !ReconnectManager.this.app.isCurrentlyCalling())
            {
                Logger2.error(TAG, "[reconnect] logoutXMPPOnBackground");
                ReconnectManager.this.app.getConnectionManager().logoutXmpp();
            }

            // Passing this timer clears the shared field only if it still points here, so a newer
            // timer started meanwhile is not cancelled.
            clearIdleTimer(this);
        }

        public final void cancel()
        {
            this.cancelled = true;
        }
    }

    /**
     * No timer starts while a group chat or call is active, and nothing here retries once it ends;
     * a later background, screen-off or restart call is needed.
     */
    private synchronized void startIdleTimer()
    {
        if (this.idleTimer == null
            && !ChatManager.getInstance().hasActiveGroupChat() && !this.app.isCurrentlyCalling())
        {
            this.idleStartTime = System.currentTimeMillis();
            this.idleTimer = new IdleTimer();
            this.idleTimer.start();
            Logger2.error(TAG, "[reconnect] idleThread started");
        }
    }

    private synchronized void clearIdleTimer(IdleTimer timer)
    {
        if (this.idleTimer == timer)
        {
            cancelIdleTimer();
        }
    }

    private synchronized void cancelIdleTimer()
    {
        // Cancelling only sets the flag and drops the reference; the thread ends at its next
        // 10-second wake-up.
        if (this.idleTimer != null)
        {
            this.idleTimer.cancel();
            this.idleTimer = null;
            Logger2.error(TAG, "[reconnect] idleThread canceled");
        }
    }

    // ---- a screen of the app came to the front: reconnect when the connection was dropped ----

    public final void onActivityResumed()
    {
        // These hooks reconnect only when neither the background flag nor the screen-off flag is
        // set; otherwise they do nothing.
        reconnectIfNeeded();
    }

    public final void onResumed()
    {
        reconnectIfNeeded();
    }

    public final void onScreenResumed()
    {
        reconnectIfNeeded();
    }

    public final void onScreenVisible()
    {
        reconnectIfNeeded();
    }

    public final void refresh()
    {
        reconnectIfNeeded();
    }

    public final void updateState()
    {
        reconnectIfNeeded();
    }
}
