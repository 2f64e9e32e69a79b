/*
 * Maps a SigmaFileType to a new reader; any value without a case here throws a RuntimeException
 * rather than returning null.
 */
package fennebex.util;

public class SigmaFileFactory {
    public static SigmaFileReader getSigmaReader(SigmaFileType sigmaFType){
        switch (sigmaFType) {
            case SPCSIGMA: return new SpcSigmaFReader();
            case ERRORFROMSQLSIGMA: return new EFSQLSigmaFReader();
            default:
                throw new RuntimeException("ERROR! Could not determine SigmaFileReader!");
        }
    }
}
