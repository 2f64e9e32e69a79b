/*
 * Rewrites Level 2 lidar binary files with corrected values from an SQLite database and derives a
 * new XML label for each. main reads the list of input files, then streams each one record by
 * record, copying unchanged bytes and replacing the noise flag, albedo and coordinate fields with
 * values from the database row of the same running index. After each data file is closed,
 * writeLabel edits that file's label with regular-expression substitutions. The record index runs
 * across all files, so database rows must follow the order of the listed files and their records.
 */
package fennebex.tools;

import fennebex.util.Database;
import fennebex.util.FileUtil;
import fennebex.util.LatLon;
import fennebex.util.MathUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Sqlite2OLAL2
{
    /**
     * Reads oldlabelfile whole, replaces the contents of selected elements while keeping their
     * tags through groups $1 and $3, stamps the current UTC time as creation time and writes the
     * result; a missing input label only prints a warning.
     */
    protected static void writeLabel(String oldlabelfile, String newlabelfile) throws IOException
    {
        File file = new File(oldlabelfile);
        if (!file.exists())
        {
            System.out.println("Warning: Label file " + oldlabelfile + " does not exist! " +
                               "Skipping generation of new label file.");
            return;
        }

        String s = FileUtils.readFileToString(file);

        // Without (?s) the dot stops at line ends, so these substitutions touch only elements
        // whose opening and closing tags share a line.
        s = s.replaceAll(
                "(\\<logical_identifier\\>)(.*)(\\</logical_identifier\\>)",
                "$1urn:nasa:pds:osiris-rex_higher-level:data:$3");

        s = s.replaceAll(
                "(\\<title\\>)(.*)(\\</title\\>)",
                "$1OLA LEVEL 2 LIDAR DATA OPTIMIZED$3");

        s = s.replaceAll(
                "(\\<lid_reference\\>)(.*)(\\</lid_reference\\>)",
                "$1urn:nasa:pds:osiris-rex_ola:osiris-rex_higher-level:$3");

        // (?s) lets the match span lines, so the description nested inside the
        // Primary_Result_Summary block is replaced even when the block covers several lines.
        s = s.replaceAll(
                "(?s)(\\<Primary_Result_Summary\\>.*\\<description\\>)(.*)(\\</description\\>.*\\</Primary_Result_Summary\\>)",
                "$1OLA Level 2 Lidar Science Data Optimized$3");

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        String cDateTime = dateFormat.format(date);

        s = s.replaceAll(
                "(\\<creation_date_time\\>)(.*)(\\</creation_date_time\\>)",
                "$1"+cDateTime+"$3");

        FileUtils.writeStringToFile(new File(newlabelfile), s);
    }

    /**
     * Copies exactly n bytes; readByte throws EOFException if the input ends first.
     */
    private static void copyNBytes(DataInputStream is, DataOutputStream os, int n) throws IOException
    {
        for (int i=0; i<n; ++i)
        {
            byte b = is.readByte();
            os.writeByte(b);
        }
    }

    /**
     * Discards up to n bytes; read returns -1 at end of input, so a short input is not reported
     * here.
     */
    private static void skip(DataInputStream is, int n) throws IOException
    {
        for (int i=0; i<n; ++i)
        {
            is.read();
        }
    }

    private static void usage()
    {
        String o = ToolsVersion.getVersionString()+"\n\n"+
                   "This program takes an SQLite database containing corrected lidar data plus\n"+
                   "the original level 2 lidar data and saves out a new version of the level 2\n"+
                   "data containing corrected data. This program also generates new PDS4 label files\n"+
                   "by taking the original label files and replacing several strings with new content.\n"+
                   "The old label files must exist in the same folder as the level 2 binary data files\n"+
                   "and must have the same base name as the binary files but with an 'xml' extension.\n\n"+
                   "Usage: Sqlite2OLAL2 <lidar-data-file-path> <database-path> <output-folder>\n\n"+
                   "Where:\n"+
                   "  <lidar-data-file-path>\n"+
                   "          path to file containing list of original level 2 lidar data files\n"+
                   "  <database-path>\n"+
                   "          path to sqlite database containing corrected lidar data\n"+
                   "  <output-folder>\n"+
                   "          folder to save corrected level 2 data files\n\n";
        System.out.println(o);
        System.exit(1);
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 3)
            usage();

        int k = 0;

        String pathToFilelist = args[k++];
        String dbName = args[k++];
        String outputFolder = args[k++];

        ArrayList<String> lidarFileList = FileUtil.getFileLinesAsStringList(pathToFilelist);

        Database sqlvector = new Database(dbName, false);

        new File(outputFolder).mkdirs();

        // i is the database row index and is not reset per file.
        long i = 0;
        int b;
        int fileCount = 1;

        for (String infile : lidarFileList) {

            DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(infile)));

            String outfile = outputFolder + File.separator + new File(infile).getName();

            DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outfile)));

            System.out.println("Converting " + infile + " to " + outfile + " (" + fileCount++ + " / " + lidarFileList.size() + ")");

            // The first byte of each record both detects end of file and is copied. Each record
            // reads 1+71+2+32+8+72 = 186 bytes and writes 1+71+2+32+8+24+24+24 = 186, so the
            // record size is preserved.
            while ((b = is.read()) >= 0) {

                os.write(b);

                Database.Record record = sqlvector.get(i++);

                copyNBytes(is, os, 71);

                // noise flag: 0 if the record has no noise, otherwise 2
                short noise = (short) (record.noise == 0 ? 0 : 2);
                os.writeShort(MathUtil.swap(noise));

                // Discards the original noise flag replaced above.
                skip(is, 2);

                copyNBytes(is, os, 32);

                // Write albedo
                FileUtil.writeDoubleAndSwap(os, record.albedo);

                // Discards the original albedo replaced above.
                skip(is, 8);

                // shot coordinate (x, y, z)
                FileUtil.writeDoubleAndSwap(os, 1000.0 * record.pt[0]);
                FileUtil.writeDoubleAndSwap(os, 1000.0 * record.pt[1]);
                FileUtil.writeDoubleAndSwap(os, 1000.0 * record.pt[2]);

                // shot coordinate (lon, lat, rad)
                LatLon llr = MathUtil.reclat(record.pt).toDegrees();
                FileUtil.writeDoubleAndSwap(os, llr.lon);
                FileUtil.writeDoubleAndSwap(os, llr.lat);
                FileUtil.writeDoubleAndSwap(os, llr.rad);

                // SC coordinate (x,y,z)
                FileUtil.writeDoubleAndSwap(os, 1000.0 * record.scpos[0]);
                FileUtil.writeDoubleAndSwap(os, 1000.0 * record.scpos[1]);
                FileUtil.writeDoubleAndSwap(os, 1000.0 * record.scpos[2]);

                // skip over old data
                skip(is, 72);
            }

            is.close();
            os.close();

            // generate new label file
            String inlabelfile = FilenameUtils.removeExtension(infile) + ".xml";
            String outlabelfile = FilenameUtils.removeExtension(outfile) + ".xml";
            writeLabel(inlabelfile, outlabelfile);
        }

        sqlvector.close();
    }

}
