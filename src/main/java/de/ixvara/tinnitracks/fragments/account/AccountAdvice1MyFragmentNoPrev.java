/*
 * Same advice step, but back is reported invalid, so its icon is grey.
 */
package de.ixvara.tinnitracks.fragments.account;

public class AccountAdvice1MyFragmentNoPrev extends AccountAdvice1MyFragment {

    @Override
    public boolean isPrevValid() {
        return false;
    }
}
