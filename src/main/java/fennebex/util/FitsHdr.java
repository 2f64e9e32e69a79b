package fennebex.util;

import fennebex.Fits.HeaderTag;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

/**
 * The keyword values of a FENNEBEX FITS header. A FitsHdrBuilder collects cards (copied from an
 * existing FITS header, read from a keyword config file, or set one by one) and build() freezes
 * them. Keywords never set give their HeaderTag default ('unknown', 'N/A' or -999).
 */
public class FitsHdr {

	private final Map<String, HeaderCard> cards;
	/** Ground sample distance as held in the header. */
	public final FitsValCom gsd;

	protected FitsHdr(FitsHdrBuilder builder) {
		this.cards = new LinkedHashMap<>(builder.cards);
		this.gsd = new FitsValCom(cards.get(HeaderTag.GSD.toString()), HeaderTag.GSD);
	}

	/**
	 * A keyword value as held in the header (the tag's default when it is not set).
	 */
	public static class FitsValCom {
		private final String value;

		FitsValCom(HeaderCard card, HeaderTag tag) {
			this.value = card != null ? card.getValue() : String.valueOf(tag.defValue());
		}

		public String getV() {
			return value;
		}
	}

	/**
	 * @return the card set for this tag, or a card with the tag's default value and comment
	 */
	public HeaderCard getHeaderCard(HeaderTag tag) throws HeaderCardException {
		HeaderCard card = cards.get(tag.toString());
		if (card != null) return card;
		return makeCard(tag.toString(), tag.defValue(), tag.comment());
	}

	/**
	 * Like getHeaderCard, but a value that reads as a number is written as a double.
	 */
	public HeaderCard getHeaderCardD(HeaderTag tag) throws HeaderCardException {
		HeaderCard card = getHeaderCard(tag);
		double value = StringUtil.parseSafeD(card.getValue());
		if (card.isStringValue() && !Double.isNaN(value)) {
			return new HeaderCard(card.getKey(), value, card.getComment());
		}
		return card;
	}

	/**
	 * @return the card with this keyword in the header, or null
	 */
	public static HeaderCard getHeaderCard(Header header, String keyword) {
		return header.findCard(keyword);
	}

	static HeaderCard makeCard(String key, Object value, String comment) throws HeaderCardException {
		if (value instanceof Number) {
			return new HeaderCard(key, ((Number) value).doubleValue(), comment);
		}
		return new HeaderCard(key, String.valueOf(value), comment);
	}

	public static FitsHdrBuilder getBuilder() {
		return new FitsHdrBuilder();
	}

	/**
	 * A builder holding every keyword card of the primary header of the FITS file. Exits with status
	 * 1 when the file cannot be read.
	 */
	public static FitsHdrBuilder copyFitsHeader(File fitsFile) {
		return addToFitsHeader(fitsFile, new FitsHdrBuilder());
	}

	public static FitsHdrBuilder copyFitsHeader(Map<String, HeaderCard> map) {
		return addToFitsHeader(map, new FitsHdrBuilder());
	}

	/**
	 * Adds the keyword cards of the primary header of the FITS file to the builder; cards already
	 * in the builder with the same keyword are replaced.
	 */
	public static <B extends FitsHdrBuilder> B addToFitsHeader(File fitsFile, B builder) {
		try {
			addToFitsHeader(FitsUtil.getFitsHeaderAsMap(fitsFile.getPath()), builder);
		} catch (FitsException | IOException e) {
			e.printStackTrace();
			System.out.println("ERROR! Could not read fits header from:" + fitsFile.getAbsolutePath());
			System.exit(1);
		}
		return builder;
	}

	public static <B extends FitsHdrBuilder> B addToFitsHeader(Map<String, HeaderCard> map, B builder) {
		for (HeaderCard card : map.values()) {
			builder.setbyHeaderCard(card);
		}
		return builder;
	}

