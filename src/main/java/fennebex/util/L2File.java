/*
 * Reads every fixed-size record of a binary lidar file into a map keyed by ephemeris time, and
 * returns new collections sorted by that time. The constructor does all the reading. The accessors
 * only copy from the map, so the returned lists and sets are new, though they hold the same
 * LidarPoint objects.
 */
package fennebex.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class L2File
{
    /**
     * Keyed by et, so a later record with the same time replaces an earlier one.
     */
    private NavigableMap<Double, LidarPoint> records = new TreeMap<Double, LidarPoint>();

    public L2File(String l2File)
    {
        try (DataInputStream dis = new DataInputStream(
                new BufferedInputStream(
                        new FileInputStream(l2File))))
        {
            for (LidarPoint nextRecord = LidarPoint.nextRecord(dis); nextRecord != null; nextRecord = LidarPoint
                    .nextRecord(dis))
            {
                records.put(nextRecord.getEt(), nextRecord);
             }
        }
        catch (IOException e)
        {
            // A read failure, including a truncated last record, is only printed, and records read
            // before it stay in the map.
            e.printStackTrace();
        }

    }

    public List<LidarPoint> getRecordsAsList()
    {
        return new ArrayList<LidarPoint>(records.values());
    }

    public NavigableSet<LidarPoint> getRecords()
    {
        return new TreeSet<LidarPoint>(records.values());
    }

    public NavigableSet<LidarPoint> getRecords(double startTime, double stopTime)
    {
        // Both bounds are inclusive: 10.0 to 20.0 keeps records at exactly 10.0 and at 20.0.
        return new TreeSet<>(records.subMap(startTime, true, stopTime, true).values());
    }
}
