package fennebex.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import nom.tam.fits.HeaderCardException;
import vtk.vtkFloatArray;

/**
 * File helpers: names and extensions, copying, searching directories, reading text tables and
 * byte-swapped binary values.
 */
public class FileUtil {

    /** File name without directory and without its last extension: /a/b/x.fits.crf gives x.fits. */
    public static String getBaseName(String fname) {
        return FilenameUtils.getBaseName(fname);
    }

    public static String getBaseName(File file) {
        return getBaseName(file.getName());
    }

    public static String getBaseName(Path path) {
        return getBaseName(path.getFileName().toString());
    }

    /** Absolute path of the file without its last extension: /a/x.MAP gives /a/x. */
    public static String getBaseFname(File file) {
        return FilenameUtils.removeExtension(file.getAbsolutePath());
    }

    /** Last extension without the dot: x.fits.crf gives crf, a name without a dot gives "". */
    public static String getFExt(String fname) {
        return FilenameUtils.getExtension(fname);
    }

    /** The file named file2 in the directory that holds path1. */
    public static String path1ToFile2(String path1, String file2) {
        return Paths.get(path1).toAbsolutePath().resolveSibling(file2).toString();
    }

    /** True when child lies under parent (both taken as absolute, normalised paths). */
    public static boolean isChild(Path parent, Path child) {
        return child.toAbsolutePath().normalize().startsWith(parent.toAbsolutePath().normalize());
    }

