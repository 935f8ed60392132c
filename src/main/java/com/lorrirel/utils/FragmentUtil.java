/*
 * Wraps one FragmentManager so callers can inspect, clear and pop its back stack and run fragment
 * transactions. withFragment looks up the fragment for a tag, opens a transaction, hands both to a
 * Transaction callback and then commits. The transition from setTransition is applied there and in
 * dismissFragment only when animate is true.
 */
package com.lorrirel.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * Encapsulates the confusing fragment handling in neat and easy to use methods
 */
public class FragmentUtil {

    /**
     * Implementations add, replace or remove fragments on tx but must not commit it: withFragment
     * commits right after perform returns, and a second commit throws.
     */
    public interface Transaction {
        public void perform(String tag, Fragment fragment, FragmentTransaction tx);
    }

    private final FragmentManager manager;
    private int transition = FragmentTransaction.TRANSIT_FRAGMENT_OPEN;

    public FragmentUtil(FragmentManager manager) {
        this.manager = manager;
    }

    public void setTransition(int transition) {
        this.transition = transition;
    }

    public FragmentManager.BackStackEntry getPeek() {
        int count = manager.getBackStackEntryCount();
        if (count > 0) {
            return manager.getBackStackEntryAt(count - 1);
        }
        return null;
    }

    public Fragment findFragment(String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        // A fragment that is already being removed counts as absent, so callers get null rather
        // than a fragment on its way out.
        if (fragment == null || fragment.isRemoving()) {
            return null;
        }
        return fragment;
    }

    public void clearStackImmediate() {
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(0);
            if (entry != null) {
                // Pops down to and including the state named like the bottom entry, and finishes
                // before this method returns.
                manager.popBackStackImmediate(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public void clearStack() {
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(0);
            // Same pop as clearStackImmediate, but only scheduled, so the stack keeps its entries
            // until the manager runs pending operations.
            manager.popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** Try to return to a specific back stack state.
     * @see FragmentManager#popBackStack(String, int) */
    public void popBackStack(String name, int inclusive) {
        manager.popBackStack(name, inclusive);
    }

    /** Return to the top of the back stack if available
     * @return Whether anything has actually been removed from the stack */
    public boolean popBackStack() {
        if (manager.getBackStackEntryCount() > 0) {
            // The pop is asynchronous, so true means an entry was present, not that it is gone
            // yet.
            manager.popBackStack();
            return true;
        }
        return false;
    }

    public void withFragment(String tag, Transaction transaction) {
        withFragment(tag, transaction, false);
    }

    public void withFragment(String tag, Transaction transaction, boolean animate) {
        Fragment fragment = findFragment(tag);
        FragmentTransaction tx = manager.beginTransaction();
        if (animate) {
            tx.setTransition(transition);
        }
        transaction.perform(tag, fragment, tx);
        tx.commit();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Fragment-Backstack: ");
        // Lists names from top to bottom, e.g. a stack of a then b gives "Fragment-Backstack:  b,
        // a, ".
        for (int i = manager.getBackStackEntryCount() - 1; i >= 0; i--) {
            builder.append(" " + manager.getBackStackEntryAt(i).getName() + ", ");
        }
        return builder.toString();
    }

    public Fragment findFragmentById(int id) {
        return manager.findFragmentById(id);
    }

    public void dismissFragment(Fragment fragment, boolean animate) {
        FragmentTransaction tx = manager.beginTransaction();
        if (animate) {
            tx.setTransition(transition);
        }
        tx.remove(fragment);
        tx.commit();
    }
}
