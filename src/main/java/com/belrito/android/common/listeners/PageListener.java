package com.belrito.android.common.listeners;

/**
 * Selection of a page (tab) of the main screen. Page fragments also follow roster reloads (ContactListener).
 */
public interface PageListener extends ContactListener
{
    void onPageSelected();

    void onPageDeselected();

    void onPageReselected();

    void onPageReset();
}
