/*
 * Computes great-circle distance on a sphere of fixed radius with the haversine formula. maxLonSep
 * uses that distance to find the widest whole-degree longitude span along a latitude that stays
 * under a target distance. main prints one sample distance, finds the span for a target of 25 at
 * latitude 10, and recomputes the distance at that span to check it.
 */
package fennebex.test;

import fennebex.util.LatLon;

public class Haversine 
{

    /**
     * Sphere radius; every distance returned is in the same unit.
     */
    private double radius;

    public Haversine(double radius) {
        this.radius = radius;
    }

    public static void main(String[] args)
    {
        double R = 263.772;
        Haversine haversine = new Haversine(R);
        double latDeg0 = 10.0f;
        double lonDeg0 = 20.0f;
        double latDeg1 = 10.0f;
        double lonDeg1 = 25.0f;
        double distance = haversine.gCircleDist(latDeg0, lonDeg0, latDeg1, lonDeg1);        
        System.out.printf("Distance is %10.6f meters\n", distance);

        // now, compute distance assuming latitude is constant(latDeg0 equals latDeg1)
        // and longitude is varied.  When do we get a distance of 25 meters?
        // If we increment the longitude by 1 degree, we should then
        // eventually have a very distant distance between the two points
        double desiredDistance = 25.0f;
        double maxLon = haversine.maxLonSep(latDeg0, desiredDistance);
        System.out.printf("Max lon separation is: %10.3f\n", maxLon);
        distance = haversine.gCircleDist(latDeg0, 0.0f, latDeg0, maxLon);        
        System.out.printf("distance at max lon:%10.3f\n", distance);
    }
    
    /**
     * Moves lon1 east from 0 in 1-degree steps until the distance reaches desiredDistance, then
     * steps back once. The result is the largest whole-degree span whose distance stays below the
     * target. A target of 0 or less skips the loop and returns -1.
     */
    public double maxLonSep(double latBand, double desiredDistance)
    {
        double lon0 = 0.0f;
        double lon1 = 0.0f;
        // step 1 degree at a time
        double deltaLon = 1.0f;
        double maxDist = 0.0f;
        while (maxDist < desiredDistance)
        {
            lon1 += deltaLon;
            maxDist = gCircleDist(latBand, lon0, latBand, lon1);
        }
        double maxLon = lon1 - deltaLon;
        
        return maxLon;
    }

    public double gCircleDist(double latDeg0, double lonDeg0, double latDeg1, double lonDeg1)
    {
        // Both points are converted to radians through LatLon before the trigonometry below.
        LatLon latLon0 = new LatLon(latDeg0, lonDeg0, radius);
        LatLon latLon0Radians = latLon0.toRadians();

        LatLon latLon1 = new LatLon(latDeg1, lonDeg1,radius);
        LatLon latLon1Radians = latLon1.toRadians();

        double deltaLat = latLon1Radians.lat - latLon0Radians.lat ;
        double deltaLon = latLon1Radians.lon - latLon0Radians.lon ;

        double term1 =                   Math.sin(deltaLat/2) * Math.sin(deltaLat/2) ;
        double term2 = Math.cos(latLon0Radians.lat) * Math.cos(latLon1Radians.lat);
        double term3 = Math.sin(deltaLon/2) * Math.sin(deltaLon/2) ; 
        double a = term1 + term2*term3 ;
        // c is the central angle in radians, and radius times c is the arc length. Example at
        // latitude 10° with a 5° longitude gap: a ≈ cos²(10°)·sin²(2.5°) ≈ 0.96985·0.0019027 ≈
        // 0.0018453, c ≈ 0.08594, and the distance ≈ 263.772·0.08594 ≈ 22.67.
        double c = 2.0f * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a) ) ; 
        double distance = radius * c ;
        return distance ;
    }
}
