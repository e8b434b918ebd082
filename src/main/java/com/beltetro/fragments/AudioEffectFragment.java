/*
 * Builds an equalizer screen with one vertical seek bar per band, backed by an EqualizerData
 * record stored through PreferenceHelper. On the first open, when nothing is stored, it reads the
 * band count, presets and level range from the player service's Equalizer, or from a temporary
 * Equalizer when the service is not bound, and saves them. Dragging a bar changes the service's
 * band level live, and releasing the bar writes the new progress back to the stored record.
 * Picking a preset applies it, then copies the resulting band levels into both the bars and the
 * stored record. Each change re-reads the stored record, modifies it and writes it back.
 */
package com.beltetro.fragments;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beltetro.R;
import com.beltetro.custom.VerticalSeekBar;
import com.beltetro.dialogs.DialogItemChoice;
import com.beltetro.models.Band;
import com.beltetro.models.EqualizerData;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.PreferenceHelper;

import java.util.ArrayList;

public class AudioEffectFragment extends BaseFragment {
    private View view;
    private TextView tvPresets;
    /**
     * Set only by buildEqualizerData when no stored data existed, so buildSeekBarUi applies the
     * stored preset to the bands once, on that first build.
     */
    private boolean isFirstOpen = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_audio_effect, container, false);

        // Must be assigned before onActivityCreated, because buildSeekBarUi adds the band bars to
        // this row.
        llEqualizer = (LinearLayout) view.findViewById(R.id.llEqualizer);
        tvPresets = (TextView) view.findViewById(R.id.tvPresets);
        view.findViewById(R.id.llPreset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetDialog();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so llEqualizer and tvPresets exist, and after
        // BaseFragment.onCreate has set activity.
        buildEqualizerData();
    }


    /**
     * Bar progress is the band level minus the minimum level, so with a range of -1500..1500 the
     * bar spans 0..3000 and progress 1500 means level 0.
     */
    private void buildSeekBarUi() {
        EqualizerData data = PreferenceHelper.getInstance(activity).getEQData();
        if (data != null) {
            ArrayList<Band> bands = data.getListBand();
            final short minEQLevel = data.getMinBandRange();
            short maxEQLevel = data.getMaxBandRange();

            // The loop index is a short so that bar.setTag(i) stores a Short; onStopTrackingTouch
            // casts the tag back to short, and findViewWithTag(i) in updateEqualizerBandsAsPresets
            // matches it by equals.
            for (short i = 0; i < bands.size(); i++) {
                final short band = i;

                final VerticalSeekBar bar = new VerticalSeekBar(activity);
                bar.setMax(maxEQLevel - minEQLevel);
                bar.setProgressAndThumb(bands.get(i).getBandLevel());

                // Width 0 with weight 1 splits the row equally among all bands.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.gravity = Gravity.CENTER;


                LinearLayout.LayoutParams layoutParamsSeekBar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

                LinearLayout llParent = new LinearLayout(activity);
                llParent.setLayoutParams(layoutParams);
                llParent.setGravity(Gravity.CENTER);

                bar.setLayoutParams(layoutParamsSeekBar);


                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (activity.isServiceBound()) {
                            // Converts progress back to a level by adding the minimum: progress
                            // 1500 with minimum -1500 sets level 0. Nothing is applied while the
                            // service is unbound, though the bar still moves.
                            activity.playerService.setBandLevel(band, (short) (minEQLevel + progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The band is saved only when the drag ends, so the preferences are
                        // written once per gesture rather than on every progress step.
                        updateBandData((short) seekBar.getTag(), (short) seekBar.getProgress());
                    }
                });

                bar.setTag(i);
                llParent.addView(bar);
                llEqualizer.addView(llParent);

            }
            // The current preset index is used directly as a position in the preset-name list.
            updatePresetText(data.getListPresets().get(data.getCurrentPreset()));

            if (isFirstOpen) {
                updateEqualizerBandsAsPresets(data);
            }

        }

    }

    private void updatePresetText(String text) {
        tvPresets.setText(String.format(getString(R.string.presets), text));
    }

    /**
     * Applies the stored current preset and reads back each band's level minus the minimum into
     * the matching bar and band entry. When the service is bound its own equalizer is changed.
     * Otherwise a temporary Equalizer on a throwaway session is used only to read the preset's
     * levels and is then released.
     */
    private void updateEqualizerBandsAsPresets(EqualizerData data) {
        ArrayList<Band> listBand = data.getListBand();
        if (activity.isServiceBound()) {
            activity.playerService.setPresets(data.getCurrentPreset());
            Equalizer equalizer = activity.playerService.getEqualizer();
            short minEq = equalizer.getBandLevelRange()[0];
            for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                VerticalSeekBar seekBar = (VerticalSeekBar) view.findViewWithTag(i);
                seekBar.setProgressAndThumb(equalizer.getBandLevel(i) - minEq);
                listBand.get(i).setBandLevel((short) (equalizer.getBandLevel(i) - minEq));
            }

        } else {
            Equalizer equalizer = new Equalizer(0 /* priority */, this.getAudioSessionId());
            equalizer.usePreset(data.getCurrentPreset());

            short minEq = equalizer.getBandLevelRange()[0];

            for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                VerticalSeekBar seekBar = (VerticalSeekBar) view.findViewWithTag(i);
                seekBar.setProgressAndThumb(equalizer.getBandLevel(i) - minEq);
                listBand.get(i).setBandLevel((short) (equalizer.getBandLevel(i) - minEq));
            }
            // Frees the temporary effect, which exists only to read values.
            equalizer.release();
        }

        data.setListBand(listBand);
        // Persists the changed bands, and with them any new current preset set by
        // showPresetDialog.
        PreferenceHelper.getInstance(activity).putEQData(data);

    }

    /**
     * Opens a choice dialog only when stored data exists and has at least one preset. The chosen
     * index becomes the current preset, and updateEqualizerBandsAsPresets applies and saves it.
     */
    private void showPresetDialog() {
        final EqualizerData data = PreferenceHelper.getInstance(activity).getEQData();
        if (data != null) {

            if (data.getListPresets().size() != 0) {
                new DialogItemChoice(activity, 0, AndyUtils.convertToArray(data.getListPresets().toArray())) {
                    @Override
                    public void onItemClick(DialogInterface dialog, int which) {
                        data.setCurrentPreset((short) which);
                        updatePresetText(data.getListPresets().get(which));
                        updateEqualizerBandsAsPresets(data);
                    }
                }.show();
            }

        }
    }

    /**
     * Re-reads the stored record and replaces one band's level; position is the bar's tag. It is
     * only reached from bars, which exist only when stored data was present.
     */
    private void updateBandData(int position, short level) {
        EqualizerData data = PreferenceHelper.getInstance(activity).getEQData();
        ArrayList<Band> bands = data.getListBand();
        bands.get(position).setBandLevel(level);
        data.setListBand(bands);
        PreferenceHelper.getInstance(activity).putEQData(data);
    }

    /**
     * Collects the names of presets 0 to presets-1; an empty list if presets is 0.
     */
    private ArrayList<String> getPresets(Equalizer equalizer, short presets) {
        ArrayList<String> listPresets = new ArrayList<>();
        for (short i = 0; i < presets; i++) {
            listPresets.add(equalizer.getPresetName(i));
        }
        return listPresets;
    }

    /**
     * Wraps each band's current level, as returned by Equalizer.getBandLevel, in a Band.
     */
    private ArrayList<Band> getBands(Equalizer equalizer, short bands) {
        ArrayList<Band> listBand = new ArrayList<>();

        for (short i = 0; i < bands; i++) {
            listBand.add(new Band(equalizer.getBandLevel(i)));
        }

        return listBand;
    }


    /**
     * Creates and stores the equalizer description only if none is stored yet, then always builds
     * the bars from the stored data. In the bound path, setUpEqualizerIfNeeded runs first so
     * getEqualizer has an equalizer to return.
     */
    private void buildEqualizerData() {
        if (PreferenceHelper.getInstance(activity).getEQData() == null) {

            EqualizerData equalizerData = new EqualizerData();
            isFirstOpen = true;
            if (activity.isServiceBound()) {
                activity.playerService.setUpEqualizerIfNeeded();
                Equalizer equalizer = activity.playerService.getEqualizer();

                short bands = equalizer.getNumberOfBands();
                short presets = equalizer.getNumberOfPresets();
                short minEQLevel = equalizer.getBandLevelRange()[0];
                short maxEQLevel = equalizer.getBandLevelRange()[1];

                equalizerData.setMinBandRange(minEQLevel);
                equalizerData.setMaxBandRange(maxEQLevel);
                equalizerData.setNoOfBand(bands);
                equalizerData.setNoOfPresets(presets);
                equalizerData.setListBand(getBands(equalizer, bands));
                equalizerData.setListPresets(getPresets(equalizer, presets));

            } else {
                Equalizer equalizer = new Equalizer(0 /* priority */, this.getAudioSessionId());
                short bands = equalizer.getNumberOfBands();
                short presets = equalizer.getNumberOfPresets();
                short minEQLevel = equalizer.getBandLevelRange()[0];
                short maxEQLevel = equalizer.getBandLevelRange()[1];
                equalizerData.setMinBandRange(minEQLevel);
                equalizerData.setMaxBandRange(maxEQLevel);
                equalizerData.setNoOfBand(bands);
                equalizerData.setListBand(getBands(equalizer, bands));
                equalizerData.setListPresets(getPresets(equalizer, presets));
                equalizer.release();
            }
            PreferenceHelper.getInstance(activity).putEQData(equalizerData);
            if (activity.isServiceBound()) {
                // Called only after putEQData, so the service is told once the new record is
                // already stored.
                activity.playerService.initEqualizerData();
            }

        }
        buildSeekBarUi();
    }


    // Session id of a throwaway player, used for a temporary equalizer when the service is not bound
    private int getAudioSessionId() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        int sessionId = mediaPlayer.getAudioSessionId();
        mediaPlayer.release();
        return sessionId;
    }


    /**
     * Row that receives one weighted container per band bar.
     */
    LinearLayout llEqualizer;

}
