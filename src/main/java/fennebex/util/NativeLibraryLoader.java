package fennebex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import vtk.vtkNativeLibrary;

/**
 * Loads the native libraries behind VTK's Java classes (Debian's libvtk9-java: vtk9.jar plus the
 * JNI libraries in /usr/lib/<multiarch>/java/vtk-Linux-<arch>). The folder is taken from the
 * vtk.lib.dir property, else from java.library.path, else from the first /usr/lib/x/java/vtk-Linux-y
 * folder found, so tools also start when java.library.path is not set.
 */
public class NativeLibraryLoader {

    private static boolean vtkLoaded = false;

    /**
     * Loads VTK's native libraries once per process. Exits with status 1 when even the core
     * libraries cannot be loaded; a failing rendering library is only reported.
     */
    public static synchronized void loadVtkLibraries() {
        if (vtkLoaded) {
            return;
        }
        String dir = findVtkLibDir();
        if (dir != null && System.getProperty("vtk.lib.dir") == null) {
            System.setProperty("vtk.lib.dir", dir);
        }
        // The rendering libraries link against the JDK's libjawt.so, which is not on the loader's
        // search path, so it is loaded first.
        try {
            System.loadLibrary("jawt");
        } catch (UnsatisfiedLinkError e) {
            // only rendering needs it
        }
        vtkNativeLibrary.LoadAllNativeLibraries();
        if (!vtkNativeLibrary.vtkCommonCore.IsLoaded() || !vtkNativeLibrary.vtkCommonDataModel.IsLoaded()
                || !vtkNativeLibrary.vtkFiltersCore.IsLoaded()) {
            System.err.println("ERROR! Could not load the VTK native libraries"
                    + (dir == null ? " (no vtk-Linux-* folder found)" : " from " + dir));
            System.exit(1);
        }
        vtkLoaded = true;
    }

    /** Loads every VTK native library, rendering included; reports any that did not load. */
    public static void loadAllVtkLibraries() {
        loadVtkLibraries();
        for (vtkNativeLibrary lib : vtkNativeLibrary.values()) {
            if (!lib.IsLoaded()) {
                System.err.println("WARNING! VTK library " + lib.GetLibraryName() + " is not loaded");
            }
        }
    }

    /**
     * The SPICE classes used here (package spice.basic) are the pure Java stand-in in stubs/,
     * which needs no native library, so there is nothing to load.
     */
    public static void loadSpiceLibraries() {
    }

    private static String findVtkLibDir() {
        String prop = System.getProperty("vtk.lib.dir");
        if (prop != null) {
            return prop;
        }
        String libPath = System.getProperty("java.library.path", "");
        for (String entry : libPath.split(File.pathSeparator)) {
            if (entry.contains("vtk-Linux") && new File(entry).isDirectory()) {
                return entry;
            }
        }
        try (DirectoryStream<Path> multiarch = Files.newDirectoryStream(Paths.get("/usr/lib"))) {
            for (Path arch : multiarch) {
                Path java = arch.resolve("java");
                if (!Files.isDirectory(java)) {
                    continue;
                }
                try (DirectoryStream<Path> vtkDirs = Files.newDirectoryStream(java, "vtk-Linux-*")) {
                    for (Path vtkDir : vtkDirs) {
                        return vtkDir.toString();
                    }
                }
            }
        } catch (IOException e) {
            // fall through: System.loadLibrary searches java.library.path
        }
        return null;
    }
}
