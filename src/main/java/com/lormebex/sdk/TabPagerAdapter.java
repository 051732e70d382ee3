/*
 * Keeps a TabHost and a ViewPager in step: the pager shows the content as fragments, and the tabs
 * serve only as indicators. addTab records the fragment class and arguments and adds a matching
 * TabSpec, so a tab's index always equals its page position. A tab click moves the pager through
 * onTabChanged, and a swipe moves the tab through onPageSelected. An optional listener is told of
 * each tab change.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.lormebex.sdk.device.ResourceHelper;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener,
        TabHost.OnTabChangeListener {

    private final Context context;
    /**
     * Entry i matches tab i in the TabHost, because addTab appends to both together.
     */
    private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
    private final TabHost tabHost;
    private final ViewPager viewPager;
    /**
     * Optional; when set, it is told of every tab change after the pager has been moved.
     */
    private TabHost.OnTabChangeListener tabChangeListener;

    static final class TabInfo {

        private final Class<?> clazz;
        private final Bundle args;
        private final String tag;

        TabInfo(String tag, Class<?> _class, Bundle _args) {
            this.tag = tag;
            clazz = _class;
            args = _args;
        }
    }

    /**
     * Gives each tab an empty, zero-size view, because the pager shows the actual page.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context context;

        public DummyTabFactory(Context context) {
            this.context = context;
        }

        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public TabPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        this.context = activity;
        this.tabHost = tabHost;
        this.viewPager = pager;
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager.setAdapter(this);
        this.viewPager.setOnPageChangeListener(this);
    }

    public void addTab(String tabName, Class<?> aClass, Bundle args, int iconRes) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tabIndicator = li.inflate(ResourceHelper.getLayout(context, "tab_indicator"), null);
        ((ImageView) tabIndicator.findViewById(ResourceHelper.getId(context, "icon"))).setImageResource(iconRes);

        // The tab name becomes the TabSpec tag, and that tag is stored in the TabInfo.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabName);
        tabSpec.setIndicator(tabIndicator);

        tabSpec.setContent(new DummyTabFactory(context));
        String tag = tabSpec.getTag();

        TabInfo info = new TabInfo(tag, aClass, args);
        // Recorded before tabHost.addTab, and notifyDataSetChanged then lets the pager see the new
        // count.
        tabs.add(info);
        tabHost.addTab(tabSpec);
        notifyDataSetChanged();
    }

    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
        // Builds a new fragment from the stored class name and arguments. FragmentPagerAdapter
        // reuses any it has already added for a position.
        return Fragment.instantiate(context, info.clazz.getName(), info.args);
    }

    public void onTabChanged(String tabId) {
        int position = tabHost.getCurrentTab();
        // Changes pages only once the pager holds page views. It has none before the first
        // layout, nor while the first tab is being added.
        if (viewPager.getChildCount() > 0)
            viewPager.setCurrentItem(position);

        if (tabChangeListener != null)
            tabChangeListener.onTabChanged(tabId);
    }

    public void onPageScrolled(int i, float v, int i1) {
    }

    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        // Blocks focus for the tab indicators during setCurrentTab, then restores the earlier
        // setting, so a swipe-driven tab change does not move focus into the tab widget.
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(TabWidget.FOCUS_BLOCK_DESCENDANTS);
        // setCurrentTab fires onTabChanged, which calls setCurrentItem with the same position, so
        // the pager does not move again.
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
    }

    public void onPageScrollStateChanged(int i) {
    }
}
