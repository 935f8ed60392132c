/*
 * Reuses the headphone settings screen inside the account flow, turning the action bar's prev
 * control into a logout button without an icon.
 */
package de.ixvara.tinnitracks.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.fragments.setting.SettingHeadphoneMyFragment;

public class AccountHeadphoneMyFragment extends SettingHeadphoneMyFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super, so these label and icon settings are applied last.
        String i18nPrev = LanguageUtils.getLocalizedString(getActivity(), R.string.BUTTON_LOGOUT);
        mActionbar.setPrev(i18nPrev);
        mActionbar.setPrevIcon(null);
    }
}
