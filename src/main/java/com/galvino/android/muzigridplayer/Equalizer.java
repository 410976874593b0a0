/*
 * Shows a full-screen dialog whose knobs, seek bars, toggle and preset spinner edit equalizer
 * settings kept on the shared application object, mApp. Each control listener writes its new value
 * into mApp, calls setSaveRequired, and then calls sendEqualizerAction, which starts MusicService
 * with an EQUALIZER intent naming the kind of change. The intent carries only the EqualizerAction
 * and a short value, which is the band index for Band changes and 0 otherwise. The level or
 * strength itself is never put in the intent; it is left in mApp's fields. A new dialog is built
 * from the current mApp values each time showEqualizer runs while no dialog is on screen.
 */
package com.galvino.android.muzigridplayer;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

public class Equalizer {
    /**
     * Stays null until the first showEqualizer call that passes the checksum test, so every use
     * must check for null first.
     */
    AppCompatDialog equalizerDialog = null;
    GalvinoApplication mApp;
    MainActivity activity;

    public Equalizer(MainActivity act) {
        mApp = act.mApp;
        activity = act;
    }

    /**
     * Does nothing when no dialog has been built yet or it is already hidden, because isShowing
     * tests for null before asking the dialog.
     */
    public void dismissDialog() {
        if (isShowing())
            equalizerDialog.dismiss();
    }

    public boolean isShowing() {
        return (equalizerDialog != null && equalizerDialog.isShowing());
    }

