/*
 * Builds lists of FITS header cards that describe a product's geometry and quality. The inputs are
 * latitude and longitude planes, a center vector, three unit vectors, a scale and an existing
 * header. getProductCards is the entry point: it joins the smaller builders in a fixed order,
 * taking one path for OBJ products and another for every other type, then appends four cards taken
 * from the input FitsHdr. When a builder's input array is null, it writes cards whose value is the
 * string "N/A", so the same keywords still appear. The class keeps no state between calls, so its
 * static methods can be called in any order.
 */
package fennebex.util;

import fennebex.Fits.HeaderTag;

import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

public class DataToHdr {
    public static final String PLANE = "PLANE";
    /**
     * Keyword of the card that opens the product section in getProductCards.
     */
    public static final String COMMENT = "COMMENT";

    /**
     * Returns exactly two cards, CLON then CLAT. With a vector, MathUtil.reclat turns it into a
     * LatLon, and toDegrees converts that before both values are stored. With no vector, OBJ
     * products get 0.0 with the usual comments, while other types get "N/A" with no comment.
     * altType is read only when V is null, so a null altType together with a null V throws a
     * NullPointerException.
     */
    public static List<HeaderCard> centerLatLon(final double[] V, final FennebexDataType altType) throws HeaderCardException {
        HeaderCard centerLon;
        HeaderCard centerLat;
        final List<HeaderCard> headers = new ArrayList<>();
        if (V != null) {
            final LatLon llr = MathUtil.reclat(V).toDegrees();
            centerLon = new HeaderCard(HeaderTag.CLON.toString(), llr.lon, HeaderTag.CLON.comment());
            centerLat = new HeaderCard(HeaderTag.CLAT.toString(), llr.lat, HeaderTag.CLAT.comment());
        } else if (altType.equals(FennebexDataType.OBJ)) {
            centerLon = new HeaderCard(HeaderTag.CLON.toString(), 0.0, HeaderTag.CLON.comment());
            centerLat = new HeaderCard(HeaderTag.CLAT.toString(), 0.0, HeaderTag.CLAT.comment());
        } else {
            centerLon = new HeaderCard(HeaderTag.CLON.toString(), "N/A", null);
            centerLat = new HeaderCard(HeaderTag.CLAT.toString(), "N/A", null);
        }
        headers.add(centerLon);
        headers.add(centerLat);
        return headers;
    }



    /**
     * Expects data[0] to hold latitudes and data[1] longitudes, each indexed by row then column,
     * with at least one row and one column. Row 0 is taken as the lower edge and column 0 as the
     * left edge. For height 3 and width 4, the upper-right corner is read at [2][3] and the
     * lower-right at [0][3]. Cards come out as longitude-then-latitude pairs in the order LL, UR,
     * LR, UL. A null array yields the same eight keys with "N/A" and the NOMATCH comment.
     */
    public static List<HeaderCard> getCornerCards(final double[][][] data) throws HeaderCardException {
        double llclat;
        double llclng;
        double urclat;
        double urclng;
        double lrclat;
        double lrclng;
        double ulclat;
        double ulclng;


        final List<HeaderCard> headers = new ArrayList<>();
        if (data != null) {
            // Height and width come from the latitude plane only; the longitude plane is read with
            // the same indices, so it must be at least as large.
            final int height = data[0].length;
            final int width = data[0][0].length;
            llclat = data[0][0][0];
            llclng = data[1][0][0];
            urclat = data[0][height - 1][width - 1];
            urclng = data[1][height - 1][width - 1];
            lrclat = data[0][0][width - 1];
            lrclng = data[1][0][width - 1];
            ulclat = data[0][height - 1][0];
            ulclng = data[1][height - 1][0];
            headers.add(new HeaderCard(HeaderTag.LLCLNG.toString(), llclng, HeaderTag.LLCLNG.comment()));
            headers.add(new HeaderCard(HeaderTag.LLCLAT.toString(), llclat, HeaderTag.LLCLAT.comment()));
            headers.add(new HeaderCard(HeaderTag.URCLNG.toString(), urclng, HeaderTag.URCLNG.comment()));
            headers.add(new HeaderCard(HeaderTag.URCLAT.toString(), urclat, HeaderTag.URCLAT.comment()));
            headers.add(new HeaderCard(HeaderTag.LRCLNG.toString(), lrclng, HeaderTag.LRCLNG.comment()));
            headers.add(new HeaderCard(HeaderTag.LRCLAT.toString(), lrclat, HeaderTag.LRCLAT.comment()));
            headers.add(new HeaderCard(HeaderTag.ULCLNG.toString(), ulclng, HeaderTag.ULCLNG.comment()));
            headers.add(new HeaderCard(HeaderTag.ULCLAT.toString(), ulclat, HeaderTag.ULCLAT.comment()));
        } else {
            headers.add(new HeaderCard(HeaderTag.LLCLNG.toString(), "N/A", HeaderTag.NOMATCH.comment()));
            headers.add(new HeaderCard(HeaderTag.LLCLAT.toString(), "N/A", HeaderTag.NOMATCH.comment()));
            headers.add(new HeaderCard(HeaderTag.URCLNG.toString(), "N/A", HeaderTag.NOMATCH.comment()));
            headers.add(new HeaderCard(HeaderTag.URCLAT.toString(), "N/A", HeaderTag.NOMATCH.comment()));
            headers.add(new HeaderCard(HeaderTag.LRCLNG.toString(), "N/A", HeaderTag.NOMATCH.comment()));
            headers.add(new HeaderCard(HeaderTag.LRCLAT.toString(), "N/A", HeaderTag.NOMATCH.comment()));
            headers.add(new HeaderCard(HeaderTag.ULCLNG.toString(), "N/A", HeaderTag.NOMATCH.comment()));
            headers.add(new HeaderCard(HeaderTag.ULCLAT.toString(), "N/A", HeaderTag.NOMATCH.comment()));
        }
        return headers;
    }

