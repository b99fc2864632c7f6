package com.crystal.crystalrangeseekbar.interfaces;

/**
 * Stand-in for the crystal range seek bar's listener (the library is not served): told the
 * value of a {@code CrystalSeekbar} when the user lets go of the thumb.
 */
public interface OnSeekbarFinalValueListener {
    void finalValue(Number value);
}
