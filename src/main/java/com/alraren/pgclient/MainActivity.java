package com.alraren.pgclient;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * The main screen: four pages (home feed, search, profile, washbag) under action bar tabs, a search
 * view in the action bar that drives the search page, and the scanner button. Its statics are read
 * by the fragments and other screens, so they are set before the pages are created.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

    public static Activity thatActivity;
    public static ViewPager mViewPager;
    public static FragmentProfile fragmentProfile;
    public static SearchView searchView;
    public static ActionBar actionBar;
    public static View loadingScanner;

    private static final int[] TAB_NAMES = {R.string.tab_name_0, R.string.tab_name_1, R.string.tab_name_2, R.string.tab_name_3};
    private FragmentSearch fragmentSearch;
    private FragmentWashbag fragmentWashbag;

    @Override
    public void onResume() {
        super.onResume();
        App.mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        thatActivity = this;
        actionBar = getActionBar();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        loadingScanner = findViewById(R.id.loadingScanner);

        ApiChannel.hazards = ApiChannel.getHazards();
        MyAlertsActivity.loadPersonalAlerts();
        MyAlertsActivity.loadSubscriptionAlerts();

        fragmentSearch = FragmentSearch.newInstance(getResources());
        fragmentWashbag = FragmentWashbag.newInstance();
        mViewPager.setOffscreenPageLimit(TAB_NAMES.length - 1);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new FragmentHome();
                    case 1: return fragmentSearch;
                    case 2: return fragmentProfile = FragmentProfile.newInstance(getResources());
                    default: return fragmentWashbag;
                }
            }

            @Override
            public int getCount() {
                return TAB_NAMES.length;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
                if (position == 3) {
                    fragmentWashbag.refreshFragment();
                }
            }
        });

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int name : TAB_NAMES) {
            actionBar.addTab(actionBar.newTab().setText(name).setTabListener(this));
        }

        // The pages' views exist after the first layout; the categories go to the search page then.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                ApiChannel.getCategoryList(new CategoryReloadCallback(fragmentSearch));
            }
        });

        findViewById(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingScanner.setVisibility(View.VISIBLE);
                startActivity(new Intent(thatActivity, ScannerActivity.class));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchView = (SearchView) menu.findItem(R.id.discover_searchView).getActionView();
        searchView.setQueryHint(getResources().getString(R.string.search_view_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                showProducts(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() == 0) {
                    fragmentSearch.listViewCat.setVisibility(View.VISIBLE);
                    fragmentSearch.listViewProd.setVisibility(View.GONE);
                } else {
                    showProducts(newText);
                }
                return false;
            }
        });
        return true;
    }

    private void showProducts(String query) {
        mViewPager.setCurrentItem(1);
        fragmentSearch.listViewCat.setVisibility(View.GONE);
        fragmentSearch.listViewProd.setVisibility(View.VISIBLE);
        fragmentSearch.executeSearch(query.replace("/", "%2F"), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            fragmentSearch.feedListViewWithCategories();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
