/*
 * Abstract base for a polyploid block over columns [startIndex, endIndex), holding its
 * individuals, a phase table created empty, and streams supplied later. Subclasses provide hap
 * encoding, decoding and code building. setStartEndIndices and setStartEndIndicesBack must be used
 * as a pair to shift the range to zero and back.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class PolyBlock {
	protected ArrayList<Polyploid> polyploids;
	protected PolyPhaseTable phaseTable;
	/**
	 * Stays null until setStreams is called, so getStreams returns null before then.
	 */
	protected ArrayList<PolyStream> streams;
	protected int startIndex;
	protected int endIndex; 
	
	public PolyBlock(ArrayList<Polyploid> polyploids, int startIndex, int endIndex) {
		this.polyploids = polyploids;
		this.phaseTable = new PolyPhaseTable();
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public ArrayList<Polyploid> getPolyploids() {
		return polyploids;
	}
	
	public PolyPhaseTable getPhaseTable() {
		return phaseTable;
	}
	
	public ArrayList<PolyStream> getStreams() {
		return streams;
	}	


	public void setStreams(ArrayList<PolyStream> streams) {
		this.streams = streams;
	}

	public abstract HashMap<Polyploid, PolyHap[]> createPolyMap();
	
	public abstract int decodeHap(int hap);
	
	public abstract int encodeHap(int hap);

	public abstract void buildCodes(ArrayList<PolyStream> streams);

	public abstract void buildCodesCodesFromWeights(HashMap<PolyHap, PolyHap>[] weights);

	public abstract void buildCodesCodesFromWeightsMulti(HashMap<PolyHap, PolyHap>[] weights);

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}
	
	/**
	 * Rebases the range to start at 0 and returns the old start; [5, 9) becomes [0, 4) and returns
	 * 5.
	 */
	public int setStartEndIndices() {
		int what = startIndex;
		endIndex -= startIndex;
		startIndex = 0;
		return what;
	}
	
	/**
	 * Undoes setStartEndIndices when given its return value; calling it with 5 on [0, 4) restores
	 * [5, 9).
	 */
	public void setStartEndIndicesBack(int keepIndex) {
		startIndex = keepIndex;
		endIndex += startIndex;
	}
	
	public int getLength() {
		return getEndIndex() - getStartIndex();
	}
	
	public String toString() {
		return "[" + startIndex + " .. " + endIndex + "]";
	}
}
