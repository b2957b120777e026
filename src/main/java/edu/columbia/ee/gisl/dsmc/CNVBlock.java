package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract class defining a block of CNVs. A block is an ordered group of
 * consecutive CNVs in the input file which are grouped into a block, based
 * on sharing a number of previously discovered fixed haplotype assignments.
 * 
 * Blocks are the main unit of phasing within the algorithm, and all haplotype
 * assignment candidates and conversions of haplotype pairs to 'haplotype pair
 * codes' are localized to a single block.
 * 
 */
public abstract class CNVBlock {

	// The CNVs included in the block
	protected ArrayList<CNV> cnvs;

	// The fixed phase table
	protected CNVPhaseTable phaseTable;

	// The streams in the block
	protected ArrayList<CNVStream> streams;

	// The start index
	protected int startIndex;

	// The end index, exclusive
	protected int endIndex;

	/**
	 * Base constructor.
	 */
	public CNVBlock(ArrayList<CNV> cnvs, int startIndex, int endIndex) {
		// The list is shared, not copied, and holds every CNV; the indices pick this block's
		// range.
		this.cnvs = cnvs;
		this.phaseTable = new CNVPhaseTable();
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	/**
	 * Returns the CNVs in the block.
	 */
	public ArrayList<CNV> getCNVs() {
		return cnvs;
	}

	/**
	 * Returns the phase table.
	 */
	public CNVPhaseTable getPhaseTable() {
		return phaseTable;
	}

	/**
	 * Returns the list of streams.
	 */
	public ArrayList<CNVStream> getStreams() {
		return streams;
	}

	/**
	 * Sets the list of streams.
	 */
	public void setStreams(ArrayList<CNVStream> streams) {
		this.streams = streams;
	}

	/**
	 * Constructs a map from each CNV to its legal CNV haplotypes (in their
	 * various subclass-specific legal representations).
	 */
	public abstract HashMap<CNV, CNVHap[]> createCNVMap();

	/**
	 * Decodes a CNV haplotype using the appropriate subclass-specific algorithm.
	 */
	public abstract int decodeHap(int hap);

	/**
	 * Encodes a CNV haplotype using the appropriate subclass-specific algorithm.
	 */
	public abstract int encodeHap(int hap);

	/**
	 * Builds codes using the appropriate subclass-specific algorithm.
	 */
	public abstract void buildCodes(ArrayList<CNVStream> streams);
	
	/**
	 * Builds codes using the appropriate subclass-specific algorithm.
	 */
	public abstract void buildCodesCodesFromWeights(HashMap<CNVHap, CNVHap>[] cnvmap);
	
	/**
	 * Same as previous, implemented differently for multinomial.
	 */
	public abstract void buildCodesCodesFromWeightsMulti(HashMap<CNVHap, CNVHap>[] cnvmap);
	
	/**
	 * Returns the start index.
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Returns the end index (exclusive).
	 */
	public int getEndIndex() {
		return endIndex;
	}
	
	
	
	/**
	 * Temporarily translates start indices of this block to 0 and can be reused
	 * later with setStartEndIndicesBack.
	 * Returns previous start index to the caller method 
	 * so that it can be given as a parameter to setStartEndIndicesBack()
	 */
	
	public int setStartEndIndices() {
		// Shifts the range to start at 0, keeping the length; e.g. [12 .. 20] becomes [0 .. 8] and
		// 12 is returned.
		int what = startIndex;
		endIndex -= startIndex;
		startIndex = 0;
		return what; 
	}

	
	/**
	 * Must receive the value returned by setStartEndIndices, and must run after it, or the range
	 * is shifted twice or lost.
	 */
	public void setStartEndIndicesBack(int keepIndex) {
		startIndex = keepIndex;
		// startIndex is restored first, so the saved start is added back to the length; [0 .. 8]
		// with 12 becomes [12 .. 20].
		endIndex += startIndex;
	}
	
	/**
	 * Returns the block length.
	 */
	public int getLength() {
		// Stays correct while the indices are shifted, since both move by the same amount.
		return getEndIndex() - getStartIndex();
	}

	@Override
	public String toString() {
		return "[" + startIndex + " .. " + endIndex + "]";
	}
	
}
