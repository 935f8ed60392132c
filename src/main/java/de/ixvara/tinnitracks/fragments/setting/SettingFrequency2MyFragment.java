/*
 * Second frequency-entry screen, built the same way as the first but with its own layout and
 * localized frequency-2 title; these replace the base class's fixed field label and its empty
 * action-bar label.
 */
package de.ixvara.tinnitracks.fragments.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.R;

public class SettingFrequency2MyFragment extends BaseChangeFrequencyMyFragment {

    public static final String TAG = "SettingFrequency2Fragment";

    public SettingFrequency2MyFragment() {
        super();
    }

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_frequency_2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super must run first, because it sets the labels that the localized title replaces here.
        super.onActivityCreated(savedInstanceState);

        String i18nTitle = LanguageUtils.getLocalizedString(getActivity(), R.string.REGISTER_FREQUENCY2_TITLE);

        mActionbar.setLabel(i18nTitle);
        mInputField.setLabel(i18nTitle);
    }
}
