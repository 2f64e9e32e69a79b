package fennebex.util;

import crucible.core.math.coords.LatitudinalVector;

/**
 * Near equal-area tiling of a sphere. Latitude bands one tile high run from the south pole to the
 * north pole; each band is cut into as many equal longitude steps as make its tiles about as wide
 * as they are high at the band centre. Tiles are numbered band by band from the south pole, each
 * band from longitude 0 eastward. Angles are in radians.
 */
public class AbrateTessellation {
    private final double radius;
    private final double bandHeight;
    /** Number of the first tile of each band; the last entry is the total number of tiles. */
    private final long[] firstTile;

    private AbrateTessellation(double radius, double tileSize) {
        this.radius = radius;
        int nBands = Math.max(1, (int) Math.ceil(Math.PI * radius / tileSize));
        bandHeight = Math.PI / nBands;
        firstTile = new long[nBands + 1];
        for (int band = 0; band < nBands; band++) {
            firstTile[band + 1] = firstTile[band] + tilesInBand(band);
        }
    }

    /**
     * @param radius radius of the sphere
     * @param tileSize side of a tile, in the units of radius
     */
    public static AbrateTessellation getTessellation(double radius, double tileSize) {
        return new AbrateTessellation(radius, tileSize);
    }

    private long tilesInBand(int band) {
        double lat = -Math.PI / 2 + (band + 0.5) * bandHeight;
        return Math.max(1, Math.round(2 * Math.PI * Math.cos(lat) / bandHeight));
    }

    /**
     * @return the number of the tile holding the point; latitudes are clamped to the poles and
     *         longitudes taken modulo a full turn
     */
    public long tileNumber(double lon, double lat) {
        int nBands = firstTile.length - 1;
        int band = (int) Math.floor((lat + Math.PI / 2) / bandHeight);
        band = Math.max(0, Math.min(nBands - 1, band));
        long nTiles = firstTile[band + 1] - firstTile[band];
        double turn = lon % (2 * Math.PI);
        if (turn < 0) turn += 2 * Math.PI;
        long index = Math.min(nTiles - 1, (long) Math.floor(turn / (2 * Math.PI) * nTiles));
        return firstTile[band] + index;
    }

    /**
     * @param vertex 0 to 3: south-west, south-east, north-east and north-west corner
     * @return the corner of the tile on the sphere
     */
    public LatitudinalVector tileVertex(long tileNumber, int vertex) {
        int lo = 0;
        int hi = firstTile.length - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (firstTile[mid] <= tileNumber) lo = mid;
            else hi = mid - 1;
        }
        long nTiles = firstTile[lo + 1] - firstTile[lo];
        long index = tileNumber - firstTile[lo];
        double lonStep = 2 * Math.PI / nTiles;
        double lon = (vertex == 1 || vertex == 2 ? index + 1 : index) * lonStep;
        double lat = -Math.PI / 2 + (vertex >= 2 ? lo + 1 : lo) * bandHeight;
        return new LatitudinalVector(radius, lat, lon);
    }
}
