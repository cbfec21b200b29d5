package com.belrito.android.common.view;

import androidx.viewpager.widget.ViewPager;

/**
 * Page changes of a ViewPager followed by a page indicator.
 */
public interface PageChangeListener extends ViewPager.OnPageChangeListener
{
}
