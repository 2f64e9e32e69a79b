package fennebex.pipeline;

import fennebex.util.StringUtil;

import java.io.IOException;
import java.util.Map;

/**
 * Runs altimetry pipeline given user configurations. Manages the other main
 * pipeline classes including, GlobalShapeLine, LocalShapeLine, and coordinates
 * the interactions between the various product lines.
 *
 */
public class OlaFactory extends RunTool {

  Map<AltPipelnEnum, String> pipeConfig;
  String inputDir;
  String outputDir;

  /**
   * Input and output directories are read once here and shared by all product lines.
   */
  public OlaFactory(Map<AltPipelnEnum, String> pipeConfig) {
    this.pipeConfig = pipeConfig;
    inputDir = pipeConfig.get(AltPipelnEnum.INDATADIR);
    outputDir = pipeConfig.get(AltPipelnEnum.OUTPUTDIR);

  }

  /**
   * Runs the global product line and then each enabled local product line.
   * 
   * @throws IOException
   */
  public void runFactory() throws IOException {

    // Global products line to create objs and gravity products
    GlobalShapeLine globeLine = new GlobalShapeLine(pipeConfig);
    // The global line runs first because local gravity reads its shape0 products. An IOException
    // here stops all local lines.
    globeLine.runGlobalProductLine(inputDir, outputDir);

    // First local map product line
    if (Integer.valueOf(pipeConfig.get(AltPipelnEnum.DOLOCALMAP1)) == 1) {
      String mapolasDir = pipeConfig.get(AltPipelnEnum.MAP1DIR);
      double scale = StringUtil.parseSafeD(pipeConfig.get(AltPipelnEnum.MAP1SCALE));
      // The half size is truncated toward zero, so 10.9 becomes 10.
      int halfSize = (int) StringUtil.parseSafeD(pipeConfig.get(AltPipelnEnum.MAP1HALFSZ));
      LocalShapeLine localLine1 = new LocalShapeLine(pipeConfig, inputDir, outputDir, mapolasDir, scale, halfSize,
          AltPipelnEnum.DOLOCALMAP1);
      
      // A failure in one local line is printed, and the following lines still run.
      try {
        localLine1.runLocalProductLine();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Second local map product line
    if (Integer.valueOf(pipeConfig.get(AltPipelnEnum.DOLOCALMAP2)) == 1) {
      String mapolasDir = pipeConfig.get(AltPipelnEnum.MAP2DIR);
      double scale = StringUtil.parseSafeD(pipeConfig.get(AltPipelnEnum.MAP2SCALE));
      int halfSize = (int) StringUtil.parseSafeD(pipeConfig.get(AltPipelnEnum.MAP2HALFSZ));
      LocalShapeLine localLine2 = new LocalShapeLine(pipeConfig, inputDir, outputDir, mapolasDir, scale, halfSize,
          AltPipelnEnum.DOLOCALMAP2);
      try {
        localLine2.runLocalProductLine();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Local tagsites line
    if (Integer.valueOf(pipeConfig.get(AltPipelnEnum.DOLOCALTAG)) == 1) {
      String mapolasDir = pipeConfig.get(AltPipelnEnum.TAGDIR);
      double scale = StringUtil.parseSafeD(pipeConfig.get(AltPipelnEnum.TAGSCALE));
      int halfSize = (int) StringUtil.parseSafeD(pipeConfig.get(AltPipelnEnum.TAGHALFSZ));
      LocalShapeLine localTagLine = new LocalShapeLine(pipeConfig, inputDir, outputDir, mapolasDir, scale, halfSize,
          AltPipelnEnum.DOLOCALTAG);
      try {
        // The tag sites line uses runTagSitesLine rather than runLocalProductLine.
        localTagLine.runTagSitesLine();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

}
