/*
 * Turns a contact's presence into what a TextView shows: a two-layer icon made of a background and
 * a tinted state glyph, visible text, and an accessibility description. It also maps raw presence
 * codes to these outputs. The bind methods set the content description first, then the text, then
 * the icon. A null icon hides the view with INVISIBLE, so it still holds its place in the layout.
 * The contact-level helpers check in the same order: null contact, inactive SIP profile on the
 * application singleton, pending request, then subscription. Only a subscribed contact has its
 * numeric state passed to the per-code switches. resolvePresenceCode normalises incoming codes,
 * and the iconSize value picks medium or large resources.
 */
package com.welmelin.android.common.display;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.belrito.android.helpers.UiUtils;
import com.belrito.android.contacts.XmppContact;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Presence;

import uk.co.hihi.connect.R;

public final class PresenceUtils {

    /**
     * Predefined array for presence codes.
     */
    private static final int[] KNOWN_PRESENCE_CODES = { 110, 108, 100, 98, 80, 78, 60, 58, 0, -10, -20, -30, -75,
            -100, -500 };

    public static int getResourceId(final Context ctx, String name) {
        int resId = 0;
        if (name != null && name.length() > 1) {
            if (name.length() > 0) {
                if (name.charAt(0) == '@') {
                    name = name.substring(1);
                    String[] resourceName = name.split("/");
                    // Exactly two parts are needed. "@drawable/a/b" splits into three, and
                    // "@drawable/" into one because split drops the trailing empty part, so both
                    // return 0.
                    if (resourceName.length == 2) {
                        Resources ress = ctx.getResources();
                        String packageName = ctx.getPackageName();                   
                        resId = ress.getIdentifier(resourceName[1], resourceName[0], packageName);
                        
                    }
                }
            }
        }
        return resId;
    }

    /**
     * Binds presence details to text view.
     * 
     * @param contact
     *            - the contact.
     * @param presenceTextView
     *            - the text view.
     * @return true if presence exists, false otherwise.
     */
    public static boolean bindPresence(final XmppContact contact, final TextView presenceTextView) {
        // Size 2 selects the large icons, and the icon goes on the right. The short label from
        // getPresenceLabel becomes the text.
        return bindPresenceView(contact, presenceTextView, 2, false, true);
    }

    /**
     * Set presence icon only in the given textview.
     * 
     * @param contact
     *            the xmpp_contact to get icon for
     * @param tv
     *            the textview to set the icon up in
     * @param iconSize
     *            icon size value
     * @param iconLeft
     *            true if icon has been placed on the left, false otherwise.
     * @return true if icon has been set, false otherwise.
     */
    public static boolean bindPresenceIcon(final XmppContact contact, final TextView tv, final int iconSize,
            final boolean iconLeft) {
        // Shows the title from getPresenceTitle instead of the short label, and lets the caller
        // choose the size and side.
        return bindPresenceView(contact, tv, iconSize, iconLeft, false);
    }

    /**
     * Shared by both bind methods. The setText flag only chooses which text is written, since some
     * text is written either way. Returns false when there is no icon to show.
     */
    private static boolean bindPresenceView(final XmppContact contact, final TextView tv, final int iconSize,
            final boolean iconLeft, final boolean setText) {
        boolean result = true;

        // The content description is set before the icon check, so a view hidden for lack of an
        // icon still carries the offline, pending or empty description.
        tv.setContentDescription(getAccessibilityLabel(contact));
        if (setText) {
            tv.setText(getPresenceLabel(contact));
        } else {
            tv.setText(getPresenceTitle(contact));
        }

        Drawable d = presenceDrawable(contact, iconSize);
        if (d == null) {
            tv.setVisibility(View.INVISIBLE); // leave it in the layout
            // to align other components and just
            // don't show it
            result = false;
        } else {
            tv.setVisibility(View.VISIBLE);
            if (iconLeft) {
                // Intrinsic bounds size the drawable to its own dimensions, and passing null
                // clears the other three slots, so switching sides removes the old icon.
                tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            }
        }

        return result;
    }

