package edu.columbia.ee.gisl.dsmc;

import java.util.Comparator;

/**
 * Basic representation of the genotype or inferred genotype (hidden)
 * of a single Non-SNP marker in a subject.
 * 
 */
public class CNV implements Comparable<CNV> {

	// Index
	private int index; // This is a Genotype index; it doesn't index uniquely

	// Counts of allele values
	private int[] values;
	
	// Counts of values for different hidden "alleles"
	private int[] NumCopies;

	// Number of solutions
	private int SolNum;
	
	// Uncertainty of haplotype code of gens  
	private int uncertainty;
	
	// Hash code
	private int hash;
	
	// Solutions for this Cnv
	private int[][] SolutionsThisCnv;
	
	
	/**
	 * Sorts CNVs naturally by index.
	 */
	public int compareTo(CNV cnv) {
		// Indices are ints, so comparing as doubles gives the same order as an int compare.
		return Double.compare(this.index, cnv.index);
	}

	/**
	 * Sorts CNVs by number of solutions ascending.
	 */
	public static class SolutionComparator implements Comparator<CNV> {
		public int compare(CNV g1, CNV g2) {
			return Double.compare(g1.SolNum, g2.SolNum);
		}
	}
	
	
	/**
	 * Constructs a genotype from indexed counts of allele values.
	 * 
	 * Note that values passed in are not copied.
	 */
	public CNV(int Inindex, int[] InValues, int[] InNumCopies) {
	
		this.index = Inindex;
		this.values = InValues;
		this.NumCopies = InNumCopies;
		
		// Compute phase uncertainty
		UncertaintyCalculator();

	}
	
	// Function that calculates the number of the different CNV phases
	private void UncertaintyCalculator(){
	
		this.uncertainty = 1;
		
		// NumCopies must be at least as long as values, or this throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < this.values.length; i++) {
			// Only ambiguous splits double the count: copy number 2 with value 1, or copy number 3
			// with value 1 or 2. E.g. copies {2,3} with values {1,2} give 4.
			switch (this.NumCopies[i]) {
				case 2:
					if (this.values[i] == 1) this.uncertainty *= 2;
					break;
				case 3:
					if (this.values[i] == 2 || this.values[i] == 1) this.uncertainty *= 2;
			}
		}
		
		
	}
	
	public int getUncertainty() {
			return this.uncertainty;
	}
	
	/**
	 * Returns the allele values.
	 * 
	 * Do not change this data.
	 */
	public int[] getValues() {
		return values;
	}
	 
	/**
	 * Returns the number of copies.
	 * 
	 * Do not change this data.
	 */
	public int[] getCopies() {
		return NumCopies;
	}
	
	/**
	 * Returns the genotype index.
	 */
	public int getIndex() {
		return index;
	}
	
	public void SetSolutionNum(int howManySols) {
		this.SolNum = howManySols;
	}
	
	
	@Override
    public int hashCode() {
		int valHash = 0, NumCopiesHash = 0;
		int i;
		
		
		for (i = 0; i < values.length; i++) {
			// Shifting by position makes identical counts at different markers hash differently;
			// equal arrays always give equal hashes, matching equals.
			valHash += values[i] << i;
			NumCopiesHash += NumCopies[i] << i;
		}
		
        int result = 31 * valHash + NumCopiesHash;
        
        return result;
    }
	
	/**
	 * Equality of allele values and numbers of copies; the index is not
	 * compared.
	 */
	@Override
    public boolean equals(Object o) {
    	
    if (this == o) return true;
    
    if (o == null || getClass() != o.getClass()) return false;

    CNV cnv = (CNV) o;
    
    
    // The index is deliberately left out, so CNVs from different subjects with the same data are
    // equal as map keys.
    if (!Util.isEqualAll(values, cnv.values)) return false;
    
    if (!Util.isEqualAll(NumCopies, cnv.NumCopies)) return false;
    
    return true;

    }
}
