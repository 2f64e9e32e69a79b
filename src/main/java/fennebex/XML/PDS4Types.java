/*
 * Defines the product types, each overriding baseLid to return the prefix for its logical
 * identifiers. Every type except NAN returns the same prefix.
 */
package fennebex.XML;

public enum PDS4Types {
	ANCIGLOBALALTWG {
		//TODO what to call the lid?
		public String baseLid() {
			String lid = "urn:nasa:pds:osiris-rex_higher-level";
			return lid;
		}
	},
	OBJ {
		public String baseLid() {
			String lid = "urn:nasa:pds:osiris-rex_higher-level";
			return lid;
		}
	},
	ANCILOCALALTWG {
		public String baseLid() {
			String lid = "urn:nasa:pds:osiris-rex_higher-level";
			return lid;
		}		
	},
	DTMGLOBALALTWG {
		public String baseLid() {
			String lid = "urn:nasa:pds:osiris-rex_higher-level";
			return lid;
		}		
	},
	DTMLOCALALTWG {
		public String baseLid() {
			String lid = "urn:nasa:pds:osiris-rex_higher-level";
			return lid;
		}
		
	},
	/**
	 * NAN returns an error message in place of a prefix, so appending a file name to it yields a
	 * message, not an identifier.
	 */
	NAN {
		public String baseLid() {
			String lid = "NAN is Not a valid product type!";
			return lid;
		}
		
	};

	public abstract String baseLid();	


}
