/*
 * Holds a numCells by TiltCellType table of cached per-cell values. Each slot starts at -1, so a
 * negative CELLID marks a cell as not yet computed.
 */
package fennebex.util;

import java.util.Arrays;

public class TiltCellInfo {
    private double[][] cellArrayInfo;

    public TiltCellInfo(int numCells) {
        cellArrayInfo = new double[numCells][TiltCellType.values().length];
        //fill with -1
        for(int i=0; i<numCells; i++){
            Arrays.fill(cellArrayInfo[i], -1);
        }
    }

    /**
     * There is no bounds check, so a cell number outside 0..numCells-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void fillCell(int cellNumber, TiltCellType cellType, double value){
        cellArrayInfo[cellNumber][cellType.getCol()] = value;
    }

    public double getCell(int cellNumber, TiltCellType cellType){
        return cellArrayInfo[cellNumber][cellType.getCol()];
    }
}
