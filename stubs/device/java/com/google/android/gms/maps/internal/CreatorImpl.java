package com.google.android.gms.maps.internal;

import android.os.Binder;
import android.os.IInterface;

import com.lorranix.device.MapsModule;

/**
 * Stand-in (stubs/device) for the entry class of Google Play services' maps module, which the
 * served maps library loads by this name from Play services: it hands out the device's maps
 * module, MapsModule.
 */
public class CreatorImpl extends Binder {

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return MapsModule.creator();
    }
}
