/*
 * Builds the initial per-image geometry files for a set of images from SPICE kernels. readTxtFile
 * parses the setup file describing cameras, spacecraft and target, and loads the listed kernels
 * into the SPICE kernel pool. readIFRAME and readRandV reload the two running summary tables.
 * readInFile then turns each image record into an ImageRecord and passes it to makeSumFile, which
 * computes the spacecraft-to-target vector, camera axes and Sun direction in the target's
 * body-fixed frame, writes a .SUM and a .NOM file per image, and rewrites IFRAME.TXT and
 * RandV.TXT. main calls these steps in that order, because image parsing needs the camera and
 * spacecraft lists and makeSumFile appends to both tables.
 */
package fennebex.tools;

import fennebex.util.NativeLibraryLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

import spice.basic.AberrationCorrection;
import spice.basic.AngularUnits;
import spice.basic.Body;
import spice.basic.EulerAngles;
import spice.basic.KernelDatabase;
import spice.basic.Matrix33;
import spice.basic.RADecCoordinates;
import spice.basic.ReferenceFrame;
import spice.basic.SCLK;
import spice.basic.SCLKTime;
import spice.basic.SpiceErrorException;
import spice.basic.SpiceException;
import spice.basic.StateRecord;
import spice.basic.TDBDuration;
import spice.basic.TDBTime;
import spice.basic.Vector3;

/**
 * The parsed setup is held as instance state shared by every reader and by makeSumFile, so one
 * instance serves one run.
 */
public class MakeSumFile implements FENNEBEXTool {

    /**
     * main uses this instance only to print the descriptions before checking arguments; the actual
     * processing runs on a fresh instance.
     */
    private static final MakeSumFile defaultObj = new MakeSumFile();

    @Override
    public String shortDescription() {
        String description =
                "Java implementation of Lee Varda's MAKE_SUMFILES.";
        return description;
    }

