/*
 * Settings screen with three actions: opening the equalizer screen, choosing a language and
 * toggling pause-on-detach. The toggle flips the flag stored in PreferenceHelper and then redraws
 * its icon from the stored value. A language choice saves the locale and swaps this screen for a
 * new instance, so its views are built again.
 */
package com.beltetro.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltetro.R;
import com.beltetro.dialogs.DialogItemChoice;
import com.beltetro.utils.LocaleManager;
import com.beltetro.utils.PreferenceHelper;

public class SettingsFragment extends BaseFragment {
    private TextView tvPauseOnDetach;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        view.findViewById(R.id.btnEqualizer).setOnClickListener(this);
        tvPauseOnDetach = (TextView) view.findViewById(R.id.tvPauseOnDetach);
        view.findViewById(R.id.tvLanguage).setOnClickListener(this);
        tvPauseOnDetach.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updatePauseOnDetach();
    }

    private void updatePauseOnDetach() {
        // The icon follows the stored flag: the power drawable when on, none when off, since zero
        // ids clear all four drawables.
        if (PreferenceHelper.getInstance(activity).getPauseOnDetach()) {
            tvPauseOnDetach.setCompoundDrawablesWithIntrinsicBounds(R.drawable.power, 0, 0, 0);
        } else {
            tvPauseOnDetach.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private void gotoAudioEffectFragment() {
        // Added with back-stack set, so back returns to this screen.
        activity.addFragment(new AudioEffectFragment(), true, AudioEffectFragment.class.getName(), R.id.content_frame);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEqualizer:
                gotoAudioEffectFragment();
                break;
            case R.id.tvLanguage:
                new DialogItemChoice(activity, 0, getResources().getStringArray(R.array.language)) {
                    @Override
                    public void onItemClick(DialogInterface dialog, int which) {
                        // Choice 0 saves "en" and 1 saves "am"; any other index saves nothing, yet
                        // the screen is still rebuilt.
                        switch (which) {
                            case 0:
                                LocaleManager.setNewLocale(activity, "en");
                                break;
                            case 1:
                                LocaleManager.setNewLocale(activity, "am");
                                break;
                        }
                        gotoSettingsFragment();
                    }
                }.show();
                break;
            case R.id.tvPauseOnDetach:
                // The stored value is read and its opposite written, then the icon is redrawn from
                // the new value.
                PreferenceHelper.getInstance(activity).putPauseOnDetach(!PreferenceHelper.getInstance(activity).getPauseOnDetach());
                updatePauseOnDetach();
                break;
        }
    }

    private void gotoSettingsFragment() {
        // Takes this screen's back-stack entry with it, so back still returns to the menu alone.
        activity.getSupportFragmentManager().popBackStack();
        activity.addFragment(new SettingsFragment(), true, SettingsFragment.class.getName(), R.id.content_frame);
    }
}
