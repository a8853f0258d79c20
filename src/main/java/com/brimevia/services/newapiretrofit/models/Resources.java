package com.brimevia.services.newapiretrofit.models;

import java.util.Map;

/**
 * Status report: storage and memory (name to bytes), CPU and remote control.
 */
public class Resources extends JsonModel {
    /**
     * Each map is written as a JSON object of name to bytes, e.g. {"total": 8000000000, "free":
     * 2000000000}.
     */
    private Map<String, Long> storage;
    private Map<String, Long> memory;
    private Cpu cpu;
    private Rcu remote;

    public void setStorage(Map<String, Long> storage) {
        this.storage = storage;
    }

    public void setMemory(Map<String, Long> memory) {
        this.memory = memory;
    }

    public void setCpu(Cpu cpu) {
        this.cpu = cpu;
    }

    public void setRemote(Rcu remote) {
        this.remote = remote;
    }
}