    @Override
    public String fullDescription() {
        // This text also serves as the usage message that main prints when the argument count is
        // wrong.
        String description = ToolsVersion.getVersionString()
                + "\n\n" + "This procedure creates the initial PICNM.SUM files and PICNM.NOM files from the "
                + "current \nset of SPICE kernels.   It reads the file make_sumfiles.in that is created by the \n"
                + "PROCESS_FITS and PROCESSH2_FITS (HAYABUSA2) procedures and whose records contain:\n\n"
                + "PICNM, UTC OR SCLK, CAMERA #, S/C #, BINNING, TEMP(C), MTR_POS, FITS NAME\n\n"
                + "The picture name PICNM is a 12 character identifier.  If the project image names are \n"
                + "too long, we make up our own in the PROCESS_FITS procedure.  On Rosetta, for example, \n"
                + "the name consists of a letter designating a camera (there are 12 on board), seconds \n"
                + "past J2000 (nine digits), and two digits representing the filter wheel combination. \n"
                + "The spacecraft clock is a string that can have different formats, depending on the \n"
                + "mission.  The procedure can handle any clock string format up to 32 characters in \n"
                + "length.  The next column specifies the number of the camera used to take the image.  \n"
                + "This number is cross referenced to data in the make_sumfiles.txt file discussed below.\n"
                + "It is becoming increasingly common for a single mission to carry more than one \n"
                + "spacecraft.  The s/c # column was introduced for the Deep Impact mission that had two \n"
                + "independent spcaecraft (for a short time).  The ROSETTA mission has two as well, the \n"
                + "ROSETTA spacecraft the the PHILAE lander.  The last active column refers to the \n"
                + "binning factor n, assumed to be always square (nxn).  Note that some ROSETTA images can\n"
                + "be windowed, with only a portion of the full size image downlinked.  The PROCESS_IMG \n"
                + "procedure puts the window in the proper full-frame context and fills the remaining \n"
                + "space with 0, representing \"no data\".  The remainder of the record, optional \n"
                + "information, is not read by MAKE_SUMFILES.  On ROSETTA, this optional space is used to \n"
                + "record the original full project image name, so that make_sumfiles.in provides a \n"
                + "dictionary to translate from our image designations to the project's.\n\n"
                + "In many test simulations, image headers contain UTC but not SCLK.  The procedure now recognizes\n"
                + "UTC by a blank or a - as the fifth character and adjusts accordingly.\n\n"
                + "The second main input file for MAKE_SUMFILES, make_sumfiles.txt, contains information \n"
                + "about the cameras, spacecraft, target and all the necessary SPICE kernels.  The first \n"
                + "record is the number of cameras:\n\n"
                + "          12                                            NCAM    \n\n"
                + "followed by a block for each camera looking like:\n\n"
                + "     'ROS_OSIRIS_NAC'                                   CAMERA NAME\n"
                + "     2048  2048                                         NPX, NLN\n"
                + "     717.32  1024.5  1024.5                             MMFL, PX0, LN0\n"
                + "     -74.0741, 0, 0, 0, 74.0741, 0                      KMAT                        \n"
                + "     -2, 1, 3                                           PROJECT CAMERA AXES                        \n"
                + "      400, 65535                                        T1,T2\n\n"
                + "with records for camera name, image size, focal length and central pixel/line, \n"
                + "K-matrix, camera axes and thresholds.  The camera axes (Cx,Cy,Cz) in the SPC software \n"
                + "are defined in space to align with the sample (pixel), line and boresight directions:\n\n"
                + "                                V      \n"
                + "                              .        \n"
                + "                             .         \n"
                + "                            .          \n"
                + "                           .\n"
                + "                          .\n"
                + "                         .\n"
                + "                        .\n"
                + "                       .\n"
                + "                      .       Cz\n"
                + "                     .      /\n"
                + "                   o       /\n"
                + "                 --|--    -----> Cx\n"
                + "                   |      |\n"
                + "                  / \\     |\n"
                + "                          v\n"
                + "                          Cy\n\n"
                + "so the real-space vector V to a point in the image is V = VxCx+VyCy+VzCz.\n\n"
                + "The SPICE definitions are not always so defined, so the fifth record gives the project \n"
                + "axis corresponding to each of the three SPC axes.  If M(i,k) is the matrix transforming \n"
                + "from the camera frame to some other frame B, then if Ak are the camera frame components \n"
                + "of a vector V, then its components in the B frame are Bi = M(i,k)*Ak.  In terms of the \n"
                + "camera unit vectors, V = AxCx+AyCy+AzCz in any frame so the camera unit vectors in the \n"
                + "B frame are Cx(i)=M(i,1), Cy(i)=M(i,2), Cz(i)=M(i,3).  If M describes the \n"
                + "transformation from  the project frame to B, then if the CAMERA AXES record of the \n"
                + "block above is Dx, Dy, Dz than the camera unit vectors in the B frame are \n"
                + "Cx(i)=sgn(Dx)M(i,Dx), Cy(i)=sgn(Dy)M(i,Dy), Cz(i)=sgn(Dz)M(i,Dz). \n\n"
                + "The focal plane image of the real-space vector V is initially determined by the \n"
                + "gnomonic (pin hole) projection:\n\n"
                + "                                V       \n"
                + "                              .         \n"
                + "                             .          \n"
                + "                            .           \n"
                + "                           .\n"
                + "                          .\n"
                + "                         .\n"
                + "                        .\n"
                + "                  ----.---\n"
                + "                  |  .   |\n"
                + "                  |_.____|\n"
                + "                    ^ \n"
                + "                    |         \n"
                + "          xp=MMFL*Vx/Vz, yp=MMFL*Vy/Vz                          \n\n"
                + "The true focal plane position x=xp+dX(xp,yp), y=yp+dY(xp,yp) is slightly different and \n"
                + "is determined by the GETMM subroutine using distortion modelling from star images.  The\n"
                + "third and fourth lines of the block provide the transformation from the true focal \n"
                + "plane position to the image-space pixel/line location:\n\n"
                + "        p = px0 + KMAT(1,1)*x + KMAT(1,2)*y + KMAT(1,3)*x*y\n"
                + "        l = ln0 + KMAT(2,1)*x + KMAT(2,2)*y + KMAT(2,3)*x*y\n\n"
                + "The KMAT(I,3) are relics left over from the vidicon days and are mostly zero.  Note that \n"
                + "KMAT(1,1) is negative in the block above.  This is because the ROSETTA narrow angle camera \n"
                + "folds its optical path with an extra reflection.  The final line of each camera block are \n"
                + "a lower and upper threshold.  Generally, the upper threshold is the largest possible value\n"
                + "saturation).  The lower threshold is the value below which the SPC software expects empty \n"
                + "space or shadows.\n\n"
                + "After the camera blocks, make_sumfiles.txt has the number of spacecraft followed by a \n"
                + "block for each s/c consisting of the spacecraft's SPICE identification number and initial \n"
                + "estimates for position and pointing uncertainties.  These latter appear in the nominals \n"
                + "files, but can be changed in the DYNAMICS procedure.\n\n"
                + "     2                                                  NSC\n\n"
                + "     -226                                               ROSETTA\n"
                + "     1.d-3,1.d-3,1.d-3                                  sigV0\n"
                + "     1.d-3,1.d-3,1.d-3                                  sigPT\n\n"
                + "     -226800                                            PHILAE\n"
                + "     1.d-3,1.d-3,1.d-3                                  sigV0\n"
                + "     1.d-3,1.d-3,1.d-3                                  sigPT\n\n"
                + "The remaining records of the first part of the file are the SPICE IDCODE for the target \n"
                + "body and the name of its body-fixed reference frame, followed by a standard abberation \n"
                + "correction string and a prefix indicating where, relative to the active directory the \n"
                + "SPICE data will be found;\n\n"
                + "     1000012                                            CG67P      \n"
                + "     '67P/C-G_ELLIPSOID'                                BFRAME      \n"
                + "     'LT+S'                                             ABCORR\n"
                + "     '../ROSETTA/DATA/'                                 PREFIX\n\n"
                + "     KERNELS    \n"
                + "     # .........\n\n"
                + "     SPICE KERNELS\n\n"
                + "     # .........\n"
                + "     END_KRNLS                                                                                   ";

        description +=
                "\n\n" +
                "Once the two initial files are ready - new images processed with PROCESS_IMG and \n"
                + "current SPICE kernels added and included in make_sumfiles.txt - MAKE_SUMFILES can be \n"
                + "run.  The user is given three choices:\n\n"
                + "      0.  Create SUMFILES & NOMINALS and ..  \n"
                + "      1.  Update old NOMINALS and ..\n"
                + "      2.  Update old SUMFILES \n\n"
                + "Option 0 creates .SUM and .NOM files for any new images but leaves all others \n"
                + "unchanged.  Additionally, option 1 updates all .NOM files.  Option 2 dies all of the \n"
                + "above and makes changes in all .SUM files.  The possible changes, specified in new \n"
                + "entries in make_sumfiles.txt, are:\n\n"
                + "      Update UTC? (y/n)\n"
                + "      Update image thresholds? (y/n)\n"
                + "      Update camera parameters? (y/n)\n"
                + "      Reset geometry? (y/n)\n"
                + "      Reset sigmas? (y/n)\n\n"
                + "The procedure first uses SPKEZ to calculate the spcaecraft - object vector SCOBJ and \n"
                + "the unit vector to the Sun in inertial space at the ephemeris time ET of an image.  \n"
                + "It also determines the light time LT from the s/c to the target.  It then determines \n" +
                "the transformation matrix from the camera frame (INST) to inertial space (TTVI) at \n" +
                "time ET using the SPICELIB routine PXFORM.  Now all relevant quantities are available in \n" +
                "inertial space.  In SPC all these quantities are used in the body-fixed frame, so we again \n" +
                "use PXFORM to translate from inertial to body-fixed (TIPM).  We do this not at ET but at \n" +
                "ET-LT, since this is when the light forming the image left the target body.\n\n" + "Generally, " +
                "each time MAKE_SUMFILES is run, all images are processed.  However, if the user\n" +
                "decides to edit make_sumfiles.in to eliminate or comment out images, (s)he should note that \n" +
                "RandV.TXT will not contain the ignored images and should take appropriate measures.  This\n" +
                "file was used during ROSETTA to estimate uncertainties in s/c position for DYNAMICS.TXT. \n\n" +
                "Required_Reading\n\n" +
                "L. Varda, et.al, \"Characterizing and navigating small bodies\n" +
                "      with imaging data\", Meteoritics & Planetary Science 43,\n" +
                "      Nr 6, 1049-1061 (2008)\n\n" +
                "Usage: MakeSumFile make_sumfiles.in make_sumfiles.txt\n\n";

        return description;
    }

