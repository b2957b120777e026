package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.scoring.WDirichletScoring;

/**
 * Represents a phase candidate for a stream.
 * 
 */
public class CNVCandidate implements Comparable<CNVCandidate> {

	// The parent stream
	private CNVStream parent;

	// The haplotype codes of the parent (which are guaranteed to be unchanged by this
	// child) in this block
	private int[] haplotypes;

	// The CNV Copies of the parent in this block
	private int[][] copies;

	// the two haplotypes of the heterozygous child in this candidate
	private CNVHap H1;
	private CNVHap H2;
	
	// The score of the phase candidate
	private double score;

	/**
	 * Base constructor.
	 */
	public CNVCandidate(CNVStream parent, int[] haplotypes, int[][] Copies1, CNVHap H1Hap, CNVHap H2Hap) {
		this.parent = parent;
		// Arrays are stored without copying, so later changes by the parent show through here.
		this.haplotypes = haplotypes;
		this.copies = Copies1;
		this.H1 = H1Hap;
		this.H2 = H2Hap;
	}
	
	

	/**
	 * Computes and sets the score.
	 */
	public void computeScore(Scoring scoring) {
		// The score depends only on the parent's score and counts, not on this candidate's
		// haplotypes.
		score = scoring.computeScore(parent.getScore(), parent.getCounts());
	}
	
	/**
	 * Computes and sets the score.
	 */
	public void computeScore(WDirichletScoring scoring, CNVHap quad) {
		score = scoring.computeScore(parent.getScore(), parent.getCounts(), quad);
	}
	
	/**
	 * Computes and sets the score.
	 */
	public void computeScore(WDirichletScoring scoring, CNVHap quad, double alphaParameter) {
		score = scoring.computeScore(parent.getScore(), parent.getCounts(), quad, alphaParameter);
	}

	/**
	 * Sorts candidates naturally by score.
	 */
	public int compareTo(CNVCandidate other) {
		// Ascending by score, so sorting puts the lowest score first.
		return Double.compare(score, other.score);
	}
	
	/**
	 * Returns the parent.
	 */
	public CNVStream getParent() {
		return parent;
	}

	/**
	 * Returns the score.
	 */
	public double getScore() {
		return score;
	}

	/**
	 * Returns the haplotypes of the parent in this block.
	 */
	public int[] getHaplotypes() {
		return haplotypes;
	}
	
	/**
	 * Returns the CNV copies of the parent in this block.
	 */
	public int[][] getCopies() {
		return copies;
	}
	
	/**
	 * Returns the two haplotypes of this candidate.
	 */
	public CNVHap[] getInternalHaps() {
		
		// A new array is built on each call, but the two CNVHap objects inside are shared with
		// this candidate.
		CNVHap [] OutHap = new CNVHap[2];
		
		OutHap[0] = H1;
		OutHap[1] = H2;
		
		return OutHap;
	}
	
}
