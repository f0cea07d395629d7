/*
 * Holds one reference frequency entry: a note key, a label for display, and the frequency as text,
 * also parsed once into a double for numeric use. It is built either from the three strings
 * directly or from a map keyed "Key", "DisplayKey" and "Frequency".
 */
package com.jaldetix.tuner;

import java.util.HashMap;

public class FrequencyData {

    private String key;
    private String displayKey;
    private String frequency;

    private double frequencyDouble;

    public FrequencyData(String key, String displayKey, String frequency){
        this.key = key;
        this.displayKey = displayKey;
        this.frequency = frequency;

        // Because the text is parsed here, a non-numeric frequency throws NumberFormatException
        // and a null one throws NullPointerException during construction.
        this.frequencyDouble = Double.parseDouble(frequency);
    }

    /**
     * A missing map key leaves that field null; without a frequency, getFrequencyDouble returns
     * 0.0.
     */
    public FrequencyData(HashMap<String, String> hashMap){
        this.key = hashMap.get("Key");
        this.displayKey = hashMap.get("DisplayKey");
        this.frequency = hashMap.get("Frequency");

        if (frequency != null)
            this.frequencyDouble = Double.parseDouble(frequency);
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
