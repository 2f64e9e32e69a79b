/*
 * Finds the mean pixel position of all pixels whose chosen color channel is brighter than a
 * threshold. main declares Commons CLI options, reads the image named by -inputFile, and applies
 * the optional -channel and -threshold settings. It then calls getCentroid and prints the settings
 * together with the x and y means. getCentroid must run before getXMean or getYMean, because it
 * creates the statistics those methods read.
 */
package fennebex.tools;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.imageio.ImageIO;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class CentroidImage implements FENNEBEXTool
{
	/**
	 * Used only for the help text; the image constructor leaves this as an empty set.
	 */
	private Options options = new Options();
    private BufferedImage image;
    private Color channel;
    private int threshold;
    /**
     * Column (x) and row (y) indices of every lit pixel, rebuilt on each getCentroid call.
     */
    private DescriptiveStatistics x, y;

        @Override
	public String shortDescription()
	{
        String o = "Write out the coordinates of the centroid of all lit pixels in the image.";
        return o;
	}

        @Override
	public String fullDescription()
	{
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        String header = "";
        String footer = "\nThis program calculates the pixel coordinates of the centroid of all pixels in the image.";

        pw.println(ToolsVersion.getVersionString()+"\n");

        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(pw, formatter.getWidth(), "CentroidImage [options]", header, options, formatter.getLeftPadding(), formatter.getDescPadding(), footer);
        pw.flush();

        return sw.toString();
	}

        /**
         * Builds an instance with no image, used only to print descriptions.
         */
        private CentroidImage(Options options) {
            this.options = options;
    
        }
    public void setChannel(Color channel) {
        this.channel=channel;
    }

    public void setThreshold(int threshold) {
        this.threshold=threshold;
    }

    /**
     * Defaults to the red channel and a threshold of 10.
     */
    public CentroidImage(BufferedImage image) {
        this.image=image;
        channel = Color.RED;
        threshold = 10;
    }

    /**
     * Returns NaN when no pixel passed the threshold, since an empty DescriptiveStatistics has no
     * mean.
     */
    public double getXMean() {
        return x.getMean();
    }

    public double getYMean() {
        return y.getMean();
    }

    /**
     * Scans every pixel column by column and records the coordinates of those above the threshold.
     * Each lit pixel counts once, whatever its brightness. Example: lit pixels at (2,3) and (4,5)
     * give means of 3 and 4. The method also writes the image as PNG to tmp.png in the working
     * directory; if that write fails, the error is printed and the centroid is kept.
     */
    public void getCentroid() {
        x = new DescriptiveStatistics();
        y = new DescriptiveStatistics();
        for (int i=0; i<image.getWidth(); i++) {
            for (int j=0; j<image.getHeight(); j++) {
                int rgb = image.getRGB(i, j);
                // Color(int) ignores the alpha bits, so transparency does not affect brightness.
                Color color = new Color(rgb); 
                double brightness;
                // Compared by identity. setChannel is only given the Color constants, and any
                // other value falls back to red.
                if (channel==Color.BLUE)
                    brightness=color.getBlue();
                else if (channel==Color.GREEN)
                    brightness=color.getGreen();
                else
                    brightness=color.getRed();
                // The test is strictly greater: with a threshold of 10, a channel value of 10 is
                // not lit but 11 is.
                if (brightness>threshold) {
                    x.addValue(i);
                    y.addValue(j);
                }
            }
        }
        try {
            ImageIO.write(image, "PNG", new File("tmp.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }   
    
    public static void main(String args[]) 
{

        Options options = new Options();
        options.addOption(Option.builder("inputFile").required().hasArg().desc("Required.  Input image to read.").build());
        options.addOption(Option.builder("channel").hasArg().desc("Use the RED, GREEN, or BLUE channels to find the centroid.  Default is RED.").build());
        options.addOption(Option.builder("threshold").hasArg().desc("Find the centroid of all pixels brighter than the specified value (0-255).  Default is 10.").build());

        if (args.length==0) {
            System.out.println(new CentroidImage(options).fullDescription());
            System.exit(0);
        }

        // -shortDescription is checked before parsing, because the required -inputFile would
        // otherwise make parsing fail.
        for (String arg: args) {
            if (arg.equals("-shortDescription")) {
                System.out.println(new CentroidImage(options).shortDescription());
                System.exit(0);
            }
        }

        CommandLine cl=null;
        try {
            cl = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            System.out.println(new CentroidImage(options).fullDescription());
            // A parse error, such as a missing -inputFile, prints the message and the help text
            // and exits with status 0.
            System.exit(0);
        }

        BufferedImage image = null;
        try {
            image = ImageIO.read(new File(cl.getOptionValue("inputFile")));
            // ImageIO.read returns null when no reader handles the format; turning that into an
            // IOException sends it to the same error exit.
            if (image == null)
                throw new IOException("Unsupported image format");
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Can't read file "+cl.getOptionValue("inputFile"));
            System.exit(1);
        }

        CentroidImage ci = new CentroidImage(image);

        if (cl.hasOption("channel")) {
            String channel = cl.getOptionValue("channel");
            if (channel.equalsIgnoreCase("RED"))
                ci.setChannel(Color.RED);
            else if (channel.equalsIgnoreCase("GREEN"))
                ci.setChannel(Color.GREEN);
            else if (channel.equalsIgnoreCase("BLUE"))
                ci.setChannel(Color.BLUE);
            else {
                // An unknown channel name is reported and red is used instead of stopping.
                System.err.printf("Invalid channel %s, setting to RED\n", channel.toUpperCase());
                ci.setChannel(Color.RED);
            }
        }
        if (cl.hasOption("threshold")) {
            ci.setThreshold(Integer.parseInt(cl.getOptionValue("threshold")));
        }

        ci.getCentroid();
        System.out.printf("#File %s\n#Threshold %d\n#Channel %s\n#x, y\n%f, %f\n", cl.getOptionValue("inputFile"), ci.threshold, ci.channel.toString(), ci.getXMean(), ci.getYMean());
    }

}
