/*
 * Reads facts about one named network interface, each through a separate static method. MAC and
 * IPv4 addresses come from java.net.NetworkInterface, the mobile generation from TelephonyManager,
 * and the traffic counters are parsed from /proc/net/dev. Connection state comes from
 * ConnectivityManager. The methods share no state and need no call order. The three that read
 * interfaces or the file log a failure and return an empty, null or all-zero result instead of
 * throwing.
 */
package com.brimevia.services.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brimevia.services.model.NetworkStats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Readings of the device's network interfaces (eth0, wlan0, rmnet0, ...).
 */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * MAC address of the interface as "aa:bb:cc:dd:ee:ff", or "" when it has none.
     */
    public static String getMacAddress(String iface) {
        // The builder is also the result: it stays empty when the interface or its hardware
        // address is missing, which gives the empty string.
        StringBuilder builder = new StringBuilder();
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(iface);
            // getByName returns null for an unknown name, and getHardwareAddress can return null,
            // for example for loopback; either case skips the loop.
            byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (address != null) {
                for (byte b : address) {
                    // A colon goes before every byte except the first, and %02x pads each byte to
                    // two lowercase hex digits. A negative byte prints as its unsigned value, so
                    // the bytes 0x0A and (byte) 0xFF give "0a:ff", not "0a:-1".
                    builder.append(builder.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
            }
        } catch (SocketException e) {
            // The exception can come only from the lookup, before any byte is appended, so the
            // returned string is then empty.
            Log.e(TAG, "getMacAddress " + iface + ": " + e.getMessage());
        }
        return builder.toString();
    }

    /**
     * First IPv4 address of the interface, or null when it has none.
     */
    public static String getLocalIpAddress(String iface) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(iface);
            if (networkInterface != null) {
                // When the interface has several IPv4 addresses, enumeration order decides which
                // one wins. IPv6 and loopback addresses are skipped.
                for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements();) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "getLocalIpAddress " + iface + ": " + e.getMessage());
        }
        // Reached for an unknown interface, for one with no non-loopback IPv4 address, or after a
        // lookup failure.
        return null;
    }

    /**
     * Generation of the mobile data network: "2G", "3G", "4G", "5G" or "unknown".
     */
    public static String getMobileNetworkType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only the listed constants map to a label. Any other value, including
        // NETWORK_TYPE_UNKNOWN or a type added to a later platform, falls to default.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is grouped with LTE, so it also reports "4G".
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "unknown";
        }
    }

    /**
     * Counters of the interface from /proc/net/dev; all "0" when the interface is not listed.
     */
    public static NetworkStats getNetworkStats(String iface) {
        // Sixteen "0" strings, one for each receive and transmit column of /proc/net/dev.
        // NetworkStats gets a full array when the interface is not listed or the file cannot be
        // read.
        String[] values = new String[16];
        Arrays.fill(values, "0");
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/dev"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Data lines look like "  eth0: 1234 5 0 ...". Splitting on the first colon only
                // separates the name from the counters. The two header lines have no colon, so the
                // length check skips them.
                String[] parts = line.split(":", 2);
                if (parts.length == 2 && parts[0].trim().equals(iface)) {
                    // Counters are split on runs of whitespace, so "eth0: 1234 5 0" gives ["1234",
                    // "5", "0"]. The loop keeps reading, so a later line with the same name would
                    // replace this one.
                    values = parts[1].trim().split("\\s+");
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getNetworkStats " + iface + ": " + e.getMessage());
        }
        return new NetworkStats(values);
    }

    /**
     * Whether the network carried by the interface is connected.
     */
    public static boolean isNetworkConnected(Context context, String iface) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the first network whose link properties name this interface decides the answer. If
        // no network matches, the method returns false.
        for (Network network : connectivityManager.getAllNetworks()) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            if (linkProperties != null && iface.equals(linkProperties.getInterfaceName())) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                // A null NetworkInfo for the matched network counts as not connected.
                return networkInfo != null && networkInfo.isConnected();
            }
        }
        return false;
    }
}
