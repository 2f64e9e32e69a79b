/*
 * Names the columns of a TiltCellInfo row; TiltCellInfo sizes rows by the number of constants, so
 * getCol values must stay within 0 to n-1.
 */
package fennebex.util;

public enum TiltCellType {
    CELLID(0),
    NHAT0(1),
    NHAT1(2),
    NHAT2(3),
    AREA(4);

    private int colNum;

    private TiltCellType(int colNum) {
        this.colNum = colNum;
    }

    public int getCol() {
        return colNum;
    }
}
