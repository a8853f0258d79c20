/*
 * Gathers a snapshot of device state (identity, power, CPU, display, sound, DRM, locale, network
 * interfaces and remote-control battery) into a Status model. preLoadInfoStatus does the assembly:
 * it reads live values from system services and system properties and merges in values that other
 * components stored earlier in preferences, such as Bluetooth, location, wireless, public IP,
 * speed test and remote battery. getMobileInfo, getVpnData and getInternetData each build one
 * network subsection. loadInfoStatus starts GetStatusInfoService, and does nothing if that service
 * reports it is already running.
 */
package com.android.devicecontrol.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.addons.AndroidSystem;
import com.android.devicecontrol.services.GetStatusInfoService;
import com.brimevia.services.model.NetworkStats;
import com.brimevia.services.newapiretrofit.models.Apps;
import com.brimevia.services.newapiretrofit.models.Bluetooth;
import com.brimevia.services.newapiretrofit.models.CoresItem;
import com.brimevia.services.newapiretrofit.models.Cpu;
import com.brimevia.services.newapiretrofit.models.CustomLocale;
import com.brimevia.services.newapiretrofit.models.Display;
import com.brimevia.services.newapiretrofit.models.Drm;
import com.brimevia.services.newapiretrofit.models.Ethernet;
import com.brimevia.services.newapiretrofit.models.Identification;
import com.brimevia.services.newapiretrofit.models.Internet;
import com.brimevia.services.newapiretrofit.models.Location;
import com.brimevia.services.newapiretrofit.models.Mediacas;
import com.brimevia.services.newapiretrofit.models.Mobile;
import com.brimevia.services.newapiretrofit.models.Network;
import com.brimevia.services.newapiretrofit.models.Power;
import com.brimevia.services.newapiretrofit.models.Rcu;
import com.brimevia.services.newapiretrofit.models.Remote;
import com.brimevia.services.newapiretrofit.models.Resources;
import com.brimevia.services.newapiretrofit.models.Security;
import com.brimevia.services.newapiretrofit.models.Sound;
import com.brimevia.services.newapiretrofit.models.SpeedTest;
import com.brimevia.services.newapiretrofit.models.Status;
import com.brimevia.services.newapiretrofit.models.Vpn;
import com.brimevia.services.newapiretrofit.models.Wireless;
import com.brimevia.services.utils.NetworkUtils;
import com.brimevia.services.utils.PreferenceUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class StatusUtils {

    private static StatusUtils instance;
    private static String TAG = StatusUtils.class.getSimpleName();

    /**
     * Creates the instance on the first call; every other member of the class is static, and the
     * instance carries no fields of its own.
     */
    public static StatusUtils getInstance() {
        if (instance == null)
            instance = new StatusUtils();
        return instance;
    }

    /**
     * Returns null unless the SIM state is SIM_STATE_READY, so the mobile section is filled only
     * for a working SIM card.
     */
    private static Mobile getMobileInfo(Context context) {
        Mobile mobileObj = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            mobileObj = new Mobile();
            // Stores the numeric state code as a string; the only value that can reach this line
            // is SIM_STATE_READY, which is "5".
            mobileObj.setSimState(String.valueOf(telephonyManager.getSimState()));
            mobileObj.setOperator(telephonyManager.getSimOperatorName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                // Only the first active subscription supplies MCC and MNC, because the loop breaks
                // after one pass; on a dual-SIM device the second SIM is ignored.
                List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfos != null) {
                    for (SubscriptionInfo info : subscriptionInfos) {
                        Log.i(TAG, "mcc = " + info.getMcc() + " mnc = " + info.getMnc());
                        mobileObj.setMcc(info.getMcc() + "");
                        mobileObj.setMnc(info.getMnc() + "");
                        break;
                    }
                }
                // Roaming and network type are set only on API 22 and above; on older releases
                // they stay unset. The network type is the platform's numeric constant, for
                // example "13" for LTE.
                mobileObj.setIsRoaming("" + telephonyManager.isNetworkRoaming());
                mobileObj.setNetworkType("" + telephonyManager.getNetworkType());
            }
            // A null IP on rmnet0 drives both availability (false) and the "Not available" address
            // text below.
            String mobileIp = NetworkUtils.getLocalIpAddress("rmnet0");
            mobileObj.setIsAvailable(mobileIp != null);
            mobileObj.setStatus(NetworkUtils.getMobileNetworkType(context));
            mobileObj.setMacAddress(NetworkUtils.getMacAddress("rmnet0"));
            NetworkStats stats = NetworkUtils.getNetworkStats("rmnet0");
            // Byte counters are parsed as long, since they pass Integer.MAX_VALUE (about 2.1 GB).
            mobileObj.setRxBytes(Long.parseLong(stats.getRxInfo().get("bytes")));
            mobileObj.setTxBytes(Long.parseLong(stats.getTxInfo().get("bytes")));
            // The packet error count stays an int, unlike the byte counters above.
            mobileObj.setRxPackageErrors(Integer.parseInt(stats.getRxInfo().get("errs")));
            mobileObj.setIpAddress(mobileIp == null ? "Not available" : mobileIp);
            return mobileObj;
        }
        return null;
    }

    /**
     * Never returns null; when no VPN is connected or connecting, the object keeps its defaults.
     * The addresses field takes the stored PREF_ISP value, the same one getInternetData reports as
     * the public IP.
     */
    private static Vpn getVpnData(Context context) {
        Vpn vpnObj = new Vpn();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        if (info != null && info.isConnectedOrConnecting()) {
            vpnObj.setIsAvailable(true);
            vpnObj.setType(info.getType());
            vpnObj.setStatus(1);
            vpnObj.setAddresses(PreferenceUtils.getString(context, "PREF_ISP"));
        }
        return vpnObj;
    }

    /**
     * Builds each section, attaches it to the Status and logs it. When androidSystem is null, the
     * reported volume becomes -1. changedApps decides whether the installed-apps list is included,
     * and resolution, hdmiConnected and cecSupported go into the display section as given.
     */
    public static Status preLoadInfoStatus(Context context, String resolution, AndroidSystem androidSystem, Remote oldStatus, boolean changedApps, boolean hdmiConnected, boolean cecSupported) {
        Status statusObj = new Status();
        Identification identificationObj = new Identification();
        identificationObj.setSerialNumber(com.brimevia.services.utils.Utils.getSerialNumber(context));
        identificationObj.setMacAddress(NetworkUtils.getMacAddress("eth0"));
        identificationObj.setAndroidVersion(Build.VERSION.RELEASE);
        identificationObj.setKernelVersion(com.brimevia.services.utils.Utils.getKernelVersion());
        // Both properties share one try block, so if reading the device name throws, the model is
        // skipped too; the build number has its own try, so its failure leaves these two intact.
        try {
            identificationObj.setDeviceName(com.brimevia.services.utils.Utils.getSystemProp("ro.product.name"));
            identificationObj.setModel(com.brimevia.services.utils.Utils.getSystemProp("ro.product.model"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            identificationObj.setBuildNumber(com.brimevia.services.utils.Utils.getSystemProp("ro.build.display.id"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        statusObj.setIdentification(identificationObj);
        Log.i(TAG, "Status Identification: " + identificationObj.toString());

        // The Bluetooth section is set only when the resource flag is on and a stored Bluetooth
        // object exists; otherwise it is left unset.
        if (DeviceControl.getInstance().getResources().getBoolean(R.bool.is_bluetooth_enabled)) {
            Bluetooth ble = (Bluetooth) PreferenceUtils.getFromPreferences(context, "PREF_BLUETOOTH", Bluetooth.class);
            if (ble != null) {
                Log.i(TAG, "Status bluetooth: " + ble.toString());
                statusObj.setBluetooth(ble);
            }
        }


        Power powerObj = new Power();
        // uptimeMillis excludes deep sleep, while the boot time is derived from elapsedRealtime,
        // which includes it; for example, currentTimeMillis 5,000,000 and elapsedRealtime
        // 2,000,000 give a boot time of 3,000 s, and the uptime can be smaller than the elapsed
        // time.
        long upTime = SystemClock.uptimeMillis();
        long upTimeSec = TimeUnit.MILLISECONDS.toSeconds(upTime);
        long bootTimeMils = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long bootTime = TimeUnit.MILLISECONDS.toSeconds(bootTimeMils);
        // The formatter only feeds the log line below; the stored boot time stays in seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        Date bootDate = new Date(bootTimeMils);
        Log.i(TAG, "boot time: " + bootTimeMils);
        Log.i(TAG, "boot time formatted: " + sdf.format(bootDate));
        Log.i(TAG, "up time secs: " + upTimeSec);
        powerObj.setUpTime(upTimeSec);
        Log.i(TAG, "boot time secs: " + bootTime);
        powerObj.setBootTime(bootTime);
        powerObj.setBatteryLevel(Utils.getBatteryPercentage(context));
        statusObj.setPower(powerObj);
        Log.i(TAG, "Status Power: " + powerObj.toString());

        Resources resourcesObj = new Resources();
        resourcesObj.setStorage(com.brimevia.services.utils.Utils.getExternalStorage());
        resourcesObj.setMemory(com.brimevia.services.utils.Utils.getMemoryInfo(context));

        // The load-average result serves only as a gate: when it is null, the resources carry a
        // null cpu and none of its values are stored.
        String[] cpuLoading = com.android.devicecontrol.hardware.Cpu.getLoadAverage(androidSystem);
        Cpu cpuObj = null;

        if (cpuLoading != null) {
            cpuObj = new Cpu();
            cpuObj.setTemperature(com.android.devicecontrol.hardware.Cpu.getCpuTemperature(DeviceControl.getInstance()));
            int totalCount = com.android.devicecontrol.hardware.Cpu.getTotalCount();
            cpuObj.setTotalCores(totalCount);
            List<CoresItem> coreObjs = new ArrayList<>();
            for (int i = 0; i < totalCount; i++) {
                // current, min and max frequency of the core
                String coreFreq[] = com.android.devicecontrol.hardware.Cpu.getCpuInfo(i);
                CoresItem itemObj = new CoresItem();
                itemObj.setId(String.valueOf(i));
                // Status is 0 when the frequency array is missing or short; the frequencies are
                // then left unset.
                itemObj.setStatus(coreFreq != null && coreFreq.length == 3 ? 1 : 0);
                if (coreFreq != null && coreFreq.length == 3) {
                    itemObj.setCurrentFrequency(Integer.parseInt(coreFreq[0]));
                    itemObj.setMinFrequency(Integer.parseInt(coreFreq[1]));
                    itemObj.setMaxFrequency(Integer.parseInt(coreFreq[2]));
                }
                coreObjs.add(itemObj);
            }
            cpuObj.setCores(coreObjs);
        }

        resourcesObj.setCpu(cpuObj);
        statusObj.setResources(resourcesObj);
        Log.i(TAG, "Status Resources: " + resourcesObj.toString());

        Display displayObj = new Display();
        displayObj.setResolution(resolution);
        // For example, 320 on an xhdpi screen.
        displayObj.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        displayObj.setCec(cecSupported ? 1 : 0);
        displayObj.setHdmiStatus(hdmiConnected ? 1 : 0);
        statusObj.setDisplay(displayObj);
        Log.i(TAG, "Status Display: " + displayObj.toString());

        Sound soundObj = new Sound();
        soundObj.setVolume(androidSystem == null ? -1 : androidSystem.getCurrentVolume());
        // Any non-empty value of the property counts as Dolby being present, whatever the value
        // says.
        soundObj.setDolby(!TextUtils.isEmpty(SystemProperties.get("dolby.ds.state")));
        statusObj.setSound(soundObj);
        Log.i(TAG, "Status Sound: " + soundObj.toString());

        Security securityObj = new Security();
        Drm drmObj = new Drm();
        drmObj.setHasPlayready(com.brimevia.services.utils.Utils.isPlayReadySupported());
        // Widevine is reported when either security level L1 or L3 is found.
        drmObj.setHasWidevine(com.brimevia.services.utils.Utils.isWidevineSupported("L1") || com.brimevia.services.utils.Utils.isWidevineSupported("L3"));
        securityObj.setDrm(drmObj);
        securityObj.setDeveloperModeEnabled(com.brimevia.services.utils.Utils.isDeveloperModeEnabled(context));
        securityObj.setDebugModeEnabled(com.brimevia.services.utils.Utils.isDebugEnabled(context));
        securityObj.setHdcp(com.brimevia.services.utils.Utils.getHdcpInfo());
        Mediacas mediacasObj = new Mediacas();

        // MediaCas exists only from API 26; below that, the mediacas object is attached with its
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MediaCas.PluginDescriptor[] descriptors = MediaCas.enumeratePlugins();
            if (descriptors != null) {
                mediacasObj.setIsSupported(true);
                StringBuilder builder = new StringBuilder();
                for (MediaCas.PluginDescriptor desc : descriptors) {
                    builder.append(desc.getName());
                    builder.append(",");
                }
                // drop the trailing separator
                builder.replace(builder.toString().length() - 1, builder.toString().length(), "");
                mediacasObj.setType(builder.toString());
            }
        }

        securityObj.setMediacas(mediacasObj);
        statusObj.setSecurity(securityObj);
        Log.i(TAG, "Status Security: " + securityObj.toString());

        // When changedApps is false, the apps list is left out of the Status.
        if (changedApps) {
            Apps appsInfo = com.brimevia.services.utils.Utils.getApplicationsInfo(context);
            statusObj.setApps(appsInfo);
            Log.i(TAG, "Status Apps: " + appsInfo.toString());
        }

        // The locale is attached only when a stored location exists, and it is read from the
        // default Locale at call time, for example "en", "eng", "US" and the tag "en-US".
        Location loc = (Location) PreferenceUtils.getFromPreferences(context, "PREF_LOCATION", Location.class);
        if (loc != null) {

            CustomLocale locale = new CustomLocale();
            locale.setLanguage(Locale.getDefault().getLanguage());
            locale.setISO3language(Locale.getDefault().getISO3Language());
            locale.setCountry(Locale.getDefault().getCountry());
            locale.setDisplayCountry(Locale.getDefault().getDisplayCountry());
            locale.setDisplayName(Locale.getDefault().getDisplayName());
            locale.setDisplayLanguage(Locale.getDefault().getDisplayLanguage());
            locale.setLanguageTag(Locale.getDefault().toLanguageTag());

            loc.setLocale(locale);

            statusObj.setLocation(loc);
            Log.i(TAG, "Status Location: " + loc.toString());
        }

        Network netObj = new Network();
        Ethernet ethernetObj = new Ethernet();
        // Ethernet counters are parsed as double, unlike the long and int used for mobile.
        String lanIp = NetworkUtils.getLocalIpAddress("eth0");
        ethernetObj.setIsAvailable(lanIp != null);
        // Status comes from a connectivity check, whereas isAvailable only means an IP address is
        // assigned to eth0.
        ethernetObj.setStatus(NetworkUtils.isNetworkConnected(context, "eth0") ? 1 : 0);
        NetworkStats stats = NetworkUtils.getNetworkStats("eth0");
        ethernetObj.setMacAddress(NetworkUtils.getMacAddress("eth0"));
        ethernetObj.setRxBytes(Double.parseDouble(stats.getRxInfo().get("bytes")));
        ethernetObj.setTxBytes(Double.parseDouble(stats.getTxInfo().get("bytes")));
        ethernetObj.setRxPackageErrors(Double.parseDouble(stats.getRxInfo().get("errs")));
        ethernetObj.setIpAddress(lanIp == null ? "Not available" : lanIp);
        netObj.setEthernet(ethernetObj);
        Mobile mobileObj = getMobileInfo(context);

        if (mobileObj != null) {
            netObj.setMobile(mobileObj);
        }

        // Uses the singleton's context rather than the context passed in.
        netObj.setVpn(getVpnData(DeviceControl.getInstance()));
        // Wireless data is taken as stored by another component, not read live.
        netObj.setWireless((Wireless) PreferenceUtils.getFromPreferences(context, "PREF_WIRELESS", Wireless.class));
        netObj.setInternet(getInternetData(context));
        statusObj.setNetwork(netObj);
        // Defaults to 0 when no value has ever been saved.
        int batteryPer = Preferences.getIntPreference("battery_percentage", 0);
        Rcu rcuObj = new Rcu();
        rcuObj.setBatteryLevel(batteryPer);
        // The Rcu is attached after setResources, so it must come after it to avoid a null
        // resources object.
        statusObj.getResources().setRemote(rcuObj);

        Log.i(TAG, "Status Network: " + netObj.toString());

        return statusObj;
    }

    /**
     * The public IP is the stored PREF_ISP value. Speed-test values are parsed as double and
     * truncated, so "45.8" becomes 45. With no stored data, both bandwidths are -1.
     */
    public static Internet getInternetData(Context context) {
        String ip = PreferenceUtils.getString(context, "PREF_ISP");
        Internet internetObj = new Internet();
        internetObj.setPublicIp(ip);
        internetObj.setIsConnected(Utils.isNetworkAvailableAndConnected());
        String speedTest = (String) PreferenceUtils.getFromPreferences(context, "PREF_SPEED_TEST_DATA1", String.class);

        try {
            if (speedTest != null) {
                Log.i(TAG, "Speed test data: " + speedTest);
                JSONObject jsonObject = new JSONObject(speedTest);
                // A missing key makes optString return "", and parseDouble then throws; the catch
                // leaves the bandwidths unset rather than -1.
                internetObj.setDownloadBandwidth((int) Double.parseDouble(jsonObject.optString("download")));
                internetObj.setUploadBandwidth((int) Double.parseDouble(jsonObject.optString("upload")));
            } else {
                internetObj.setDownloadBandwidth(-1);
                internetObj.setUploadBandwidth(-1);
            }
        } catch (Exception e) {
            // Every parse failure ends here, and the object is still returned with the public IP
            // and connection flag already set.
            e.printStackTrace();
        }
        return internetObj;
    }

    /**
     * A request made while the service is running is dropped, not queued; action tells the service
     * what to do, and the speed-test config travels as an extra.
     */
    public static void loadInfoStatus(SpeedTest speedTestObject, String action) {
        if (!GetStatusInfoService.isIsRunning()) {
            Intent intent = new Intent(DeviceControl.getInstance(), GetStatusInfoService.class);
            intent.putExtra("EXTRA_SPEED_CONFIGS", speedTestObject);
            intent.setAction(action);
            DeviceControl.getInstance().startService(intent);
        }
    }
}
