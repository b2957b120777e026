/*
 * Records one error as a genotype index with start and end sites, held without accessors.
 */
package edu.columbia.ee.gisl.dsmc.analysis;

public class Interval {
    private int genotype;
    private int start;
    private int end;
    
    public Interval(int genotype, int start, int end) {
        this.genotype = genotype;
        this.start = start;
        this.end = end;
    }
}
