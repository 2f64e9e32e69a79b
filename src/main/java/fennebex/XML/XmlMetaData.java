package fennebex.XML;

import java.util.List;

import nom.tam.fits.HeaderCard;

/**
 * Builder method for various fennebex products
 * 
 * Metadata varies slightly across the different types of FENNEBEX products.
 * We use the builder method to enforce this.  
 *
 */

public class XmlMetaData
{


	public final PDS4Types productType;
	public final String logicalId;
	public final String startDateTime;
	public final String stopDateTime;
	public final String fileName;
	public final String creationDateTime;
	public final long fileSize;
	public final long numRecords1;
	public final long numRecords2;
	public final int tableOffset;
	public final int lines;
	public final int samples;
	public final long headerSize;
	public final List<HeaderCard> fitsHdrCards;
	
	
	//private metaData constructor enforces use of builder mechanism to get metaData object	
	private XmlMetaData(XMetaBuilder builder){
		this.productType = builder.productType;
		this.logicalId = builder.logicalId;
		this.startDateTime =  builder.startDateTime;
		this.stopDateTime =  builder.stopDateTime;
		this.fileName = builder.fileName;
		this.creationDateTime = builder.creationDateTime;
		this.fileSize = builder.fileSize;
		this.numRecords1 = builder.numRecords1; //some products require , some optional
		this.numRecords2 = builder.numRecords2;//at present only obj has 2 tables that we require
		this.tableOffset =builder.tableOffset; //applicable in cases where ascii header has been written at beginning of product
		this.lines =builder.lines;
		this.samples= builder.samples;
		this.headerSize= builder.headerSize;
		this.fitsHdrCards=builder.fitsHdrCards;		
	}
	
	
	//Builder is public, isn't that kind of the whole point ?
	public static class XMetaBuilder {
		
			//always required
			private PDS4Types productType = PDS4Types.NAN;
			/**
			 * build() always recomputes logicalId, so this default never reaches the built object.
			 */
			private String logicalId = "";
			private String startDateTime = "";
			private String stopDateTime = "";//should be stop time of state vector used to generate image to be safe?
			private String fileName = "";
			private String creationDateTime = "";
						
			//sometimes required			
			private long fileSize = 0;
			/**
			 * Zero means "not set", and validateMeta treats 0 as missing for the counts it checks.
			 */
			private long numRecords1 = 0;			
			private long numRecords2 = 0;
			private int tableOffset = 0;
			private int lines = 0;
			private int samples = 0;
			private long headerSize = 0;
			private List<HeaderCard> fitsHdrCards = null;

			
			
			/**
			 * Takes the fields common to every product. Type-specific values are added with the
			 * add methods before build().
			 */
			public XMetaBuilder(PDS4Types productType,String sDateTime,String eDateTime,String cDate,String fileName,long fSize){
			//standard set of metadata for any product
			this.productType = productType;	
			startDateTime =sDateTime;
			stopDateTime =  eDateTime;//end time of images entering shape?
			this.fileName=fileName;
			creationDateTime=cDate;
			fileSize = fSize;
			}

		
			//methods to add other relevant product types
			public XMetaBuilder addNumRec1(long numRec1){
				numRecords1=numRec1;
				return this;
			}	
			
			public XMetaBuilder addNumRec2(long numRec2){
				numRecords2=numRec2;
				return this;
			}
			
			public XMetaBuilder addtableOffset(int offset){
				tableOffset=offset;
				return this;
			}
			
			public XMetaBuilder addLines(int lines){
				this.lines=lines;
				return this;
			}
			
			
			public XMetaBuilder addSamples(int samples){
				this.samples=samples;
				return this;
			}

			public XMetaBuilder addHeaderSize(long headerSize){
				this.headerSize=headerSize;
				return this;
			}
			
			/**
			 * The list is stored as given, not copied, so the caller and the built metadata share
			 * it.
			 */
			public XMetaBuilder addHeaderCards(List<HeaderCard> hdrCards){
				this.fitsHdrCards=hdrCards;
				return this;
			}
			
			
			//build the final metaData object
			public XmlMetaData build() {
					
				// For example, OBJ with file "a.obj" gives
				// "urn:nasa:pds:osiris-rex_higher-level:a.obj".
				logicalId= productType.baseLid()+":"+fileName;
				boolean isValid = validateMeta();

				// Invalid metadata ends the JVM with status 1 instead of throwing, so callers
				// never receive an invalid object.
				if(!isValid)
				{
					System.err.println("STOPPING WITH ERROR.");
				    System.exit(1);
				}				
				return new XmlMetaData(this);
			}
			
			private boolean validateMeta()//checks options required per product type
			{
				boolean isValid = true;
				if(logicalId.isEmpty())
				{
					System.err.println("ERROR! logicalID is empty");
					isValid=false;
				}
				switch(productType) 
				{
					case OBJ:
						// This break skips the numRecords2 check, so only the first OBJ error is
						// reported.
						if(numRecords1==0)
						{
							System.err.println("ERROR! numRecords1 is 0.");
							isValid=false;
							break;
						}
						if(productType== PDS4Types.OBJ && numRecords2==0)
						{
							System.err.println("ERROR! OBJ data products have 2 tables, so need to specify # records for 2nd table! Cannot be 0.");
							isValid=false;
						}
						break;
						
					// These three types need a non-zero line count. DTMLOCALALTWG has no case and
					// passes with defaults.
					case ANCIGLOBALALTWG:
					case ANCILOCALALTWG:							
					case DTMGLOBALALTWG:					
						if(lines==0){
							System.err.println("ERROR! Number of lines is 0!");
							isValid=false;
						}
						break;
						
					// A builder created with NAN always fails here.
					case NAN:
						System.err.println("ERROR! Product Type is NAN!");
						isValid=false;
						
				}
		
				return isValid;
			}
				
		
	}
	
	

}