	/**
	 * Applies a keyword config file to the builder. Each line is KEYWORD#value or
	 * KEYWORD#value#comment; blank lines, lines starting with '#' and keywords that are not FENNEBEX
	 * header tags are skipped. Values of numeric keywords are stored as numbers.
	 */
	public static <B extends FitsHdrBuilder> B configHdrBuilder(String configFile, B builder) throws IOException {
		List<String> lines = FileUtil.getFileLinesAsStringList(configFile);
		for (String line : lines) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] keyValCom = line.split("#");
			String key = keyValCom[0].trim().toUpperCase();
			HeaderTag tag = null;
			for (HeaderTag thisTag : HeaderTag.values()) {
				if (thisTag.toString().equals(key)) tag = thisTag;
			}
			if (tag == null || tag == HeaderTag.NOMATCH || keyValCom.length < 2) {
				System.out.println("Warning! Skipping fits config line:" + line);
				continue;
			}
			String value = keyValCom[1].trim();
			String comment = keyValCom.length > 2 ? keyValCom[2].trim() : null;
			if (comment == null) {
				HeaderCard old = builder.getCard(tag);
				comment = old != null && old.getComment() != null ? old.getComment() : tag.comment();
			}
			double valD = StringUtil.parseSafeD(value);
			if (tag.defValue() instanceof Number && !Double.isNaN(valD)) {
				builder.setVCbyHeaderTag(tag, valD, comment);
			} else {
				builder.setVCbyHeaderTag(tag, value, comment);
			}
		}
		return builder;
	}

	/**
	 * A new builder filled from a keyword config file. A config file that cannot be read is reported
	 * as a HeaderCardException.
	 */
	public static FitsHdrBuilder initHdrBuilder(String configFile) throws HeaderCardException {
		try {
			return configHdrBuilder(configFile, new FitsHdrBuilder());
		} catch (IOException e) {
			throw new HeaderCardException("Could not read fits config file:" + configFile + ": " + e.getMessage());
		}
	}

	public static class FitsHdrBuilder {
		private final Map<String, HeaderCard> cards = new LinkedHashMap<>();

		public FitsHdrBuilder() {
		}

		public FitsHdr build() {
			return new FitsHdr(this);
		}

		/**
		 * @return the card with this keyword, or null when it has not been set
		 */
		public HeaderCard getCard(String keyword) {
			return cards.get(keyword);
		}

		public HeaderCard getCard(HeaderTag tag) {
			return cards.get(tag.toString());
		}

		public boolean containsKey(String keyword) {
			return cards.containsKey(keyword);
		}

		/**
		 * Keeps the card under its keyword. Cards without a value (COMMENT, HISTORY, blank) are
		 * ignored.
		 */
		public FitsHdrBuilder setbyHeaderCard(HeaderCard card) {
			if (card.getKey() != null && card.isKeyValuePair()) {
				cards.put(card.getKey(), card);
			}
			return this;
		}

		public FitsHdrBuilder setVbyHeaderTag(HeaderTag tag, String value) {
			return setVCbyHeaderTag(tag, value, currentComment(tag));
		}

		public FitsHdrBuilder setVbyHeaderTag(HeaderTag tag, double value) {
			return setVCbyHeaderTag(tag, value, currentComment(tag));
		}

		public FitsHdrBuilder setVCbyHeaderTag(HeaderTag tag, String value, String comment) {
			return put(tag, value, comment);
		}

		public FitsHdrBuilder setVCbyHeaderTag(HeaderTag tag, double value, String comment) {
			return put(tag, value, comment);
		}

		/**
		 * Sets only the comment; the value stays (or is the tag's default).
		 */
		public FitsHdrBuilder setCbyHeaderTag(HeaderTag tag, String comment) {
			HeaderCard card = getCard(tag);
			if (card == null) return put(tag, tag.defValue(), comment);
			try {
				card = card.copy();
			} catch (HeaderCardException e) {
				throw new IllegalArgumentException("Cannot copy " + tag, e);
			}
			card.setComment(comment);
			return setbyHeaderCard(card);
		}

		/**
		 * Sets DATEPRD to the current UTC time.
		 */
		public FitsHdrBuilder setDateprod() {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return setVbyHeaderTag(HeaderTag.DATEPRD, dateFormat.format(new Date()));
		}

		/**
		 * Sets GSD (in mm) and GSDI, the GSD rounded to a whole mm.
		 */
		public FitsHdrBuilder setGSD(double gsd) {
			setVCbyHeaderTag(HeaderTag.GSD, gsd, HeaderTag.GSD.comment());
			return setVCbyHeaderTag(HeaderTag.GSDI, Math.round(gsd), HeaderTag.GSDI.comment().replace("[unk]", "[mm]"));
		}

		/**
		 * A global product spans the whole body: the longitude and latitude ranges default to 0 to
		 * 360 and -90 to 90 and the center to 0,0 when they have not been set.
		 */
		public static FitsHdrBuilder checkGlobalLatLon(FitsHdrBuilder builder) {
			builder.setIfUnset(HeaderTag.MINLON, 0.0);
			builder.setIfUnset(HeaderTag.MAXLON, 360.0);
			builder.setIfUnset(HeaderTag.MINLAT, -90.0);
			builder.setIfUnset(HeaderTag.MAXLAT, 90.0);
			builder.setIfUnset(HeaderTag.CLON, 0.0);
			builder.setIfUnset(HeaderTag.CLAT, 0.0);
			return builder;
		}

		/**
		 * A local product needs its center: when CLAT/CLON have not been set they are worked out
		 * from the center vector CNTR_V_X/Y/Z, if that is known.
		 */
		public static FitsHdrBuilder checkLocalLatLon(FitsHdrBuilder builder) {
			if (builder.isSet(HeaderTag.CLAT) && builder.isSet(HeaderTag.CLON)) return builder;
			double[] v = new double[3];
			HeaderTag[] vTags = {HeaderTag.CNTR_V_X, HeaderTag.CNTR_V_Y, HeaderTag.CNTR_V_Z};
			for (int i = 0; i < 3; i++) {
				if (!builder.isSet(vTags[i])) {
					System.out.println("WARNING! local product has no CLAT/CLON and no center vector!");
					return builder;
				}
				v[i] = StringUtil.parseSafeD(builder.getCard(vTags[i]).getValue());
			}
			LatLon llr = MathUtil.reclat(v).toDegrees();
			builder.setVbyHeaderTag(HeaderTag.CLAT, llr.lat);
			builder.setVbyHeaderTag(HeaderTag.CLON, llr.lon);
			return builder;
		}

		private boolean isSet(HeaderTag tag) {
			HeaderCard card = getCard(tag);
			if (card == null) return false;
			double value = StringUtil.parseSafeD(card.getValue());
			return !Double.isNaN(value) && value != -999.0;
		}

		private void setIfUnset(HeaderTag tag, double value) {
			if (!isSet(tag)) setVbyHeaderTag(tag, value);
		}

		private String currentComment(HeaderTag tag) {
			HeaderCard card = getCard(tag);
			return card != null ? card.getComment() : tag.comment();
		}

		private FitsHdrBuilder put(HeaderTag tag, Object value, String comment) {
			try {
				cards.put(tag.toString(), makeCard(tag.toString(), value, comment));
			} catch (HeaderCardException e) {
				throw new IllegalArgumentException("Cannot set " + tag + " to " + value, e);
			}
			return this;
		}
	}
}
