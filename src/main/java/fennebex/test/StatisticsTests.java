/*
 * Builds a StatisticalSummaryValues from fixed numbers and prints the variance, its square root
 * and the reported standard deviation, so the last two can be compared (both should read about
 * 0.2236 for a variance of 0.05).
 */
package fennebex.test;

import org.apache.commons.math3.stat.descriptive.StatisticalSummaryValues;

public class StatisticsTests {

	StatisticsTests() {
	}
	
	public static void main(String[] args) {
		
		double mean = 1.0;
		double variance = 0.05;
		int numVals = 10;
		double maxVal = 100.0;
		double minVal = 0.0;
		double sumVal = 100.0;
		// Argument order is mean, variance, count, max, min, sum.
		StatisticalSummaryValues stats = 
				new StatisticalSummaryValues(mean, variance, numVals, 
						maxVal, minVal, sumVal);
		
		System.out.println("variance:" + Double.toString(stats.getVariance()));
		System.out.println("sqrt variance:" + Double.toString(Math.sqrt(stats.getVariance())));
		System.out.println("stdev:" + Double.toString(stats.getStandardDeviation()));
	}
}