    public void showEqualizer() {
        // A dialog that is already visible is left as it is; one that was dismissed is replaced
        // rather than reused, so its controls pick up fresh values from mApp.
        if (equalizerDialog == null || !equalizerDialog.isShowing()) {
            // When mApp.checksum is negative, showRestriction is called instead and no dialog is
            // created, so equalizerDialog keeps its previous value.
            if (mApp.checksum<0){
                activity.showRestriction();

            } else {
                mApp.mShowEqualizerDialog = false;

                equalizerDialog = new AppCompatDialog(activity);
                equalizerDialog.setContentView(R.layout.equalizer);
                equalizerDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);

                // Despite its name, volseek is bound to balseek and drives left/right balance, not
                // overall volume.
                SeekBar volseek = (SeekBar) equalizerDialog.findViewById(R.id.balseek);
                SeekBar bass_boost = (SeekBar)equalizerDialog.findViewById(R.id.bseek);
                SeekBar virtualizer = (SeekBar)equalizerDialog.findViewById(R.id.vseek);

                final Knob cf = (Knob) equalizerDialog.findViewById(R.id.cf);
                // The cross-fade knob spans 0 to 20. Its listener only calls setCrossFade, so no
                // service intent is sent from here for cross-fade.
                cf.setMax(20);
                cf.setValue(mApp.getCrossFade());
                cf.setKnobListener(new Knob.KnobListener() {
                    @Override
                    public void onKnobChanged(int arg) {
                        mApp.setCrossFade(arg);
                    }
                });

                final Knob bass = (Knob) equalizerDialog.findViewById(R.id.bass);
                // This knob and the bass_boost seek bar both write mApp.bassBoost and send the
                // same BassBoost action. The knob's range is 0 to 1000, while the seek bar takes
                // its maximum from the layout.
                bass.setMax(1000);
                bass.setValue(mApp.bassBoost);
                bass.setKnobListener(new Knob.KnobListener() {
                    @Override
                    public void onKnobChanged(int arg) {
                        mApp.bassBoost = (short)arg;
                        mApp.setSaveRequired();
                        // The value extra is 0 because the strength is read from mApp.bassBoost,
                        // which was set just above.
                        sendEqualizerAction(MusicService.EqualizerAction.BassBoost, (short) 0);
                    }
                });

                final Knob vir = (Knob) equalizerDialog.findViewById(R.id.virtualizer);
                vir.setMax(1000);
                vir.setValue(mApp.virtualizerStrength);
                vir.setKnobListener(new Knob.KnobListener() {
                    @Override
                    public void onKnobChanged(int arg) {
                        mApp.virtualizerStrength = (short)arg;
                        mApp.setSaveRequired();
                        sendEqualizerAction(MusicService.EqualizerAction.Virtualizer, (short)0);
                    }
                });

                // The layout supplies eight band rows, so these arrays have eight slots. Bands
                // past the eighth get no slider.
                SeekBar[] sliders = new SeekBar[8]; //level sliders
                final TextView[] slider_labels = new TextView[8]; //frequency labels
                TableRow[] rows = new TableRow[8];
                int num_sliders = mApp.bandNames.length;

                final ToggleButton te = (ToggleButton) equalizerDialog.findViewById(R.id.toggle_equalizer);
                te.setChecked(mApp.isEqualizerEnabled);

                te.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // By the time onClick runs, the toggle has already flipped, so isChecked
                        // gives the new state.
                        boolean isChecked = te.isChecked();
                        mApp.isEqualizerEnabled = isChecked;
                        sendEqualizerAction(MusicService.EqualizerAction.Enable, (short)0);
                        mApp.setSaveRequired();
                    }
                });


                Spinner dropdown = (Spinner)equalizerDialog.findViewById(R.id.presets);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, mApp.presetNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                dropdown.setAdapter(adapter);
                // Spinners can report the current selection once after layout. The presetEq !=
                // position check turns that call, and any reselection of the same preset, into a
                // no-op.
                dropdown.setSelection(mApp.presetEq);
                dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (mApp.presetEq != position) {
                            mApp.presetEq = (short)position;
                            mApp.setSaveRequired();
                            sendEqualizerAction(MusicService.EqualizerAction.Preset, (short)0);

                            // refresh the band sliders after a delay
                            Handler handler = new Handler();
                            // The band sliders are read back from mApp.bands one second later
                            // rather than at once. Setting progress from code makes
                            // onProgressChanged fire with fromUser false, so this refresh sends no
                            // Band intents.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    for (int i = 0; i < mApp.bands.length && i < 8; i++) {
                                        // Progress counts from range[0]. For example, with a range
                                        // of -1500 to 1500, a level of -300 shows as progress
                                        // 1200.
                                        sliders[i].setProgress(mApp.bands[i] - mApp.range[0]); //need to add negative value in advance
                                    }
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // The balance bar opens centred at 10 on a 0–21 scale. The later setProgress(10)
                // overrides this first call, and the stored left and right volumes are not used to
                // position it.
                volseek.setProgress(mApp.bassBoost);
                volseek.setMax(21);
                volseek.setProgress(10);
                volseek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            // Below 10 the right channel drops to progress/10, so 4 gives 0.4 and
                            // 0 mutes it. Above 10 the left drops to (21-progress)/11, so 15 gives
                            // about 0.55 and 21 mutes it.
                            if (progress < 10) {
                                mApp.rightVolume = progress/10f;
                                mApp.leftVolume = 1.0f;
                            } else if (progress > 10){
                                mApp.rightVolume = 1.0f;
                                mApp.leftVolume = (21f - progress)/11f;
                            } else {
                                // At exactly 10, both channels are restored to full volume.
                                mApp.leftVolume = mApp.rightVolume = 1.0f;
                            }
                            sendEqualizerAction(MusicService.EqualizerAction.Balance, (short) 0);
                            mApp.setSaveRequired();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Setting progress before the listener is attached means no save or intent is
                // triggered on open. The listener also ignores changes that do not come from the
                // user.
                bass_boost.setProgress(mApp.bassBoost);
                bass_boost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            mApp.bassBoost = (short)progress;
                            mApp.setSaveRequired();
                            sendEqualizerAction(MusicService.EqualizerAction.BassBoost, (short) 0);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });

                virtualizer.setProgress(mApp.virtualizerStrength);
                virtualizer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            mApp.virtualizerStrength = (short)progress;
                            mApp.setSaveRequired();
                            sendEqualizerAction(MusicService.EqualizerAction.Virtualizer, (short) 0);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                sliders[0] = (SeekBar) equalizerDialog.findViewById(R.id.eseek0);
                slider_labels[0] = (TextView) equalizerDialog.findViewById(R.id.elabel0);
                rows[0] = (TableRow) equalizerDialog.findViewById(R.id.tr0);
                sliders[1] = (SeekBar) equalizerDialog.findViewById(R.id.eseek1);
                slider_labels[1] = (TextView) equalizerDialog.findViewById(R.id.elabel1);
                rows[1] = (TableRow) equalizerDialog.findViewById(R.id.tr1);
                sliders[2] = (SeekBar) equalizerDialog.findViewById(R.id.eseek2);
                slider_labels[2] = (TextView) equalizerDialog.findViewById(R.id.elabel2);
                rows[2] = (TableRow) equalizerDialog.findViewById(R.id.tr2);
                sliders[3] = (SeekBar) equalizerDialog.findViewById(R.id.eseek3);
                slider_labels[3] = (TextView) equalizerDialog.findViewById(R.id.elabel3);
                rows[3] = (TableRow) equalizerDialog.findViewById(R.id.tr3);
                sliders[4] = (SeekBar) equalizerDialog.findViewById(R.id.eseek4);
                slider_labels[4] = (TextView) equalizerDialog.findViewById(R.id.elabel4);
                rows[4] = (TableRow) equalizerDialog.findViewById(R.id.tr4);
                sliders[5] = (SeekBar) equalizerDialog.findViewById(R.id.eseek5);
                slider_labels[5] = (TextView) equalizerDialog.findViewById(R.id.elabel5);
                rows[5] = (TableRow) equalizerDialog.findViewById(R.id.tr5);
                sliders[6] = (SeekBar) equalizerDialog.findViewById(R.id.eseek6);
                slider_labels[6] = (TextView) equalizerDialog.findViewById(R.id.elabel6);
                rows[6] = (TableRow) equalizerDialog.findViewById(R.id.tr6);
                sliders[7] = (SeekBar) equalizerDialog.findViewById(R.id.eseek7);
                slider_labels[7] = (TextView) equalizerDialog.findViewById(R.id.elabel7);
                rows[7] = (TableRow) equalizerDialog.findViewById(R.id.tr7);

                // Each band slider covers the whole level span. For example, a range of -1200 to
                // 1200 gives a maximum of 2400, and a level of 0 sits at progress 1200.
                int max = mApp.range[1] - mApp.range[0]; //set max to max of each slider
                // The same listener class serves every band. It finds its band by comparing slider
                // identity, so the loop variable does not need to be captured.
                for (int i = 0; i < num_sliders && i < 8; i++) {
                    slider_labels[i].setText(mApp.bandNames[i]);
                    sliders[i].setMax(max);
                    sliders[i].setProgress(mApp.bands[i]-mApp.range[0]); //need to add negative value in advance
                    sliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            //have nothing to do here
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            //have nothing to do here
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                // This reverses the offset: progress 1200 with range[0] at -1200
                                // gives a level of 0. The cast to short assumes the range fits in
                                // a short.
                                int new_level = progress + mApp.range[0]; //need to move slider exactly to the value if possible (convert to 0)
                                // The loop is bounded by num_sliders rather than 8, but the
                                // matching slider always has an index below 8. It breaks there
                                // before reading beyond the array.
                                for (short i = 0; i < num_sliders; i++) {
                                    if (sliders[i] == seekBar) {
                                        mApp.bands[i] = (short) new_level;
                                        // The band index, not the level, is sent as the value so
                                        // the receiver knows which entry of mApp.bands changed.
                                        sendEqualizerAction(MusicService.EqualizerAction.Band, i);
                                        break;
                                    }
                                }
                                mApp.setSaveRequired();
                            }
                        }
                    });
                }
                // Rows with no matching band are hidden. For example, five bands leave rows 5 to 7
                // gone from the dialog.
                if (num_sliders < 8) {
                    for (int i = num_sliders; i < 8; i++) {
                        rows[i].setVisibility(View.GONE);
                    }
                }
                // All listeners are attached before show, so the dialog is complete when it first
                // appears.
                equalizerDialog.show();
            }
        }
    }

    /**
     * Each change becomes its own startService request to MusicService, so rapid slider movement
     * sends many intents. The Action extra holds the enum as a Serializable, and the Value extra
     * is a short.
     */
    private void sendEqualizerAction(MusicService.EqualizerAction action, short value) {
        Intent eqIntent = new Intent(mApp, MusicService.class);
        eqIntent.setAction("com.galvino.android.muzigridplayer.action.EQUALIZER");
        eqIntent.putExtra("Action", action);
        eqIntent.putExtra("Value", value);
        activity.startService(eqIntent);
    }
}
