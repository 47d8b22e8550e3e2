// Stands in for the outside cn.bluemobi.dylan library's fragment tab adapter.
package cn.bluemobi.dylan.base.adapter;

import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

/**
 * Shows fragment i in the container while the i-th button of the tab strip is checked: the first
 * one from the start, the others added when first chosen and hidden when left.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
    private final FragmentManager fragmentManager;
    private final List<Fragment> fragments;
    private final int containerId;
    private int current;

    public FragmentTabAdapter(FragmentManager fragmentManager, List<Fragment> fragments, int containerId, RadioGroup tabs) {
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
        this.containerId = containerId;
        fragmentManager.beginTransaction().add(containerId, fragments.get(0)).commit();
        tabs.check(tabs.getChildAt(0).getId());
        tabs.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int index = group.indexOfChild(group.findViewById(checkedId));
        if (index < 0 || index >= fragments.size() || index == current) {
            return;
        }
        Fragment fragment = fragments.get(index);
        FragmentTransaction transaction = fragmentManager.beginTransaction().hide(fragments.get(current));
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(containerId, fragment);
        }
        transaction.commit();
        current = index;
    }
}
