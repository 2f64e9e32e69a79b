/*
 * Turns '#'-separated edit lines into mutators and applies them to a nom.tam FITS header. Each
 * mutator carries an operation type, a keyword to look for and a prepared header card. A parse
 * method builds one mutator from one line, whose first field names the operation and is not read
 * here. doOperation then sends the mutator by type to the matching card method. Each card method
 * walks the header with its cursor, acts on the first card whose key equals cardToMatch, prints
 * its progress and reports whether it made the edit.
 */
package fennebex.Fits;

import fennebex.util.StringUtil;

import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;
import nom.tam.util.Cursor;

public class HdrCardMutator {
    /**
     * Selects which card method doOperation runs.
     */
    private MutateType mutateType;
    /**
     * Card holding the new keyword, value and comment. It is null for DELETE, may hold the
     * keep_old_value marker for CHANGE, and for STR2NUM only its comment is used.
     */
    private HeaderCard mutatedHdrCard;
    /**
     * Keyword searched for in the header; for ADD it is the anchor the new card goes after, and
     * null there means append without searching.
     */
    private String cardToMatch;
    
    public static enum MutateType {
    	ADD, DELETE, MODIFY, CHANGE, STR2NUM
    }
    
    /**
     * False when the mutated card was built from a number, which tells modifyCard to parse the
     * card's value text back into a double.
     */
    private boolean valString = true;
    
    public HdrCardMutator(MutateType mutateType, String cmatch, 
    						HeaderCard mutatedHdrCard, boolean valString) {
    	this.mutateType = mutateType;
    	this.cardToMatch = cmatch;
    	this.mutatedHdrCard = mutatedHdrCard;
    	this.valString = valString;
    }
    
    public HdrCardMutator(MutateType mutateType, String cmatch, 
									HeaderCard mutatedHdrCard) {
    	// Defaults to a string-valued card.
    	this(mutateType, cmatch, mutatedHdrCard, true);
    }
    
    
  //----- getters
	/**
	 * @return the mutateType
	 */
	public MutateType getMutateType() {
		return mutateType;
	}


	/**
	 * @return the mutatedHdrCard
	 */
	public HeaderCard getMutatedCard() {
		return mutatedHdrCard;
	}


	/**
	 * @return the cardToMatch
	 */
	public String getCardToMatch() {
		return cardToMatch;
	}
	
	public boolean isDeleter() {
		if (mutateType.equals(MutateType.DELETE)) {
			return true;
		}
		return false;
	}
	
	public boolean isAdder() {
		if (mutateType.equals(MutateType.ADD)) {
			return true;
		}
		return false;
	}
	
	public boolean isModifyer() {
		if (mutateType.equals(MutateType.MODIFY)) {
			return true;
		}
		return false;
	}
	
	public boolean isChanger() {
		if (mutateType.equals(MutateType.CHANGE)) {
			return true;
		}
		return false;
	}

	public boolean valIsString() {
		return valString;
	}
	
    //----- methods operating on Headers
	public static void doOperation(Header header, HdrCardMutator mutator) 
													throws HeaderCardException { 
		// A keyword that is not found gives a printed warning instead of an exception, so one bad
		// instruction does not stop later ones; addCard's result is not checked because it always
		// returns true.
		MutateType thisType = mutator.getMutateType();
		boolean opDone = false;
		
		switch (thisType) {
			case ADD:
				addCard(header, mutator);
				break;
				
			case DELETE:
				opDone = deleteCard(header, mutator);
				if (opDone == false) {
					System.out.println("Warning! Could not find keyword to delete:" + 
												mutator.cardToMatch);
				}
				break;
				
			case MODIFY:
				opDone = modifyCard(header, mutator);
				if (opDone == false) {
					System.out.println("Warning! Could not find keyword to modify:" + 
							mutator.cardToMatch);
				}
				break;
				
			case CHANGE:
				opDone = changeCard(header, mutator);
				if (opDone == false) {
					System.out.println("Warning! Could not find keyword to change:" + 
							mutator.cardToMatch);
				}
				break;
				
			case STR2NUM:
				opDone = card2Num(header, mutator);
				if (opDone == false) {
					System.out.println("Warning! Could not change value to number:" + 
							mutator.cardToMatch);
				}
				
				break;
				
			default:
				break;
		}
	}
    
