/*
 * Answers Geocoder calls in tests without any service: isPresent always reports true, and every
 * reverse lookup returns a copy of the static addresses list, whatever coordinates or maxResults
 * are passed.
 */
package com.valdelix.baselibrary.render;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Geocoding needs Google's service; this shadow answers every Geocoder with the given addresses.
 */
@Implements(Geocoder.class)
public class FixedGeocoderShadow {

    /**
     * Static, so its contents outlive a test; callers clear it before adding.
     */
    static final List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses);
    }
}
