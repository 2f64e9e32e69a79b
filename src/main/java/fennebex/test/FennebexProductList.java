/*
 * main runs printAnciInfo, which prints a header and then name, description and ancillary column
 * per type.
 */
package fennebex.test;

import fennebex.Fits.PlaneInfo;
import fennebex.util.FennebexDataType;

/**
 * Prints one comma-joined line per FennebexDataType to standard output.
 */
public class FennebexProductList {
    public static void main(String[] args) {
        FennebexProductList lister = new FennebexProductList();
        lister.printAnciInfo();

    }
    
    public void printPlanes() {
        System.out.println("Planes:");
        for (FennebexDataType thisType : FennebexDataType.values()) {
            PlaneInfo thisPlane = thisType.getPlaneInfo();
            // printPlanes skips types without plane information.
            if (thisPlane != null) {
                System.out.println(thisType.toString() + "," + thisPlane.value());
            }
        }
    }

    public void printAnciInfo() {
        System.out.println("MAP_NAME, Anci col names:");
        for (FennebexDataType thisType : FennebexDataType.values()) {
            System.out.println(thisType.toString() + "," + thisType.getDesc() + "," + thisType.getAnciColName());
        }
    }
}
