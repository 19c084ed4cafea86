/*
 * Hosts three procedure lists (recents, favourites, downloads) as tabs of a ViewPager, with tab
 * titles from string resources. The inflated root is kept in a field and returned on later
 * onCreateView calls, so the pager and tabs are set up once per fragment instance. On recreation,
 * the page fragments' tags saved in onSaveInstanceState are used to find the existing instances in
 * the activity's fragment manager. A new instance is created for any page not found. Hidden state
 * changes are forwarded to the page currently shown.
 */
package com.lorlevik.frontline.ui.myprocedures;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.ui.myprocedures.module.downloads.DownloadsFragment;
import com.lorlevik.frontline.ui.myprocedures.module.favourites.FavouritesFragment;
import com.lorlevik.frontline.ui.myprocedures.module.recents.RecentsFragment;

import java.util.ArrayList;
import java.util.List;

public class MyProceduresFragment extends Fragment {
    private View root;
    private ViewPager viewPager;
    private Fragment recentsFragment, favouritesFragment, downloadsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A root kept from an earlier call is returned as is; the pager, adapter and tabs are not
        // rebuilt.
        if (root != null) {
            return root;
        }
        root = inflater.inflate(R.layout.fragment_my_procedure, container, false);
        viewPager = root.findViewById(R.id.viewpager);
        if (savedInstanceState != null) {
            // A missing key gives a null tag. Any page whose lookup finds nothing gets a new
            // instance in the checks below.
            recentsFragment = getFragmentByTag(savedInstanceState.getString("recentsFragmentTag"));
            favouritesFragment = getFragmentByTag(savedInstanceState.getString("favouritesFragmentTag"));
            downloadsFragment = getFragmentByTag(savedInstanceState.getString("downloadsFragmentTag"));
        }
        if (recentsFragment == null) {
            recentsFragment = new RecentsFragment();

        }
        if (favouritesFragment == null) {
            favouritesFragment = new FavouritesFragment();
        }
        if (downloadsFragment == null) {
            downloadsFragment = new DownloadsFragment();
        }
        setupViewPager(viewPager);
        TabLayout tabs = root.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        return root;
    }

    private Fragment getFragmentByTag(String tagName) {
        // Searches the activity's fragment manager, the same one the pager adapter adds pages to.
        return requireActivity().getSupportFragmentManager().findFragmentByTag(tagName);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The activity's manager is used rather than the child manager, so the pages belong to the
        // activity and getFragmentByTag can find them by tag.
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(requireActivity().getSupportFragmentManager());
        // The order of adding sets the tab order: recents at position 0, favourites at 1,
        // downloads at 2.
        viewPagerAdapter.addFragment(recentsFragment, FrontlineUtils.getString(requireActivity(), R.string.recent_procedures));
        viewPagerAdapter.addFragment(favouritesFragment, FrontlineUtils.getString(getActivity(), R.string.favourites_procedures));
        viewPagerAdapter.addFragment(downloadsFragment, FrontlineUtils.getString(getActivity(), R.string.download_procedures));

        viewPager.setAdapter(viewPagerAdapter);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (viewPager != null) {
            FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter) viewPager.getAdapter();
            // getItem returns the stored instance from the adapter's list, so the flag reaches the
            // live page. Pages not currently selected are not told.
            Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.onHiddenChanged(hidden);
            }
        }
        super.onHiddenChanged(hidden);
    }

    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            // Only the current page is moved to the resumed state; the other pages stop at
            // started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Both lists grow together, so a page and its title always share an index.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onSaveInstanceState(
            @NonNull Bundle outState) {
        if (recentsFragment != null) {
            // Each page's tag is saved so that a recreated instance can find the fragments the
            // manager restores. A page never added has a null tag, and that null is what is
            // stored.
            outState.putString("recentsFragmentTag", recentsFragment.getTag());
        }
        if (favouritesFragment != null) {
            outState.putString("favouritesFragmentTag", favouritesFragment.getTag());
        }
        if (downloadsFragment != null) {
            outState.putString("downloadsFragmentTag", downloadsFragment.getTag());
        }
        super.onSaveInstanceState(outState);
    }
}