    //----- methods for parsing the mutate string
    /**
     * Statements for adding keywords
	 * @throws HeaderCardException 
     */
    public static HdrCardMutator parseAdd(String lineToParse) throws HeaderCardException {
    	// Fields are add#anchor#keyword#value#type with an optional sixth comment field; e.g.
    	// "add#DATE#ORIGIN#lab#string" gives a string card ORIGIN=lab placed after DATE. The
    	// comment is read only when there are exactly six fields, so a seventh field drops it.
    	String[] parsedRow = lineToParse.split("#");
    	
    	if  (parsedRow.length < 5) {
    		String errMesg = "ERROR! for line:" + lineToParse +  
    							"\nShould have at least 5 arguments for " + 
    										"adding keyword:\n" + 
    										"add, <at Keyword>, <new Keyword>," + 
    													" <new value>, <value type>\n";
    		throw new RuntimeException(errMesg); 
    	}
    	
    	String atKey = parsedRow[1];
    	String newKeyword = parsedRow[2];
    	String newValue = parsedRow[3];
    	String valueType = parsedRow[4];
    	String comment = null;
    	
    	if (parsedRow.length == 6) {
    		comment = parsedRow[5];
    	}
    	
    	HeaderCard mutatedCard = null;
    	boolean isString = true;
    	
    	// The type field is matched by substring, and the "number" test runs first, so any text
    	// containing "number" gives a numeric card.
    	if (valueType.contains("number")) {
    		double valD = StringUtil.parseSafeD(newValue);
     		mutatedCard = new HeaderCard(newKeyword, valD, comment);
     		isString = false;
    	} else if (valueType.contains("string")) {
    		mutatedCard = new HeaderCard(newKeyword, newValue, comment);
    	} else {
    		String errMesg = "ERROR! Value type:" + valueType +
    						 " is not 'number' or 'string'";
    		throw new RuntimeException(errMesg); 
    	}
    	
    	return new HdrCardMutator(MutateType.ADD, atKey, mutatedCard, isString);
    }
    
    
    /**
     * statement for changin name of card or the entire card
     * @param lineToParse
     * @throws HeaderCardException 
     */
    public static HdrCardMutator parseChange(String lineToParse) throws HeaderCardException {
    	// With three fields only the keyword is renamed, which the keep_old_value marker signals
    	// to changeCard. With five or six fields the card also gets a new value and type, and
    	// exactly four fields is rejected.
    	String[] parsedRow = lineToParse.split("#");
    	
    	if  (parsedRow.length < 3) {
    		String errMesg = "ERROR for line:" + lineToParse  + 
    								"\nShould have at least 3 arguments for " + 
    									"changing keyword:\n" + 
    										"change, <old keyword>, <new keyword>\n";
    		throw new RuntimeException(errMesg); 
    	}
    	
    	String oldKey = parsedRow[1];
    	String newKey = parsedRow[2];
    	HeaderCard mutatedCard = null;
    	boolean isString = true;
    	
    	if (parsedRow.length == 3) {
    		// e.g. "change#OBJECT#TARGET" splits into three fields and yields a TARGET card
    		// carrying the marker.
    		mutatedCard = new HeaderCard(newKey, "keep_old_value", null);
    	}
    	
    	if (parsedRow.length >= 5) {
    		String comment = null;
    		
    		if (parsedRow.length == 6) {
    			comment = parsedRow[5];
    		}
        	
        	String newValue = parsedRow[3];
        	String valueType = parsedRow[4];
    	   	
        	if (valueType.contains("number")) {
        		double valD = StringUtil.parseSafeD(newValue);
        		mutatedCard = new HeaderCard(newKey, valD, comment);
         		isString = false;
        	} else if (valueType.contains("string")) {
        		mutatedCard = new HeaderCard(newKey, newValue, comment);
        	} else {
        		String errMesg = "ERROR! Value type:" + valueType +
        									" is not 'number' or 'string'";
        		throw new RuntimeException(errMesg); 
        	}
    	}
    	
    	if (parsedRow.length == 4) {
    		String errMesg = "ERROR for line:" + lineToParse  +  
            				"\nShould have at least 5 arguments if changing " +
            							"keyword and value:\n" +
            						"change, <old keyword>, <new keyword>, " + 
            							"<value>, <valueType>\n";
    		throw new RuntimeException(errMesg); 
    	}
    	
    	return new HdrCardMutator(MutateType.CHANGE, oldKey, mutatedCard, isString);
    }
    
    
    public static HdrCardMutator parseDelete(String lineToParse) {
    	// Java's split drops trailing empty fields, so "delete#KEY#" still counts as two fields.
    	String[] parsedRow = lineToParse.split("#");
    	
    	if (parsedRow.length != 2) {
    		String errMesg = "ERROR for line:" + lineToParse +  
    								"\nShould only have 2 arguments for " + 
    									"deleting keyword:\n" + 
    										"delete, <keyword>\n";
    		throw new RuntimeException(errMesg); 
    	}
    	
    	// No card is needed because deleteCard reads only the keyword.
    	return new HdrCardMutator(MutateType.DELETE, parsedRow[1], null, false);
    }
    
    
    /**
     * Change value of keyword, value type can change; the comment is kept
     * unless a new one is given
     * @param lineToParse
     * @throws HeaderCardException
     */
    public static HdrCardMutator parseModify(String lineToParse) throws HeaderCardException {
    	// e.g. "modify#EXPTIME#12.5#number" yields a numeric card; with no fifth field the comment
    	// stays null, so modifyCard keeps the header's existing comment.
    	String[] parsedRow = lineToParse.split("#");
    	
    	if (parsedRow.length < 4) {
    		String errMesg = "ERROR for line:" + lineToParse +  
    								"\nShould have at least 4 arguments for " + 
    									"modifying keyword:\n" + 
    										"modify, <keyword>, " + 
    											"<value>, <value type>\n";
    		throw new RuntimeException(errMesg);
    	}
    	
    	String keyword = parsedRow[1];
    	String newValue = parsedRow[2];
    	String valueType = parsedRow[3];
    	String comment = null;
    	
    	// The layout is keyword, value, type, then an optional comment.
    	if  (parsedRow.length > 4) {
    		comment = parsedRow[4];
    	}
    	
    	HeaderCard mutatedCard = null;
    	boolean isString = true;
    	
    	if (valueType.contains("number")) {
    		double valD = StringUtil.parseSafeD(newValue);
     		mutatedCard = new HeaderCard(keyword, valD, comment);
     		isString = false;
    	} else if (valueType.contains("string")) {
    		mutatedCard = new HeaderCard(keyword, newValue, comment);
    	} else {
    		String errMesg = "ERROR! Value type:" + valueType +
    									 " is not 'number' or 'string'";
    		throw new RuntimeException(errMesg); 
    	}
    	
    	return new HdrCardMutator(MutateType.MODIFY, keyword, mutatedCard, isString);
    }
    
    
    public static HdrCardMutator parseString2num(String lineToParse) throws HeaderCardException {
    	String[] parsedRow = lineToParse.split("#");
    	
    	if (parsedRow.length < 2) {
    		String errMesg = "ERROR for line:" + lineToParse +  
    								"\nShould have at least 2 arguments for " + 
    									"string2num:\n" +
    										"string2num, <keyword>\n";
    		throw new RuntimeException(errMesg);
    	}
    	
    	String keyword = parsedRow[1];
    	String comment = null;
    	
    	if  (parsedRow.length == 3) {
    		comment = parsedRow[2];
    	}
    	
    	HeaderCard mutatedCard = null;
    	boolean isString = true;
    	String value = "";
    	
    	// The empty string value only fills the card; card2Num takes the keyword from the mutator
    	// and only the comment from this card.
    	mutatedCard = new HeaderCard(keyword, value, comment);
    	
    	return new HdrCardMutator(MutateType.STR2NUM, keyword, mutatedCard, isString);
    }
    
    
    
