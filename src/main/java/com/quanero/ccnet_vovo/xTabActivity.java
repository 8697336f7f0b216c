/*
 * Runs the app's five-tab main screen, keeping a TabHost row of indicator views and a ViewPager in
 * step. TabManager is both the pager's adapter and the TabHost's tab-change listener, so tapping a
 * tab moves the pager. A page-change listener set in onCreate does the reverse: swiping selects
 * the matching tab and sets the action-bar title. Fragments are created lazily through doTab when
 * the pager first asks for a position. Badges on the "chat" and "more" indicators are refreshed on
 * resume and when a WATCH_ON_CHAT or WATCH_ON_USER broadcast arrives; the receiver is only
 * registered between onResume and onPause.
 */
package com.quanero.ccnet_vovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.quanero.ccnet_vovo.ui.CallLogListFragment;
import com.quanero.ccnet_vovo.ui.DialerFragment;
import com.quanero.ccnet_vovo.ui.FavListFragment;
import com.quanero.ccnet_vovo.ui.chat.xChatListFragment;
import com.quanero.ccnet_vovo.ui.xMoreFragment;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class xTabActivity extends SherlockFragmentActivity {
    private static final String THIS_FILE = "xTabActivity";
	/**
	 * Broadcast actions handled by DynamicReceiver: WATCH_ON_CHAT refreshes the chat unread count,
	 * WATCH_ON_USER rebuilds the more-tab badge and the action-bar subtitle.
	 */
	public static final String WATCH_ON_CHAT = "WATCH_ON_CHAT";
	public static final String WATCH_ON_USER = "WATCH_ON_USER";

    /**
     * Static and non-final, so whatever value it holds when onCreate runs is the theme every new
     * instance applies.
     */
    public static  int THEME = R.style.xAppTheme;

    TabHost mTabHost;
    TabManager mTabManager;
    /**
     * Must be assigned before TabManager is built, because its constructor copies this reference;
     * if it stays null, tab changes never move a pager.
     */
    ViewPager mViewPager = null;

    /**
     * Connects a TabHost with a ViewPager. Each tab gets a dummy content view
     * and the fragments are supplied to the ViewPager as its pages. Tab changes
     * move the ViewPager to the matching page.
     */
    public static class TabManager extends FragmentPagerAdapter
            implements TabHost.OnTabChangeListener {
        private final xTabActivity mActivity;
        private final TabHost mTabHost;
        private ViewPager mViewPager = null;
        private final int mContainerId;
        /**
         * Tag-to-tab lookup used by setTabText, setTabBadge and onTabChanged, which all address
         * tabs by tag.
         */
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        TabInfo mLastTab = null;
        /**
         * Next position to hand out; it counts up once per addTab, so each tab's mPosID equals its
         * index in mViewList.
         */
        int mPosIx = 0;
        /**
         * Tabs in insertion order; the pager position is the index here, so getCount and getItem
         * both read this list.
         */
        public List<TabInfo> mViewList;

        /**
         * Per-tab record: fragment is filled in lazily by doTab, or from a fragment restored under
         * the same tag, and mView is the indicator whose badge gets updated.
         */
        static final class TabInfo {
            private Fragment fragment = null;
            public View mView = null;
            public int mPosID = 0;
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args, View view) {
                tag = _tag;
                clss = _class;
                args = _args;
                mView = view;
            }
        }

        /**
         * TabHost needs a content view for every tab; the real pages live in the ViewPager, so
         * this returns an empty zero-size View.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Registers itself as the tab-change listener at once, so every later tab selection,
         * including the first addTab, routes through onTabChanged.
         */
        public TabManager(xTabActivity activity, TabHost tabHost, int containerId) {
            super(activity.getSupportFragmentManager());
            mActivity = activity;
            mTabHost = tabHost;
            mViewPager = activity.mViewPager;
            mContainerId = containerId;
            mTabHost.setOnTabChangedListener(this);
            mPosIx = 0;
            mViewList = new ArrayList<TabInfo>();
        }


        @Override
        public int getCount() {
            return (mViewList.size());
        }

        /**
         * FragmentPagerAdapter only calls this when it has no fragment for the position; doTab
         * creates one on first use and records the tab as mLastTab.
         */
        @Override
        public Fragment getItem(int position) {
            TabInfo theTab = mViewList.get(position);
            doTab(theTab);
            return (theTab != null) ? theTab.fragment : null;
        }


        private View prepareTabView(Context context, String text, int drawable) {
            // Inflated against the tab widget for layout params but not attached, because
            // setIndicator hands the view to TabHost to attach.
            View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, mTabHost.getTabWidget(), false);
            ((TextView) view.findViewById(R.id.tabTitle)).setText(text);
            ((ImageView) view.findViewById(R.id.tabImage)).setImageResource(drawable);
            return view;
        }

        /**
         * An unknown tag or an indicator without a badge view does nothing; null or empty text
         * hides the badge, so setMoreBadge passing "" clears it.
         */
        public void setTabText(String tabId, String cText) {
            TabInfo newTab = mTabs.get(tabId);
            if (newTab == null)
                return;
            View view = newTab.mView;
            if (view == null)
                return;
            TextView pBadgeView = ((TextView) view.findViewById(R.id.tabBadge));
            if (pBadgeView != null) {
                if (cText != null && cText.length() > 0) {
                    pBadgeView.setVisibility(View.VISIBLE);
                    pBadgeView.setText(cText);
                } else {
                    pBadgeView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A count of zero or less hides the badge; a count of 3 shows the text "3".
         */
        public void setTabBadge(String tabId, int nCount) {
            TabInfo newTab = mTabs.get(tabId);
            if (newTab == null)
                return;
            View view = newTab.mView;
            if (view == null)
                return;
            TextView pBadgeView = ((TextView) view.findViewById(R.id.tabBadge));
            if (pBadgeView != null) {
                if (nCount <= 0) {
                    pBadgeView.setVisibility(View.GONE);
                } else {
                    pBadgeView.setVisibility(View.VISIBLE);
                    pBadgeView.setText(String.valueOf(nCount));
                }
            }
        }

        /**
         * Positions follow call order: dialer 0, logs 1, chat 2, contacts 3, more 4. This is the
         * order the onPageSelected switch assumes.
         */
        public void addTab(String tag, int str_id, int drawable, Class<?> clss, Bundle args) {
            String title = mActivity.getResources().getText(str_id).toString();
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
            tabSpec.setContent(new DummyTabFactory(mActivity));

            View view = prepareTabView(mTabHost.getContext(), title, drawable);
            tabSpec.setIndicator(view);

            TabInfo info = new TabInfo(tag, clss, args, view);
            info.mPosID = mPosIx;
            mPosIx++;

            // Check to see if we already have a fragment for this tab, probably
            // from a previously saved state. If so, deactivate it, because our
            // initial state is that a tab isn't shown.
            info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
            if (info.fragment != null && !info.fragment.isDetached()) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.detach(info.fragment);
                ft.commit();
            }
            // The tab is stored in the list and map before TabHost.addTab, because adding the
            // first tab selects it and fires onTabChanged, which looks it up by tag.
            if (mViewList != null)
                mViewList.add(info);
            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
        }

        /**
         * Builds the fragment from the class name and args only when none exists yet, either
         * restored by tag or made earlier; a repeat call with the current mLastTab does nothing.
         */
        public void doTab(TabInfo newTab) {
            if (mLastTab != newTab) {
                if (newTab != null) {
                    if (newTab.fragment == null) {
                        newTab.fragment = Fragment.instantiate(mActivity,
                                newTab.clss.getName(), newTab.args);
                    }
                }
                mLastTab = newTab;
            }
        }

        @Override
        public void onTabChanged(String tabId) {
            TabInfo newTab = mTabs.get(tabId);
            doTab(newTab);
            if (mViewPager != null)
                mViewPager.setCurrentItem(newTab.mPosID);
        }
    }

	/**
	 * Safe to call twice: the null check skips a second unregister, and clearing the field lets
	 * setWatch register again.
	 */
	public void unsetWatch() {
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	public void setWatch() {
		// Registers only when no receiver is held, so repeated onResume calls never register
		// twice.
		if (mBroadcastReceiver == null) {
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(WATCH_ON_CHAT);
			intentfilter.addAction(WATCH_ON_USER);
			mBroadcastReceiver = new DynamicReceiver();
			registerReceiver(mBroadcastReceiver, intentfilter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Set before setContentView so the layout inflates with this theme.
        setTheme(THEME);
		setContentView(R.layout.fragment_tabs);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		ActionBar actionBar = getSupportActionBar();

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by id rather than through TabActivity needs setup() before tabs can be
        // added.
        mTabHost.setup();

        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

      	mTabManager.addTab("dialer", R.string.tab_dialer, R.drawable.icon_dial,
      			DialerFragment.DialerFragmentSub.class, null);
		mTabManager.addTab("logs", R.string.tab_logs, R.drawable.icon_logs,
				CallLogListFragment.CallLogListFragmentSub.class, null);
      	mTabManager.addTab("chat", R.string.tab_chat, R.drawable.icon_chat,
      			xChatListFragment.class, null);
 		mTabManager.addTab("contacts", R.string.tab_contacts, R.drawable.icon_contacts,
				FavListFragment.FavListFragmentSub.class, null);
        mTabManager.addTab("more", R.string.tab_more, R.drawable.icon_more,
                xMoreFragment.class, null);

		// Initial title matches position 0, the dialer tab, before any page has been selected.
		actionBar.setTitle(R.string.tab_dialer);

        if (mViewPager != null) {
            mViewPager.setAdapter(mTabManager);
            mViewPager.setOnPageChangeListener(
                    new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Keeps the tab row in step after a swipe; the switch relies on the addTab
                        // order, and any other position leaves the title unchanged.
                        mTabHost.setCurrentTab(position);

                		ActionBar actionBar = getSupportActionBar();
                        switch (position) {
                            case 0: actionBar.setTitle(R.string.tab_dialer); break;
                            case 1: actionBar.setTitle(R.string.tab_logs); break;
                            case 2: actionBar.setTitle(R.string.tab_chat); break;
                            case 3: actionBar.setTitle(R.string.tab_contacts); break;
                            case 4: actionBar.setTitle(R.string.tab_more); break;
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
        }

        // Restores the tag saved in onSaveInstanceState; selecting that tab fires onTabChanged,
        // which moves the pager to it.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }

	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of finishing the activity, so the tabs
		// keep their state.
		moveTaskToBack(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Counts active states: a non-null transfer status adds 1, and a charge type starting with 'F'
     * adds 1. With only transfer the subtitle is transfer_on, with only 'F' it is tollfree_on, and
     * with both it is both_on and the badge shows "2".
     */
    public void setMoreBadge() {
        int nCount = 0;
        String subTitle = null;

        if (xAppMgr.getTxStat() != null) {
            nCount += 1;
            subTitle = xAppMgr.getStringByID(R.string.transfer_on);
        }

        String cInfo = xAppMgr.getChargeType();
        if (cInfo != null && cInfo.charAt(0) == 'F') {
            if (nCount == 0)
                subTitle = xAppMgr.getStringByID(R.string.tollfree_on);
            else
                subTitle = xAppMgr.getStringByID(R.string.both_on);
            nCount += 1;
        }

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
            actionBar.setSubtitle(subTitle);
            // Looks up the platform's subtitle view id by name; the lookup yields 0 when there is
            // no such id, and in that case the colour step is skipped.
            int actionBarSubtitleId = Resources.getSystem().getIdentifier(
                    "action_bar_subtitle", "id", "android");
            if (actionBarSubtitleId > 0) {
                TextView subtitleView = (TextView) findViewById(actionBarSubtitleId);
                if (subtitleView != null)
                    subtitleView.setTextColor(Color.rgb(0xef, 0x25, 0x26));
            }
        }

        if (nCount > 0) {
            mTabManager.setTabText("more", String.valueOf(nCount));
        } else {
            mTabManager.setTabText("more", "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity with xAppMgr, starts the watch and refreshes both badges, so
        // changes made while paused show at once.
        xAppMgr.setActivity(this);
        Log.v(THIS_FILE, "onResume:" + xAppMgr.getStringValue("APP_INSTALL_REFERRER"));
        setWatch();
        xAppMgr.doUserCheck();
        mTabManager.setTabBadge("chat", xAppMgr.getChatUnReadCount());
        setMoreBadge();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(THIS_FILE, "onPause");
        // Pairs with setWatch in onResume, so broadcasts are only handled while the activity is in
        // the foreground.
        unsetWatch();
    }

	private DynamicReceiver mBroadcastReceiver;

	/**
	 * onReceive runs on the main thread for a receiver registered this way, so it updates the
	 * badge views directly.
	 */
	private class DynamicReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WATCH_ON_CHAT)) {
                mTabManager.setTabBadge("chat", xAppMgr.getChatUnReadCount());
			} else if (intent.getAction().equals(WATCH_ON_USER)) {
                setMoreBadge();
			}
		}
	}

}
