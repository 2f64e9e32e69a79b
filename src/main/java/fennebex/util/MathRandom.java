/*
 * Draws random numbers from one shared java.util.Random, either uniform in [0, 1) or standard
 * Gaussian.
 */
package fennebex.util;

import java.util.Random;

/**
 * Random number helpers.
 */
public class MathRandom {

    private Random fRandom = new Random();

    public double getRandom(boolean isGaussian) {
        if (isGaussian) {
            return fRandom.nextGaussian();
        } else {
            return fRandom.nextDouble();
        }
    }

    /**
     * Scales a standard Gaussian draw by the variance argument, then shifts it by mean.
     */
    public double getGaussian(double mean, double variance) {
        return mean + getRandom(true) * variance;
    }

}