    //----- methods for mutator
    /**
     * Implementation of add card call in HdrCardMutator class
     */
    public static boolean addCard(Header header, HdrCardMutator mutator) {
    	boolean opDone = false;
		// With a null anchor the card goes straight to the header without a search.
		if (mutator.getCardToMatch() == null) {
			header.addLine(mutator.getMutatedCard());
		} else {
			String key = mutator.getCardToMatch();
			Cursor<String, HeaderCard> iterator = header.iterator();
			boolean addedCard = false;
			
			// The loop stops at the first matching key, so a keyword that occurs several times
			// gets only one new card.
			while (iterator.hasNext() && addedCard == false) {
				HeaderCard origCard = iterator.next();
				
				if (origCard.getKey().equals(key)) {
					// Adding through the cursor after next() places the new card just after the
					// matched one.
					iterator.add(mutator.getMutatedCard());
					addedCard = true;
					System.out.println("Added keyword:" + 
												mutator.getMutatedCard().getKey());
				}
			}
			
			if (addedCard == false) {
				System.out.println("Could not find fits keyword:" + mutator.getCardToMatch());
				System.out.println("Add new keyword:" + mutator.getMutatedCard().getKey() + 
								   " to end of fits header");
				// The cursor has run past the last card by now, so this add puts the card at the
				// end of the header.
				iterator.add(mutator.getMutatedCard());
			}
		}
		
		opDone = true;
		return opDone;
    }
    
    
    public static boolean card2Num(Header header, HdrCardMutator mutator) throws HeaderCardException { 
    	String key = mutator.getCardToMatch();
		Cursor<String, HeaderCard> iterator = header.iterator();
		boolean opDone = false;
		
		while (iterator.hasNext() && opDone == false) {
			HeaderCard origCard = iterator.next();
			
			if (origCard.getKey().equals(key)) {
				String origVal = origCard.getValue();
				// A match counts as done even when its value is already non-string and nothing
				// changes, so such a card returns true without a message.
				opDone = true;
			
				if (origCard.isStringValue()) {
					double valD = StringUtil.parseSafeD(origVal);
					
					// A NaN result means the text is not a number, e.g. "abc". The card is left as
					// it is and false is returned so that doOperation prints its warning.
					if (Double.isNaN(valD)) {
						System.out.printf("Warning: Cannot change value:%s to a number!\n", 
															origVal);
						System.out.println("leaving value as-is for keyword:" + origCard.getKey());
						opDone = false;
					} else {
						String comment = mutator.getMutatedCard().getComment();
						
						if (comment == null) {
							comment = origCard.getComment();
						}
						
				 		// addValue replaces the existing card with that key; the comment falls
				 		// back to the card's own when the instruction gave none.
				 		header.addValue(key, valD, comment);
				 		System.out.println("changed value of " + key + " to a number");
					}
				}
			} 
		}
		
		return opDone;
    }
    
    
    