    /**
     * Writes the first three elements of V as the X, Y and Z center-vector cards, so V needs at
     * least three entries. A null V gives three "N/A" cards with no comments.
     */
    public static List<HeaderCard> getvecDTMCards(final double[] V) throws HeaderCardException {
        final List<HeaderCard> headers = new ArrayList<>();
        if (V != null) {
            headers.add(new HeaderCard(HeaderTag.CNTR_V_X.toString(), V[0],  HeaderTag.CNTR_V_X.comment()));
            headers.add(new HeaderCard(HeaderTag.CNTR_V_Y.toString(), V[1],  HeaderTag.CNTR_V_Y.comment()));
            headers.add(new HeaderCard(HeaderTag.CNTR_V_Z.toString(), V[2],  HeaderTag.CNTR_V_Z.comment()));
        } else {
            headers.add(new HeaderCard(HeaderTag.CNTR_V_X.toString(), "N/A", null));
            headers.add(new HeaderCard(HeaderTag.CNTR_V_Y.toString(), "N/A", null));
            headers.add(new HeaderCard(HeaderTag.CNTR_V_Z.toString(), "N/A", null));
        }
        return headers;
    }

    /**
     * Axis 1, 2 and 3 select the UX, UY or UZ family of keywords, and vector[0], [1] and [2] fill
     * its X, Y and Z cards, all without comments. getProductCards passes ux, uy and uz with axes
     * 1, 2 and 3 in that order.
     */
    public static List<HeaderCard> getUnitVCards(final double[] vector, final int axis) throws HeaderCardException {
        HeaderTag unitI = null;
        HeaderTag unitJ = null;
        HeaderTag unitK = null;
        final List<HeaderCard> headers = new ArrayList<>();
        switch (axis) {
        case 1:
            unitI = HeaderTag.UX_X;
            unitJ = HeaderTag.UX_Y;
            unitK = HeaderTag.UX_Z;
            break;
        case 2:
            unitI = HeaderTag.UY_X;
            unitJ = HeaderTag.UY_Y;
            unitK = HeaderTag.UY_Z;
            break;
        case 3:
            unitI = HeaderTag.UZ_X;
            unitJ = HeaderTag.UZ_Y;
            unitK = HeaderTag.UZ_Z;
            break;
        // Any other axis prints an error and ends the JVM with status 1, so the null tags below
        // are never dereferenced.
        default:
            System.out.println("ERROR! Axis is not 1,2, or 3. Stopping with error in FitsUtil.getUnitVCards!");
            System.exit(1);
            break;
        }
        if (vector != null) {
            headers.add(new HeaderCard(unitI.toString(), vector[0], null));
            headers.add(new HeaderCard(unitJ.toString(), vector[1], null));
            headers.add(new HeaderCard(unitK.toString(), vector[2], null));
        } else {
            headers.add(new HeaderCard(unitI.toString(), "N/A", null));
            headers.add(new HeaderCard(unitJ.toString(), "N/A", null));
            headers.add(new HeaderCard(unitK.toString(), "N/A", null));
        }
        return headers;
    }


