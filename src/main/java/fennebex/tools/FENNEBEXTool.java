/*
 * Contract for tools that supply a short and a full description.
 */
package fennebex.tools;

public interface FENNEBEXTool {
    
    String shortDescription();
    
    String fullDescription();

}