    public static boolean changeCard(Header header, HdrCardMutator mutator) 
    													throws HeaderCardException {
    	String key = mutator.getCardToMatch();
		Cursor<String, HeaderCard> iterator = header.iterator();
		boolean opDone = false;
		
		while (iterator.hasNext() && opDone == false) {
			HeaderCard origCard = iterator.next();
			
			if (origCard.getKey().equals(key)) {
				HeaderCard mutatedCard = mutator.getMutatedCard();
				
				// The marker means the old value is kept under the new key. The value is rebuilt
				// according to its kind because origCard hands it back only as text.
				if (mutatedCard.getValue().equals("keep_old_value")) {
					String origVal = origCard.getValue();
					if (origCard.isStringValue() == false && 
							("T".equals(origVal) || "F".equals(origVal))) {
						// A logical old value stays logical under the new key.
						mutatedCard = new HeaderCard(mutatedCard.getKey(), 
								"T".equals(origVal), origCard.getComment());
					} else if (origCard.isStringValue() == false) {
						// Other non-string values are carried over as doubles, so an integer such
						// as 512 comes back as 512.0.
						double valD = StringUtil.parseSafeD(origCard.getValue());
						mutatedCard = new HeaderCard(mutatedCard.getKey(), valD, 
														origCard.getComment());
					} else {
						mutatedCard = new HeaderCard(mutatedCard.getKey(), 
								origCard.getValue(), origCard.getComment());
					}
				}
				
				// The new card goes in through the cursor just after the old one before the old
				// key is deleted, so it takes the old card's place rather than going to the end.
				iterator.add(mutatedCard);
				header.deleteKey(key);
				System.out.println("changed keyword:" + key + " to " + mutatedCard.getKey());
				opDone = true;
			} 
		}
		
		return opDone;
    }
    
    
    public static boolean deleteCard(Header header, HdrCardMutator mutator) {
    	boolean opDone = false;
    	Cursor<String, HeaderCard> iterator = header.iterator();
    	String key = mutator.getCardToMatch();
		
		while (iterator.hasNext() && opDone == false) {
			HeaderCard origCard = iterator.next();
			
			if (origCard.getKey().equals(key)) {
				// The delete goes through the header by key rather than through the cursor, and
				// setting opDone ends the loop.
				header.deleteKey(mutator.getCardToMatch());
				System.out.println("Deleted keyword:" + mutator.getCardToMatch());
				opDone = true;
			}
		}
		
		return opDone;
    }
    
    
    public static boolean modifyCard(Header header, HdrCardMutator mutator) 
    												throws HeaderCardException {
    	String key = mutator.getCardToMatch();
		Cursor<String, HeaderCard> iterator = header.iterator();
		boolean opDone = false;
		
		while (iterator.hasNext() && opDone == false) {
			HeaderCard origCard = iterator.next();
			
			if (origCard.getKey().equals(key)) {
				String comment = mutator.getMutatedCard().getComment();
				
				if (comment == null) {
					comment = origCard.getComment();
				}
				
				// When the instruction gave a number, the double is read back from the prepared
				// card's value text before it is stored.
				if (mutator.valIsString() == false) {
					double valD = StringUtil.parseSafeD(mutator.getMutatedCard().getValue());
			 		// addValue overwrites the card in place; e.g. EXPTIME=10 becomes 12.5 and
			 		// keeps its old comment unless the instruction gave one.
			 		header.addValue(key, valD, comment);
				} else {
					header.addValue(key, mutator.getMutatedCard().getValue(), comment);
				}
				
				System.out.println("Modified keyword:" + key);
				opDone = true;
			} 
		}
		
		return opDone;
    }
    
}