    /**
     * Camera blocks in file order; an image's 1-based camera number n selects entry n-1.
     */
    private List<CameraParams> cameras;
    /**
     * Spacecraft blocks in file order, selected the same way by an image's 1-based s/c number.
     */
    private List<SCParams> spacecraft;
    private int targetID;
    private Body target;
    private String targetFrame;
    /**
     * The inertial frame, always J2000, in which states and transforms are first computed.
     */
    private ReferenceFrame iFrame;
    private ReferenceFrame bodyFixedFrame;
    /**
     * Built from the setup file's correction string and used for both the target state and the Sun
     * state.
     */
    private AberrationCorrection abcorr;
    private String prefix;
    /**
     * Data rows of IFRAME.TXT. Rows read from an earlier run come first and each processed image
     * appends one, so an image processed again gets a second row.
     */
    private List<String> iframeLines;
    /**
     * Rows of RandV.TXT keyed by TDB seconds past J2000, so they are written in time order and a
     * new row at the same epoch replaces the old one.
     */
    private NavigableMap<Double, String> RandVLines;
    
    /**
     * One camera block of the setup file, stored at full detector resolution; makeSumFile scales
     * the pixel quantities by each image's binning.
     */
    private class CameraParams {
        String name;
        int npx;
        int nln;
        double mmfl;
        double px0, ln0;
        /**
         * Rows of the 2x3 K-matrix: kmat1 maps focal-plane x, y and x*y to a pixel offset, and
         * kmat2 maps them to a line offset.
         */
        double kmat1[], kmat2[];
        /**
         * Signed 1-based project-axis numbers for the SPC Cx, Cy and Cz axes. The magnitude picks
         * a column of the camera-to-frame matrix and the sign flips that column.
         */
        int axis0, axis1, axis2;
        int t1, t2;
        // camera offset from the spacecraft frame origin
        Vector3 cm2fp;
        CameraParams(String name, int npx, int nln, double mmfl, double px0,
                double ln0, double kmat1[], double kmat2[], int axis0,
                int axis1, int axis2, int t1, int t2) {
            this.name = name;
            this.npx = npx;
            this.nln = nln;
            this.mmfl = mmfl;
            this.px0 = px0;
            this.ln0 = ln0;
            this.kmat1 = kmat1;
            this.kmat2 = kmat2;
            this.axis0 = axis0;
            this.axis1 = axis1;
            this.axis2 = axis2;
            this.t1 = t1;
            this.t2 = t2;
            // Starts as the zero vector; makeSumFile scales it by 1e-6 before subtracting it in
            // the spacecraft frame.
            cm2fp = new Vector3();
        }

        @Override
        public String toString() {
            // Renders the block in the setup file's layout with a fixed label after the values;
            // for example, axes -2, 1, 3 print as "-2, 1, 3" followed by the axes label.
            StringBuffer sb = new StringBuffer();
            sb.append(String.format("'%s'\n", name));
            sb.append(String.format("%d %d                                     NPX, NLN\n", npx, nln));
            sb.append(String.format("%.2f %.1f %.1f                             MMFL, PX0, LN0\n", mmfl, px0, ln0));
            sb.append(String.format("%.3f, %.3f, %.3f, %.3f, %.3f, %.3f  KMAT\n", 
                    kmat1[0], kmat1[1], kmat1[2],
                    kmat2[0], kmat2[1], kmat2[2]));
            sb.append(String.format("%d, %d, %d                                      PROJECT CAMERA AXES\n", axis0, axis1, axis2));
            sb.append(String.format("%d, %d                                          T1, T2\n", t1, t2));
            return sb.toString();
        }
    }

