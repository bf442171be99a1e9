package org.brineto;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * The four keyboard pages: functions, numbers, letters and programming.
 */
public class KeyboardAdapter extends FragmentStatePagerAdapter {

    public KeyboardAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return new KeyboadFragment().init(position);
    }

    @Override
    public int getCount() {
        return 4;
    }

    /**
     * The height of the tallest page built so far, as KeyboadFragment measured it.
     */
    public int getHeight() {
        return KeyboadFragment.height;
    }
}