    /**
     * Returns the drawable for presence states of contact.
     * 
     * @param contact
     *            - the contact.
     * @param iconSize
     *            - the icon size.
     * @return the layer draswable.
     */
    private static Drawable presenceDrawable(final XmppContact contact, final int iconSize) {
        final ClientCommonApplication ctx = ClientCommonApplication.getInstance();

        if (contact == null) {
            return null;
        }

        // An inactive SIP profile takes priority over every contact state. While it lasts, every
        // non-null contact shows the gray offline glyph, even a pending one.
        if (!ctx.isSipProfileActive()) {
            return buildLayerDrawable(ctx, getOfflineIcon(iconSize), R.color.SymbolicGray,
                    getBackgroundIcon(iconSize));
        }

        if (contact.isRequested()) {
            // pending
            return buildLayerDrawable(ctx, getPendingIcon(iconSize), R.color.SymbolicGray,
                    getBackgroundIcon(iconSize));
        }

        // A subscribed contact gets a state icon only while the ring manager has a ring for its
        // URI. Otherwise, and for unsubscribed contacts, null is returned and the bind method
        // hides the view.
        if (contact.isSubscribedTo() && ctx.getRingManager().getRingForUri(contact.getUri()) != null) {
            return getPresenceIcon(contact.getPresenceState(), iconSize);
        }

        return null;
    }

    public static Drawable getPresenceDrawable(final int drawableResId, final int colorId) {
        ClientCommonApplication ctx = ClientCommonApplication.getInstance();
        // The color resource is resolved to a color value before the drawable and that color are
        // passed on to UiUtils.
        return UiUtils.tintDrawable(ctx, drawableResId, ContextCompat.getColor(ctx, colorId));
    }

