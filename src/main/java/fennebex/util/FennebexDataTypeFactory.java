/*
 * Turns strings into FennebexDataType constants by scanning values() in declaration order. Each
 * method compares the string with a different attribute of the constant, and the first match wins.
 * When nothing matches, fromAnciColName returns null and the other methods return NA.
 */
package fennebex.util;

public class FennebexDataTypeFactory 
{
    public static FennebexDataType fromHeaderValNonCase(String headerValue)
    {
        // The input is lowercased once here and each header value is lowercased at compare time,
        // so "Foo" matches "FOO".
        headerValue = headerValue.toLowerCase();
        for (FennebexDataType prodType : FennebexDataType.values())
        {
            if (prodType.getHeaderValue().toLowerCase().equals(headerValue)) return prodType;
        }
        return FennebexDataType.NA;
    }
    
    public static FennebexDataType fromAnciColName(String colName)
    {
        for (FennebexDataType prodType : FennebexDataType.values())
        {
            if (prodType.getAnciColName().equals(colName)) return prodType;
        }
        // This returns null rather than NA, so callers must check for null.
        return null;
    }
    
    public static FennebexDataType fromString(String value)
    {
        for (FennebexDataType product : FennebexDataType.values())
        {
            // The match is exact and case-sensitive against the constant's toString.
            if (product.toString().equals(value)) return product;
        }
        return FennebexDataType.NA;
    }
    
    public static FennebexDataType fromFileFrag(String fileFrag)
    {
        for (FennebexDataType prodType : FennebexDataType.values())
        {
            if (prodType.getFileFrag().equals(fileFrag)) return prodType;
        }
        return FennebexDataType.NA;
    }
    
    public static FennebexDataType fromHeaderValue(String headerValue)
    {
        for (FennebexDataType prodType : FennebexDataType.values())
        {
            // This is the case-sensitive form of fromHeaderValNonCase.
            if (prodType.getHeaderValue().equals(headerValue)) return prodType;
        }
        return FennebexDataType.NA;
    } 
}
