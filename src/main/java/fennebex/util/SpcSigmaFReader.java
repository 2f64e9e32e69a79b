/*
 * Reads a text file line by line, splits each trimmed line on runs of spaces and parses every
 * token as a float. It returns the rows in file order. Rows may differ in length, and blank lines
 * are skipped.
 */
package fennebex.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SpcSigmaFReader implements SigmaFileReader {
    /**
     * Matches one or more spaces only; tabs stay inside tokens and make Float.parseFloat fail.
     */
    private static String delimiter = " +";
    @Override
    public List<float[]> getvertError(File sigmaFile){
        List<float[]> sigmaValues = new ArrayList<>();
        System.out.println("Reading sigma values from " + SigmaFileType.SPCSIGMA.toString() + " file:"+ sigmaFile.getName());
        boolean firstPrintout = false;
        try {
            // readLines loads the whole file first, so an IOException is printed and an empty list
            // is returned. A non-numeric token throws NumberFormatException out of the method.
            final List<String> lines = FileUtils.readLines(sigmaFile);
            for(int i=0; i<lines.size(); i++){
                String line = lines.get(i);
                line = line.trim();
                String[] parts = line.split(delimiter);
                // a blank line splits into a single empty string
                if(parts.length > 0 && !parts[0].isEmpty()){
                    // The column count is printed for the first data line only.
                    if(!firstPrintout){
                        System.out.println("number of columns found in array: " + parts.length);
                        firstPrintout = true;
                    }
                    float[] values = new float[parts.length];

                    for(int jj=0; jj < parts.length; jj++){
                        values[jj] = Float.parseFloat(parts[jj]);
                    }
                    sigmaValues.add(values);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sigmaValues;
    }
}
