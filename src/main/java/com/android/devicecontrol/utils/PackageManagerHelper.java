/*
 * Installs an APK from a local file and uninstalls packages through the platform PackageInstaller
 * session API, and reports each outcome as a broadcast. The constructor fetches the installer once
 * from the DeviceControl singleton. installPackage creates and opens a session, streams the file
 * into it and commits it with a PendingIntent whose action and package-name extra mark the result.
 * deletePackage hands the same kind of PendingIntent to uninstall.
 */
package com.android.devicecontrol.utils;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.android.devicecontrol.DeviceControl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

public class PackageManagerHelper {

    private final PackageInstaller mPackageInstaller;
    private static final String TAG = "PackageManagerHelper";

    /**
     * DeviceControl.getInstance() must already be set when this runs, because the installer is
     * resolved here and not on each call.
     */
    public PackageManagerHelper() {
        mPackageInstaller = DeviceControl.getInstance().getPackageManager().getPackageInstaller();
    }

    /**
     * The caller blocks only while the file is copied; the install finishes asynchronously after
     * commit, and its result arrives as the SESSION_API_PACKAGE_INSTALLED broadcast, not as a
     * return value. IOExceptions from createSession, openSession or the copy propagate to the
     * caller.
     */
    public void installPackage(String filepath, String packageName) throws IOException {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = mPackageInstaller.createSession(params);
        PackageInstaller.Session session = mPackageInstaller.openSession(sessionId);
        // The data must be flushed to disk before the stream is closed and the session committed;
        // a failed copy abandons the session.
        try (OutputStream os = session.openWrite("package", 0, -1)) {
            FileUtils.copyFile(new File(filepath), os);
            session.fsync(os);
        } catch (IOException e) {
            session.abandon();
            throw e;
        }
        Intent intent = new Intent();
        intent.setAction("SESSION_API_PACKAGE_INSTALLED");
        intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
        // Extras are not part of PendingIntent identity, so two installs in flight share one
        // PendingIntent with request code 2, and FLAG_UPDATE_CURRENT makes the later call's
        // package name replace the earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(DeviceControl.getInstance(), 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        session.commit(pendingIntent.getIntentSender());
    }

    public void deletePackage(String packageName) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
        intent.setAction("SESSION_API_PACKAGE_UNINSTALLED");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(DeviceControl.getInstance(), 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mPackageInstaller.uninstall(packageName, pendingIntent.getIntentSender());
    }

}
