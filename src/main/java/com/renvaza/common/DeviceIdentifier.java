/*
 * Builds a device identifier string from telephony values and the Android ID. If reading the
 * telephony values throws, it falls back to a UUID built from the Android ID alone.
 */
package com.renvaza.common;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceIdentifier {
    // Builds a UUID from the Android ID, the device ID and the SIM serial number
    public static String generateDeviceUuid(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
            // Joining with an empty string turns a null result into the text "null", so the
            // hashCode calls below cannot fail on null.
            String deviceId = "" + telephonyManager.getDeviceId();
            String simSerial = "" + telephonyManager.getSimSerialNumber();
            // The int hash is widened to long with its sign kept and fills the high 64 bits of the
            // UUID.
            long mostSigBits = ("" + Settings.Secure.getString(context.getContentResolver(), "android_id")).hashCode();
            // The device ID hash is shifted into the upper 32 bits of the low half, and the SIM
            // serial hash is OR-ed in below it.
            long leastSigBits = ((long) deviceId.hashCode() << 32) | simSerial.hashCode();
            return new UUID(mostSigBits, leastSigBits).toString();
        } catch (Exception e) {
            e.printStackTrace();
            String androidId = "" + Settings.Secure.getString(context.getContentResolver(), "android_id");
            // The fallback keeps only the Android ID hash, so the low 64 bits are always zero.
            return new UUID(androidId.hashCode(), 0L).toString();
        }
    }
}
