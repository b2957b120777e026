/*
 * A candidate extension of a parent PolyStream with its haplotype and category arrays.
 * computeScore derives the score from the parent's score and counts, and compareTo orders
 * candidates by that score in ascending order. The score stays 0 until computeScore is called.
 */
package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.scoring.WDirichletScoring;

public class PolyCandidate implements Comparable<PolyCandidate> {
	private PolyStream parent;
	private int[] haplotypes;
	private int[] Categories;
	private double score;
	
	public PolyCandidate(PolyStream parent, int[] Haplos, int[] Cats) {
		this.parent = parent;
		this.haplotypes = Haplos;
		this.Categories = Cats;
	}

	public void computeScore(Scoring scoring) {
		score = scoring.computeScore(parent.getScore(), parent.getCounts());
	}

	/**
	 * The variant for WDirichletScoring also passes the given PolyHap to the scoring call.
	 */
	public void computeScore(WDirichletScoring scoring, PolyHap quad) {
		score = scoring.computeScore(parent.getScore(), parent.getCounts(), quad);
	}
	
	@Override
	public int compareTo(PolyCandidate other) {
		// Ascending order, so sorting puts the lowest score first.
		return Double.compare(score, other.score);
	}
	
	public PolyStream getParent() {
		return parent;
	}

	public double getScore() {
		return score;
	}

	public int[] getHaplotypes() {
		return haplotypes;
	}
	public int[] getCategories() {
		return Categories;
	}
}
