package com.crystal.crystalrangeseekbar.interfaces;

/**
 * Stand-in for the crystal range seek bar's listener (the library is not served): told the
 * value of a {@code CrystalSeekbar} each time it changes.
 */
public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
