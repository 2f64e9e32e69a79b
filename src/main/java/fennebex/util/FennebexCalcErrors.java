/*
 * Looks up the uncertainty values that go with one data type in a map of per-cell float arrays.
 * Depending on the request and on the type's sigma type, the result is all NaN, all zero, or the
 * stored sigma array itself. The two fill helpers overwrite the array they are given in place and
 * return that same array.
 */
package fennebex.util;

import java.util.Map;

public class FennebexCalcErrors
{
    public static float[] errorForDataType(Map<FennebexDataType, float[]> cellData, FennebexDataType dataType, boolean forceSigmaNan)
    {
        // A data type that is absent from the map is a hard error, not an empty result.
        if (!cellData.containsKey(dataType))
        {
            throw new RuntimeException("ERROR! datatype:"+dataType.toString()+" is not contained in cellData!");
        }
        
        float[] dataVals = cellData.get(dataType);
        // This array has the same length as the data, so NaN and zero fills line up one-to-one
        // with the values. It is dropped when a stored sigma array is found.
        float[] errors = new float[dataVals.length];
        // The NaN request wins over any sigma array the map holds.
        if (forceSigmaNan) 
        {
            errors = nanErrors(errors);
            return errors;
        }
        FennebexDataType errorDataType = dataType.getSigmaType();
        switch (errorDataType)
        {
            // A sigma type of NA means the type carries no uncertainty, so every error is zero.
            case NA:
                errors = zeroErrors(errors);
                break;
            default:
                if (cellData.containsKey(errorDataType))
                {
                    System.out.println("Getting errors for:"+dataType.toString()+" from "+errorDataType.toString());
                    // This is the map's own array, so writes to the result change cellData. Its
                    // length is not checked against dataVals.
                    errors = cellData.get(errorDataType);                    
                } else {
                    System.out.println("dataType:"+dataType.toString()+" errors:"+errorDataType.toString()+" was not in cellData. Setting errors to zero.");
                    errors = zeroErrors(errors);
                }
        }
        return errors;
    }
    
    public static float[] nanErrors(float[] errors)
    {
        for (int ii = 0; ii < errors.length; ++ii) errors[ii] = Float.NaN;
        return errors;
    }
    
    public static float[] zeroErrors(float[] errors)
    {
        for (int ii = 0; ii < errors.length; ++ii) errors[ii] = 0.0f;
        return errors;
    }
}
