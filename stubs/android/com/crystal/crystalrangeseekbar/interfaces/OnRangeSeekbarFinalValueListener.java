package com.crystal.crystalrangeseekbar.interfaces;

/**
 * Stand-in for the crystal range seek bar's listener (the library is not served): told both
 * values of a {@code CrystalRangeSeekbar} when the user lets go of a thumb.
 */
public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
