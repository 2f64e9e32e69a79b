/*
 * Rewrites a binary OLA level-2 lidar file record by record, moving each record's spacecraft
 * position and surface intercept according to the extra CK and/or SPK kernels loaded after the
 * metakernel. With a CK, the intercept is rebuilt along the instrument boresight at the record's
 * stored range. With an SPK, the spacecraft position is recomputed and the line of sight is kept.
 * The derived latitude, east longitude and radius are then refreshed from the new intercept before
 * each record is written.
 */
package fennebex.tools;

import fennebex.util.LatLon;
import fennebex.util.LidarPoint;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import spice.basic.AberrationCorrection;
import spice.basic.Body;
import spice.basic.FOV;
import spice.basic.Instrument;
import spice.basic.KernelDatabase;
import spice.basic.Matrix33;
import spice.basic.ReferenceFrame;
import spice.basic.SpiceException;
import spice.basic.StateRecord;
import spice.basic.TDBTime;
import spice.basic.Vector3;

public class PerturbOLALevel2 
{
	/**
	 * Prints the version and the help text, then exits the process with status 1, so control never
	 * returns to the caller.
	 */
	static void usage(Options options)
	{
		final String header = "";
		final String footer = "\nThis program updates the spacecraft position and surface intercept in a binary OLA level2 lidar data file using the supplied CK and/or SPK files.  The range is preserved.\n";
		System.out.println(ToolsVersion.getVersionString() + "\n");
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("PerturbOLALevel2", header, options, footer);
		System.exit(1);
	}


