package com.belrito.android.support;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the HTML documents shipped as raw resources, tidies chat HTML and mails a text.
 */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    /**
     * The resource as UTF-8 text, or an empty string when it can't be read.
     */
    public static String readRawResource(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static String loadRawResource(Context context, int resId) {
        return readRawResource(context, resId);
    }

    /**
     * Drops the paragraph markup and line breaks that Html.toHtml wraps a single message in.
     */
    public static String cleanHtml(String html) {
        return html.replaceAll("</?p[^>]*>", "").replace("\n", "");
    }

    public static String normalize(String html) {
        return cleanHtml(html);
    }

    public static void sendEmail(Context context, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