    /**
     * Tint specified resource identifier as drawable with specified color.
     * 
     * @param resId
     *            - the resource id.
     * @param colorResId
     *            - the color resource id.
     * @return the drawable.
     */
    public static Drawable tintDrawable(final int resId, final int colorResId) {
        ClientCommonApplication ctx = ClientCommonApplication.getInstance();
        // mutate() keeps the color filter from reaching other users of the same cached drawable.
        // The colorResId argument is a resource id, not an ARGB value.
        final Drawable d = ContextCompat.getDrawable(ctx, resId).mutate();
        // SRC_ATOP paints the color only where the drawable already has pixels, so its shape and
        // transparency are kept.
        d.setColorFilter(ContextCompat.getColor(ctx, colorResId), PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    /**
     * Build single drawable representing the presence state for given xmpp_contact.
     * 
     * @param pr
     *            presence state
     * @param iconSize
     *            icon size info
     * @return drawable
     */
    public static Drawable getPresenceIcon(final int pr, final int iconSize) {
        final ClientCommonApplication ctx = ClientCommonApplication.getInstance();

        int presenceIconId;
        // Gray stays the tint for the offline-icon cases: -75 and every unlisted code, such as
        // -500 or -1000.
        int tint = R.color.SymbolicGray;

        // The groups here are those of getPresenceString: -20 is available.
        switch (pr) {
        // available states
        case -20:
        case -10:
        case -5:
        case 0:
            presenceIconId = getAvailableIcon(iconSize);
            tint = R.color.SymbolicGreen;
            break;
        // busy states
        case 58:
        case 60:
        case 78:
        case 80:
        case 98:
        case 100:
        case 108:
        case 110:
            presenceIconId = getBusyIcon(iconSize);
            tint = R.color.SymbolicRed;
            break;
        // away states
        case -100:
        case -30:
            presenceIconId = getAwayIcon(iconSize);
            tint = R.color.SymbolicOrange;
            break;
        // -75 is named offline-in-call in the text methods but gets the same gray offline icon as
        // unknown codes.
        case -75:
            presenceIconId = getOfflineIcon(iconSize);
            break;
        default:
            presenceIconId = getOfflineIcon(iconSize);
            break;
        }

        final Drawable overlay = buildLayerDrawable(ctx, presenceIconId, tint, getBackgroundIcon(iconSize));
        return overlay;
    }

    private static Drawable buildLayerDrawable(final Context ctx, final int presenceIconId, final int tint,
            final int backgroundIconId) {

        Drawable presenceIcon = ContextCompat.getDrawable(ctx, presenceIconId);
        Drawable backgroundIcon = DrawableCompat.wrap(ContextCompat.getDrawable(ctx, backgroundIconId));

        // Before Lollipop the glyph is tinted with a color filter. From Lollipop on it is wrapped
        // and tinted through DrawableCompat. Only the glyph is tinted, and the background keeps
        // its own colors.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            presenceIcon.setColorFilter(ContextCompat.getColor(ctx, tint), android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else {
            presenceIcon = DrawableCompat.wrap(presenceIcon);
            DrawableCompat.setTint(presenceIcon, ContextCompat.getColor(ctx, tint));
        }

        final Drawable[] drawables = new Drawable[2];
        // Index 0 is drawn first, so the glyph at index 1 is painted on top of the background.
        drawables[0] = backgroundIcon;
        drawables[1] = presenceIcon;
        return new LayerDrawable(drawables);
    }

    /**
     * Get presence label text for presented contact.
     * 
     * @param contact
     *            - the contact.
     * @return the presence label.
     */
    private static String getPresenceLabel(final XmppContact contact) {
        final ClientCommonApplication ctx = ClientCommonApplication.getInstance();
        // The label is empty for a null contact, an inactive profile, a pending request or an
        // unsubscribed contact.
        String label = "";

        if (contact == null) {
            return label;
        }

        if (!ctx.isSipProfileActive()) {
            return label;
        }

        if (contact.isRequested()) {
            return label;
        }

        if (contact.isSubscribedTo()) {
            return getPresenceLabelFor(ctx, contact.getPresenceState());
        }

        return label;
    }

    private static String getPresenceLabelFor(final Context ctx, final int pr) {
        // Only the codes listed below have a short label. Plain available, away and busy codes
        // such as 0, -30 and 98 give an empty string, so the view shows no text for them. For
        // example, 60 gives the busy-in-meeting string and 0 gives "".
        String presenceLabel = "";
        switch (pr) {
        case -100:
            presenceLabel = ctx.getString(R.string.presence_state_away_mobile);
            break;
        case -75:
            presenceLabel = ctx.getString(R.string.presence_state_offline_in_call);
            break;
        case -10:
            presenceLabel = ctx.getString(R.string.presence_state_available_mobile);
            break;
        case 58:
        case 60:
            presenceLabel = ctx.getString(R.string.presence_state_busy_meeting);
            break;
        case 78:
        case 80:
            presenceLabel = ctx.getString(R.string.presence_state_busy_in_call);
            break;
        case 108:
        case 110:
            presenceLabel = ctx.getString(R.string.presence_state_busy_dnd);
            break;
        default:
            break;
        }

        return presenceLabel;
    }

    /**
     * Get presence title for presented contact.
     * 
     * @param contact
     *            - the contacts.
     * @return the presence label.
     */
    private static String getPresenceTitle(final XmppContact contact) {

        final ClientCommonApplication ctx = ClientCommonApplication.getInstance();
        String title = "";

        if (contact == null) {
            return title;
        }

        // Unlike getPresenceLabel, the title names the offline and pending states explicitly, and
        // it is empty only for a null or unsubscribed contact.
        if (!ctx.isSipProfileActive()) {
            return ctx.getString(R.string.presence_state_offline);
        }

        if (contact.isRequested()) {
            return ctx.getString(R.string.presence_state_pending);
        }

        if (contact.isSubscribedTo()) {
            return getPresenceString(ctx, contact.getPresenceState());
        }

        return title;
    }

    /**
     * Get string representation of supplied presence state.
     * 
     * @param ctx
     *            - the application context.
     * @param pr
     *            - the presence state.
     * @return presence state.
     */
    public static String getPresenceString(final Context ctx, final int pr) {
        // Every code yields a string. -1000, -500 and any unlisted code read as offline, while -10
        // and -100 are the mobile variants of available and away. For example, 98 and 100 both
        // give plain busy.
        String result;
        switch (pr) {
        case -1000:
        case -500:
            result = ctx.getString(R.string.presence_state_offline);
            break;
        case -100:
            result = ctx.getString(R.string.presence_state_away_mobile);
            break;
        case -75:
            result = ctx.getString(R.string.presence_state_offline_in_call);
            break;
        case -30:
            result = ctx.getString(R.string.presence_state_away);
            break;
        case -20:
        case -5:
        case 0:
            result = ctx.getString(R.string.presence_state_available);
            break;
        case -10:
            result = ctx.getString(R.string.presence_state_available_mobile);
            break;
        case 58:
        case 60:
            result = ctx.getString(R.string.presence_state_busy_meeting);
            break;
        case 78:
        case 80:
            result = ctx.getString(R.string.presence_state_busy_in_call);
            break;
        case 98:
        case 100:
            result = ctx.getString(R.string.presence_state_busy);
            break;
        case 108:
        case 110:
            result = ctx.getString(R.string.presence_state_busy_dnd);
            break;
        default:
            result = ctx.getString(R.string.presence_state_offline);
            break;
        }

        return result;
    }

    /**
     * Get presence accessibility label for presented contact.
     * 
     * @param contact
     *            - the contact.
     * @return the presence label.
     */
    private static String getAccessibilityLabel(final XmppContact contact) {
        final ClientCommonApplication ctx = ClientCommonApplication.getInstance();
        String label = "";

        if (contact == null) {
            return label;
        }

        // Follows the same order and results as getPresenceTitle, using the accessibility string
        // set.
        if (!ctx.isSipProfileActive()) {
            return ctx.getString(R.string.accessibility_presence_state_offline);
        }

        if (contact.isRequested()) {
            return ctx.getString(R.string.accessibility_presence_state_pending);
        }

        if (contact.isSubscribedTo()) {
            return getAccessibilityLabelFor(ctx, contact.getPresenceState());
        }

        return label;
    }

    private static String getAccessibilityLabelFor(final Context ctx, final int pr) {
        String result;
        // Groups the codes exactly as getPresenceString does, with unlisted codes falling back to
        // the offline description.
        switch (pr) {
        case -1000:
        case -500:
            result = ctx.getString(R.string.accessibility_presence_state_offline);
            break;
        case -100:
            result = ctx.getString(R.string.accessibility_presence_state_away_mobile);
            break;
        case -75:
            result = ctx.getString(R.string.accessibility_presence_state_offline_in_call);
            break;
        case -30:
            result = ctx.getString(R.string.accessibility_presence_state_away);
            break;
        case -20:
        case -5:
        case 0:
            result = ctx.getString(R.string.accessibility_presence_state_available);
            break;
        case -10:
            result = ctx.getString(R.string.accessibility_presence_state_available_mobile);
            break;
        case 58:
        case 60:
            result = ctx.getString(R.string.accessibility_presence_state_busy_meeting);
            break;
        case 78:
        case 80:
            result = ctx.getString(R.string.accessibility_presence_state_busy_in_call);
            break;
        case 98:
        case 100:
            result = ctx.getString(R.string.accessibility_presence_state_busy);
            break;
        case 108:
        case 110:
            result = ctx.getString(R.string.accessibility_presence_state_busy_dnd);
            break;
        default:
            result = ctx.getString(R.string.accessibility_presence_state_offline);
            break;
        }

        return result;
    }

    /**
     * Resolve presence state for given parameters.
     * 
     * @param pr
     *            - the presence state.
     * @param userPresence
     *            - user presence data.
     * @param smackPresenceMode
     *            - smack presence mode.
     * @return presence state.
     */
    public static int resolvePresenceCode(final int pr, final String userPresence, final int smackPresenceMode) {
        boolean found = false;
        for (int i = 0; i < KNOWN_PRESENCE_CODES.length; ++i) {
            if (pr == KNOWN_PRESENCE_CODES[i]) {
                found = true;
                break;
            }
        }

        int presenceState;
        // A listed code is returned unchanged, whatever the text and mode say.
        if (found) {
            presenceState = pr;
        } else if (TextUtils.isEmpty(userPresence) || userPresence.equals("unavailable")) {
            // Empty presence text or "unavailable" marks the contact offline with -1000.
            presenceState = -1000;
        } else {
            // Otherwise the Smack mode decides, passed in as an enum ordinal: away or xa give -30,
            // dnd gives 100, and anything else gives 0. For example, pr 5 with text "available"
            // and the dnd ordinal yields 100.
            if (smackPresenceMode == Presence.Mode.away.ordinal()
                    || smackPresenceMode == Presence.Mode.xa.ordinal()) {
                presenceState = -30;
            } else if (smackPresenceMode == Presence.Mode.dnd.ordinal()) {
                presenceState = 100;
            } else {
                presenceState = 0;
            }
        }
        return presenceState;
    }

    /**
     * Returns the color identifier for presence "title"/label of contact list item.
     * 
     * @return the color id.
     */
    public static int getPrimaryIconColor() {
        // This is a color resource id, to be resolved through a Context, not an ARGB value.
        return R.color.PrimaryIcon;
    }

    // icon size 1 selects the medium icons, any other value the large ones
    private static int getAvailableIcon(final int iconSize) {
        if (1 == iconSize) {
            return R.drawable.presence_available_medium;
        } else {
            return R.drawable.presence_available_large;
        }
    }

    private static int getAwayIcon(final int iconSize) {
        if (1 == iconSize) {
            return R.drawable.presence_away_medium;
        } else {
            return R.drawable.presence_away_large;
        }
    }

    private static int getBusyIcon(final int iconSize) {
        if (1 == iconSize) {
            return R.drawable.presence_busy_medium;
        } else {
            return R.drawable.presence_busy_large;
        }
    }

    private static int getOfflineIcon(final int iconSize) {
        if (1 == iconSize) {
            return R.drawable.presence_offline_medium;
        } else {
            return R.drawable.presence_offline_large;
        }
    }

    private static int getPendingIcon(final int iconSize) {
        if (1 == iconSize) {
            return R.drawable.presence_pending_medium;
        } else {
            return R.drawable.presence_pending_large;
        }
    }

    private static int getBackgroundIcon(final int iconSize) {
        if (1 == iconSize) {
            // The background is chosen with the same iconSize as the glyph, so both layers come
            // from the same size set.
            return R.drawable.presence_background_medium;
        } else {
            return R.drawable.presence_background_large;
        }
    }

}
