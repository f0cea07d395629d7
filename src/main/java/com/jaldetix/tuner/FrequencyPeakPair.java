/*
 * Mutable holder grouping a frequency with a peak value and an average power, each 0.0 until set.
 */
package com.jaldetix.tuner;

public class FrequencyPeakPair {
    /**
     * The three values are independent; no setter checks or changes the others.
     */
    private double frequency = 0.0;
    private double peak = 0.0;
    private double averagePower = 0.0;

    public double getFrequency() {
        return frequency;
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    public double getPeak() {
        return peak;
    }

    public void setPeak(double peak) {
        this.peak = peak;
    }

    public double getAveragePower() {
        return averagePower;
    }

    public void setAveragePower(double averagePower) {
        this.averagePower = averagePower;
    }
}
