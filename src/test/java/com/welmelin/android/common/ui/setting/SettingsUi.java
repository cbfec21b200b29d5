package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import org.robolectric.shadows.ShadowDialog;

/** Reaching the settings screens the way the user does, and reading what they show. */
final class SettingsUi {

    /** Drawer item ids as MainActivity hands them to its drawer adapter. */
    static final int CALL_SETTINGS = 4;
    static final int PREFERENCES = 5;
    static final int CALL_CENTER = 6;
    static final int ABOUT = 7;

    private SettingsUi() {
    }

    /**
     * Forgets the screens a previous test left running: the host keeps them in a static list that
     * outlives the test's application.
     */
    static void forgetScreens() throws Exception {
        java.lang.reflect.Field field = AndroidHost.class.getDeclaredField("running");
        field.setAccessible(true);
        ((java.util.List<?>) field.get(null)).clear();
    }

    /** The app opened after sign-in, past the Anywhere reminder: the main screen. */
    static MainActivity main(SignedIn session) throws Exception {
        forgetScreens();
        Activity top = Screens.openMain(session);
        assertTrue("main screen expected, got " + top, top instanceof MainActivity);
        return (MainActivity) top;
    }

    /** Opens Call settings from the drawer; returns it once its rows are built from the server's answers. */
    static Activity callSettings(Activity main) throws Exception {
        Activity screen = drawer(main, CALL_SETTINGS);
        AndroidHost.waitFor(() -> screen.findViewById(uk.co.hihi.connect.R.id.progress_spinner).getVisibility() != android.view.View.VISIBLE, 10000);
        return screen;
    }

    /** Picks a row of Call settings and returns the screen it opens, which must be of the given type. */
    static Activity openRow(Activity callSettings, String row, Class<? extends Activity> type) throws Exception {
        clickRow((ListView) callSettings.findViewById(android.R.id.list), row);
        Activity screen = AndroidHost.follow();
        assertTrue(String.valueOf(screen), type.isInstance(screen));
        return screen;
    }

    /** Picks the drawer entry with the given id and returns the screen it opens. */
    static Activity drawer(Activity main, int itemId) throws Exception {
        ListView list = main.findViewById(uk.co.hihi.connect.R.id.left_drawer_list_view);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (Integer.valueOf(itemId).equals(adapter.getItem(i))) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return AndroidHost.follow();
            }
        }
        throw new AssertionError("no drawer item " + itemId);
    }

    /** Closes the screen with Back and returns the one below it. */
    static Activity back(Activity screen) throws Exception {
        screen.onBackPressed();
        return AndroidHost.follow();
    }

    /** Clicks the row of a list whose texts include the given text. */
    static void clickRow(AdapterView<?> list, String text) {
        int position = position(list, text);
        if (position < 0) {
            throw new AssertionError("no row \"" + text + "\" in " + rows(list));
        }
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        AndroidHost.idle();
    }

    /** The texts of the row that contains the given text, joined by " | "; null if none. */
    static String row(AdapterView<?> list, String text) {
        int position = position(list, text);
        return position < 0 ? null : texts(list.getAdapter().getView(position, null, list));
    }

    /** Every row's texts, one per line. */
    static String rows(AdapterView<?> list) {
        AndroidHost.idle();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return out.toString();
    }

    private static int position(AdapterView<?> list, String text) {
        AndroidHost.idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (contains(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    static void click(Dialog dialog, String text) {
        click(dialog.getWindow().getDecorView(), text);
    }

    static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown() || !(v instanceof TextView) || !((TextView) v).getText().toString().equals(text));
        assertTrue("no \"" + text + "\" shown", !found.isEmpty());
        found.get(0).performClick();
        AndroidHost.idle();
    }

    static Dialog dialog() {
        AndroidHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static boolean contains(View view, String text) {
        return host.Screens.byText(view, text) != null;
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** A service document as the XSI server hands it out (GET). */
    static String getService(SignedIn session, String service) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(session.xsi.getBaseUrl()
                + "/com.belrito.xsi-actions/v2.0/user/" + SignedIn.USER + "/services/" + service).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((SignedIn.USER + ":" + SignedIn.PASSWORD).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Sends a service document to the XSI server as another client of the user would. */
    static void sendService(SignedIn session, String method, String service, String xml) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(session.xsi.getBaseUrl()
                + "/com.belrito.xsi-actions/v2.0/user/" + SignedIn.USER + "/services/" + service).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((SignedIn.USER + ":" + SignedIn.PASSWORD).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError(method + " " + service + ": " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
    }

    /** The first view of the given type under the root. */
    static <T extends View> T find(View root, Class<T> type) {
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            View view = todo.poll();
            if (type.isInstance(view)) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    todo.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + texts(root));
    }

    /** Stores a service document on the XSI server as another client of the user would (PUT). */
    static void putService(SignedIn session, String service, String xml) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(session.xsi.getBaseUrl()
                + "/com.belrito.xsi-actions/v2.0/user/" + SignedIn.USER + "/services/" + service).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((SignedIn.USER + ":" + SignedIn.PASSWORD).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("PUT " + service + ": " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
    }
}
