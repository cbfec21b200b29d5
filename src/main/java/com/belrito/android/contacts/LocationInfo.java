/*
 * Builds a one-line place description from a geoloc presence extension. Free text comes first,
 * then locality, then the region for a United States country or the country otherwise, joined by
 * commas and capped at 200 characters. getDisplayText appends the current time in the contact's
 * time zone. Equality and hashing use only the built text.
 */
package com.belrito.android.contacts;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;

public final class LocationInfo
{
    private String region;
    private String locality;
    private String timezone;
    private String country;
    private String locationText;
    private String displayText;
    /**
     * True when any of the free text, locality and region or country parts was non-empty, so
     * getDisplayText knows whether the time needs a leading comma.
     */
    private boolean hasText;

    public LocationInfo(DefaultPacketExtension ext)
    {
        this.region = ext.getValue("region");
        this.locality = ext.getValue("locality");
        this.timezone = ext.getValue("timezone");
        this.country = ext.getValue("country");
        this.locationText = ext.getValue("locationtext");

        StringBuffer buf = new StringBuffer();

        // Tracks whether the buffer already has content, which decides if the next part needs a ",
        // " separator.
        boolean written = false;

        if (!TextUtils.isEmpty(this.locationText))
        {
            buf.append(this.locationText);
            written = true;
        }

        written = appendPart(buf, this.locality, written);
        // The country is compared ignoring case. Example: locality "Austin", region "Texas",
        // country "United States" gives "Austin, Texas"; locality "Lyon", country "France" gives
        // "Lyon, France".
        this.hasText = "united states".equalsIgnoreCase(this.country) ? appendPart(buf, this.region, written) : appendPart(buf,
                                                                                                                          this.country,
                                                                                                                          written);

        String txt = buf.toString();

        // The cap applies only to the place text; the time added later can make the result longer.
        if (txt.length() > 200)
        {
            txt = txt.substring(0, 200);
        }

        this.displayText = txt;
    }

    /**
     * A null or empty part leaves both the buffer and the flag unchanged. Otherwise the part is
     * added, after ", " if something came before it, and true is returned.
     */
    private static boolean appendPart(StringBuffer buf, String part, boolean appendComma)
    {
        if (!TextUtils.isEmpty(part))
        {
            if (appendComma)
            {
                buf.append(", ");
            }

            buf.append(part);
            appendComma = true;
        }

        return appendComma;
    }

    public final String getDisplayText()
    {
        // Stays empty when no time zone was given, so only the place text is returned.
        String fmtTime = "";

        StringBuilder sb = new StringBuilder().append(this.displayText);

        if (!TextUtils.isEmpty(this.timezone))
        {
            SimpleDateFormat form;

            if (DateFormat.is24HourFormat(ClientCommonApplication.getInstance()))
            {
                form = new SimpleDateFormat("HH:mm");

            }
            else
            {
                form = new SimpleDateFormat("hh:mm a");
            }

            // Java's TimeZone.getTimeZone falls back to GMT for an id it cannot parse. Example: a
            // time zone value of "+05:30" yields "GMT+05:30".
            form.setTimeZone(TimeZone.getTimeZone("GMT" + this.timezone));

            // Example: "Lyon, France" with a time gives "Lyon, France, 14:05"; with no place text
            // the time stands alone.
            fmtTime = this.hasText ? ", " + form.format(new Date()) : form.format(new Date());
        }

        return sb.append(fmtTime).toString();
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj) { return true; }

        if (!(obj instanceof LocationInfo)) { return false; }

        LocationInfo other = (LocationInfo) obj;

        // Two objects with null text count as equal; otherwise the texts must match exactly.
        if (this.displayText == null && other.displayText == null)
        {
            ;

        }
        else if (this.displayText == null || !this.displayText.equals(other.displayText)) { return false; }

        return true;
    }

    @Override
    public final int hashCode()
    {
        int result = 7;
        // Uses the same field as equals, so equal objects get equal hashes.
        result = 31 * result + (this.displayText == null ? 0 : this.displayText.hashCode());
        return result;
    }
}
