/*
 * Offers a static report entry taking a name, phased haplotypes and an error profile.
 */
package edu.columbia.ee.gisl.dsmc.analysis;

public class HtmlErrorReport {
    
    public static void generateReport(String name,
            int[][][] phased, ErrorProfile errors) {
        
        
    }
}