    // Uses the GSD from the fits header if valid, otherwise derives it from the scale.
    public static List<HeaderCard> getGSD(final FitsHdr fitsHeader, final double scale, final SrcProductType source) throws HeaderCardException {
        final List<HeaderCard> headers = new ArrayList<>();
        double gsd = 0;

        // parseSafeD is given the text of the header's gsd field. A parsed value above zero keeps
        // the existing GSD card, and in that case no GSDI card is added.
        final double gsdVal = StringUtil.parseSafeD(fitsHeader.gsd.getV());
        if (gsdVal != Double.NaN && gsdVal > 0) {
            headers.add(fitsHeader.getHeaderCard(HeaderTag.GSD));
        } else {
            if (scale > 0) {
                System.out.println("Assuming scale is in kilometers. Converting to millimeters");
                // Multiplying kilometres by 1e6 gives millimetres, and Math.round then makes the
                // result a whole number: a scale of 0.0012345 km becomes 1234.5 and rounds to
                // 1235.
                gsd = (scale * 1e6);
                final long gsdRound = Math.round(gsd);
                gsd = gsdRound;
                System.out.println("gsd calculated to be:" + String.valueOf(gsd));
                headers.add(new HeaderCard(HeaderTag.GSD.toString(), gsd, HeaderTag.GSD.comment()));
                String gsdiUnits = HeaderTag.GSDI.comment();
                gsdiUnits = gsdiUnits.replace("[unk]", "[mm]");
                // GSDI gets the same value as an int, and its comment has the "[unk]" unit marker
                // replaced by "[mm]". Because gsd is already rounded, the cast drops nothing for
                // values in int range.
                headers.add(new HeaderCard(HeaderTag.GSDI.toString(), (int) gsd, gsdiUnits) );
            } else {
                // A scale of zero or below writes "N/A" for both the GSD and GSDI keys.
                System.out.println("WARNING! The section of code that used to determine GSD from the datacube is now obsolete!. Setting GSD and GSDI to N/A");
                headers.add(new HeaderCard(HeaderTag.GSD.toString(),"N/A", null));
                headers.add(new HeaderCard(HeaderTag.GSDI.toString(),"N/A", HeaderTag.GSD.comment()));
            }
        }
        return headers;
    }



