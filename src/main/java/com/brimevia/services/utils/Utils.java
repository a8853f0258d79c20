/*
 * Collects device readings as static helpers that share no state except the two crypto scheme UUID
 * constants. They cover identity, system properties, storage and memory sizes, DRM support and
 * HDCP level through MediaDrm, two global settings, and installed package names wrapped in an Apps
 * model. Storage and memory come back as "total"/"free" maps in bytes, matching the Map<String,
 * Long> setters of Resources.
 */
package com.brimevia.services.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.Settings;

import com.brimevia.services.newapiretrofit.models.Apps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Device readings: identity, system properties, storage, memory, DRM, security settings and apps.
 */
public class Utils {

    /**
     * Crypto scheme identifiers passed to MediaDrm. getWidevineProperty builds a MediaDrm from the
     * first; isPlayReadySupported only checks support for the second.
     */
    private static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static final UUID PLAYREADY_UUID = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");

    public static String getSerialNumber(Context context) {
        return Build.getSerial();
    }

    public static String getKernelVersion() {
        return System.getProperty("os.version");
    }

    /**
     * Value of a system property ("" when unset).
     */
    public static String getSystemProp(String key) throws IOException {
        return SystemProperties.get(key);
    }

    /**
     * Size and free space of the shared storage, in bytes.
     */
    public static Map<String, Long> getExternalStorage() {
        // getAvailableBytes counts only the space that apps can use, so "free" can be lower than
        // the raw count of free blocks.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        Map<String, Long> storage = new HashMap<>();
        storage.put("total", statFs.getTotalBytes());
        storage.put("free", statFs.getAvailableBytes());
        return storage;
    }

    /**
     * Total and available memory, in bytes.
     */
    public static Map<String, Long> getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        Map<String, Long> memory = new HashMap<>();
        // totalMem and availMem are already in bytes, so they go into the Long map without
        // conversion.
        memory.put("total", memoryInfo.totalMem);
        memory.put("free", memoryInfo.availMem);
        return memory;
    }

    public static boolean isPlayReadySupported() {
        return MediaDrm.isCryptoSchemeSupported(PLAYREADY_UUID);
    }

    /**
     * Whether Widevine runs at the security level ("L1" or "L3").
     */
    public static boolean isWidevineSupported(String level) {
        // The scheme check runs first, so no MediaDrm is built on a device without Widevine. With
        // Widevine, isWidevineSupported("L1") is true only when securityLevel is exactly "L1", so
        // it is false on an L3 device.
        return MediaDrm.isCryptoSchemeSupported(WIDEVINE_UUID) && level.equals(getWidevineProperty("securityLevel"));
    }

    public static boolean isDeveloperModeEnabled(Context context) {
        // A missing setting reads as 0, so developer mode counts as off unless the global value is
        // non-zero; isDebugEnabled uses the same rule for ADB.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    public static boolean isDebugEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    /**
     * The HDCP level of the connected display as Widevine reports it, e.g. "HDCP-2.2"; null
     * without Widevine.
     */
    public static String getHdcpInfo() {
        // Without this check the catch in getWidevineProperty would still give null, but the check
        // avoids building a MediaDrm.
        return MediaDrm.isCryptoSchemeSupported(WIDEVINE_UUID) ? getWidevineProperty("hdcpLevel") : null;
    }

    private static String getWidevineProperty(String name) {
        try {
            // Each call builds a new MediaDrm, reads one property string and releases it, so
            // reading two properties costs two instances.
            MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
            String value = mediaDrm.getPropertyString(name);
            mediaDrm.release();
            return value;
        } catch (UnsupportedSchemeException e) {
            // The null reaches callers; isWidevineSupported then compares the level with null and
            // returns false.
            return null;
        }
    }

    /**
     * The package names of the installed apps.
     */
    public static Apps getApplicationsInfo(Context context) {
        List<String> packages = new ArrayList<>();
        // Flags 0 asks for basic package info only, and the names keep the order in which the
        // package manager lists them.
        for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0)) {
            packages.add(packageInfo.packageName);
        }
        Apps apps = new Apps();
        apps.setPackages(packages);
        return apps;
    }
}
