/*
 * Holds tilt and tilt-direction summaries plus two uncertainty values, all filled through setters
 * after construction; the constructor is package-private, so only code in fennebex.util can create
 * one.
 */
package fennebex.util;

import org.apache.commons.math3.stat.descriptive.StatisticalSummaryValues;

public class TiltStats {
	private StatisticalSummaryValues tiltStats;
	private StatisticalSummaryValues tiltDirStats;
	private double meanTiltUncertainty;
	private double relativeTiltUncertainty;

	public void setMeanTiltUncertainty(double meanTiltUncertainty) {
		this.meanTiltUncertainty=meanTiltUncertainty;		
	}
	public void setRelativeTiltUncertainty(double relativeTiltUncertainty) {
		this.relativeTiltUncertainty=relativeTiltUncertainty;
	}

	public double getMeanTiltUncertainty() {
		return meanTiltUncertainty;
	}
	public double getRelativeTiltUncertainty() {
		return relativeTiltUncertainty;
	}
	
	// package private
	TiltStats() {}

	public void setTiltStats(StatisticalSummaryValues tiltStats) {
		this.tiltStats=tiltStats;		
	}
	public void setTiltDirStats(StatisticalSummaryValues tiltDirStats) {
		this.tiltDirStats=tiltDirStats;		
	}
	
	public StatisticalSummaryValues getTiltStats() {
		return tiltStats;
	}
	public StatisticalSummaryValues getTiltDirStats() {
		return tiltDirStats;
	}
	
	/**
	 * setTiltStats must be called before these two, and setTiltDirStats before the direction
	 * getters, since they dereference the stored summaries directly.
	 */
	public double getTiltMean() {
		return tiltStats.getMean();
	}
	public double getTiltStd() {
		return tiltStats.getStandardDeviation();
	}


	public double getTiltDirMean() {
		return tiltDirStats.getMean();
	}
	public double getTiltDirStd() {
		return tiltDirStats.getStandardDeviation();
	}

	/**
	 * Standard error of the mean direction, std divided by the square root of the sample count;
	 * for example std 4 over N 16 gives 1.
	 */
	public double getTiltDirSampleStd() {
		return tiltDirStats.getStandardDeviation()/Math.sqrt(tiltDirStats.getN());
	}

}
