package com.crystal.crystalrangeseekbar.interfaces;

/**
 * Stand-in for the crystal range seek bar's listener (the library is not served): told both
 * values of a {@code CrystalRangeSeekbar} each time either changes.
 */
public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
