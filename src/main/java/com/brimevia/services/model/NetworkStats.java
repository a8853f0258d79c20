package com.brimevia.services.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Receive and transmit counters of one network interface, keyed by the column names of
 * /proc/net/dev ("bytes", "packets", "errs", ...).
 */
public class NetworkStats {

    private static final String[] RX_KEYS = {"bytes", "packets", "errs", "drop", "fifo", "frame", "compressed", "multicast"};
    private static final String[] TX_KEYS = {"bytes", "packets", "errs", "drop", "fifo", "colls", "carrier", "compressed"};

    private Map<String, String> rxInfo = new HashMap<>();
    private Map<String, String> txInfo = new HashMap<>();

    /**
     * values: the 16 counters of the interface's /proc/net/dev line, receive columns first.
     */
    public NetworkStats(String[] values) {
        // Both key arrays have 8 entries, so one loop fills both maps: values[0..7] go to receive
        // and values[8..15] to transmit, e.g. values[8] is transmit bytes. Fewer than 16 values
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < RX_KEYS.length; i++) {
            rxInfo.put(RX_KEYS[i], values[i]);
            txInfo.put(TX_KEYS[i], values[RX_KEYS.length + i]);
        }
    }

    public Map<String, String> getRxInfo() {
        return rxInfo;
    }

    public Map<String, String> getTxInfo() {
        return txInfo;
    }
}
