/*
 * Caches summary statistics over a collection of doubles, computing each lazily on first request.
 * Also offers static helpers for a median and for flattening a 2D array. Cached values are never
 * reset, so changing the collection after a getter has run leaves stale results.
 */
package fennebex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Statistics {

    Collection<Double> list;
    Double mean, meansq, variance, max, min;

    public Statistics(Collection<Double> list){
        this.list = list;
        mean = null;
        variance = null;
        max = null;
        min = null;
    }

    public Double getMax(){
        if (max == null) {
            // Starting at -Double.MAX_VALUE means an empty collection returns that value rather
            // than failing.
            max = new Double(-Double.MAX_VALUE);
            for (double value : list) {
                if(max < value) {
                    max = new Double(value);
                }
            }
        }
        return max;
    }

    /**
     * Sorts the caller's list in place. For size 3 it returns index (3+1)/2-1 = 1, and for size 4
     * it averages indices 1 and 2. An empty list throws IndexOutOfBoundsException.
     */
    public static double getMedian(List<Double> dataList){
        Collections.sort(dataList);
        if(dataList.size() % 2 == 1){
            return dataList.get((dataList.size()+1)/2 -1);
        } else {
            double lower = dataList.get(dataList.size()/2 -1);
            double upper = dataList.get(dataList.size()/2);

            return (lower + upper) / 2.0;
        }
    }

    public Double getMin(){
        if (min == null) {
            // An empty collection returns Double.MAX_VALUE.
            min = new Double(Double.MAX_VALUE);
            for (double value : list) {
                if(min > value) {
                    min = new Double(value);
                }
            }
        }
        return min;
    }

    public Double getMean(){
        if (mean == null) {
            mean = new Double(0);
            for (double value : list)
                mean = mean + value;
            // With no values this divides 0 by 0 and gives NaN.
            mean = mean/list.size();
        }
        return mean;
    }

    public Double getVariance(){
        if (variance == null) {
            meansq = new Double(0);
            for (double value : list) {
                meansq = meansq + (value * value);
            }
            meansq = meansq / list.size();
            double mean = getMean();
            // Population variance as the mean of squares minus the squared mean; for {1, 3} that
            // is 5 - 4 = 1.
            variance = new Double(meansq.doubleValue() - (mean * mean));
        }
        return variance;
    }

    @Override
    public String toString() {
        // Reports the standard deviation as the root of the population variance.
        return String.format("%d values, min %f, max %f, mean %f, std %f",
                list.size(),
                getMin(),
                getMax(),
                getMean(),
                Math.sqrt(getVariance()));
    }

    /**
     * Flattens row by row, so {{1,2},{3}} gives [1,2,3]; ragged rows are fine.
     */
    public static List<Double> twoDArrayToList(double[][] inputArray)
    {
        List<Double> list = new ArrayList<>();

        for(int ii=0; ii<inputArray.length; ii++){
            for(int jj=0; jj< inputArray[ii].length; jj++){
                list.add(inputArray[ii][jj]);
            }
        }
        return list;
    }
}
