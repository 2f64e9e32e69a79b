package fennebex.netCDF;

import ucar.ma2.DataType;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * A variable a netCDF file is expected to hold: its name, data type and number of dimensions.
 */
public class NCVariable {
    final String varname;
    final DataType dataType;
    final int numDims;

    public NCVariable(String varname, DataType dataType, int numDims) {
        this.varname = varname;
        this.dataType = dataType;
        this.numDims = numDims;
    }

    /**
     * @return true if ncFile has a variable of this name, data type and number of dimensions
     */
    public boolean matchesFile(NetcdfFile ncFile) {
        Variable ncVar = ncFile.findVariable(varname);
        if (ncVar == null) {
            return false;
        }
        if (ncVar.getDataType() != dataType || ncVar.getRank() != numDims) {
            System.out.println("Variable:" + varname + " is " + ncVar.getDataType() + " with " + ncVar.getRank()
                    + " dimensions, expected " + dataType + " with " + numDims + "!");
            return false;
        }
        return true;
    }
}
