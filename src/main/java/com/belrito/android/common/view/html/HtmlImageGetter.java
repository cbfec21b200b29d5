package com.belrito.android.common.view.html;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.chat.DrawableEntry;
import com.welmelin.android.common.display.SmileyText;

/**
 * Supplies the pictures of &lt;img src='name'/&gt; tags in chat messages (smileys): the source is
 * a smiley key (SmileyText) or the name of a drawable resource of the application. Unknown names give no picture.
 */
public class HtmlImageGetter implements Html.ImageGetter
{
    private final Context context;

    public HtmlImageGetter(Context context)
    {
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source)
    {
        if (source == null)
        {
            return null;
        }
        int id = 0;
        DrawableEntry smiley = SmileyText.getSmiley(source);
        if (smiley != null)
        {
            id = smiley.getDrawableResId();
        }
        if (id == 0)
        {
            id = resourceId(source);
        }
        if (id == 0)
        {
            return null;
        }
        Drawable drawable = ContextCompat.getDrawable(context, id);
        if (drawable != null)
        {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }

    /** A source that is not a smiley key is taken as a drawable name (path and extension dropped). */
    private int resourceId(String source)
    {
        String name = source;
        int slash = name.lastIndexOf('/');
        if (slash >= 0)
        {
            name = name.substring(slash + 1);
        }
        int dot = name.indexOf('.');
        if (dot > 0)
        {
            name = name.substring(0, dot);
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