    /** Creates the directory and any missing parents. An existing directory is left as it is. */
    public static void createDir(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            System.out.println("ERROR! Could not create directory:" + dir.getAbsolutePath());
        }
    }

    public static void createDir(Path dir) {
        createDir(dir.toFile());
    }

    /** Copies src to dest, replacing dest. */
    public static void copyFile(File src, File dest) throws IOException {
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyFile(String src, String dest) throws IOException {
        copyFile(new File(src), new File(dest));
    }

    /**
     * Copies src to dest. copyOption 1 replaces an existing dest; any other value fails when dest
     * exists.
     */
    public static void copyPaths(Path src, Path dest, int copyOption) throws IOException {
        if (copyOption == 1) {
            Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(src, dest);
        }
    }

    /** Copies src to dest, replacing dest (as copyFile). */
    public static void copywChannel(File src, File dest) throws IOException {
        copyFile(src, dest);
    }

    /** Appends the contents of src to the end of dest. */
    public static void appendFiles(File src, File dest) throws IOException {
        try (InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dest, true)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /** Deletes the file if it exists. */
    public static void deleteFilePath(Path path) throws IOException {
        Files.deleteIfExists(path);
    }

    /**
     * Deletes the files directly in dir whose names contain frag. Returns false when dir does
     * not exist (nothing is deleted then).
     */
    public static boolean delFragFromDir(File dir, String frag) {
        if (!dir.isDirectory()) {
            return false;
        }
        File[] files = dir.listFiles();
        for (File f : files) {
            if (f.isFile() && f.getName().contains(frag) && !f.delete()) {
                System.out.println("WARNING! Could not delete:" + f.getAbsolutePath());
            }
        }
        return true;
    }

    /**
     * Files directly in dir whose names match the glob (e.g. "shape*.obj"), sorted by name. A
     * missing directory gives an empty list.
     */
    public static List<Path> findByGlob(String glob, Path dir) {
        List<Path> found = new ArrayList<Path>();
        if (!Files.isDirectory(dir)) {
            return found;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, glob)) {
            for (Path p : stream) {
                if (Files.isRegularFile(p)) {
                    found.add(p);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("ERROR searching for " + glob + " in " + dir.toString());
        }
        Collections.sort(found);
        return found;
    }

    /**
     * Files anywhere under dir (subdirectories included) whose names contain frag, sorted by
     * path. A missing directory gives an empty list.
     */
    public static List<File> findByFrag(String frag, File dir) {
        List<File> found = new ArrayList<File>();
        if (!dir.isDirectory()) {
            return found;
        }
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            found = walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().contains(frag))
                    .sorted().map(Path::toFile).collect(Collectors.toList());
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("ERROR searching for " + frag + " under " + dir.getAbsolutePath());
        }
        return found;
    }

    /** First line of the file, or "" for an empty file. */
    public static String getFirstLine(String fname) throws IOException {
        try (BufferedReader in = reader(fname)) {
            String line = in.readLine();
            return line == null ? "" : line;
        }
    }

    /** Every line of the file, in order, without line terminators. */
    public static ArrayList<String> getFileLinesAsStringList(String fname) throws IOException {
        ArrayList<String> lines = new ArrayList<String>();
        try (BufferedReader in = reader(fname)) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** UTF-8 text; bytes that are not UTF-8 are replaced rather than failing the read. */
    private static BufferedReader reader(String fname) throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(fname), StandardCharsets.UTF_8));
    }

    /** Every whitespace-separated word of the file, in order. */
    public static ArrayList<String> getFileWordsAsStringList(String fname) throws IOException {
        ArrayList<String> words = new ArrayList<String>();
        for (String line : getFileLinesAsStringList(fname)) {
            for (String word : line.trim().split("\\s+")) {
                if (word.length() > 0) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    /** One number per line; blank lines are skipped, other lines must parse as a double. */
    public static List<Double> getFileLinesAsDoubleList(String fname) throws IOException {
        List<Double> values = new ArrayList<Double>();
        for (String line : getFileLinesAsStringList(fname)) {
            if (line.trim().length() > 0) {
                values.add(Double.parseDouble(line.trim()));
            }
        }
        return values;
    }

    /**
     * Rows of numbers separated by commas and/or whitespace, after skipping the first linesToSkip
     * lines. Each non-blank row becomes one double[] of all its values (e.g. x, y, z[, sigma]).
     */
    public static List<double[]> loadPointDataArray(String fname, int linesToSkip) throws IOException {
        List<double[]> rows = new ArrayList<double[]>();
        List<String> lines = getFileLinesAsStringList(fname);
        for (int i = linesToSkip; i < lines.size(); i++) {
            String[] tokens = splitRow(lines.get(i));
            if (tokens.length == 0) {
                continue;
            }
            double[] row = new double[tokens.length];
            for (int j = 0; j < tokens.length; j++) {
                row[j] = Double.parseDouble(tokens[j]);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Reads a comma-separated table whose column names are on the line after the first
     * linesToSkip lines, e.g. "Potential (J/kg), Acceleration (m/s^2)". A parenthesised unit is
     * dropped from each name. Each column becomes a vtkFloatArray keyed by its name, in column
     * order. Lines without a comma are skipped.
     */
    public static LinkedHashMap<String, vtkFloatArray> csv2vtkFloatArray(String fname, int linesToSkip)
            throws HeaderCardException, IOException {
        List<String> lines = getFileLinesAsStringList(fname);
        if (lines.size() <= linesToSkip) {
            throw new IOException("No column names found in " + fname + " after " + linesToSkip + " lines");
        }
        List<String> keys = new ArrayList<String>();
        for (String word : lines.get(linesToSkip).trim().split(",")) {
            keys.add(word.replaceAll("\\(.*\\)", "").trim());
        }
        return toVtkArrays(lines, linesToSkip + 1, keys, fname, true);
    }

    /**
     * Reads a table of numbers separated by commas and/or whitespace after skipping the first
     * linesToSkip lines. Column i becomes a vtkFloatArray under keys.get(i), in key order;
     * columns beyond the keys are ignored.
     */
    public static LinkedHashMap<String, vtkFloatArray> asciiFile2vtkArray(String fname, List<String> keys,
            int linesToSkip) throws HeaderCardException, IOException {
        return toVtkArrays(getFileLinesAsStringList(fname), linesToSkip, keys, fname, false);
    }

    private static LinkedHashMap<String, vtkFloatArray> toVtkArrays(List<String> lines, int firstRow,
            List<String> keys, String fname, boolean commaRowsOnly) throws IOException {
        LinkedHashMap<String, vtkFloatArray> data = new LinkedHashMap<String, vtkFloatArray>();
        for (String key : keys) {
            vtkFloatArray array = new vtkFloatArray();
            array.SetName(key);
            data.put(key, array);
        }
        for (int i = firstRow; i < lines.size(); i++) {
            if (commaRowsOnly && !lines.get(i).contains(",")) {
                continue;
            }
            String[] tokens = splitRow(lines.get(i));
            if (tokens.length == 0) {
                continue;
            }
            if (tokens.length < keys.size()) {
                throw new IOException("Line " + (i + 1) + " of " + fname + " has " + tokens.length
                        + " values but " + keys.size() + " columns are expected: " + lines.get(i));
            }
            for (int j = 0; j < keys.size(); j++) {
                data.get(keys.get(j)).InsertNextTuple1(StringUtil.parseSafeD(tokens[j]));
            }
        }
        return data;
    }

    /** Tokens of a row separated by commas and/or whitespace; a blank row gives none. */
    private static String[] splitRow(String line) {
        String trimmed = line.trim();
        if (trimmed.length() == 0) {
            return new String[0];
        }
        return trimmed.split("\\s*,\\s*|\\s+");
    }

    /** Reads an 8-byte double stored little-endian (the byte order of the OLA binary files). */
    public static double readDoubleAndSwap(DataInputStream is) throws IOException {
        return Double.longBitsToDouble(Long.reverseBytes(is.readLong()));
    }

    /** Writes a double as 8 little-endian bytes, the inverse of readDoubleAndSwap. */
    public static void writeDoubleAndSwap(DataOutputStream os, double value) throws IOException {
        os.writeLong(Long.reverseBytes(Double.doubleToRawLongBits(value)));
    }
}
