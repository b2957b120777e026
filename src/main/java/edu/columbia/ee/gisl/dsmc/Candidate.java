/*
 * Proposes extending a parent Stream with the haplotype pair h0, h1, and ranks proposals by the
 * score Scoring gives them.
 */
package edu.columbia.ee.gisl.dsmc;

public class Candidate implements Comparable<Candidate>{
	private Stream parent;
	private int h0, h1;
	private double score;
	
	public Candidate(Stream parent, int h0, int h1) {
		this.parent = parent;
		this.h0 = h0;
		this.h1 = h1;
	}
	
	public void computeScore(Scoring scoring) {
		score = scoring.computeScore(parent.getScore(), parent.getCounts(), h0, h1);		
	}

	/**
	 * Ascending by score; computeScore must run first, otherwise score is still 0.0.
	 */
	public int compareTo(Candidate other) {
		return Double.compare(score, other.score);		
	}
	
	public Stream getParent() {
		return parent;
	}
	
	public int getH0() {
		return h0;
	}

	public int getH1() {
		return h1;
	}

	public double getScore() {
		return score;
	}	
}
