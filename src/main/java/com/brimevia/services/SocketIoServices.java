package com.brimevia.services;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brimevia.services.newapiretrofit.models.Wireless;
import com.brimevia.services.utils.NetworkUtils;

/**
 * Device readings for the status report.
 */
public class SocketIoServices {

    private static SocketIoServices instance;

    public static SocketIoServices getInstance(Context context) {
        if (instance == null) {
            instance = new SocketIoServices();
        }
        return instance;
    }

    /**
     * Adds the current Wi-Fi connection (network name, signal level in dBm, wlan0's MAC and IP) to
     * the scan's wireless report.
     */
    public Wireless getWirelessInfo(Context context, Wireless wireless) {
        // The Wi-Fi service is taken from the application context, so it cannot keep an Activity
        // alive.
        WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        // getSSID returns a UTF-8 name in double quotes, so "\"Home\"" becomes Home. "<unknown
        // ssid>" passes through unchanged.
        wireless.setSsid(wifiInfo.getSSID().replace("\"", ""));
        // RSSI in dBm, usually negative, e.g. -55.
        wireless.setSignalLevel(wifiInfo.getRssi());
        wireless.setMacAddress(NetworkUtils.getMacAddress("wlan0"));
        wireless.setIpAddress(NetworkUtils.getLocalIpAddress("wlan0"));
        return wireless;
    }
}
