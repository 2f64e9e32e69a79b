/*
 * Reads a fixed ASCII file line by line. Each trimmed line is split on whitespace and its first
 * three tokens are parsed as doubles. The run stops with status 1 at the first token that fails to
 * parse, and prints nothing when every line passes.
 */
package fennebex.test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;

/**
 * Check that an ascii file has a point data structure where each row
 * must have three double points
 */
public class CheckPointsinFile {

    private CheckPointsinFile() {
    }
    
    public static void main(String[] args) throws NumberFormatException, IOException {
        String path = "/Users/exampleuser/projects/osirisRex/fennebex/sampleData/dataProducts/dtm/local/problem/";
        String inFile = "l_0010cm_spc_dtm_0000n19500_v100.fits-gravity.fits.ascii";
        String fieldpointsFile = Paths.get(path, inFile).toAbsolutePath().toString();
        FileReader ifs = new FileReader(fieldpointsFile);
        BufferedReader in = new BufferedReader(ifs);
        String line;
        // i counts the lines already read, so reported line numbers are zero-based: the first line
        // is 0.
        int i = 0;
        double pt[] = new double[3];
        while ((line = in.readLine()) != null) {
            // Trimming first keeps leading spaces from producing an empty first token, so " 1 2 3"
            // yields 1, 2, 3. Tokens after the third are ignored.
            String[] tokens = line.trim().split("\\s+");

            try {
                pt[0] = Double.parseDouble(tokens[0]);
            } catch (NumberFormatException e) {
                System.out.println("0:Error at line number:" + String.valueOf(i));
                System.out.println("token0:"+ tokens[0]);
                in.close();
                System.exit(1);
            }
            try {
                pt[1] = Double.parseDouble(tokens[1]);
            } catch (NumberFormatException e) {
                System.out.println("1:Error at line number:" + String.valueOf(i));
                System.out.println("token1:"+ tokens[1]);
                in.close();
                System.exit(1);
            }
            try {
                pt[2] = Double.parseDouble(tokens[2]);
            } catch (NumberFormatException e) {
                System.out.println("2:Error at line number:" + String.valueOf(i));
                in.close();
                System.exit(1);
            }
            i++;
        }
        
    }

}
