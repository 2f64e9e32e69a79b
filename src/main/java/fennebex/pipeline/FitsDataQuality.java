/*
 * Writes data quality counts into the FITS header that belongs to each maplet.
 * fennebexLocalDataQuality sorts the .MAP files in a directory and hands each one to
 * altMapToFitsDQ. That method finds the paired FITS file and, only for SPC-sourced data, calls
 * altLocalSPCdataQuality. There, USEDPICS_ and USEDMAPS_ text files named after the maplet are
 * turned into counts by usedPicsToDQ, and each file found adds a MODIFY mutator for DQUAL_1 or
 * DQUAL_2. All collected mutators are then applied to the FITS file in a single fixHeader call.
 */
package fennebex.pipeline;

import fennebex.Fits.HdrCardMutator;
import fennebex.Fits.HeaderTag;
import fennebex.tools.ChangeFitsHeader;
import fennebex.util.FileUtil;
import fennebex.util.PipelineUtil;
import fennebex.util.SrcProductType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

public class FitsDataQuality {

	/**
	 * Builds a MODIFY mutator that sets dqTag to the numeric dqVal with the given comment, marking
	 * the card as not a string.
	 */
	public static HdrCardMutator updateDataQuality(HeaderTag dqTag, double dqVal, String comment) throws HeaderCardException {
		HeaderCard newCard = new HeaderCard(dqTag.toString(), dqVal, comment);
		boolean isString = false;
		return new HdrCardMutator(HdrCardMutator.MutateType.MODIFY, dqTag.toString(), newCard, isString);
	}

	public static void fennebexLocalDataQuality(File mapolasDir, Map<AltPipelnEnum, String> pipeConfig) {
		final SrcProductType srcData = SrcProductType.getType(pipeConfig.get(AltPipelnEnum.DATASOURCE));
		File files[] = mapolasDir.listFiles();
		if (files == null) {
			String errMesg = "ERROR could not list maplet directory:" + mapolasDir.getAbsolutePath();
			throw new RuntimeException(errMesg);
		}
		// Sorting makes maplets run in name order, since File.listFiles guarantees no order.
		Arrays.sort(files);
		for (File thisFile : files) {
			if (thisFile.getName().endsWith(".MAP")) {
				altMapToFitsDQ(mapolasDir, thisFile, srcData);
			}
		}
	}

	static void altMapToFitsDQ(File mapolasDir, File maplet, SrcProductType srcData) {
		File fitsFile = PipelineUtil.fitsForMaplet(maplet);
		if (fitsFile != null) {
			// Any source type other than SPC leaves the FITS header untouched.
			switch (srcData) {
			case SPC:
				try {
					altLocalSPCdataQuality(mapolasDir, maplet, fitsFile);
				} catch (HeaderCardException e) {
					e.printStackTrace();
					String errMesg = "ERROR while trying to parse data quality with maplet:" + maplet.getName();
					throw new RuntimeException(errMesg);
				}
				break;
			default:
				break;
			}

		} else {
			System.out.println("Warning! Could not find fits file for " + maplet.getName());
			// A maplet with no FITS file ends the whole program with status 1 instead of skipping
			// to the next maplet.
			System.exit(1);
		}

	}

	static void altLocalSPCdataQuality(File mapolasDir, File maplet, File fitsFile) throws HeaderCardException {

		List<HdrCardMutator> changeContent = new ArrayList<HdrCardMutator>();
		boolean dqFound = false;

		// get number of pictures used to derive this maplet data
		String dqFilename = "USEDPICS_" + FileUtil.getBaseName(maplet) + ".TXT";
		List<Path> usedPicsFile = FileUtil.findByGlob(dqFilename, mapolasDir.toPath());
		double dataQuality = usedPicsToDQ(usedPicsFile);
		// A negative value is how usedPicsToDQ signals that no matching file was found.
		if (dataQuality < 0.0) {
			System.out.println("WARNING! Could not find:" + dqFilename + " in " + mapolasDir.getAbsolutePath());
		} else {
			HdrCardMutator thisMutator = updateDataQuality(HeaderTag.DQUAL_1, dataQuality, DQComments.ALTSPC_LOCAL_DTM_DQ1.getComment());
			changeContent.add(thisMutator);
			dqFound = true;
		}

		// get number of maps used to derive this maplet
		dqFilename = "USEDMAPS_" + FileUtil.getBaseName(maplet) + ".TXT";
		usedPicsFile = FileUtil.findByGlob(dqFilename, mapolasDir.toPath());
		dataQuality = usedPicsToDQ(usedPicsFile);
		if (dataQuality < 0.0) {
			System.out.println("WARNING! Could not find:" + dqFilename + " in " + mapolasDir.getAbsolutePath());
		} else {
			HdrCardMutator thisMutator = updateDataQuality(HeaderTag.DQUAL_2, dataQuality, DQComments.ALTSPC_LOCAL_DTM_DQ2.getComment());
			changeContent.add(thisMutator);
			dqFound = true;
		}
		
		// fixHeader runs only when at least one metric was found, so a maplet with neither text
		// file leaves its FITS file unchanged.
		if (dqFound) {
			Path inFile = fitsFile.toPath();
			try {
				System.out.println("updating SPC data quality keywords for:" + fitsFile.getName());
				ChangeFitsHeader.fixHeader(inFile, null, changeContent);
			} catch (FitsException | IOException e) {
				String errMesg = "ERROR while trying to update data quality keywords in " + inFile.getFileName().toString();
				throw new RuntimeException(errMesg);
			}
		}
	}

	/**
	 * Only the first matched path is read, even if the glob matched several, and -1.0 is returned
	 * when the list is empty.
	 */
	static double usedPicsToDQ(List<Path> usedPicsFile) {
		double numPics = -1.0;
		if (usedPicsFile.size() > 0) {
			List<String> usedPicsList;
			try {
				usedPicsList = FileUtil.getFileLinesAsStringList(usedPicsFile.get(0).toAbsolutePath().toString());
			} catch (IOException e) {
				String errMesg = "ERROR trying to parse " + usedPicsFile.get(0);
				throw new RuntimeException(errMesg);
			}
			// The count is the line count minus one, so a file of 12 lines gives 11.0, while an
			// empty file gives -1.0 and is reported like a missing one.
			numPics = usedPicsList.size() - 1;
		}
		return numPics;
	}
}
