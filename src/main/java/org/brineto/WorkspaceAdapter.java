/*
 * Pager adapter over three WorkspaceFragment instances created with the adapter. getItem returns
 * the preset fragment for positions 0 to 2, and instantiateItem only narrows the superclass result
 * to WorkspaceFragment.
 */
package org.brineto;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public class WorkspaceAdapter extends FragmentStatePagerAdapter {

    private WorkspaceFragment[] fragments = {
            new WorkspaceFragment(), new WorkspaceFragment(), new WorkspaceFragment()
    };

    public WorkspaceAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public WorkspaceFragment getItem(final int position) {
        return fragments[position];
    }

    @Override
    public WorkspaceFragment instantiateItem(ViewGroup container, int position) {
        return (WorkspaceFragment) super.instantiateItem(container, position);
    }

    @Override
    public int getCount() {
        // Fixed at 3 to match the fragments array; the two must change together.
        return 3;
    }
}
