package fennebex.Fits;

/**
 * Layouts of FENNEBEX FITS headers: ancillary tables (global or local, FENNEBEX or GENERIC
 * template, facet relation) and DTM cubes (global or local).
 */
public enum FitsHeaderType {
	ANCIGLOBALALTWG,
	ANCILOCALALTWG,
	ANCIGLOBALGENERIC,
	ANCILOCALGENERIC,
	ANCIG_FACETRELATION_FENNEBEX,
	DTMGLOBALALTWG,
	DTMLOCALALTWG;

	public boolean isGlobal() {
		return this == ANCIGLOBALALTWG || this == ANCIGLOBALGENERIC || this == ANCIG_FACETRELATION_FENNEBEX
				|| this == DTMGLOBALALTWG;
	}
}
