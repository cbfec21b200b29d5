package host;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrito.android.common.activity.DialogActivity;


import org.robolectric.shadows.ShadowDialog;

/** What a user does on the screens of these tests: open the app past its start dialogs, find and click what is shown. */
public final class Screens {

    private Screens() {
    }

    /** The app as the user opens it after sign-in, past the reminder dialog the start shows on top. */
    public static Activity openMain(SignedIn session) throws Exception {
        // the user has allowed the microphone and phone permissions the app asks for
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.CALL_PHONE);
        // the device is a phone (it has an earpiece as well as the speaker)
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        // the androidx lifecycle library's start-up provider, which Android runs from the library's
        // manifest before any activity: the app asks it whether it is in the foreground
        // (a fresh process each test: Robolectric keeps the library's singleton, so its counts of
        // started/resumed activities from the previous test are cleared)
        androidx.lifecycle.LifecycleOwner process = androidx.lifecycle.ProcessLifecycleOwner.get();
        org.robolectric.util.ReflectionHelpers.setField(process, "mStartedCounter", 0);
        org.robolectric.util.ReflectionHelpers.setField(process, "mResumedCounter", 0);
        org.robolectric.util.ReflectionHelpers.setField(process, "mPauseSent", true);
        org.robolectric.util.ReflectionHelpers.setField(process, "mStopSent", true);
        org.robolectric.Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        Activity top = pastReminders(session.open());
        // the screen is drawn (its pages laid out) before the user touches it
        await(() -> false, 1000);
        return top;
    }

    /** The screen under the reminder dialogs the start shows on top of it, each answered with OK. */
    public static Activity pastReminders(Activity top) throws Exception {
        for (int i = 0; i < 3 && top instanceof DialogActivity; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View ok = dialog == null ? null : byText(dialog.getWindow().getDecorView(), "Call ok");
            if (ok == null) {
                break;
            }
            ok.performClick();
            top = AndroidHost.follow();
        }
        return top;
    }

    /** The first visible view under root whose text is the given one. */
    public static View byText(View root, String text) {
        return first(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    public static View byText(Activity activity, String text) {
        return byText(activity.getWindow().getDecorView(), text);
    }

    /** The latest dialog's view with that text, if a dialog is showing. */
    public static View inDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : byText(dialog.getWindow().getDecorView(), text);
    }

    public static View byContentDescription(View root, String text) {
        return first(root, view -> text.contentEquals(String.valueOf(view.getContentDescription())));
    }

    public static View byContentDescription(Activity activity, String text) {
        return byContentDescription(activity.getWindow().getDecorView(), text);
    }

    /** The first view under root with that id that is shown (it and its parents visible). */
    public static View shown(View root, int id) {
        return first(root, view -> view.getId() == id);
    }

    /** The first view under root, in drawing order, that is shown and matches. */
    public static View first(View root, java.util.function.Predicate<View> match) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static View shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    /** Clicks the tab whose key (contacts, call, im, history, rooms) is given. */
    public static void showTab(Activity main, String key) {
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(uk.co.hihi.connect.R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (key.equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).getCustomView().performClick();
                AndroidHost.idle();
                return;
            }
        }
        throw new AssertionError("no tab " + key);
    }

    /** The dialer's key for a digit, * or #. */
    public static View dialpadKey(Activity main, char key) {
        String name = key == '*' ? "buttonstar" : key == '#' ? "buttonpound" : "button" + key;
        int id = main.getResources().getIdentifier(name, "id", main.getPackageName());
        return main.findViewById(uk.co.hihi.connect.R.id.dialPad).findViewById(id);
    }

    /** Taps the list row that holds the view (a list's rows take the tap, not their texts). */
    public static void clickRow(View view) {
        assertNotNull(view);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        AndroidHost.idle();
    }

    /** Types the number on the call tab's dialpad and presses the voice-call button. */
    public static void dial(Activity main, String number) throws Exception {
        showTab(main, "call");
        for (char key : number.toCharArray()) {
            dialpadKey(main, key).performClick();
        }
        main.findViewById(uk.co.hihi.connect.R.id.voice_button).performClick();
    }

    /** The app's current call once it has one (the call screen's model), or null after the wait. */
    public static com.belrito.android.common.calls.Call waitForCall(long millis) throws InterruptedException {
        final com.belrito.android.common.sip.SipCallManager calls =
                com.belrito.android.common.calls.controller.CallController.getInstance().getSipCallManager();
        AndroidHost.waitFor(() -> calls.getCurrentCall() != null, millis);
        return calls.getCurrentCall();
    }

    public static void assertNoCallScreen(Activity main) {
        if (shown(main, uk.co.hihi.connect.R.id.btn_call_hangup) != null) {
            throw new AssertionError("a call screen is shown:\n" + AndroidHost.screen(main));
        }
    }

    /** Lets time pass (the app's and the stand-ins' timers on the main looper run) until the condition holds. */
    public static boolean await(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The end of a screen test: what it left on the screen, the servers, and the app's process. */
    public static void end(SignedIn session) throws Exception {
        closeAll();
        session.stop();
        endProcess();
    }

    /**
     * The app's process ends with the test. Robolectric makes a new Application for each test but
     * keeps the classes' statics; the call controller (a process singleton, CallController.init
     * makes it once) would otherwise serve the next test with the previous test's Application as
     * its context, and the screens it starts through that context (incoming call, call screen)
     * would never reach the next test's screen. Forgotten here, the next Application makes its own.
     */
    public static void endProcess() {
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.belrito.android.common.calls.controller.CallController.class, "instance", null);
        // the XMPP account the app's session runs on: made once with the first Application, its
        // listeners and session would carry the previous test's connection into the next one
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.belrito.xmpp.android.conference.AccountManager2.class, "instance", null);
        // the chats of the previous test's session (the chat manager is a process singleton): a
        // new process starts with none
        com.belrito.android.common.chat.ChatManager.getInstance().clearAll();
    }

    /** Closes what the test left on the screen, so the next test starts from the launcher alone. */
    @SuppressWarnings("unchecked")
    public static void closeAll() {
        java.util.List<org.robolectric.android.controller.ActivityController<? extends Activity>> running =
                org.robolectric.util.ReflectionHelpers.getStaticField(AndroidHost.class, "running");
        for (org.robolectric.android.controller.ActivityController<? extends Activity> controller : running) {
            try {
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            } catch (RuntimeException ignored) {
                // an activity that fails to close does not hold up the next test
            }
        }
        running.clear();
    }
}
