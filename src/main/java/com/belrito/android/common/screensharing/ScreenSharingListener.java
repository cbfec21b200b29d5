/*
 * Callbacks that let the manager show or reset the sharing view, report errors and pass on the
 * video ratio.
 */
package com.belrito.android.common.screensharing;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.uss.IUssCallbacksListener;

public interface ScreenSharingListener {
    void showSharing(IUssCallbacksListener listener, ChatBean chat);

    void onSharingError(int error, ChatBean chat);

    void onRatioChanged(double ratio);
}
