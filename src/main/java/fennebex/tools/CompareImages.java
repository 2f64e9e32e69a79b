package fennebex.tools;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.Features2d;
import org.opencv.highgui.HighGui;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.calib3d.Calib3d;
import org.opencv.xfeatures2d.SURF;

/**
 * Estimates rotation, uniform scale and translation from a comparison image to a reference image
 * using matched SURF keypoints.
 */
public class CompareImages implements FENNEBEXTool {

    public String shortDescription() {
        String description = "Estimates transformation required to match one image to another.";
        return description;
    }
    public String fullDescription() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        String header = "";
        String footer = "\nThis program uses the OpenCV library to match keypoints on two images (in JPG, PNG, or TIFF format) and estimate "
                + "(non-unique) translation, rotation, and scaling matrices.  The user can write out a new image with transformations applied.";
        pw.println(ToolsVersion.getVersionString()+"\n");
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(pw,formatter.getWidth(), "CompareImages [options]", header, options, formatter.getLeftPadding(),
                formatter.getDescPadding(), footer);
        pw.flush();
        return sw.toString();
    }

    /**
     * Creates and initializes the CompareImages tool.
     */
    private CompareImages(Options options)
    {
        // Builds an instance only for rendering help text. Its images stay null, so it cannot run
        // findTransformation.
        this.options = options;
    }

    private Options options=new Options();
    private Mat image;
    private Mat imageRef;

    private String keypointFile;
    private double maxDist;
    private double hessianThreshold;
    private int nOctaves;
    private int nOctaveLayers;
    private double[] scale;
    private double rotAngle;
    private double[] translation;
    private double ratioThreshold;
    private MatOfKeyPoint keypointsSimulated;
    private MatOfKeyPoint keyPointsRef;
    private List<DMatch> listOfGoodMatches;
    private Mat transformation;
    private DescriptiveStatistics stats;

    /**
     * @return the number of matched keypoint pairs.
    */
    public int getNumKeypoints() {
        return listOfGoodMatches.size();
    }

    /**
     * @return the scale factor required to match the image to the reference image.
     */
    public double[] getScale() {
        return scale;
    }

    /**
     * @return the rotation angle required to match the image to the reference image.
     */
    public double getRotAngle() {
        return rotAngle;
    }

    /**
     * @return the translation in pixels required to match the image to the reference image.
     */
    public double[] getTranslation() {
        return translation;
    }
    /**
     * @return statistics on the differences between keypoint positions in pixels between the comparison and reference images.
     */
    public DescriptiveStatistics getStats() {
        return stats;
    }
    /**
     *
     * Keypoints pairs further apart than this distance in pixels will be excluded.
     *
     *
     * @param maxDist Sets the maximum distance in pixels.
     * @return this
     */
    public CompareImages setMaxDist(double maxDist)
    {
        this.maxDist=maxDist;
        return this;
    }

    /**
     *
     * Threshold for the keypoint detector. Only features whose hessian is larger than hessianThreshold are retained by
     * the detector. Therefore, the larger the value, the less keypoints you will get. Default 1000.

     * @param hessianThreshold The Hessian threshold.
     * @return this
     */
    public CompareImages setHessianThreshold(double hessianThreshold)
    {
        this.hessianThreshold=hessianThreshold;
        return this;
    }
    /**
     *
     * Ratio determining whether it is closer to match the first choice versus the second choice.
     *
     * @param ratioThreshold Ratio between matches
     * @return this
     */
    public CompareImages setRatioThreshold(double ratioThreshold)
    {
        this.ratioThreshold=ratioThreshold;
        return this;
    }

    /**
     *
     * The number of a gaussian pyramid octaves that the detector uses. If you want to get very large features, use the larger
     * value. If you want just small features, decrease it.  Default 4.
     *
     * @param nOctaves Number of octaves
     * @return this
     */
    public CompareImages setNOctaves(int nOctaves)
    {
        this.nOctaves=nOctaves;
        return this;
    }
    /**
     *
     * Number of size bins per octave.  Larger numbers allow detection of features of many different sizes but slow execution time.  Default 3.

     * @param nOctaveLayers Number of layers.
     * @return this
     */
    public CompareImages setNOctaveLayers(int nOctaveLayers)
    {
        this.nOctaveLayers=nOctaveLayers;
        return this;
    }
    /**
     * Sets file to write keypoint matches to.
     * @param keypointFile
     */
    public void setKeypointFile(String keypointFile) {
        this.keypointFile=keypointFile;
    }

    /**
     * Images are loaded as single-channel grayscale. An unreadable file ends the whole process
     * with status 1 instead of throwing.
     */
    public CompareImages(String imageName, String refImageName) {

        image = Imgcodecs.imread(imageName,Imgcodecs.IMREAD_GRAYSCALE);
        if (image.empty()) {
            System.err.println("Cannot read "+imageName);
            System.exit(1);
        }
        imageRef = Imgcodecs.imread(refImageName,Imgcodecs.IMREAD_GRAYSCALE);
        if (imageRef.empty()) {
            System.err.println("Cannot read "+refImageName);
            System.exit(1);
        }

        setMaxDist(10.);
        scale = new double[2];
        translation = new double[2];
        keypointsSimulated = new MatOfKeyPoint();
        keyPointsRef = new MatOfKeyPoint();
        listOfGoodMatches = new ArrayList<>();
        hessianThreshold = 1000.;
        nOctaves = 4;
        nOctaveLayers = 3;
        ratioThreshold = 0.75;
        keypointFile=null;
        stats = new DescriptiveStatistics();
    }

    /**
     * Use SURF algorithm to locate keypoints in the two images and estimate the transformation required to match the two.
     * @return true if a transformation was found
     */
    public boolean findTransformation() {

        // Use SURF to detect key points
        boolean extended = true;
        boolean upright = true;
        // upright = true skips orientation estimation, so descriptors are not rotation invariant.
        // extended = true gives 128-element descriptors.
        SURF detector = SURF.create(hessianThreshold,nOctaves,nOctaveLayers,extended,upright);
        Mat descriptorsSimulated = new Mat();
        Mat descriptorsReal = new Mat();
        detector.detectAndCompute(image, new Mat(), keypointsSimulated, descriptorsSimulated);
        detector.detectAndCompute(imageRef, new Mat(), keyPointsRef, descriptorsReal);
        // Matching descriptor vectors with a FLANN based matcher
        DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.FLANNBASED);
        List<MatOfDMatch> knnMatches = new ArrayList<>();
        // k = 2 gives the best and second-best neighbour for each descriptor, which the ratio test
        // below requires.
        matcher.knnMatch(descriptorsSimulated, descriptorsReal, knnMatches, 2);


        // Keep matches where the best match is clearly better than the second best match,
        // and whose keypoints are no further apart than maxDist
        StringBuffer keypointBuffer = new StringBuffer();
        keypointBuffer.append("# i, compare_x, compare_y, ref_x, ref_y\n");
        List<Point> imageKeypoints = new ArrayList<Point>();
        List<Point> refKeypoints = new ArrayList<Point>();
        for (int i = 0; i < knnMatches.size(); i++) {
            // A query descriptor may get fewer than two neighbours, and the ratio test needs both,
            // so such entries are skipped.
            if (knnMatches.get(i).rows() > 1) {
                DMatch[] matches = knnMatches.get(i).toArray();
                // Ratio test: keep a match only when its best neighbour is clearly closer than its
                // second. With 0.75, distances 0.3 and 0.5 pass (0.3 < 0.375), while 0.4 and 0.5
                // fail.
                if (matches[0].distance < ratioThreshold * matches[1].distance)  {
                    Point pt0 = keypointsSimulated.toArray()[matches[0].queryIdx].pt;
                    Point pt1 = keyPointsRef.toArray()[matches[0].trainIdx].pt;
                    double dx = pt0.x - pt1.x;
                    double dy = pt0.y - pt1.y;
                    double distance = Math.sqrt(dx*dx+dy*dy);
                    // Pairs whose positions differ by more than maxDist are dropped. With the
                    // default of 10, (3,4) against (0,0) is 5 pixels apart and is kept.
                    if (distance > maxDist)
                        continue;
                    imageKeypoints.add(pt0);
                    refKeypoints.add(pt1);
                    // The row index is the size before the add below, so the first kept pair is
                    // row 0 and rows match positions in listOfGoodMatches.
                    keypointBuffer.append(String.format("%d,%f,%f,%f,%f\n",listOfGoodMatches.size(),pt0.x,pt0.y,pt1.x,pt1.y));
                    // listOfGoodMatches, imageKeypoints and refKeypoints grow together and stay
                    // aligned by index.
                    listOfGoodMatches.add(matches[0]);
                }
            }
        }

        // Determine pairwise distances between keypoints in the comparison image.
        Map<Point,Double> imageDiff = new HashMap<Point,Double>();
        for (int i=0; i<listOfGoodMatches.size(); i++) {
            Point pt0 = imageKeypoints.get(i);
            for (int j=i+1; j<imageKeypoints.size(); j++) {
                Point pt1 = imageKeypoints.get(j);
                double dx = pt0.x - pt1.x;
                double dy = pt0.y - pt1.y;
                double distance = Math.sqrt(dx*dx+dy*dy);
                imageDiff.put(new Point(i,j),distance);
            }
        }

        // Determine pairwise distances between (matched) keypoints in the reference image.
        Map<Point,Double> refDiff = new HashMap<Point,Double>();
        for (int i=0; i<listOfGoodMatches.size(); i++) {
            Point pt0 = refKeypoints.get(i);
            for (int j=i+1; j<refKeypoints.size(); j++) {
                Point pt1 = refKeypoints.get(j);
                double dx = pt0.x - pt1.x;
                double dy = pt0.y - pt1.y;
                double distance = Math.sqrt(dx*dx+dy*dy);
                refDiff.put(new Point(i,j),distance);
            }
        }

        // Compute and store differences between keypoint-keypoint distances, to determine statistics on image.
        //CHECKSTYLE:OFF
        for (Point p : imageDiff.keySet())
            stats.addValue(refDiff.get(p) - imageDiff.get(p));
        //CHECKSTYLE:ON

        if (keypointFile != null) {
            // Overwrites the file. An unopenable path only prints a stack trace, and the
            // transformation is still computed.
            try (PrintWriter pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(new File(keypointFile))))) {
                pw.print(keypointBuffer.toString());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // These are the same points as imageKeypoints and refKeypoints, rebuilt in match order
        // from the stored indices.
        List<Point> obj = new ArrayList<>();
        List<Point> scene = new ArrayList<>();
        List<KeyPoint> listOfKeypointsObject = keypointsSimulated.toList();
        List<KeyPoint> listOfKeypointsScene = keyPointsRef.toList();
        for (int i = 0; i < listOfGoodMatches.size(); i++) {
            //-- Get the keypoints from the good matches
            obj.add(listOfKeypointsObject.get(listOfGoodMatches.get(i).queryIdx).pt);
            scene.add(listOfKeypointsScene.get(listOfGoodMatches.get(i).trainIdx).pt);
        }
        MatOfPoint2f objMat = new MatOfPoint2f(), sceneMat = new MatOfPoint2f();
        objMat.fromList(obj);
        sceneMat.fromList(scene);
        // The fit is limited to rotation, uniform scale and translation, giving a 2x3 matrix. An
        // empty result, for example from too few matched points, is reported as failure rather
        // than as an identity transform.
        if (obj.isEmpty())
            return false;
        transformation = Calib3d.estimateAffinePartial2D(objMat, sceneMat);
        if ((transformation == null) || transformation.empty())
            return false;
        double m00 = transformation.get(0, 0)[0];
        double m01 = transformation.get(0, 1)[0];
        double tx = transformation.get(0, 2)[0];
        double m10 = transformation.get(1, 0)[0];
        double m11 = transformation.get(1, 1)[0];
        double ty = transformation.get(1, 2)[0];
        // Decomposition of the 2x2 part. For no rotation and scale 2, the matrix is
        // [[2,0,tx],[0,2,ty]], so detA = 4, scaleX = 2, scaleY = 4/2 = 2 and rotAngle = atan2(0,2)
        // = 0. The sign of scaleY follows detA.
        double detA = m00 * m11 - m01 * m10;
        double scaleX = Math.sqrt(m00 * m00 + m01 * m01);
        double scaleY = detA / scaleX;
        scale[0] = scaleX;
        scale[1] = scaleY;
        rotAngle = Math.atan2(m01, m00);
        translation[0] = tx;
        translation[1] = ty;
        return true;
    }


    /**
     * Saves image with the transformation required to map onto the reference image applied.
     * @param outputFilename Name of file to save result to.
     */
    public void saveOutputFile(String outputFilename) {
        Mat transformedImage = new Mat();
        // Requires a successful findTransformation. The result keeps the input size, and areas
        // with no source pixel are filled with 0.
        Imgproc.warpAffine(image, transformedImage, transformation, image.size());
        BufferedImage bi = (BufferedImage) HighGui.toBufferedImage(transformedImage);
        try {
            // The output format is taken from the file extension.
            if (!ImageIO.write(bi,FilenameUtils.getExtension(outputFilename),new File(outputFilename)))
                System.err.println("No image writer for "+outputFilename);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves difference image between reference image and transformed image.
     * @param diffFilename Name of file to save result to.
     */
    public void saveDiffFile(String diffFilename) {
        Mat transformedImage = new Mat();
        Imgproc.warpAffine(image, transformedImage, transformation, image.size());
        Mat diffImage = new Mat();
        Core.absdiff(imageRef,transformedImage,diffImage);
        // Only values in the transformImage that are nonzero will be shown.
        Mat mask = new Mat();
        // Pixels that are zero in the warped image, including the area left empty by the warp, are
        // masked out and stay black. Source pixels that really are 0 are hidden as well.
        Core.inRange(transformedImage, new Scalar(1.), new Scalar(255.), mask);
        // applyColorMap turns the single-channel difference into a three-channel colour image.
        Imgproc.applyColorMap(diffImage,diffImage,Imgproc.COLORMAP_RAINBOW);
        Mat blackImage = new Mat(image.size(),CvType.CV_8U,new Scalar(0.));
        diffImage.copyTo(blackImage, mask);
        diffImage = blackImage;
        BufferedImage bi = (BufferedImage) HighGui.toBufferedImage(diffImage);
        try {
            if (!ImageIO.write(bi,FilenameUtils.getExtension(diffFilename),new File(diffFilename)))
                System.err.println("No image writer for "+diffFilename);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Save images of keypoint matches.
     * @param keypointImagename Base of image filename to write.  Actual files written will be keypointImagename_image.png,
     *                          keypointImagename_reference.png, and keypointImagename_pair.png.  If set to null,
     *                          image will be displayed on screen.
     */
    public void saveKeypointImages(String keypointImagename) {
        boolean window = keypointImagename == null;
        if (image.channels() == 1)
            Imgproc.cvtColor(image, image, Imgproc.COLOR_GRAY2BGR);

        // Draw arrows on the keypoints on the comparison image.
        for (DMatch match : listOfGoodMatches) {
            // Arrows are drawn into the stored image itself. Any later warp or diff of this object
            // therefore includes them, which is why main saves the output and diff files before
            // calling this.
            Point pt0 = keypointsSimulated.toArray()[match.queryIdx].pt;
            Point pt1 = keyPointsRef.toArray()[match.trainIdx].pt;
            double dx = pt0.x - pt1.x;
            double dy = pt0.y - pt1.y;
            double distance = Math.sqrt(dx*dx+dy*dy);
            double angle = Math.toDegrees(Math.atan2(dy,dx));
            if (distance > maxDist)
                continue;
            // atan2 gives -180..180 degrees, so hue lies in -0.5..0.5. getHSBColor keeps only the
            // fractional part, so -90 degrees (-0.25) gives the same colour as 270 degrees (0.75).
            Color color = Color.getHSBColor((float) angle/360.f, 1.0f, 1.0f);
            Scalar scalarColor = new Scalar(color.getBlue(),color.getGreen(),color.getRed());
            Imgproc.arrowedLine(image, pt0, pt1, scalarColor);
            Imgproc.line(image, pt0,pt1, scalarColor,4);
        }


        // Draw lines connecting matched keypoints, skipping unmatched keypoints
        MatOfDMatch goodMatches = new MatOfDMatch();
        goodMatches.fromList(listOfGoodMatches);
        Mat imgMatches = new Mat();
        // Scalar.all(-1) picks random colours, the empty mask draws every match, and flag 2 leaves
        // unmatched keypoints undrawn.
        Features2d.drawMatches(image, keypointsSimulated, imageRef, keyPointsRef, goodMatches, imgMatches, Scalar.all(-1), Scalar.all(-1),
                new MatOfByte(), 2);
        if (window) {
            HighGui.imshow("Simulated Image", image);
            HighGui.imshow("Reference Image", imageRef);
            HighGui.imshow("Keypoint pairs", imgMatches);
            // Blocks until a key is pressed.
            HighGui.waitKey(0);
        } else {
            // getBaseName drops any directory, so "out/kp.png" writes kp_image.png,
            // kp_reference.png and kp_pair.png to the working directory.
            String basename = FilenameUtils.getBaseName(keypointImagename);
            String ext = FilenameUtils.getExtension(keypointImagename);
            BufferedImage bi;
            try {
                bi = (BufferedImage) HighGui.toBufferedImage(image);
                ImageIO.write(bi,ext,new File(basename+"_image."+ext));
                bi = (BufferedImage) HighGui.toBufferedImage(imageRef);
                ImageIO.write(bi,ext,new File(basename+"_reference."+ext));
                bi = (BufferedImage) HighGui.toBufferedImage(imgMatches);
                ImageIO.write(bi,ext,new File(basename+"_pair."+ext));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public static void main(String[] args) {
        Options options = new Options();
        options.addOption(Option.builder("image").required().hasArg().desc("Required.  Name of image to compare to reference.").build());
        options.addOption(Option.builder("refImage").required().hasArg().desc("Required.  Name of reference image.").build());
        options.addOption(Option.builder("output").hasArg().desc("Name of transformed image to be written.").build());
        options.addOption(Option.builder("outputDiff").hasArg().desc("Name of difference image (refImage-transformed) to be written.").build());
        options.addOption(Option.builder("outputKeypointImages").hasArg().desc(
                "Basename of keypoint images to write.  For example, a basename of keypoint.png will write images " +
                        "keypoint_image.png, keypoint_reference.png, and keypoint_pair.png").build());
        options.addOption(Option.builder("maxDist").hasArg().desc("Reject keypoint pairs further away than maxDist pixels.  " +
                "This assumes both images are pretty close to begin with.  Default is 10 pixels.").build());
        options.addOption(Option.builder("hessianThreshold").hasArg().desc("Threshold for the keypoint detector. " +
                "Only features whose hessian is larger than hessianThreshold are retained by the detector. " +
                "Therefore, the larger the value, the less keypoints you will get. Default 1000.").build());
        options.addOption(Option.builder("ratioThreshold").hasArg().desc(
                "Test used to remove bad matches. If the closest match is ratio closer than the second closest one, then the match is correct.  " +
                        "Default 0.75.").build());
        options.addOption(Option.builder("nOctaves").hasArg().desc("The number of a gaussian pyramid octaves that the detector uses. " +
                "If you want to get very large features, use the larger value. If you want just small features, decrease it.  Default 4.").build());
        options.addOption(Option.builder("nOctaveLayers").hasArg().desc("Number of size bins per octave.  Larger numbers allow detection " +
                "of features of many different sizes but slow execution time.  Default 3.").build());
        options.addOption(Option.builder("window").desc("Display image on screen in a window.").build());
        options.addOption(Option.builder("saveKeypoints").hasArg().desc("Write out x, y pixel positions of keypoints in the reference and " +
                "comparison images to file.").build());

        if (args.length == 0) {
            System.out.println(new CompareImages(options).fullDescription());
            System.exit(0);
        }
        // -shortDescription is checked before parsing because it is not a registered option, and
        // the parser would reject it.
        for (String arg : args) {
            if (arg.equals("-shortDescription")) {
                System.out.println(new CompareImages(options).shortDescription());
                System.exit(0);
            }
        }
        CommandLine cl = null;
        try {
            cl = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            System.out.println(new CompareImages(options).fullDescription());
            System.exit(0);
        }

        // OpenCV natives must be loaded before the constructor calls imread. The help paths above
        // run without them.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);

        CompareImages ci = new CompareImages(cl.getOptionValue("image"),cl.getOptionValue("refImage"));
        // A non-numeric value throws NumberFormatException, which is not caught here.
        if (cl.hasOption("hessianThreshold"))
            ci.setHessianThreshold(Double.parseDouble(cl.getOptionValue("hessianThreshold")));
        if (cl.hasOption("maxDist"))
            ci.setMaxDist(Double.parseDouble(cl.getOptionValue("maxDist")));
        if (cl.hasOption("nOctaves"))
            ci.setNOctaves(Integer.parseInt(cl.getOptionValue("nOctaves")));
        if (cl.hasOption("nOctaveLayers"))
            ci.setNOctaveLayers(Integer.parseInt(cl.getOptionValue("nOctaveLayers")));
        if (cl.hasOption("saveKeypoints"))
            ci.setKeypointFile(cl.getOptionValue("saveKeypoints"));
        if (cl.hasOption("ratioThreshold"))
            ci.setRatioThreshold(Double.parseDouble(cl.getOptionValue("ratioThreshold")));
        boolean success = ci.findTransformation();

        if (success) {

            double rotAngle = ci.getRotAngle();
            double[] scale = ci.getScale();
            double[] translation = ci.getTranslation();
            DescriptiveStatistics stats = ci.getStats();
            // Write out transformation matrix

            StringBuffer argString = new StringBuffer();
            for (String arg : args)
                argString.append(String.format("%s ",arg));
            System.out.printf("# CompareImages %s\n",argString.toString());
            System.out.printf("# %d keypoints found\n",ci.getNumKeypoints());
            System.out.println("# R values are four element rotation matrix, angle is equivalent angle.");
            System.out.println("# S values are four element scale matrix.");
            System.out.println("# T values are two element translation matrix, in pixels.");
            System.out.println("# mean, median, and rms are statistics on differences between keypoint pairs.");
            System.out.printf("# R11, R12, R21, R22, angle (deg), S11, S12, S21, S22, T1, T2, mean, median, rms\n");
            // With no pair differences, for example fewer than two kept matches, the mean, median
            // and rms print as NaN.
            System.out.printf("%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f\n",Math.cos(rotAngle),Math.sin(rotAngle),
                    -Math.sin(rotAngle),Math.cos(rotAngle),Math.toDegrees(rotAngle),scale[0],0.,0.,scale[1],translation[0],
                    translation[1],stats.getMean(),stats.getPercentile(50),stats.getQuadraticMean());
            // These writes must stay ahead of saveKeypointImages, which draws arrows into the
            // comparison image.
            if (cl.hasOption("output"))
                ci.saveOutputFile(cl.getOptionValue("output"));
            if (cl.hasOption("outputDiff"))
                ci.saveDiffFile(cl.getOptionValue("outputDiff"));

            if (cl.hasOption("outputKeypointImages"))
                ci.saveKeypointImages(cl.getOptionValue("outputKeypointImages"));

            if (cl.hasOption("window"))
                ci.saveKeypointImages(null);
        } else
            System.err.println("No transformation found");
    }
}
