package fennebex.netCDF;

/**
 * Thrown when a netCDF file lacks the variables of the expected grid layout.
 */
public class OsirisNCException extends Exception {
    private static final long serialVersionUID = 1L;
}
