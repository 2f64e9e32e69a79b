/*
 * Holds one lidar measurement and converts it to and from a fixed binary record of getRecordSize
 * bytes, and to text lines whose columns line up under getHeader or getFullHeader. nextRecord
 * reads the fields in the same order, widths and scale factors that writeL2Record writes them, so
 * a change to one must be mirrored in the other and in getRecordSize. Distances are kept in km in
 * memory but scaled on disk: range by 1e6, and the intercept and spacecraft vectors by 1000.
 * Points are ordered by ephemeris time alone.
 */
package fennebex.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LidarPoint implements Comparable<LidarPoint>
{
    private String met; // MET (ticks), 18 bytes in the L2 record
    private double metOffset; // MET offset (ticks)
    private String utc = "                        "; // UTC string, 24 bytes in the L2 record
    private double et; // Ephemeris Time (sec)
    private double olaTimeTag; // Time Tag for OLA Packets (sec)
    private short  powerCycleCount; // OLA Power Cycle Count Number
    private short  laser; // Measurement Laser Number
    private short  scanPattern; // Scan Pattern Number
    private short  flagStatus; // Range Flag Status Flag
    /**
     * Held in km, while the binary record holds it multiplied by 1e6.
     */
    private double range; // OLA Range Measurement (km)
    private double azimuth; // Azimuth for OLA Measurement (mrad)
    private double elevation; // Elevation for OLA Measurement (mrad)
    private double intensityOutgoing; // Outgoing Pulse Intensity
    private double intensityReceived; // Received Pulse Intensity
    /**
     * Stored and returned by reference, not copied. toString, toFullString and writeL2Record read
     * indexes 0 to 2, so it must hold at least three values.
     */
    private double[] lidarPointXYZ; // Boresight ground intercept in body-fixed coordinates, 1x3 vector (km)
    private double eastLongitudeDeg; // East longitude (degrees) of the boresight ground intercept
    private double latitudeDeg; // Latitude (degrees) of the boresight ground intercept
    private double rad; // Radius (km)
    /**
     * Same rules as lidarPointXYZ: shared by reference and read at indexes 0 to 2 by the text and
     * binary writers.
     */
    private double[] scPosXYZ; // Spacecraft position in body-fixed coordinates, 1x3 vector (km)
    private double[] instpos; // Instrument position, 1x3 vector

    public String getMet()
    {
        return met;
    }

    public void setMet(String met)
    {
        this.met = met;
    }

    public double getMetOffset()
    {
        return metOffset;
    }

    public void setMetOffset(double metOffset)
    {
        this.metOffset = metOffset;
    }

    public String getUtc()
    {
        return utc;
    }

    public void setUtc(String utc)
    {
        this.utc = utc;
    }

    public double getEt()
    {
        return et;
    }

    public void setEt(double et)
    {
        this.et = et;
    }

    public double getOlaTimeTag()
    {
        return olaTimeTag;
    }

    public void setOlaTimeTag(double olaTimeTag)
    {
        this.olaTimeTag = olaTimeTag;
    }

    public short getPowerCycleCount()
    {
        return powerCycleCount;
    }

    public void setPowerCycleCount(short powerCycleCount)
    {
        this.powerCycleCount = powerCycleCount;
    }

    public short getLaser()
    {
        return laser;
    }

    public void setLaser(short laser)
    {
        this.laser = laser;
    }

    public short getScanPattern()
    {
        return scanPattern;
    }

    public void setScanPattern(short scanPattern)
    {
        this.scanPattern = scanPattern;
    }

    public short getFlagStatus()
    {
        return flagStatus;
    }

    public void setFlagStatus(short flagStatus)
    {
        this.flagStatus = flagStatus;
    }

    public double getRange()
    {
        return range;
    }

    public void setRange(double range)
    {
        this.range = range;
    }

    public double getAzimuth()
    {
        return azimuth;
    }

    public void setAzimuth(double azimuth)
    {
        this.azimuth = azimuth;
    }

    public double getElevation()
    {
        return elevation;
    }

    public void setElevation(double elevation)
    {
        this.elevation = elevation;
    }

    public double getIntensityOutgoing()
    {
        return intensityOutgoing;
    }

    public void setIntensityOutgoing(double intensityOutgoing)
    {
        this.intensityOutgoing = intensityOutgoing;
    }

    public double getIntensityReceived()
    {
        return intensityReceived;
    }

    public void setIntensityReceived(double intensityReceived)
    {
        this.intensityReceived = intensityReceived;
    }

    public double[] getLidarPointXYZ()
    {
        return lidarPointXYZ;
    }

    public void setLidarPointXYZ(double[] lidarPointXYZ)
    {
        this.lidarPointXYZ = lidarPointXYZ;
    }

    public double getEastLongitude()
    {
        return eastLongitudeDeg;
    }

    public void setEastLongitude(double eastLongitude)
    {
        this.eastLongitudeDeg = eastLongitude;
    }

    public double getLatitude()
    {
        return latitudeDeg;
    }

    public void setLatitude(double latitude)
    {
        this.latitudeDeg = latitude;
    }

    public double getRad()
    {
        return rad;
    }

    public void setRad(double rad)
    {
        this.rad = rad;
    }

    public double[] getScPosXYZ()
    {
        return scPosXYZ;
    }

    public void setScPosXYZ(double[] scPosXYZ)
    {
        this.scPosXYZ = scPosXYZ;
    }

    public double[] getInstpos()
    {
        return instpos;
    }

    public void setInstpos(double[] instpos)
    {
        this.instpos = instpos;
    }

    /**
     * Sums the bytes writeL2Record emits: 18 + 8 + 24 + 80 + 8 + 48 = 186, provided met encodes to
     * 18 bytes and utc to at most 24.
     */
    public static int getRecordSize()
    {
        return 18 // met 
               + Double.BYTES // metOffset
               + 24 // utc
               + 10 * Double.BYTES // several doubles (et, olaTimeTag, range, intensity x 2, azi, elev, lon, lat, rad)
               + 4 * Short.BYTES // several shorts (powCCncount, laser, scanpat, flagstat) 
               + 2 * 3 * Double.BYTES; // DVectors are 3 double arrays;      
    }
    
    /**
     * Sets only the fields passed in. MET offset, time tag, counters, angles and intensities start
     * at zero until nextRecord or a caller sets them. The arrays are kept as passed.
     */
    public LidarPoint(
            String utc,
            double et,
            double[] point,
            double[] scpos,
            short flagStatus,
            double lon,
            double lat,
            double rad,
            double range
            )
    {
        // An 18-character placeholder, so a point built here still fills the MET slot when
        // written.
        this.met = new String(new byte[18]);
        this.metOffset = 0;

        this.utc = utc;
        this.et = et;
        this.olaTimeTag = 0;
        this.powerCycleCount = 0;
        this.laser = 0;
        this.scanPattern = 0;
        this.flagStatus = flagStatus;
        this.range = range;
        this.azimuth = 0;
        this.elevation = 0;
        this.intensityOutgoing = 0;
        this.intensityReceived = 0;
        this.lidarPointXYZ = point;
        this.eastLongitudeDeg = lon;
        this.latitudeDeg = lat;
        this.rad = rad;
        this.scPosXYZ = scpos;
    }

    /**
     * Compares by et only, so two points with equal times are equal to a TreeSet and only one is
     * kept. Double.compareTo also gives NaN a fixed place after every number.
     */
    @Override
    public int compareTo(LidarPoint o)
    {
        return Double.valueOf(this.et).compareTo(Double.valueOf(o.et));
    }
    
    /**
     * Columns line up with toString when utc is 24 characters, as records read from a file are:
     * the '#' plus 23 makes 24, and each 38-wide vector column spans three 12-wide numbers plus
     * two spaces.
     */
    public static String getHeader()
    {
        return String.format(
                "#%23s %16s %3s %12s %12s %12s %38s %38s %12s %12s",
                "UTC",
                "et",
                "l/n",
                "range (km)",
                "I (outgoing)",
                "I (received)",
                "intercept XYZ",
                "spacecraft XYZ",
                "lon (deg)",
                "lat (deg)"
                );
    }
    
    @Override
    public String toString()
    {
        // Laser and flag status print together as laser/flag, so laser 2 with flag 0 gives 2/0.
        // rad is not printed here.
        return String.format(
                "%s %16.6f %1d/%1d %12.8f %12.6e %12.6e %12.8f %12.8f %12.8f %12.8f %12.8f %12.8f %12.8f %12.8f", 
                this.utc,
                this.et,
                this.laser,
                this.flagStatus,
                this.range,
                this.intensityOutgoing,
                this.intensityReceived,
                this.lidarPointXYZ[0],
                this.lidarPointXYZ[1],
                this.lidarPointXYZ[2],
                this.scPosXYZ[0],
                this.scPosXYZ[1],
                this.scPosXYZ[2],
                this.eastLongitudeDeg,
                this.latitudeDeg
                );
    }
    
    /**
     * The '#' plus %19s gives a 20-wide first column, matching the %20s MET in toFullString.
     */
    public static String getFullHeader()    
    {
        return String.format(
                "#%19s %16s %24s %16s %16s %12s %6s %6s %6s %12s %16s %16s %12s %12s %38s %12s %12s %12s %38s",
                "MET (ticks)", // 19
                "Offset (ticks)", // + 16
                "UTC", // 24 
                "ET (sec)", // 16 
                "OLA Time (sec)", // 16
                "Power Cycle", // 12 
                "Laser", //6
                "Scan", //+ 6
                "Flag", // + 6 
                "Range (km)", // 12 
                "Azimuth (mrad)", // + 16
                "Elevation (mrad)", // + 16
                "I (outgoing)", // + 12
                "I (received)", // + 12
                "Intercept XYZ (km)", // + 38
                "Lon (deg)", //12 
                "Lat (deg)", // + 12
                "Rad (km)", // + 12
                "Spacecraft XYZ (km)"); // + 38
    }
    
    public String toFullString()
    {

        // Values follow the column order of getFullHeader, with rad placed between latitude and
        // the spacecraft vector.
        return String.format(
                "%20s %16.6f %24s %16.6f %16.6f %12d %6d %6d %6d %12.6f %16.6f %16.6f %12.6e %12.6e %12.8f %12.8f %12.8f %12.8f %12.8f %12.8f %12.8f %12.8f %12.8f", 
                this.getMet(),
                this.getMetOffset(),
                this.getUtc(),
                this.getEt(),
                this.getOlaTimeTag(),
                this.getPowerCycleCount(),
                this.getLaser(),
                this.getScanPattern(),
                this.getFlagStatus(),
                this.getRange(),
                this.getAzimuth(),
                this.getElevation(),
                this.getIntensityOutgoing(),
                this.getIntensityReceived(),
                this.lidarPointXYZ[0],
                this.lidarPointXYZ[1],
                this.lidarPointXYZ[2],
                this.getEastLongitude(),
                this.getLatitude(),
                this.getRad(),
                this.scPosXYZ[0],
                this.scPosXYZ[1],
                this.scPosXYZ[2]
                );
    }
        
    /**
     * Writes the low 8 bits of b, n times. An n of zero or less writes nothing, so a UTC of 24
     * bytes or more gets no padding.
     */
    private void writeNBytes(DataOutputStream os, int n, int b) throws IOException
    {
        for (int i = 0; i < n; i++)
        {
            os.writeByte(b);
        }
    }
    
    /**
     * Strings go out as default-charset bytes with no length prefix. So met must encode to exactly
     * 18 bytes and utc to at most 24, or the record no longer matches what nextRecord reads.
     */
    public void writeL2Record(DataOutputStream os) throws IOException 
    {
        byte[] met = this.getMet().getBytes();
        os.write(met);
        
        // Each number goes through the same FileUtil and MathUtil swap helpers that nextRecord
        // applies on reading, which keeps the two directions symmetric.
        FileUtil.writeDoubleAndSwap(os, this.getMetOffset());
        
        byte[] utc = this.getUtc().getBytes();
        os.write(utc);
        // Example: a 23-byte UTC gets one ASCII '0' (0x30) appended, and a reader keeps that
        // padding as part of the string.
        writeNBytes(os, 24-utc.length, 0x30); // padding zeros to buffer utc to 24 bytes
        
        FileUtil.writeDoubleAndSwap(os, this.getEt());
        FileUtil.writeDoubleAndSwap(os, this.getOlaTimeTag());
        os.writeShort(MathUtil.swap(this.getPowerCycleCount()));
        os.writeShort(MathUtil.swap(this.getLaser()));
        os.writeShort(MathUtil.swap(this.getScanPattern()));
        os.writeShort(MathUtil.swap(this.getFlagStatus()));
        // Converts km back to the file scale: 0.75 km is written as 750000.0.
        FileUtil.writeDoubleAndSwap(os, this.range*1.0e6);
        FileUtil.writeDoubleAndSwap(os, this.azimuth);
        FileUtil.writeDoubleAndSwap(os, this.elevation);
        FileUtil.writeDoubleAndSwap(os, this.intensityOutgoing);
        FileUtil.writeDoubleAndSwap(os, this.intensityReceived);
        // Vector components are multiplied by 1000, so 0.25 km goes out as 250.0.
        FileUtil.writeDoubleAndSwap(os, this.lidarPointXYZ[0]*1000.0);
        FileUtil.writeDoubleAndSwap(os, this.lidarPointXYZ[1]*1000.0);
        FileUtil.writeDoubleAndSwap(os, this.lidarPointXYZ[2]*1000.0);
        // Longitude, latitude and rad are written unscaled, unlike the vectors around them.
        FileUtil.writeDoubleAndSwap(os, this.eastLongitudeDeg);
        FileUtil.writeDoubleAndSwap(os, this.latitudeDeg);
        FileUtil.writeDoubleAndSwap(os, this.rad);
        FileUtil.writeDoubleAndSwap(os, this.scPosXYZ[0]*1000.0);
        FileUtil.writeDoubleAndSwap(os, this.scPosXYZ[1]*1000.0);
        FileUtil.writeDoubleAndSwap(os, this.scPosXYZ[2]*1000.0);
    }
    
    /**
     * Returns null only when the stream ends before the first byte of a record. Once a record has
     * begun, a short MET or UTC makes readFully throw EOFException instead.
     */
    public static LidarPoint nextRecord(DataInputStream is) throws IOException
    {
        byte[] buffer = new byte[18];
        // Reading one byte alone tells a clean end of file (-1) apart from a partial record. That
        // byte then becomes the first MET character.
        int first = is.read();
        if (first < 0) return null;
        buffer[0] = (byte) first;
        is.readFully(buffer, 1, buffer.length - 1);
        // Decoded with the platform default charset, matching getBytes in writeL2Record.
        String MET = new String(buffer);
        
        double METOffset = FileUtil.readDoubleAndSwap(is);
        
        buffer = new byte[24];
        is.readFully(buffer);
        // Kept with any padding, so a point written and read back has a 24-character UTC.
        String utc = new String(buffer);
        
        double et = FileUtil.readDoubleAndSwap(is);
        double olaTimeTag = FileUtil.readDoubleAndSwap(is);
        short powerCycle = MathUtil.swap(is.readShort());
        short laser = MathUtil.swap(is.readShort());
        short scanPattern = MathUtil.swap(is.readShort());
        short flagStatus = MathUtil.swap(is.readShort());
        // The file holds range times 1e6, so dividing restores km: 750000.0 becomes 0.75.
        double range = FileUtil.readDoubleAndSwap(is)/1.0e6;
        double azimuth = FileUtil.readDoubleAndSwap(is);
        double elevation = FileUtil.readDoubleAndSwap(is);
        double iTransmitted = FileUtil.readDoubleAndSwap(is);
        double iReceived = FileUtil.readDoubleAndSwap(is);
        
        double bsightIntersect[] = new double[3];
        bsightIntersect[0] = FileUtil.readDoubleAndSwap(is)/1000.0;
        bsightIntersect[1] = FileUtil.readDoubleAndSwap(is)/1000.0;
        bsightIntersect[2] = FileUtil.readDoubleAndSwap(is)/1000.0;
        double lon = FileUtil.readDoubleAndSwap(is);
        double lat = FileUtil.readDoubleAndSwap(is);
        double rad = FileUtil.readDoubleAndSwap(is);
        double scposBodyFixed[] = new double[3];
        scposBodyFixed[0] = FileUtil.readDoubleAndSwap(is)/1000.0;
        scposBodyFixed[1] = FileUtil.readDoubleAndSwap(is)/1000.0;
        scposBodyFixed[2] = FileUtil.readDoubleAndSwap(is)/1000.0;
        
        // The constructor takes only some fields, and the setters below fill the rest. Dropping
        // one would leave that field at zero.
        LidarPoint lp = new LidarPoint(utc, et, bsightIntersect, scposBodyFixed, flagStatus, lon, lat, rad, range);
        lp.setMet(MET);
        lp.setMetOffset(METOffset);
        lp.setOlaTimeTag(olaTimeTag);
        lp.setPowerCycleCount(powerCycle);
        lp.setLaser(laser);
        lp.setScanPattern(scanPattern);
        lp.setAzimuth(azimuth);
        lp.setElevation(elevation);
        lp.setIntensityOutgoing(iTransmitted);
        lp.setIntensityReceived(iReceived);
        
        return lp;
    }
    
}
