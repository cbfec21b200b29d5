package com.belrito.android.common.view.text;

import android.content.Context;

/**
 * The filter highlighter of the room, buddy and contact lists (same marking as TextHighlighter).
 */
public class ChatRoomHighlighter extends TextHighlighter
{
    public ChatRoomHighlighter(Context context)
    {
        super(context);
    }
}
