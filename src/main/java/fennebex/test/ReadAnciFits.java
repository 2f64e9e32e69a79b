/*
 * Reads the FITS file given as the only argument and takes HDU 1 as a binary table. Its first four
 * columns are read as facet numbers, latitude, longitude and radius. Each of the first ten rows is
 * converted to radians with LatLon, turned into rectangular coordinates with MathUtil.latrec, and
 * printed as three values in 16-digit scientific notation.
 */
package fennebex.test;

import fennebex.tools.ToolsVersion;
import fennebex.util.JCommanderUsage;
import fennebex.util.LatLon;
import fennebex.util.MathUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

public class ReadAnciFits {
	
	private static class Arguments {

		private final String commandDescription = ToolsVersion.getVersionString() +"\n\n"+
		     "This program reads a binary ancillary fits file and does stuff to it.\n\n\n";
		   		   
		   @Parameter(names="-help", help=true)
			private boolean help;

			@Parameter(description = 
					 "Usage: ReadAnciFits <ancifitsfile>\n\n"+
					 "Where:\n"+
					 "  <ancifitsfile>       Path to ancillary fits file\n"
			)
			private List<String> files = new ArrayList<>();

	}
	
	private static void usage() {
		StringBuilder builder = new StringBuilder();
		Arguments arguments = new Arguments();
		JCommander jcommander = new JCommander(arguments);
		jcommander.setProgramName("ReadAnciFits");

		JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
		jcUsage.setColumnSize(100);
		
		jcUsage.usage(builder, 4, arguments.commandDescription);
		System.out.println("");
		System.out.println(builder.toString());
	}

	public static void main(String[] args) throws FitsException, IOException {
		Arguments arg=new Arguments();
		JCommander command=new JCommander(arg);

		try{
		// A parse error prints usage and the message, then exits with status 1.
		command.parse(args);
		}catch(ParameterException ex)          {
			usage();
			System.out.println("Error parsing input arguments:");
			System.out.println(ex.getMessage());
			command=new JCommander(arg);
			System.exit(1);
		}

		// Running with no arguments, or with -help, prints usage and exits with status 0 before
		// any file is opened.
		if(args.length < 1 || arg.help) {
			usage();
			System.exit(0);
		}

		List<String> filenames = arg.files;
		// Exactly one positional path is accepted; zero or two or more throw.
		if (filenames.size() != 1) {
			String errMesg = "ERROR! Should only have 1 input argument!";
			throw new RuntimeException(errMesg);
		}
		
		Fits f= new Fits(filenames.get(0));
		// Index 1 is the first extension after the primary HDU; the cast fails with a
		// ClassCastException if that HDU is not a binary table.
		BinaryTableHDU tableHDU = (BinaryTableHDU) f.getHDU(1);
		
		// Each entry is the whole array for one column; the casts below require column 0 to be int
		// and columns 1 to 3 to be float.
		Object[] cols = (Object[])tableHDU.getColumns();

		int[] facetNum = (int[])cols[0];
		float[] lat = (float[])cols[1];
		float[] lon = (float[])cols[2];
		float[] radius = (float[])cols[3];
		
		f.close();
		
		// Reads exactly the first ten rows, so a table with fewer than ten rows throws
		// ArrayIndexOutOfBoundsException.
		for(int ii=0; ii<10; ++ii) {
			LatLon llr = (new LatLon((double)lat[ii], (double)lon[ii], (double)radius[ii])).toRadians();
			double[] pt = MathUtil.latrec(llr);
			System.out.printf("%.16e, %.16e, %.16e\n", pt[0], pt[1], pt[2]);
		}
	}
	
}
