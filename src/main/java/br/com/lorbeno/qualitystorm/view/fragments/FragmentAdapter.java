/*
 * Keeps fragments and their titles in two parallel lists filled by addFragment and read by index
 * by the pager. addFragment does not call notifyDataSetChanged. Pages added after the adapter is
 * attached show up only once the caller notifies.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter for the tabs: pages are the fragments added, in order, titled as given.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    /**
     * Index i of this list and of mTitles always describe the same page, because addFragment
     * appends to both.
     */
    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    /**
     * Every page's fragment is resumed, not only the current one (the adapter's classic behaviour).
     */
    @SuppressWarnings("deprecation")
    public FragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * The page index of an added fragment, or POSITION_NONE for any other object.
     */
    @Override
    public int getItemPosition(Object object) {
        // A found index keeps the page in place after notifyDataSetChanged. POSITION_NONE makes
        // the pager drop it. A fragment added twice reports its first index.
        int index = mFragments.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
