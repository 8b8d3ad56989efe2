/*
 * Keeps a running count, mean and sum of squared deviations, updated with Welford's method, so the
 * sample variance is available after every add without storing the samples. All access goes
 * through synchronized methods, so adds and reads from different threads see matching values.
 */
package com.renvaza.common2;

public class RunningStats {

    private double mean;
    private double sumSquares;
    private int count;
    private double variance;

    public RunningStats() {
        this(0, 0.0, 0.0);
    }

    /**
     * Lets a caller resume from a saved count, mean and sumSquares; variance is recomputed from
     * them rather than passed in.
     */
    public RunningStats(int count, double mean, double sumSquares) {
        this.count = count;
        this.mean = mean;
        this.sumSquares = sumSquares;
        updateVariance();
    }

    private synchronized void updateVariance() {
        int count = getCount();
        // The sample variance divides by count-1 and is NaN below two samples; e.g. samples 2 and
        // 4 give mean 3, sumSquares (4-2)*(4-3) = 2 and variance 2.
        variance = count > 1 ? sumSquares / (count - 1) : Double.NaN;
    }

    public synchronized double getVariance() {
        return variance;
    }

    // Online update of the mean and of the sum of squared deviations
    public synchronized void add(double sample) {
        ++count;

        if (count == 1) {
            mean = sample;
            sumSquares = 0.0;
        } else {
            double oldMean = mean;
            mean += (sample - mean) / count;
            sumSquares += (sample - oldMean) * (sample - mean);
        }

        updateVariance();
    }

    public synchronized int getCount() {
        return count;
    }
}