    /**
     * One spacecraft block: the SPICE ID plus three position sigmas and three pointing sigmas,
     * copied unchanged into each image's SIGMA_VSO and SIGMA_PTG lines.
     */
    private class SCParams {
        int scID;
        double positionUncertainty[];
        double pointingUncertainty[];

        SCParams(int scID, double positionUncertainty[],
                double pointingUncertainty[]) {
            this.scID = scID;
            this.positionUncertainty = positionUncertainty;
            this.pointingUncertainty = pointingUncertainty;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(String.format("%d\n", scID));
            sb.append(String.format("%g %g %g\n", positionUncertainty[0],
                    positionUncertainty[1],
                    positionUncertainty[2]));
            sb.append(String.format("%g %g %g\n", pointingUncertainty[0],
                    pointingUncertainty[1],
                    pointingUncertainty[2]));
            return sb.toString();
        }

    }

    // splits a record on whitespace, ignoring commas
    private String[] getParts(String line) {
        // Commas become blanks before the split, so "1.d-3,1.d-3,1.d-3" and "-2, 1, 3" each yield
        // three tokens. Trimming first stops leading blanks from producing an empty first token.
        line = line.replaceAll(",", " ");
        String parts[] = line.trim().split("\\s+");
        return parts;
    }

    /**
     * Reads the setup file strictly by position once comment and blank lines are removed: a camera
     * count, six lines per camera, a spacecraft count, three lines per spacecraft, then target ID,
     * body-fixed frame name, aberration correction and kernel prefix. A line with too few tokens
     * or a bad number ends the run with an unchecked exception.
     */
    private void readTxtFile(String filename) {
        List<String> lines = null;
        try {
            lines = FileUtils.readLines(new File(filename));
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure prints the stack trace and ends the process with exit status 0.
            System.exit(0);
        }
        List<String> tmp = new ArrayList<String>();
        // Only lines whose first non-blank character is '#' are dropped, so a '#' later in a line
        // stays part of it. Blank lines are dropped as well and never count as a record.
        for (String line : lines) {
            if (line.trim().startsWith("#"))
                continue;
            if (line.trim().length() > 0)
                tmp.add(line);
        }
        lines = tmp;

        cameras = new ArrayList<MakeSumFile.CameraParams>();
        int thisLine = 0;
        String parts[] = getParts(lines.get(thisLine++));
        int numCameras = Integer.parseInt(parts[0]);
        for (int i = 0; i < numCameras; i++) {
            parts = getParts(lines.get(thisLine++));
            // Quotes are stripped from the camera name because makeSumFile uses that name as a
            // SPICE frame name.
            String name = parts[0].replaceAll("'", "");
            parts = getParts(lines.get(thisLine++));
            int npx = Integer.parseInt(parts[0]);
            int nln = Integer.parseInt(parts[1]);
            parts = getParts(lines.get(thisLine++));
            double mmfl = Double.parseDouble(parts[0]);
            double px0 = Double.parseDouble(parts[1]);
            double ln0 = Double.parseDouble(parts[2]);
            parts = getParts(lines.get(thisLine++));

            // The six K-matrix values sit on one line: values 0-2 go to kmat1 and values 3-5 go to
            // kmat2.
            double kmat1[] = new double[3];
            for (int j = 0; j < 3; j++) {
                kmat1[j] = Double.parseDouble(parts[j].trim());
            }
            double kmat2[] = new double[3];
            for (int j = 3; j < 6; j++) {
                kmat2[j - 3] = Double.parseDouble(parts[j].trim());
            }
            parts = getParts(lines.get(thisLine++));

            int axis[] = new int[3];
            for (int j = 0; j < 3; j++) {
                axis[j] = Integer.parseInt(parts[j].trim());
            }
            parts = getParts(lines.get(thisLine++));

            int t1 = Integer.parseInt(parts[0].trim());
            int t2 = Integer.parseInt(parts[1].trim());

            CameraParams params =
                    new CameraParams(name, npx, nln, mmfl, px0, ln0, kmat1,
                            kmat2, axis[0], axis[1], axis[2], t1, t2);

            cameras.add(params);
        }

        spacecraft = new ArrayList<MakeSumFile.SCParams>();
        parts = getParts(lines.get(thisLine++));
        final int nsc = Integer.parseInt(parts[0]);
        for (int i = 0; i < nsc; i++) {
            parts = getParts(lines.get(thisLine++));
            int scID = Integer.parseInt(parts[0]);
            parts = getParts(lines.get(thisLine++));
            // Fortran style exponents (1.d-3) are converted to Java style
            double positionUncertainty[] = new double[3];
            for (int j = 0; j < 3; j++) {
                positionUncertainty[j] =
                        Double.parseDouble(parts[j].trim().toUpperCase()
                                .replaceAll("D", "E"));
            }
            parts = getParts(lines.get(thisLine++));
            double pointingUncertainty[] = new double[3];
            for (int j = 0; j < 3; j++) {
                pointingUncertainty[j] =
                        Double.parseDouble(parts[j].trim().toUpperCase()
                                .replaceAll("D", "E"));
            }

            SCParams params =
                    new SCParams(scID, positionUncertainty, pointingUncertainty);
            spacecraft.add(params);
        }

        parts = getParts(lines.get(thisLine++));
        targetID = Integer.parseInt(parts[0]);
        parts = getParts(lines.get(thisLine++));
        targetFrame = parts[0].replaceAll("'", "");

        // This line holds the aberration correction; for example, 'LT+S' becomes LT+S once the
        // quotes are removed.
        parts = getParts(lines.get(thisLine++));
        // A SpiceException while building these objects is only printed, and parsing continues
        // with the prefix and kernel list.
        try {
            target = new Body(targetID);
            bodyFixedFrame = new ReferenceFrame(targetFrame);
            iFrame = new ReferenceFrame("J2000");
            abcorr = new AberrationCorrection(parts[0].replaceAll("'", ""));
        } catch (SpiceException e) {
            e.printStackTrace();
        }
        // The prefix is joined to each kernel name with the platform file separator.
        parts = getParts(lines.get(thisLine++));
        prefix = parts[0].replaceAll("'", "");

        // The check starts on the prefix line itself, and every line between it and the KERNELS
        // marker is skipped, so extra option lines can sit there.
        while (!parts[0].equalsIgnoreCase("KERNELS"))
            parts = getParts(lines.get(thisLine++));
        // Each trimmed line after KERNELS is one kernel path until END_KRNLS. A kernel that fails
        // to load is reported and the rest still load. Running out of lines before END_KRNLS
        // throws IndexOutOfBoundsException.
        String kernel = lines.get(thisLine++).trim();
        while (!kernel.equalsIgnoreCase("END_KRNLS")) {
            try {
                String path = prefix + File.separator + kernel;
                KernelDatabase.load(path);
            } catch (SpiceErrorException e) {
                e.printStackTrace();
            }
            kernel = lines.get(thisLine++).trim();
        }
    }

