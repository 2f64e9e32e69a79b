package fennebex.netCDF;

/**
 * Variables of a GMT netCDF grid. A geographic grid holds the 1D axes lon and lat and the 2D
 * data plane z (here the radius); a Cartesian grid holds the 1D axes x and y and the 2D plane z.
 * GMT names the data plane z in both layouts.
 */
public enum OreGrid {
    X("x", "X", 1),
    Y("y", "Y", 1),
    Z("z", "Z", 2),
    RADIUS("z", "Radius", 2),
    LATITUDE("lat", "Latitude", 1),
    LONGITUDE("lon", "Longitude", 1);

    private final String stringName;
    private final String longName;
    private final int ncDims;

    OreGrid(String stringName, String longName, int ncDims) {
        this.stringName = stringName;
        this.longName = longName;
        this.ncDims = ncDims;
    }

    /**
     * @return the netCDF variable name
     */
    public String stringName() {
        return stringName;
    }

    /**
     * @return a readable name for messages
     */
    public String longName() {
        return longName;
    }

    /**
     * @return the number of dimensions of the netCDF variable: 1 for an axis, 2 for a data plane
     */
    public int ncDims() {
        return ncDims;
    }

    /**
     * @return the first grid whose netCDF variable name is varName (Z before RADIUS for "z"), or
     *         null if none matches
     */
    public static OreGrid stringName2Enum(String varName) {
        for (OreGrid grid : values()) {
            if (grid.stringName.equals(varName)) {
                return grid;
            }
        }
        return null;
    }
}
