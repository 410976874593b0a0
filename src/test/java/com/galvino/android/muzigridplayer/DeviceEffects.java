/*
 * Robolectric shadows that make the audio effects behave like a device's. DeviceEqualizer keeps
 * its band levels in an array and reports a fixed band count, a level range and two presets. The
 * bass boost and virtualizer shadows store the strength they are given and return it as their
 * rounded strength. Tests pick them with @Config(shadows = ...); TenBandEqualizer only raises the
 * band count.
 */
package com.galvino.android.muzigridplayer;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * The device's audio effects for tests: Robolectric's equalizer has no level range or presets, and
 * its bass boost and virtualizer report no strength; a device's effects do.
 */
public class DeviceEffects {

    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Sized by a call to getNumberOfBands during construction, so a subclass override applies:
         * 5 levels here, 10 in TenBandEqualizer. All levels start at 0.
         */
        short[] levels = new short[getNumberOfBands()];

        @Implementation
        protected short getNumberOfBands() {
            return 5;
        }

        @Implementation
        protected short[] getBandLevelRange() {
            // Band levels run from -1500 to 1500.
            return new short[] {-1500, 1500};
        }

        @Implementation
        protected short getNumberOfPresets() {
            return 2;
        }

        @Implementation
        protected String getPresetName(short preset) {
            // Preset 0 is Flat, and any other index is named Rock.
            return preset == 0 ? "Flat" : "Rock";
        }

        @Implementation
        protected void usePreset(short preset) {
            // Band i gets preset x 300 x (i - 2). Preset 0 zeroes every band; preset 1 on five
            // bands gives -600, -300, 0, 300, 600.
            for (short i = 0; i < levels.length; i++)
                levels[i] = (short) (preset * 300 * (i - 2));
        }

        @Implementation
        protected short getBandLevel(short band) {
            return levels[band];
        }

        @Implementation
        protected void setBandLevel(short band, short level) {
            levels[band] = level;
        }
    }

    /** A device with more bands than the equalizer dialog has rows. */
    @Implements(Equalizer.class)
    public static class TenBandEqualizer extends DeviceEqualizer {
        @Implementation
        protected short getNumberOfBands() {
            return 10;
        }
    }

    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        short strength;

        @Implementation
        protected short getRoundedStrength() {
            // Returns exactly the last strength set, or 0 before any set, with no rounding
            // applied.
            return strength;
        }

        @Implementation
        protected void setStrength(short strength) {
            this.strength = strength;
        }
    }

    @Implements(Virtualizer.class)
    public static class DeviceVirtualizer extends ShadowAudioEffect {
        short strength;

        @Implementation
        protected short getRoundedStrength() {
            return strength;
        }

        @Implementation
        protected void setStrength(short strength) {
            this.strength = strength;
        }
    }
}
