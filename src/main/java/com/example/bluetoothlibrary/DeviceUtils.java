package com.example.bluetoothlibrary;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class DeviceUtils {

    /**
     * The phone's ANDROID_ID, or an id derived from its build fingerprint when it has none.
     */
    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() == 0) {
            id = UUID.nameUUIDFromBytes(Build.FINGERPRINT.getBytes()).toString();
        }
        return id;
    }
}
