/*
 * Reverse-geocodes one location into a Country built from its ISO country code. It returns null
 * when there is no geocoder, no address, no code, or the lookup fails with an I/O error.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.valdelix.baselibrary.model.Country;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class CountryLocator {

    /**
     * The country at a location, looked up with Android's Geocoder; null when it finds none.
     */
    public static Country getCountryByLocation(Context context, Location location) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            // The lookup is synchronous and may block. Only the first result is requested, and
            // only its country code is used.
            List<Address> addresses = new Geocoder(context, Locale.ENGLISH)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null) {
                return new Country(addresses.get(0).getCountryCode());
            }
        } catch (IOException e) {
            // The failure is only logged, and the method then returns null.
            LogUtils.e(e);
        }
        return null;
    }
}
