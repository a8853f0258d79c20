package com.android.devicecontrol.hardware;

import android.content.Context;

import com.android.devicecontrol.addons.AndroidSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Reads the CPU from the kernel's files; each value is null where the device has none.
 */
public class Cpu {

    /**
     * The 1, 5 and 15 minute load averages.
     */
    public static String[] getLoadAverage(AndroidSystem androidSystem) {
        String loadAverage = read("/proc/loadavg");
        // Keeps only the first three fields of the file. Example: "0.12 0.34 0.56 1/234 5678" →
        // ["0.12", "0.34", "0.56"].
        return loadAverage == null ? null : Arrays.copyOf(loadAverage.split(" "), 3);
    }

    /**
     * Degrees Celsius of the first thermal zone.
     */
    public static Double getCpuTemperature(Context context) {
        String milliDegrees = read("/sys/class/thermal/thermal_zone0/temp");
        // The file holds millidegrees: 45000 → 45.0. Content that is not an integer throws
        // NumberFormatException.
        return milliDegrees == null ? null : Integer.parseInt(milliDegrees) / 1000.0;
    }

    public static int getTotalCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Current, minimum and maximum frequency of the core, in kHz.
     */
    public static String[] getCpuInfo(int core) {
        String folder = "/sys/devices/system/cpu/cpu" + core + "/cpufreq/";
        String[] frequencies = {read(folder + "scaling_cur_freq"), read(folder + "cpuinfo_min_freq"), read(folder + "cpuinfo_max_freq")};
        // Null unless all three files could be read; a partial array is never returned.
        return Arrays.asList(frequencies).contains(null) ? null : frequencies;
    }

    private static String read(String path) {
        try {
            // Decoded with the platform charset, then trimmed of the trailing newline.
            return new String(Files.readAllBytes(Paths.get(path))).trim();
        } catch (IOException e) {
            return null;
        }
    }
}
