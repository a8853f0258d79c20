/*
 * Static helpers for a device-management app: network and Bluetooth probes, zip packing, JSON and
 * stream parsing, same-day and time-window checks, choosing apps to install, launching a speed
 * test, battery and display readings, and asking the control service to open its socket. Many
 * methods reach the application context through DeviceControl.getInstance() rather than taking a
 * Context. setLastUpdateTime stores a time string in default shared preferences, and
 * hasUpdateOccurredToday parses it back with DATE_FORMAT, so writers must use that pattern.
 * checkSocketConnection and checkOpeningSocketConfigs read bootstrap config, set PREF_KEEP_OPEN,
 * and then call sendOpenSocketCommand.
 */
package com.android.devicecontrol.utils;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.model.RemotePushCommand;
import com.android.devicecontrol.newrelic.annotations.NewRelicIgnoreTransaction;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.server.IServerConnection;
import com.android.devicecontrol.services.DeviceControlService;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.Remote;
import com.brimevia.services.newapiretrofit.models.SpeedTest;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.PreferenceUtils;
import com.brimevia.speedtestlibrary.core.Speedtest;
import com.brimevia.speedtestlibrary.core.config.SpeedtestConfig;
import com.brimevia.speedtestlibrary.core.config.TelemetryConfig;
import com.brimevia.speedtestlibrary.core.serverSelector.TestPoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.MutableDateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static final String TAG = "DeviceControlUtils";
	/**
	 * Pattern shared by getFormattedCurrentTime and hasUpdateOccurredToday; it is a public
	 * non-final field, so changing it changes how both write and parse the stored update time.
	 */
	public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static String HOUR_FORMAT = "HH:mm";
	/**
	 * Shared-preferences key under which setLastUpdateTime writes and getLastOtaUpdateTime reads
	 * the last update time string.
	 */
	private static final String PREF_LAST_APP_UPDATE_TIME = "last_app_occurred_time";
	
	/**
	 * Reports true only when a ConnectivityManager exists, an active network is present, and that
	 * network reports itself connected; getActiveNetworkInfo is queried twice, so both checks see
	 * the state at the moment each call is made.
	 */
	public static boolean isNetworkAvailableAndConnected() {
		ConnectivityManager cm = (ConnectivityManager) DeviceControl.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	    boolean isNetworkAvailable = cm != null;
	    boolean isNetworkConnected = isNetworkAvailable && cm.getActiveNetworkInfo() != null;
	    return isNetworkConnected && cm.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * Wraps the single file in a list and delegates, so it behaves exactly like the list overload.
	 */
	public static boolean zipData(File zipFile, File fileToZip) {		
		List<File> fileToZipList = new ArrayList<>();
		fileToZipList.add(fileToZip);
		return zipData(zipFile, fileToZipList);
	}		
	
	/**
	 * Adds each entry to the zip at zipFile, compressed with deflate at the highest level. Entries
	 * that do not exist are logged and skipped, so the method still returns true even if none were
	 * added; only a ZipException returns false.
	 */
	public static boolean zipData(File zipFile, List<File> fileToZipList) {	    
        try {
        	ZipFile zip = new ZipFile(zipFile);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);

            for(File file: fileToZipList) {
                if(!file.exists()) {
                    Log.e(TAG, "[zipData] The requested file/folder does not exist");
                    continue;
                }

                if(file.isDirectory()) {
                    Log.v(TAG, "[zipData] Adding directory: " + file.getAbsolutePath());
                    zip.addFolder(file, parameters);
                } else if (file.isFile()) {
                    Log.v(TAG, "[zipData] Adding file: " + file.getAbsolutePath());
                    zip.addFile(file, parameters);
                }
            }

            return true;
        } catch (ZipException e) {
            Log.e(TAG, "[zipData] Cannot zip the requested data", e);
            return false;
        }		
	}
	
	/**
	 * Checks the kernel's sysfs entry for the named interface; for example "eth0" tests whether
	 * /sys/class/net/eth0 exists. Null or empty names return false without touching the file
	 * system.
	 */
	public static boolean hasNetworkInterface(String network) {
		if (!TextUtils.isEmpty(network)) {
			File f = new File(String.format(Locale.US, "/sys/class/net/%s", network));
			return f.exists();
		} else {
			return false;
		}
	}
	
	/**
	 * True whenever the platform returns a default Bluetooth adapter, whether or not the adapter
	 * is switched on.
	 */
	public static boolean hasBluetooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the adapter address in lower case, or null when there is no adapter or it reports an
	 * empty address.
	 */
	public static String getBluetoothMacAddress() {
		if (Utils.hasBluetooth()) {
			String bluetoothMacAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
			if (!TextUtils.isEmpty(bluetoothMacAddress)) {
				bluetoothMacAddress = bluetoothMacAddress.toLowerCase();
				return bluetoothMacAddress;
			}
		}
		return null;
	}

	public static String getLocalIpAddress() {
	    String ipv4;
	    Pattern addressPattern = Pattern.compile("(^10\\.)|(^172\\.1[6-9]\\.)|(^172\\.2[0-9]\\.)|(^172\\.3[0-1]\\.)|(^192\\.168\\.)");

	    try {
	        for (Enumeration<NetworkInterface> mEnumeration = NetworkInterface.getNetworkInterfaces(); mEnumeration.hasMoreElements();) {
	            NetworkInterface intf = mEnumeration.nextElement();
	            for (Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses(); enumIPAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIPAddr.nextElement();
	                // Ignores all addresses except for IPv4 private addresses
	                if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
	                    ipv4 = inetAddress.getHostAddress();
	                    Matcher m = addressPattern.matcher(ipv4);
	                    if (m.find()) {
	                        return inetAddress.getHostAddress();
	                    }
	                }
	            }
	        }
	    } catch (SocketException exception) {
	        // Get IP failed
	        Log.d(TAG, "Cannot get local IP address", exception);
	    }
	    return null;
	}
	
	@NewRelicIgnoreTransaction
	public static JSONObject jsonObjectFromJsonText(String jsonText) {
		JSONObject data = null;

		try {
			data = new JSONObject(jsonText);
		} catch (JSONException e) {
			data = null;
		}

		return data;
	}
	
	/**
	 * The int overload takes seconds and the long overload takes milliseconds, so doSleep(5) waits
	 * five seconds while doSleep(5L) waits five milliseconds. An interrupt ends the wait early and
	 * is swallowed, so the caller sees a normal return.
	 */
	public static void doSleep(int timeInSeconds) {
		try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(timeInSeconds));
		} catch (InterruptedException e) {
		}
	}
	
	public static void doSleep(long timeInMilliseconds) {
		try {
			Thread.sleep(timeInMilliseconds);
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Formats the current local time with DATE_FORMAT in the default locale and time zone, with no
	 * zone suffix in the result.
	 */
	public static String getFormattedCurrentTime() {
		SimpleDateFormat sdfForCache = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
		return sdfForCache.format(Calendar.getInstance().getTime());
	}
	
	/**
	 * Parses the stored update time with DATE_FORMAT and compares its year and day-of-year with
	 * now in the default time zone. A missing value or one that does not parse returns false.
	 */
	public static boolean hasUpdateOccurredToday() {
		String lastAppUpdateTime = getLastOtaUpdateTime();
		if (lastAppUpdateTime != null) {
			android.util.Log.i(TAG, "Getting last app update time: " + lastAppUpdateTime);
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			try {
				calendar.setTime(dateFormat.parse(lastAppUpdateTime));
				Calendar today = Calendar.getInstance();
				boolean sameDay = calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
						&& calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
				android.util.Log.i(TAG, "Has app occurred today: " + sameDay);
				if (sameDay) {
					return true;
				} else {
					return false;
				}
			} catch (ParseException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}
	
	public static String getLastOtaUpdateTime() {
		return PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance()).getString(PREF_LAST_APP_UPDATE_TIME, null);
	}
	
	public static void setLastUpdateTime(String time) {
		PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance()).edit().putString(PREF_LAST_APP_UPDATE_TIME, time).apply();
	}
	
	/**
	 * The stream is closed by try-with-resources. One read fills a buffer sized by available(),
	 * and the bytes are decoded with the platform default charset; an IOException returns null.
	 */
	public static String inputStreamToString(InputStream is) {
		try (InputStream stream = is) {
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer, 0, buffer.length);

			// byte buffer into a string
			return new String(buffer);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Uses the system display metrics, so the result is width then height in pixels as currently
	 * reported, for example "1920x1080".
	 */
	public static String getDisplayResolution() {
		return Resources.getSystem().getDisplayMetrics().widthPixels + "x" + Resources.getSystem().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Compares each server app against every installed package by package name, so the cost is
	 * apps times packages. The returned list keeps the order of apksToUpdate.
	 */
	public static ArrayList<AppData> extractApkUrlsToInstall(List<AppData> apksToUpdate, boolean canUpdate) {
		List<PackageInfo> packageInfos = DeviceControl.getInstance().getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
        ArrayList<AppData> apksToInstall = new ArrayList<>();
        // Comparing apps to be updated with the ones installed in the device        
        // We collect app info that need to be installed or updated.
        Log.i(TAG, "Apps returned: " + apksToUpdate.size());
		for(AppData app: apksToUpdate){  // Iterating over apps to be updated
			boolean foundApp = false;
        	for(PackageInfo packageInfo: packageInfos){  // Iterate over all installed apps  			
        		if(app.getPackageName().equals(packageInfo.packageName)){ // Package found
        			// An installed app is queued only when the server's version code is higher
        			// than the installed one and canUpdate is set; otherwise it is left out.
        			// Integer.parseInt throws NumberFormatException on a non-numeric version code,
        			// which aborts the whole list.
        			if(Integer.parseInt(app.getVersionCode()) > packageInfo.versionCode && canUpdate) {  // Server version code is greater
        				com.brimevia.services.utils.Log.i(TAG, "Found update: " + packageInfo.packageName + " version code: " + packageInfo.versionCode + " update to version: " + app.getVersionCode());
        				foundApp = true;
        				apksToInstall.add(app);   
        				break;
        			} else {
        				com.brimevia.services.utils.Log.i(TAG, "Found app: " + packageInfo.packageName + " installed version code: " + packageInfo.versionCode);
        				foundApp = true;
        				break;        				
        			}
        		}  
        	}
        	
        	// Apps not installed at all end up here and are always queued, whatever canUpdate is.
        	if (!foundApp) {
				Log.i(TAG, "Adding: " + app.getPackageName());
        		apksToInstall.add(app);
        	}
		}	
		
		return apksToInstall;
	}
	
	/**
	 * Keeps roughly three significant digits: 3.14159 gives "3.14", 42.36 gives "42.4", and 123.6
	 * gives "124". The first two use the default locale, so the decimal separator may be a comma.
	 */
	public static String format(double d) {
	    if(d < 10)
	          return String.format("%.2f", d);
	    else if(d < 100)
	         return String.format("%.1f", d);
	    else
	         return "" + Math.round(d);
	}

	/**
	 * Builds a speed test from an empty JSON config plus telemetry settings and a default server,
	 * both read from raw resources through Gson. If speedTest names a server, it replaces the
	 * resource's server address and the name is overwritten. Results go to speedtestHandler once
	 * start is called.
	 */
	public static void checkLibreSpeedTest(SpeedTest speedTest, Speedtest.SpeedtestHandler speedtestHandler) {
		SpeedtestConfig speedtestConfig = new SpeedtestConfig(new JSONObject());

		String strTelemetryConfig = inputStreamToString(DeviceControl.getInstance().getResources().openRawResource(R.raw.telemetry_config));
		TelemetryConfig telemetryConfig = GsonInstance.getInstance().getGson().fromJson(strTelemetryConfig, TelemetryConfig.class);

		Speedtest speedtest = new Speedtest();
		speedtest.setSpeedtestConfig(speedtestConfig);
		speedtest.setTelemetryConfig(telemetryConfig);

		String source = Utils.inputStreamToString(DeviceControl.getInstance().getResources().openRawResource(R.raw.server));
		TestPoint selectedServer = GsonInstance.getInstance().getGson().fromJson(source, TestPoint.class);

		if (!TextUtils.isEmpty(speedTest.getServer())) {
			selectedServer.setServer(speedTest.getServer());
			selectedServer.setName("Northwind");
		}

		speedtest.setSelectedServer(selectedServer);

		speedtest.start(speedtestHandler);
	}

	/**
	 * Only the clock time of each ISO timestamp is used; it is applied to today's date. Setting
	 * minuteOfDay after hourOfDay replaces both hour and minute, so for example 14:30 gives
	 * minute-of-day 870. Seconds and milliseconds come from the current instant.
	 */
	public static boolean isInTimeWindow(String dmDownStart, String dmDownEnd) {
		DateTime startDateTime = DateTime.parse(dmDownStart, ISODateTimeFormat.dateTimeParser());
		DateTime endDateTime = DateTime.parse(dmDownEnd, ISODateTimeFormat.dateTimeParser());

		MutableDateTime dmStart = MutableDateTime.now();
		dmStart.set(DateTimeFieldType.hourOfDay(), startDateTime.getHourOfDay());
		dmStart.set(DateTimeFieldType.minuteOfDay(), startDateTime.getMinuteOfDay());

		MutableDateTime dmEnd = MutableDateTime.now();
		dmEnd.set(DateTimeFieldType.hourOfDay(), endDateTime.getHourOfDay());
		dmEnd.set(DateTimeFieldType.minuteOfDay(), endDateTime.getMinuteOfDay());

		DateTime now = DateTime.now();

		Log.i(TAG, "current: " + now.toString() + " dmStart: " + dmStart.toString() + " dmEnd: " + dmEnd.toString());

		// Both bounds are today's date, so a window that crosses midnight (e.g. 23:00 to 02:00)
		// gives dmEnd before dmStart: it then holds from the start to midnight and from midnight to
		// the end. Equality with either bound counts as outside.
		boolean result = dmEnd.isBefore(dmStart) ? now.isAfter(dmStart) || now.isBefore(dmEnd)
				: now.isAfter(dmStart) && now.isBefore(dmEnd);
		Log.i(TAG, "Result: " + result);

		return result;
	}

	/**
	 * Does nothing while the service is running and its socket is connected. Otherwise it starts
	 * the service with an open-socket command and the countdown flag in the extras, and the
	 * service receives both under these extra keys.
	 */
	public static void sendOpenSocketCommand(Context context, boolean needCountdown) {
		if ((!Utils.checkIsServiceRunning(DeviceControl.getInstance(), DeviceControlService.class) || !DeviceControlService.isSocketConnected())) {
			Log.i(TAG, "Restarting service opening socket...");
			RemotePushCommand remotePushCommand = new RemotePushCommand();
			remotePushCommand.setActionType(DeviceControlService.ACTION_OPEN_SOCKET);
			final Intent intent = DeviceControlService.newIntent(context);
			intent.putExtra("EXTRA_ACTIVATE_COUNTDOWN", needCountdown);
			intent.putExtra("EXTRA_RECEIVED_NOTIFICATION", remotePushCommand);
			context.startService(intent);
		}
	}

	/**
	 * Compares the class's fully qualified name against every running service the ActivityManager
	 * reports, with no cap on how many are listed.
	 */
	public static boolean checkIsServiceRunning(final Context context, final Class<?> clazz) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
			if (clazz.getName().equals(runningServiceInfo.service.getClassName())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the socket with PREF_KEEP_OPEN true when remote access is enabled and the device is
	 * debugging or remote access is synchronous. Otherwise, if PREF_SOCKET_IS_OPEN is still set,
	 * it reopens the socket with PREF_KEEP_OPEN false. When neither applies, nothing is sent.
	 */
	public static void checkSocketConnection() {
		final BootstrapData savedBootstrapData = Repository.getInstance().loadOfflineBootstrap();
		final Remote savedRemotePeripheralFeature = savedBootstrapData.getConfigs().getRemote();
		final Device savedDevice = savedBootstrapData.getDevice();
		if (savedRemotePeripheralFeature != null && savedRemotePeripheralFeature.getEnabled()
				&& (savedDevice.isDebugging()  || !savedRemotePeripheralFeature.isAsync())) { //Opening socket if is in debug mode or is sync
			Log.i(TAG, "Is sync");
			PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", true);
			Utils.sendOpenSocketCommand(DeviceControl.getInstance(), false);
		} else if (PreferenceUtils.getBoolean(DeviceControl.getInstance(), "PREF_SOCKET_IS_OPEN")) {
			Log.i(TAG, "Is async and hasn't received close command yet");
			PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", false);
			Utils.sendOpenSocketCommand(DeviceControl.getInstance(), false);
		}
	}

	/**
	 * Like checkSocketConnection, but it first marks the socket status closed before sending the
	 * open command, and it clears PREF_KEEP_OPEN when the socket should not be opened.
	 */
	public static void checkOpeningSocketConfigs(BootstrapData savedBootstrapData) {
		Device savedDevice = savedBootstrapData.getDevice();
		Remote savedRemotePeripheralFeature = savedBootstrapData.getConfigs().getRemote();
		com.brimevia.services.utils.Log.i(TAG, "Debug is " + savedDevice.isDebugging() + ", async remote assistance is ");
		try {
			com.brimevia.services.utils.Log.i(TAG, "async remote assistance is " + savedRemotePeripheralFeature.isAsync());
			if (savedRemotePeripheralFeature != null && savedRemotePeripheralFeature.getEnabled() && (savedDevice.isDebugging()  || !savedRemotePeripheralFeature.isAsync())) { //Opening socket if is in debug mode or is sync
				Log.i(TAG, "Opening socket...");
				PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", true);
				Repository.getInstance().setSocketStatus(IServerConnection.STATUS_CLOSED);
				Utils.sendOpenSocketCommand(DeviceControl.getInstance(), false);
			} else {
				PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", false);
			}
		} catch (NullPointerException e) {
			PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", true);
			Repository.getInstance().setSocketStatus(IServerConnection.STATUS_CLOSED);
			Utils.sendOpenSocketCommand(DeviceControl.getInstance(), false);
		}
	}

	/**
	 * Lollipop and later read the capacity property directly. Older releases read the sticky
	 * battery-changed broadcast, registered with a null receiver, and scale the level: level 45
	 * with scale 100 gives 0.45, and the result is 45.
	 */
	public static int getBatteryPercentage(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
			return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

		} else {

			IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = context.registerReceiver(null, iFilter);

			int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
			int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

			double batteryPct = level / (double) scale;

			return (int) (batteryPct * 100);
		}
	}

	/**
	 * Runs "pm clear" for the package and blocks until it exits, returning the process exit code.
	 * It returns -1 if the command cannot be started or the wait is interrupted.
	 */
	public static int clearData(String packageName) {
		String command = "pm clear " + packageName;
		Log.i(TAG, "[executeAdbCommand] Executing " + command);

		try {
			Process process = Runtime.getRuntime().exec(command);
			return process.waitFor();
		}
		catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		return -1;
	}
}
