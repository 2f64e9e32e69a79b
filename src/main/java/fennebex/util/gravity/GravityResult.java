package fennebex.util.gravity;

/**
 * Gravity evaluated at one point: the index of its plate or point, its position (km), the
 * potential (J/kg), the acceleration (m/s^2) and, when set, the plate area (km^2) and the elevation
 * (m).
 */
public class GravityResult
{
    private final int index;
    private final double[] xyz;
    private final double potential;
    private final double[] acc;
    private double area;
    private double elevation = Double.NaN;

    public GravityResult(int index, double[] xyz, double potential, double[] acc)
    {
        this.index = index;
        this.xyz = xyz.clone();
        this.potential = potential;
        this.acc = acc.clone();
    }

    public int getIndex()
    {
        return index;
    }

    public double[] getXYZ()
    {
        return xyz.clone();
    }

    public double getPotential()
    {
        return potential;
    }

    public double[] getAcc()
    {
        return acc.clone();
    }

    public double getArea()
    {
        return area;
    }

    public void setArea(double area)
    {
        this.area = area;
    }

    public double getElevation()
    {
        return elevation;
    }

    public void setElevation(double elevation)
    {
        this.elevation = elevation;
    }

    /**
     * index, x, y, z, potential, acc x, acc y, acc z, area, elevation
     */
    public String toCSV()
    {
        return String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s", index, xyz[0], xyz[1], xyz[2], potential, acc[0], acc[1],
                acc[2], area, elevation);
    }

    /**
     * Reads a line written by toCSV.
     */
    public static GravityResult fromCSV(String line)
    {
        String[] t = line.split(",");
        double[] v = new double[t.length];
        for (int i = 1; i < t.length; i++)
            v[i] = Double.parseDouble(t[i].trim());
        GravityResult result = new GravityResult(Integer.parseInt(t[0].trim()), new double[] { v[1], v[2], v[3] }, v[4],
                new double[] { v[5], v[6], v[7] });
        result.setArea(v[8]);
        result.setElevation(v[9]);
        return result;
    }
}
