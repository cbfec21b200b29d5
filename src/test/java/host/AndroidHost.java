package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.service.AccountAuthenticatorService;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.xsi.XsiServer;

/**
 * The host's part of a run: what Android itself would do around the app (account manager routing,
 * starting the activities the app asks for, showing the screen), plus starting the servers the app
 * talks to on this machine. Everything else is the app's own code.
 */
public final class AndroidHost {

    static {
        // The device key store the app's crypto uses (stand-in: stubs/java/stubs/keystore).
        stubs.keystore.AndroidKeyStoreStandIn.install();
    }

    private AndroidHost() {
    }

    /** The XSI server replacement on a free local port, with one user. */
    public static XsiServer startXsi(String user, String password, String first, String last, String number) throws IOException {
        XsiServer server = new XsiServer("127.0.0.1", 0);
        server.start();
        server.addUser(user, password, first, last, number);
        return server;
    }

    /** Debian's prosody on a free local port with the given users (user:password); returns the port. */
    public static int startProsody(File state, String... users) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        return startProsody(state, port, users);
    }

    public static int startProsody(File state, int port, String... users) throws Exception {
        String[] command = new String[users.length + 2];
        command[0] = "bash";
        command[1] = new File("stubs/prosody/start.sh").getAbsolutePath();
        System.arraycopy(users, 0, command, 2, users.length);
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        builder.environment().put("PROSODY_BASE", state.getAbsolutePath());
        builder.environment().put("PROSODY_PORT", String.valueOf(port));
        Process process = builder.start();
        if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("prosody did not start");
        }
        return port;
    }

    public static void stopProsody(File state) throws Exception {
        File pid = new File(state, "prosody.pid");
        if (pid.exists()) {
            // waits until it is gone, so that the next test's prosody can have the port
            ProcessHandle prosody = ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(pid.toPath())).trim())).orElse(null);
            if (prosody != null) {
                prosody.destroy();
                prosody.onExit().get(10, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Hands an account request the app made (AccountManager.addAccount) to the app's authenticator
     * service, as Android does, and starts the intent it answers with. Returns false when there was
     * no request.
     */
    public static boolean routeAccountRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle options = shadowOf(AccountManager.get(app)).getNextAddAccountOptions();
        if (options == null) {
            return false;
        }
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IBinder binder = Robolectric.buildService(AccountAuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        final Bundle[] answer = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, app.getString(uk.co.hihi.connect.R.string.account_type), null, null, options);
        Intent intent = answer[0] == null ? null : (Intent) answer[0].getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return true;
    }

    private static final java.util.List<ActivityController<? extends Activity>> running = new java.util.ArrayList<>();

    /**
     * Starts the activities the app asked for, one after the other, as Android would (an activity
     * declared singleTop/singleTask that is running gets the intent through onNewIntent); returns
     * the activity on top of the screen.
     */
    public static Activity follow() throws Exception {
        long quietSince = System.currentTimeMillis();
        // the requests in the order the app made them (Robolectric hands out the latest first: a
        // progress screen's hide, taken before its show, left the screen up)
        java.util.ArrayDeque<Intent> waiting = new java.util.ArrayDeque<>();
        while (System.currentTimeMillis() - quietSince < 1500) {
            idle();
            routeAccountRequest();
            java.util.ArrayDeque<Intent> made = new java.util.ArrayDeque<>();
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                made.push(intent);
            }
            waiting.addAll(made);
            Intent next = waiting.poll();
            for (int j = running.size() - 1; next == null && j >= 0; j--) {
                next = shadowOf(running.get(j).get()).getNextStartedActivity();
            }
            if (next == null) {
                Thread.sleep(50);
                continue;
            }
            start(next);
            quietSince = System.currentTimeMillis();
        }
        running.removeIf(AndroidHost::gone);
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    /** Launches the activity the intent names (or hands it to a running single-top one). */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        int mode = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0).launchMode;
        running.removeIf(AndroidHost::gone);
        if (mode != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE) {
            for (ActivityController<? extends Activity> controller : running) {
                if (controller.get().getClass() == type) {
                    // As on a device: paused before the new intent, resumed after it.
                    controller.pause().newIntent(intent).resume();
                    idle();
                    return controller.get();
                }
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        running.add(controller);
        idle();
        return controller.get();
    }

    /** Finished, or left from an earlier test's application. */
    private static boolean gone(ActivityController<? extends Activity> c) {
        return c.get().isFinishing() || c.get().isDestroyed() || c.get().getApplication() != RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        idle();
        return condition.getAsBoolean();
    }

    /** The visible texts and controls of the activity's screen, one per line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out, "  ");
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  dialog:\n");
            describe(dialog.getWindow().getDecorView(), out, "    ");
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "check"
                    : view.isClickable() ? "button" : "text";
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(indent).append('[').append(kind).append("] ").append(shown);
                if (view instanceof CompoundButton) {
                    out.append(((CompoundButton) view).isChecked() ? " (on)" : " (off)");
                }
                out.append('\n');
            }
        } else if (view.isClickable() && view.getContentDescription() != null) {
            out.append(indent).append("[button] ").append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent);
            }
        }
    }
}
