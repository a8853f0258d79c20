/*
 * Pins several Utils rules under Robolectric: a daily time window, which server apps are queued
 * for install, zipping files and folders, whether an update happened today, and number formatting.
 * Time-based checks fix the Joda clock, and `releaseClock` returns it to system time after each
 * test. Zip output goes to a TemporaryFolder that JUnit deletes afterwards.
 */
package com.android.devicecontrol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.android.devicecontrol.DeviceControl;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.utils.GsonInstance;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void releaseClock() {
        // Without this, a fixed clock would leak into later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void timeWindowIsTodaysHoursWithBoundsExcluded() {
        // At 12:00, the window 11:30–13:00 contains now. A window starting exactly at 12:00 does
        // not, and neither does 13:00–14:00.
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(12, 0, 0, 0).getMillis());
        assertTrue(Utils.isInTimeWindow("T11:30", "T13:00"));
        assertFalse(Utils.isInTimeWindow("T12:00", "T13:00"));
        assertFalse(Utils.isInTimeWindow("T13:00", "T14:00"));
        // At 01:00, 23:00–02:00 wraps past midnight and contains now. 23:00–00:30 has already
        // ended.
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(1, 0, 0, 0).getMillis());
        assertTrue("a window across midnight", Utils.isInTimeWindow("T23:00", "T02:00"));
        assertFalse(Utils.isInTimeWindow("T23:00", "T00:30"));
    }

    @Test
    public void missingAppsAndWhereUpdatingIsAllowedNewerOnesAreQueued() {
        // Each package is installed at version 5 to compare with the server's codes below.
        for (String installedWithVersion5 : Arrays.asList("same.version", "older.on.server", "newer.on.server")) {
            PackageInfo info = new PackageInfo();
            info.packageName = installedWithVersion5;
            info.versionCode = 5;
            shadowOf(DeviceControl.getInstance().getPackageManager()).installPackage(info);
        }
        List<AppData> apps = Arrays.asList(GsonInstance.getInstance().getGson().fromJson("["
                + "{packageName:'not.installed',versionCode:'1'},{packageName:'same.version',versionCode:'5'},"
                + "{packageName:'older.on.server',versionCode:'3'},{packageName:'newer.on.server',versionCode:'7'}]",
                AppData[].class));
        // Passing true queues missing apps and newer versions (7 over 5), keeping list order.
        // Equal (5) and older (3) versions are never queued. Passing false queues only missing
        // apps.
        assertEquals(Arrays.asList("not.installed", "newer.on.server"),
                Utils.extractApkUrlsToInstall(apps, true).stream().map(AppData::getPackageName).collect(Collectors.toList()));
        assertEquals(Arrays.asList("not.installed"),
                Utils.extractApkUrlsToInstall(apps, false).stream().map(AppData::getPackageName).collect(Collectors.toList()));
    }

    @Test
    public void zipDataAddsFoldersAndFilesAndSkipsMissingOnes() throws Exception {
        File logs = folder.newFolder("logs");
        assertTrue(new File(logs, "a.log").createNewFile());
        File single = folder.newFile("b.txt");
        File zip = new File(folder.getRoot(), "out.zip");
        // The missing path is skipped, and the call still reports success.
        assertTrue(Utils.zipData(zip, Arrays.asList(logs, single, new File(folder.getRoot(), "missing"))));
        try (ZipFile zipFile = new ZipFile(zip)) {
            // A folder gets its own entry ending in "/" plus entries for its files. Names are
            // sorted so entry order does not matter.
            assertEquals(Arrays.asList("b.txt", "logs/", "logs/a.log"), zipFile.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList()));
        }
    }

    @Test
    public void updateOccurredTodayOnlyForAStoredTimeOfTheLocalDay() {
        // Nothing stored yet, so no update counts as today's.
        assertFalse(Utils.hasUpdateOccurredToday());
        Utils.setLastUpdateTime(Utils.getFormattedCurrentTime());
        assertTrue(Utils.hasUpdateOccurredToday());
        // A valid time from yesterday is false, and so is unparsable text, which gives false
        // without throwing.
        Utils.setLastUpdateTime(DateTime.now().minusDays(1).toString(Utils.DATE_FORMAT));
        assertFalse(Utils.hasUpdateOccurredToday());
        Utils.setLastUpdateTime("yesterday");
        assertFalse(Utils.hasUpdateOccurredToday());
    }

    @Test
    public void formatKeepsAboutThreeSignificantDigits() {
        // US locale makes the decimal separator a dot.
        Locale.setDefault(Locale.US);
        // Results keep three significant digits with rounding: 3.14159 gives 3.14, 42.37 gives
        // 42.4, and 123.6 gives 124.
        assertEquals("3.14", Utils.format(3.14159));
        assertEquals("42.4", Utils.format(42.37));
        assertEquals("124", Utils.format(123.6));
    }
}