    /**
     * Bounds come only from the four corner pixels, not from interior ones, using the same plane
     * layout as getCornerCards. For corner latitudes 10, 12, 9 and 11, the cards hold MINLAT 9 and
     * MAXLAT 12. Longitudes are compared as plain numbers. A null array gives the four keys with
     * "N/A" and the NOMATCH comment.
     */
    public static List<HeaderCard> getminMaxLonLat(final double[][][] data) throws HeaderCardException {
        final List<HeaderCard> headers = new ArrayList<>();
        if (data != null) {
            final int height = data[0].length;
            final int width = data[0][0].length;
            // The bounds start from the lower-left corner, and each other corner is compared
            // against them.
            double minLat = data[0][0][0];
            double maxLat = data[0][0][0];
            double minLon = data[1][0][0];
            double maxLon = data[1][0][0];
            double latinCorner = data[0][0][0];
            double loninCorner = data[1][0][0];
            // Upper-right corner, at the last row and last column.
            latinCorner = data[0][height - 1][width - 1];
            loninCorner = data[1][height - 1][width - 1];
            if (latinCorner < minLat) {
                minLat = latinCorner;
            }
            if (latinCorner > maxLat) {
                maxLat = latinCorner;
            }
            if (loninCorner < minLon) {
                minLon = loninCorner;
            }
            if (loninCorner > maxLon) {
                maxLon = loninCorner;
            }
            // Lower-right corner, at row 0 and the last column.
            latinCorner = data[0][0][width - 1];
            loninCorner = data[1][0][width - 1];
            if (latinCorner < minLat) {
                minLat = latinCorner;
            }
            if (latinCorner > maxLat) {
                maxLat = latinCorner;
            }
            if (loninCorner < minLon) {
                minLon = loninCorner;
            }
            if (loninCorner > maxLon) {
                maxLon = loninCorner;
            }
            // Upper-left corner, at the last row and column 0.
            latinCorner = data[0][height - 1][0];
            loninCorner = data[1][height - 1][0];
            if (latinCorner < minLat) {
                minLat = latinCorner;
            }
            if (latinCorner > maxLat) {
                maxLat = latinCorner;
            }
            if (loninCorner < minLon) {
                minLon = loninCorner;
            }
            if (loninCorner > maxLon) {
                maxLon = loninCorner;
            }
            headers.add(new HeaderCard(HeaderTag.MINLON.toString(), minLon, HeaderTag.MINLON.comment()));
            headers.add(new HeaderCard(HeaderTag.MAXLON.toString(), maxLon, HeaderTag.MAXLON.comment()));
            headers.add(new HeaderCard(HeaderTag.MINLAT.toString(), minLat, HeaderTag.MINLAT.comment()));
            headers.add(new HeaderCard(HeaderTag.MAXLAT.toString(), maxLat, HeaderTag.MAXLAT.comment()));
        } else {
            headers.add(new HeaderCard(HeaderTag.MINLON.toString(), "N/A", HeaderTag.NOMATCH.comment()));
            headers.add(new HeaderCard(HeaderTag.MAXLON.toString(),"N/A", HeaderTag.NOMATCH.comment()));
            headers.add(new HeaderCard(HeaderTag.MINLAT.toString(), "N/A", HeaderTag.NOMATCH.comment()));
            headers.add(new HeaderCard(HeaderTag.MAXLAT.toString(), "N/A", HeaderTag.NOMATCH.comment()));
        }
        return headers;
    }


    /**
     * Starts with a "Product Specific Information" COMMENT card, then adds the two center cards
     * for every product type. Cards appear in the returned list in the order they are added here.
     */
    public static List<HeaderCard> getProductCards(final double[][][] data, final double[] V, final double[] ux, final double[] uy, final double[] uz, final double scale, final SrcProductType source, final FennebexDataType fennebexProduct, final FitsHdr fitsHeader) throws HeaderCardException {
        final List<HeaderCard> headers = new ArrayList<>();
        headers.add(new HeaderCard(COMMENT,"Product Specific Information",false));

        headers.addAll(centerLatLon(V, fennebexProduct));
        // OBJ products take their bounds from the corner pixels and copy PXPERDEG and GSD from the
        // input header. Both values are re-parsed as doubles, so the cards written here hold
        // numbers. ux, uy, uz and scale are not read on this path.
        if (fennebexProduct.equals(FennebexDataType.OBJ)) {
            headers.addAll(getminMaxLonLat(data));
            final double pxperdeg = StringUtil.parseSafeD(fitsHeader.getHeaderCard(HeaderTag.PXPERDEG).getValue());
            headers.add(new HeaderCard(HeaderTag.PXPERDEG.toString(), pxperdeg,HeaderTag.PXPERDEG.comment()));
            final double gsd = StringUtil.parseSafeD(fitsHeader.getHeaderCard(HeaderTag.GSD).getValue());
            headers.add(new HeaderCard(HeaderTag.GSD.toString(), gsd,HeaderTag.GSD.comment()));
        } else {
            headers.addAll(getCornerCards(data));
            headers.addAll(getvecDTMCards(V));
            int axis = 1;
            headers.addAll(getUnitVCards(ux, axis));
            axis = 2;
            headers.addAll(getUnitVCards(uy, axis));
            axis = 3;
            headers.addAll(getUnitVCards(uz, axis));
            headers.addAll(getGSD(fitsHeader, scale, source));
        }
        // Every product ends with these four cards taken from the input header, whichever branch
        // ran.
        headers.add(fitsHeader.getHeaderCard(HeaderTag.SIGMA));
        headers.add(fitsHeader.getHeaderCard(HeaderTag.SIG_DEF));
        headers.add(fitsHeader.getHeaderCard(HeaderTag.DQUAL_1));
        headers.add(fitsHeader.getHeaderCard(HeaderTag.DQUAL_2));
        return headers;
    }

}
