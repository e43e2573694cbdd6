/*
 * Static in-memory map from seven-character number prefixes to PhoneLocation records. getLocation
 * reads only this map, so it returns null until load has fetched the prefix from PhoneLocationDb.
 */
package com.eltario.teamcall.phonelocation;

import android.content.Context;

import com.eltario.android.utils.RegexUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PhoneLocationCache {
    private static final Map<String, PhoneLocation> cache = new HashMap<>();

    public static void load(Context ctx, String[] numbers) {
        if (numbers.length > 0) {
            List<String> query = new LinkedList<>();
            for (String number : numbers) {
                // Numbers shorter than seven characters add nothing; for example, 0123456789
                // becomes the key 0123456.
                if (RegexUtils.isAtLeastSevenChars(number) && number != null && number.length() >= 7) {
                    // Locations are keyed by the first seven digits of the number
                    query.add(number.substring(0, 7));
                }
            }
            // putAll replaces any earlier entry for the same prefix, and prefixes with no database
            // row stay absent.
            cache.putAll(PhoneLocationDb.queryLocations(ctx, query.toArray(new String[0])));
        }
    }

    public static PhoneLocation getLocation(String number) {
        PhoneLocation location = null;
        if (RegexUtils.isAtLeastSevenChars(number) && number != null && number.length() >= 7) {
            location = cache.get(number.substring(0, 7));
        }
        return location;
    }
}
