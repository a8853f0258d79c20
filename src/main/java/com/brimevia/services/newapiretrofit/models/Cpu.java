/*
 * CPU section of the status report. temperature is a boxed Double and stays null until set, unlike
 * totalCores, which reads 0 when unset. cores holds the CoresItem entries.
 */
package com.brimevia.services.newapiretrofit.models;

import java.util.List;

/**
 * Status report: the CPU.
 */
public class Cpu extends JsonModel {
    private Double temperature;
    private int totalCores;
    private List<CoresItem> cores;

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public void setTotalCores(int totalCores) {
        this.totalCores = totalCores;
    }

    public void setCores(List<CoresItem> cores) {
        this.cores = cores;
    }
}
