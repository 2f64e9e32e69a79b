/*
 * Contract for turning a sigma file into one float array per data row.
 */
package fennebex.util;

import java.io.File;
import java.util.List;

public interface SigmaFileReader {
    public List<float[]> getvertError(File sigmaFile);
}