    /**
     * One record of the image list, linked to its camera block and spacecraft block.
     */
    private class ImageRecord {
        String picnm;
        SCLKTime sclkTime;
        int cameraIndex;
        int scIndex;
        int binning;
        CameraParams cameraParams;
        SCParams scParams;

        public ImageRecord(String line) {
            // The line is split without trimming, so a line with leading whitespace gets an empty
            // first field. The clock is read by its columns (13-40), as a UTC clock holds blanks.
            String parts[] = (line.substring(0, 12) + " clock" + line.substring(40)).split("\\s+");
            // Characters 12 to 39 replace the dummy "clock" token. The other fields (camera, s/c,
            // binning) come from character 40 onward, so a line shorter than 40 characters throws
            // StringIndexOutOfBoundsException.
            parts[1] = line.substring(12, 40);
            picnm = parts[0];
            cameraIndex = Integer.parseInt(parts[2]);
            // Camera and spacecraft numbers are 1-based; 0, or a number past the end of the list,
            // throws IndexOutOfBoundsException.
            cameraParams = cameras.get(cameraIndex - 1);
            scIndex = Integer.parseInt(parts[3]);
            scParams = spacecraft.get(scIndex - 1);
            // The SCLK is keyed by the spacecraft's SPICE ID, so even a time given as UTC is
            // stored as that spacecraft's clock.
            SCLK sclk = new SCLK(scParams.scID);
            // a blank or '-' as the fifth character marks a UTC string instead of SCLK
            boolean utcCheck = parts[1].trim().length() > 4 && parts[1].trim().substring(4, 5).equals(" ");
            utcCheck = utcCheck || (parts[1].trim().length() > 4 && parts[1].trim().substring(4, 5).equals("-"));
            try {
                // A year-first UTC string, in either the dashed or the blank-separated form, has
                // '-' or a blank at index 4 and is parsed as a TDBTime before conversion. Any
                // other string is read directly in the spacecraft clock format.
                if (utcCheck) {
                    sclkTime = new SCLKTime(sclk, new TDBTime(parts[1].trim()));
                } else {
                    sclkTime = new SCLKTime(sclk, parts[1].trim());
                }
            } catch (SpiceException e) {
                // A failed conversion leaves sclkTime null, and readInFile skips such records.
                e.printStackTrace();
            }
            // Binning is the last field read; any text after it on the line is ignored.
            binning = Integer.parseInt(parts[4]);
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            // The picture name is right-aligned to 12 characters and followed by the clock,
            // camera, s/c number and binning.
            sb.append(String.format("%12s %s %d %d %d", picnm,
                    sclkTime.toString(), cameraIndex, scIndex, binning));
            return sb.toString();
        }
    }