	public static void main(String[] args) 
			throws IOException, SpiceException
	{
		Options options = new Options();
		
		options.addOption(Option.builder("ck").hasArg()
				.desc("CK containing OLA pointing attitude.").build());
		options.addOption(Option.builder("l2in").required().hasArg()
				.desc("input L2 file.  Required.").build());
		options.addOption(Option.builder("l2out").required().hasArg()
				.desc("output L2 file.  Required.").build());
		options.addOption(Option.builder("spice").required().hasArg()
				.desc("metakernel containing necessary spice files.  Required.").build());
		options.addOption(Option.builder("spk").hasArg()
				.desc("SPK containing perturbed ephemeris.").build());
			
		CommandLine cl = null;
		try {
			// A missing required option (l2in, l2out or spice) makes parsing fail, which leads to
			// the usage exit.
			cl = new DefaultParser().parse(options, args);
		} catch (ParseException e) {
			usage(options); System.exit(0);
		}

		final String spicemetakernel = cl.getOptionValue("spice");
		String spkfile = null;
		String ckfile = null;
		final String l2in = cl.getOptionValue("l2in");
		final String l2out = cl.getOptionValue("l2out");
		
		boolean perturbCK = false;
		boolean perturbSPK = false;
		for (Option option : cl.getOptions()) {
			if (option.getOpt().equals("ck")) {
				ckfile = option.getValue(); perturbCK = true;
			}
			if (option.getOpt().equals("spk")) {
				spkfile = option.getValue(); perturbSPK = true;
			}
		}
		// At least one of ck or spk must be given; otherwise there is nothing to perturb.
		if (!perturbCK && !perturbSPK) {				
			usage(options); System.exit(0);
		}
		// The native libraries must be loaded before any KernelDatabase call. The CK and SPK are
		// loaded after the metakernel so that, under SPICE's rule that later kernels take
		// precedence, their data override any overlapping coverage.
		NativeLibraryLoader.loadSpiceLibraries();
		KernelDatabase.load(spicemetakernel);
		if (spkfile != null) KernelDatabase.load(spkfile);
		if (ckfile != null)	KernelDatabase.load(ckfile);
		
		Body spacecraft = new Body(-64);
		Body target = new Body("2101955");
		ReferenceFrame BodyFixed = 
				new ReferenceFrame("IAU_BENNU");
		DataInputStream dis = new DataInputStream(
				new BufferedInputStream(new FileInputStream(l2in)));
		DataOutputStream dos = new DataOutputStream(
				new BufferedOutputStream(new FileOutputStream(l2out)));
		try {
		
		FOV fov = null;
		
		if (perturbCK) {
			int instrumentID;
			// The first two records are only peeked at: reset rewinds to here so the main loop
			// still processes them. The mark limit bounds how many bytes those two reads may
			// consume.
			dis.mark(2048);
			LidarPoint firstRecord = LidarPoint.nextRecord(dis);
			LidarPoint secondRecord = LidarPoint.nextRecord(dis);
			if (firstRecord == null || secondRecord == null) {
				throw new IOException("At least two records are needed in " + l2in + " to select the instrument.");
			}
			// Picks the instrument from the spacing of the first two timestamps. For example, ets
			// 100.000 and 100.002 differ by 0.002, giving -64402. A gap of 0.0005 or less gives
			// -64403.
			if ((secondRecord.getEt() - firstRecord.getEt()) > .001) {
				instrumentID = -64402;
			} else {
				instrumentID = -64403;
			}
			dis.reset();
			Instrument instrument = new Instrument(instrumentID);
			fov = new FOV(instrument);
		}
		
		// Runs until nextRecord returns null at the end of the input.
		LidarPoint nextRecord = LidarPoint.nextRecord(dis);
		while (nextRecord != null) {
			TDBTime tdbTime = new TDBTime(nextRecord.getEt());
			Vector3 trueSCPos = new Vector3(nextRecord.getScPosXYZ());
			Vector3 trueIntercept = new Vector3(nextRecord.getLidarPointXYZ());
			// The line-of-sight vector runs from the spacecraft to the recorded intercept, and its
			// length is the measured range.
			Vector3 trueLOS = trueIntercept.sub(trueSCPos);
			Vector3 scPos = trueSCPos;

			/* Implied change in los might be less than desired if there is
			 * also an ephemeris perturbation, but let's not worry about 
			 * that for now.
			 */
			Vector3 perturbedPoint = trueLOS.add(trueSCPos);
			
			if (perturbCK) {
				Matrix33 instrToBodyFixed = null;
				// If no frame transformation is available at this time, the record is skipped and
				// not written, so the output can hold fewer records than the input.
				try {
					instrToBodyFixed = 
							fov.getReferenceFrame().
							getPositionTransformation(BodyFixed, tdbTime);
				}
				catch (SpiceException e) {
					e.printStackTrace(System.err);
					System.err.flush();
					nextRecord = LidarPoint.nextRecord(dis);
					continue;
				}
				Vector3 bsightBodyFixed = instrToBodyFixed.
						mxv(fov.getBoresight());
				// Normalising the boresight before scaling makes the new line of sight exactly the
				// record's range long, so the range is preserved.
				bsightBodyFixed = bsightBodyFixed.hat();
				Vector3 bodyFixedRelativeIntercept = bsightBodyFixed.scale(nextRecord.getRange());
				perturbedPoint = bodyFixedRelativeIntercept.add(trueSCPos);
				/* In case ephemeris is also perturbed */
				trueLOS = perturbedPoint.sub(trueSCPos);
			}
			
			if (perturbSPK) {
				// Gets the spacecraft position relative to the target in the body-fixed frame,
				// corrected for light time and stellar aberration. Adding the kept line of sight,
				// which is the CK-derived one if a CK was given, moves the intercept with the
				// spacecraft.
				StateRecord sr = new StateRecord(spacecraft, tdbTime, BodyFixed, 
						new AberrationCorrection("LT+S"), target);
				scPos = sr.getPosition();
				perturbedPoint = trueLOS.add(scPos);
			}
			// Latitude, longitude and radius are derived from the final intercept so they stay
			// consistent with the written XYZ.
			LatLon llr  = MathUtil.reclat(perturbedPoint.toArray()).toDegrees();
			nextRecord.setLidarPointXYZ(perturbedPoint.toArray());
			nextRecord.setScPosXYZ(scPos.toArray());
			nextRecord.setEastLongitude(llr.lon);
			nextRecord.setLatitude(llr.lat);
			nextRecord.setRad(llr.rad);
			nextRecord.writeL2Record(dos);
			nextRecord = LidarPoint.nextRecord(dis);
		}
		
		} finally {
			// The nested finally closes the output even if closing the input throws, which flushes
			// its buffered records.
			try {
				dis.close();
			} finally {
				dos.close();
			}
		}
	}

}
