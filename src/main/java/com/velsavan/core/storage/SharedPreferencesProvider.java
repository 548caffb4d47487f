package com.velsavan.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hands out the SDK's preference files (subclasses may use another store).
 */
public class SharedPreferencesProvider {
    public SharedPreferences getPreferences(String id, Context context) {
        return context.getSharedPreferences(id, Context.MODE_PRIVATE);
    }
}