    /**
     * Reads the image list and processes each record immediately, in file order, so all of an
     * image's files are written before the next image begins.
     */
    private void readInFile(String inFile) {
        List<String> lines = null;
        try {
            lines = FileUtils.readLines(new File(inFile));
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(0);
        }
        List<String> tmp = new ArrayList<String>();
        for (String line : lines) {
            if (line.trim().startsWith("#"))
                continue;
            if (line.trim().length() > 0)
                tmp.add(line);
        }
        lines = tmp;
        for (String line : lines) {
            // A malformed record throws from the constructor and ends the run; only a failed time
            // conversion is skipped.
            ImageRecord record = new ImageRecord(line);
            if (record.sclkTime == null)
                continue;
            try {
                // A SpiceException on one image is printed and the loop moves on, so later images
                // are still processed.
                makeSumFile(record);
            } catch (SpiceException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Computes one image's geometry and writes its files. The spacecraft state is taken at image
     * time t, while the body-fixed rotation and the Sun position use t minus the one-way light
     * time, when the imaged light left the target.
     */
    private void makeSumFile(ImageRecord record) throws SpiceException {

        final int t1 = record.cameraParams.t1;
        final int t2 = record.cameraParams.t2;
        final String inst = record.cameraParams.name;
        // Binning divides the detector size; for example, 2048 x 2048 with binning 2 gives 1024 x
        // 1024, and integer division drops any remainder.
        final int npx = record.cameraParams.npx / record.binning;
        final int nln = record.cameraParams.nln / record.binning;
        final double mmfl = record.cameraParams.mmfl;
        final int dx = record.cameraParams.axis0;
        final int dy = record.cameraParams.axis1;
        final int dz = record.cameraParams.axis2;
        // The centre is rescaled about the pixel edge at 0.5, so a centre of 1024.5 with binning 2
        // gives 0.5 + 1024/2 = 512.5.
        final double px0 =
                0.5 + (record.cameraParams.px0 - 0.5) / record.binning;
        final double ln0 =
                0.5 + (record.cameraParams.ln0 - 0.5) / record.binning;
        // Each K-matrix term converts focal-plane units to pixels, so it shrinks with binning; for
        // example, -74.0741 / 2 = -37.03705.
        final double kmat[][] = new double[2][3];
        for (int j = 0; j < 3; j++) {
            kmat[0][j] = record.cameraParams.kmat1[j] / record.binning;
            kmat[1][j] = record.cameraParams.kmat2[j] / record.binning;
        }
        final double sig_vso[] = new double[3];
        System.arraycopy(record.scParams.positionUncertainty, 0, sig_vso, 0, 3);
        final double sig_ptg[] = new double[3];
        System.arraycopy(record.scParams.pointingUncertainty, 0, sig_ptg, 0, 3);

        TDBTime t = new TDBTime(record.sclkTime);
        Body observer = new Body(spacecraft.get(record.scIndex - 1).scID);
        // The spacecraft frame ID is the SPICE ID times 1000; for example, -226 gives -226000.
        ReferenceFrame scFrame = new ReferenceFrame(spacecraft.get(record.scIndex - 1).scID*1000);
        // The target state is seen from the spacecraft in J2000 with the configured correction.
        // The position is the spacecraft-to-target vector, and the velocity is negated to give the
        // spacecraft's velocity relative to the target.
        StateRecord sr =
                new StateRecord(target, t, iFrame, abcorr, observer);
        TDBDuration lt = sr.getLightTime();
        Vector3 scobj = new Vector3(sr.getPosition());
        Vector3 v = sr.getVelocity().negate();
        // shift the spacecraft-object vector to the camera position in the spacecraft frame
        Matrix33 ma = iFrame.getPositionTransformation(scFrame, t);
        // The vector is rotated into the spacecraft frame, the offset is subtracted, and the
        // transpose rotates it back, so scobj ends up in J2000 again.
        scobj = ma.mxv(scobj);
        Vector3 cm2fp = record.cameraParams.cm2fp.scale(1e-6);
        scobj = scobj.sub(cm2fp);
        scobj = ma.mtxv(scobj);
        Body sun = new Body(10);
        // The Sun (body 10) is located from the target at t minus the light time, and only its
        // unit direction is kept.
        sr = new StateRecord(sun, t.sub(lt), iFrame, abcorr, target);
        Vector3 vsun = new Vector3(sr.getPosition());
        Vector3 usun = vsun.hat();
        ReferenceFrame cameraFrame =
                new ReferenceFrame(record.cameraParams.name);
        // mb maps camera-frame vectors to J2000 at image time t, while ma maps J2000 to body-fixed
        // at the emission time; this ma then rotates the Sun direction, scobj and the velocity.
        Matrix33 mb = cameraFrame.getPositionTransformation(iFrame, t);
        ma = iFrame.getPositionTransformation(bodyFixedFrame, t.sub(lt));
        usun = ma.mxv(usun);
        scobj = ma.mxv(scobj);
        v = ma.mxv(v);
        // mc = ma·mb maps camera-frame vectors straight to body-fixed, so its columns are the
        // project camera axes in body-fixed coordinates.
        Matrix33 mc = ma.mxm(mb);

        final double cx[] = new double[3];
        final double cy[] = new double[3];
        final double cz[] = new double[3];

        // Cx(i) = sgn(Dx) * M(i,|Dx|), likewise for Cy and Cz
        for (int i = 0; i < 3; i++) {
            // For Dx = -2, abs(dx) = 2 selects column index 1, and 2 * M(i,1) / -2 gives -M(i,1).
            cx[i] = Math.abs(dx) * mc.getElt(i, Math.abs(dx) - 1) / dx;
            cy[i] = Math.abs(dy) * mc.getElt(i, Math.abs(dy) - 1) / dy;
            cz[i] = Math.abs(dz) * mc.getElt(i, Math.abs(dz) - 1) / dz;
        }

        Vector3 cxv = new Vector3(cx);
        Vector3 cyv = new Vector3(cy);
        Vector3 czv = new Vector3(cz);
        
        // Rotating the body-fixed results back to J2000 at the same epoch gives the inertial
        // values written to IFRAME.TXT.
        ma = bodyFixedFrame.getPositionTransformation(iFrame, t.sub(lt));
        Vector3 w0 = ma.mxv(scobj);
        Vector3 px = ma.mxv(cxv);
        Vector3 py = ma.mxv(cyv);
        Vector3 pz = ma.mxv(czv);
        Vector3 s0 = ma.mxv(usun);

        // A 3-2-3 Euler decomposition of the matrix built from the three inertial camera axes. The
        // row writes the third angle, 90 minus the second, and the first, under the RA, DEC and
        // TWIST headers.
        mb = new Matrix33(px,py,pz);
        int axes[] = new int[] {3,2,3};
        EulerAngles ea = new EulerAngles(mb,axes);
        double angles[] = ea.getAngles(AngularUnits.DEGREES);
        // The inertial Sun direction is converted to right ascension and declination, printed in
        // degrees as SRA and SDEC.
        RADecCoordinates radec = new RADecCoordinates(s0);
        iframeLines.add(String.format("%12s%28s%20.10e%20.10e%20.10e%12.5f%12.5f%12.5f%12.5f%12.5f",
                record.picnm,t.toUTCString("C",3),
                w0.getElt(0),w0.getElt(1),w0.getElt(2),angles[2],90.-angles[1],angles[0],
                        Math.toDegrees(radec.getRightAscension()),Math.toDegrees(radec.getDeclination())));
        
        // A RandV row holds the picture name, UTC, TDB seconds in 1-based columns 42-60, range and
        // speed; readRandV reads the seconds back from those same columns.
        RandVLines.put(t.getTDBSeconds(),String.format("%13s%28s%19.5f%20.10e%20.10e",record.picnm,t.toUTCString("C",3),t.getTDBSeconds(),w0.norm(),v.norm()));

        // Range divided by focal length times the first K-matrix term, printed with two angles on
        // a progress line. Its sign follows that term, so -37.03705 gives a negative value.
        double z1 = scobj.norm() / (mmfl * kmat[0][0]);
        // The Sun-to-boresight separation in degrees, negated.
        double z2 = Math.toDegrees(-usun.sep(czv));
        // The angle in degrees between the boresight and the spacecraft-to-target vector; 0 means
        // the target centre lies on the boresight.
        double z3 = Math.toDegrees(Math.acos(czv.dot(scobj) / scobj.norm()));
        System.out.printf("%12s%28s%10.3f%10.3f%10.3f\n", record.picnm,
                t.toUTCString("C",3), z1, z2, z3);
        
        // .SUM lines are keyed by their 1-based line number, and the TreeMap writes them in number
        // order whatever order they were added in.
        NavigableMap<Integer,String> xlines = new TreeMap<Integer,String>();
        File file = new File("SUMFILES", record.picnm + ".SUM");

        // An existing .SUM file is kept: its lines up to and including the first END FILE line are
        // reread and written back unchanged, and every computed block below is skipped.
        if (file.exists()) {
            List<String> lines;
            try {
                lines = FileUtils.readLines(file);
                for (int i = 0; i < lines.size(); i++) {
                    xlines.put(i + 1, lines.get(i));
                    if (lines.get(i).startsWith("END FILE"))
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            xlines.put(14, "LANDMARKS");
            xlines.put(15, "LIMB FITS");
            xlines.put(16, "END FILE");
        }
        
        if (!file.exists()) {
            xlines.put(1, record.picnm);
            xlines.put(2, t.toUTCString("C",3));
        }
        if (!file.exists()) {
            xlines.put(3, String.format("%6d%6d%6d%6d%56s", npx, nln, t1, t2,
                    "  NPX, NLN, THRSH   "));
        }
        if (!file.exists()) {
            xlines.put(4, String.format("%20.10e%20.10e%20.10e%20s", mmfl, px0, ln0,
                    "  MMFL, CTR         "));
            xlines.put(
                    10,
                    String.format("%10.4f%10.4f%10.4f%10.4f%10.4f%10.4f%20s",
                            kmat[0][0], kmat[0][1], kmat[0][2], kmat[1][0],
                            kmat[1][1], kmat[1][2], "  K-MATRIX          "));
            // The distortion terms start at zero in a new file.
            double distortion[] = new double[4];
            xlines.put(11,
                    String.format("%15.5f%15.5f%15.5f%15.5f%20s",
                            distortion[0], distortion[1], distortion[2],
                            distortion[2], "  DISTORTION        "));
        }
        if (!file.exists()) {
            xlines.put(5, String.format("%20.10e%20.10e%20.10e%20s", scobj.getElt(0),
                    scobj.getElt(1), scobj.getElt(2), "  SCOBJ             "));
            xlines.put(6, String.format("%20.10e%20.10e%20.10e%20s", cx[0], cx[1], cx[2],
                    "  CX                "));
            xlines.put(7, String.format("%20.10e%20.10e%20.10e%20s", cy[0], cy[1], cy[2],
                    "  CY                "));
            xlines.put(8, String.format("%20.10e%20.10e%20.10e%20s", cz[0], cz[1], cz[2],
                    "  CZ                "));
            xlines.put(9, String.format("%20.10e%20.10e%20.10e%20s", usun.getElt(0), usun.getElt(1),
                    usun.getElt(2), "  SZ                "));

        }

        if (!file.exists()) {
            xlines.put(12, String.format("%20.10e%20.10e%20.10e%20s", sig_vso[0], sig_vso[1],
                    sig_vso[2], "  SIGMA_VSO                ")); 
            xlines.put(13, String.format("%20.10e%20.10e%20.10e%20s", sig_ptg[0], sig_ptg[1],
                    sig_ptg[2], "  SIGMA_PTG                "));
        }

        // Creates SUMFILES in the working directory when absent; mkdirs also creates any missing
        // parent directories.
        file = new File("SUMFILES");
        if (!file.exists())
            file.mkdirs();
        
        try {
            // Opening the stream replaces any existing file, and a failure to open is only
            // printed.
            try (PrintWriter pw = new PrintWriter(new BufferedOutputStream(
                    new FileOutputStream(new File(file, record.picnm + ".SUM"))))) {
                for (String line : xlines.values()) {
                    pw.println(line);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        
        // Unlike the .SUM file, the .NOM file is always rewritten, so each run refreshes the
        // nominal geometry of every processed image.
        file = new File("NOMINALS");
        if (!file.exists())
            file.mkdirs();
        
        try {
            try (PrintWriter pw = new PrintWriter(new BufferedOutputStream(
                    new FileOutputStream(new File(file, record.picnm + ".NOM"))))) {
                pw.println(record.picnm);
                pw.printf("%20.10e%20.10e%20.10e\n",v.getElt(0),v.getElt(1),v.getElt(2));
                pw.printf("%20.10e%20.10e%20.10e%20s\n", scobj.getElt(0),
                        scobj.getElt(1), scobj.getElt(2), "  SCOBJ             ");
                pw.printf("%20.10e%20.10e%20.10e%20s\n", sig_vso[0], sig_vso[1],
                        sig_vso[2], "  SIGMA_VSO                ");
                pw.printf("%20.10e%20.10e%20.10e%20s\n", cx[0], cx[1], cx[2],
                        "  CX                ");
                pw.printf("%20.10e%20.10e%20.10e%20s\n", cy[0], cy[1], cy[2],
                        "  CY                ");
                pw.printf("%20.10e%20.10e%20.10e%20s\n", cz[0], cz[1], cz[2],
                        "  CZ                ");
                pw.printf("%20.10e%20.10e%20.10e%20s\n", sig_ptg[0], sig_ptg[1],
                        sig_ptg[2], "  SIGMA_PTG                ");
                pw.println("END FILE");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        
        try {
            // IFRAME.TXT is rewritten in full from iframeLines after every image, so the file
            // always holds every row gathered so far. It consists of a header, a blank line, the
            // rows and END, which is the layout readIFRAME skips around.
            try (PrintWriter pw = new PrintWriter(new BufferedOutputStream(
                    new FileOutputStream("IFRAME.TXT")))) {
                pw.printf("%8s%21s%25s%20s%20s%14s%13s%13s%10s%13s\n\n","PICNM","UTC","SCOBJx","SCOBJy","SCOBJz","RA","DEC","TWIST","SRA","SDEC");
                for (String line: iframeLines) {
                    pw.println(line);
                }
                pw.println("END");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        
        try {
            try (PrintWriter pw = new PrintWriter(new BufferedOutputStream(
                    new FileOutputStream("RandV.TXT")))) {
                for (String line: RandVLines.values()) {
                    pw.println(line);
                }
                pw.println("END");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads data rows from an earlier IFRAME.TXT, skipping the header line, the blank line after
     * it and the closing END line. A missing file leaves the list empty.
     */
    private void readIFRAME(String filename) {
        iframeLines = new ArrayList<String>();
        File file = new File(filename);
        if (file.exists()) {
            List<String> lines;
            try {
                lines = FileUtils.readLines(file);
                for (int i = 2; i < lines.size() - 1; i++) {
                    iframeLines.add(lines.get(i));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads earlier RandV.TXT rows keyed by the TDB seconds field and stops before the last line,
     * which this tool writes as END. A missing file leaves the map empty.
     */
    private void readRandV(String filename) {
        RandVLines = new TreeMap<Double, String>();
        File file = new File(filename);
        if (file.exists()) {
            List<String> lines;
            try {
                lines = FileUtils.readLines(file);
                for (int i = 0; i < lines.size() - 1; i++) {
                    double t = Double.parseDouble(lines.get(i).substring(41, 60).trim());
                    RandVLines.put(t,lines.get(i));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Leading -shortDescription flags print the short text and exit with status 0; the first other
     * argument ends the flag scan.
     */
    public static void main(String[] args) {
        int i;
        for (i = 0; i < args.length; i++) {
            if (args[i].equals("-shortDescription")) {
                System.out.println(defaultObj.shortDescription());
                System.exit(0);
            } else
                break;
        }

        final int numberRequiredArgs = 2;
        // Exactly two arguments must remain, the image list followed by the setup file; any other
        // count prints the full description and exits with status 1.
        if (args.length - i != numberRequiredArgs) {
            System.out.println(defaultObj.fullDescription());
            System.exit(1);
        }
        String inFile = args[i++];
        String txtFile = args[i++];
        // The SPICE native libraries must be loaded before any SPICE call, including the kernel
        // loading in readTxtFile.
        NativeLibraryLoader.loadSpiceLibraries();
        MakeSumFile msf = new MakeSumFile();
        msf.readTxtFile(txtFile);
        // The two tables are reloaded before any image is processed, so existing rows carry over
        // into the rewritten files.
        msf.readIFRAME("IFRAME.TXT");
        msf.readRandV("RandV.TXT");
        msf.readInFile(inFile);
    }

}
