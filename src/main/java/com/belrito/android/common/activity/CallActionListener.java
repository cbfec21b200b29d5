package com.belrito.android.common.activity;

/**
 * A call control or in-call grid button was pressed (the button type).
 */
public interface CallActionListener
{
    void onAction(int type);

    default void onButtonClick(int type)
    {
        onAction(type);
    }
}
