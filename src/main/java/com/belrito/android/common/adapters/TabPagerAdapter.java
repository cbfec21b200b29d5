package com.belrito.android.common.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** @brief Adapter for the TabPager. */
/** @scope public */
public final class TabPagerAdapter extends FragmentStatePagerAdapter
{
  /**
   * Two views of the same TabInfo objects: the map finds a tab by its tag, and the list gives its
   * page index in insertion order. Tags must be unique. A repeated tag replaces the map entry but
   * still appends to the list, so getCount (the map size) and the list indexes stop matching.
   */
  private final Map<String, TabInfo> fragmentsByTag = new LinkedHashMap<String, TabInfo>();
  private final ArrayList<TabInfo> fragmentInfos = new ArrayList<TabInfo>();
  private final TabLayout tabLayout;
  private final ViewPager viewPager;
  private final FragmentActivity activity;
  private final TabPageChangeListener pageListener;

  /**
   * Public constructor.
   * 
   * @param fragmentActivity Activity to use for starting fragments
   * @param layout Tab layout
   * @param pagerView Pager view
   */
  public TabPagerAdapter( final FragmentActivity fragmentActivity,
      final TabLayout layout, final ViewPager pagerView )
  {
    super( fragmentActivity.getSupportFragmentManager() );
    this.activity = fragmentActivity;
    this.tabLayout = layout;
    this.viewPager = pagerView;
    // The adapter attaches itself to the pager. The page listener is created here but only
    // attached by registerPageListener.
    this.viewPager.setAdapter( this );
    this.pageListener = new TabPageChangeListener( this.tabLayout );
  }

  /**
   * Gets the tab by its tag.
   * 
   * @param tag Tag of the tab to retrieve
   * @return Tab
   */
  public TabLayout.Tab getTabByTag( final String tag )
  {
    // Returns null when no tab carries the tag. Every tab needs a non-null tag, since equals is
    // called on it.
    for ( int i = 0, len = this.tabLayout.getTabCount(); i < len; i++ )
    {
      TabLayout.Tab tab = this.tabLayout.getTabAt( i );

      if ( tab.getTag().equals( tag ) )
      {
        return this.tabLayout.getTabAt( i );
      }
    }

    return null;
  }

  /**
   * Get the fragment identified by the tag, instantiating it through getItem
   * if needed.
   * 
   * @param tag Tag which identifies the fragment
   * @return Fragment instance, or null if no tab has the tag
   */
  public Fragment getFragment( final String tag )
  {
    // An unknown tag gives a null TabInfo, which the list never contains, so indexOf returns -1.
    int index = this.fragmentInfos.indexOf( this.fragmentsByTag.get( tag ) );

    if ( index == -1 )
    {
      return null;
    }
    else
    {
      return this.getItem( index );
    }
  }

  /**
   * Select a specific tab.
   * 
   * @param tag Tag which identifies the tab
   */
  public void selectTab( final String tag )
  {
    TabInfo info = this.fragmentsByTag.get( tag );

    if ( info != null )
    {
      int index = this.fragmentInfos.indexOf( info );

      // Selecting only when the index differs avoids reselecting the tab that is already current.
      if ( this.tabLayout.getSelectedTabPosition() != index )
      {
        this.tabLayout.getTabAt( index ).select();
        this.tabLayout.setScrollPosition( index, 0f, true );
      }
    }
  }

  /**
   * Set the current page of the viewpager.
   * 
   * @param index index of the page as it is on the tab layout
   */
  public void setCurrentPage( final int index )
  {
    if ( this.viewPager.getCurrentItem() != index )
    {
      this.viewPager.setCurrentItem( index );
    }
  }

  /**
   * Get the list of tab infos in the fragments map.
   * 
   * @return tab info map
   */
  public Map<String, TabInfo> getTabInfos()
  {
    // Returns the live map, not a copy. Changes made through it bypass fragmentInfos.
    return this.fragmentsByTag;
  }

  /**
   * Adds tab, which shows fragment, identified by clazz.
   * 
   * @param tag Tag of the tab
   * @param clazz Type of fragment for which the tab is created
   */
  public void addTab( final String tag, final Class<?> clazz )
  {
    TabInfo tabInfo = new TabInfo( clazz );
    this.fragmentsByTag.put( tag, tabInfo );
    this.fragmentInfos.add( tabInfo );
    // Lets the pager pick up the new page count.
    notifyDataSetChanged();
  }

  /**
   * Unregister the page listener for the TabPageChangeListener.
   */
  public void unregisterPageListener()
  {
    this.viewPager.removeOnPageChangeListener( this.pageListener );
  }

  /**
   * Register the page listener for the TabPageChangeListener.
   */
  public void registerPageListener()
  {
    // Removing the listener first keeps it from being added twice when this method is called
    // repeatedly.
    this.unregisterPageListener();
    this.viewPager.addOnPageChangeListener( this.pageListener );
  }

  @Override
  public int getCount()
  {
    return this.fragmentsByTag.size();
  }

  @Override
  public Fragment getItem( final int position )
  {
    TabInfo info = this.fragmentInfos.get( position );

    // A tab's fragment is created on first request and cached in its TabInfo. Later calls,
    // including those from getFragment, return the same instance.
    if ( info.fragment == null )
    {
      info.fragment = Fragment.instantiate( this.activity,
          info.clazz.getName() );
    }

    return info.fragment;
  }

  /**
   * Scroll to a specific tab.
   * 
   * @param tag Tag which identifies the tab
   */
  public void scrollToTab( final String tag )
  {
    TabInfo info = this.fragmentsByTag.get( tag );

    if ( info != null )
    {
      int index = this.fragmentInfos.indexOf( info );

      // Unlike selectTab, this selects the tab even when it is already current.
      this.tabLayout.getTabAt( index ).select();
      this.tabLayout.setScrollPosition( index, 0f, true );
    }
  }

  private static final class TabInfo
  {
    private final Class<?> clazz;
    private Fragment fragment = null;

    /**
     * Constructor.
     * 
     * @param clazz Class for which the info is created
     */
    private TabInfo( final Class<?> clazz )
    {
      this.clazz = clazz;
    }
  }

  /**
   * Tab page change listener which keeps the tab indicator at the last
   * scrolled position when a page is selected while the pager is not idle.
   */
  private final class TabPageChangeListener extends
      TabLayout.TabLayoutOnPageChangeListener
  {
    private TabLayout tabLayout;
    private int position = 0;
    private float positionOffset;
    private int scrollState;

    /**
     * Public constructor.
     * 
     * @param tabLayout Layout for the tab
     */
    public TabPageChangeListener( final TabLayout tabLayout )
    {
      super( tabLayout );
      this.tabLayout = tabLayout;
    }

    @Override
    public void onPageScrollStateChanged( final int state )
    {
      super.onPageScrollStateChanged( state );
      this.scrollState = state;
    }

    @Override
    public void onPageScrolled( final int position,
        final float positionOffset, final int positionOffsetPixels )
    {
      super.onPageScrolled( position, positionOffset, positionOffsetPixels );
      this.position = position;
      this.positionOffset = positionOffset;
    }

    @Override
    public void onPageSelected( final int position )
    {
      // While a drag or settle is in progress, the indicator is set back to the last scrolled
      // position and offset before the base class handles the selection. For example, dragging
      // from page 0 with offset 0.4 leaves the indicator 40% of the way toward tab 1.
      if ( scrollState != ViewPager.SCROLL_STATE_IDLE )
      {
        this.tabLayout
            .setScrollPosition( this.position, this.positionOffset, true );
      }

      super.onPageSelected( position );
    }
  }
}
