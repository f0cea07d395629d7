package com.jaldetix.tuner;

import java.util.HashMap;

/**
 * One note entry for the tuner: internal key, label to show, and frequency as text.
 */
public class FrequencyData {

    private String key;
    private String displayKey;
    private String frequency;

    private double frequencyDouble;

    public FrequencyData(String key, String displayKey, String frequency){
        this.key = key;
        this.displayKey = displayKey;
        this.frequency = frequency;

        this.frequencyDouble = Double.parseDouble(frequency);
    }

    /**
     * This constructor never parses the frequency, so getFrequencyDouble returns 0.0 for objects
     * built from a map; a missing map key leaves that field null.
     */
    public FrequencyData(HashMap<String, String> hashMap){
        this.key = hashMap.get("Key");
        this.displayKey = hashMap.get("DisplayKey");
        this.frequency = hashMap.get("Frequency");
    }

    public String getKey() {
        return key;
    }

    public String getDisplayKey() {
        return displayKey;
    }

    public String getFrequency() {
        return frequency;
    }

    public double getFrequencyDouble() {
        return frequencyDouble;
    }
}
