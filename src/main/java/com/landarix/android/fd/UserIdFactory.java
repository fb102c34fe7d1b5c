/*
 * Returns a random UUID string stored in private shared preferences, creating and saving it on the
 * first call so that later calls and launches get the same value. The method is synchronized so
 * two first calls cannot create different ids. apply() writes in the background, while the
 * in-memory preferences already hold the id for the next call.
 */
package com.landarix.android.fd;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A user id made once per install and kept in the app's preferences.
 */
class UserIdFactory {

    private static final String PREFS_NAME = "com.landarix.android.fd.user";
    private static final String KEY_USER_ID = "user_id";

    static synchronized String get(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_USER_ID, userId).apply();
        }
        return userId;
    }
}
