/*
 * Holds the current row of blocks plus one phasing per adjacent pair, in order. Each merge shrinks
 * both lists until a single block remains.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;

public class CNVLigationTree {
	private ArrayList<CNVBlock> blocks;
	private ArrayList<CNVBlock> phasings;

	public CNVLigationTree(ArrayList<CNVSimpleBlock> blocks) {
		this.blocks = new ArrayList<CNVBlock>(blocks);
		this.phasings = new ArrayList<CNVBlock>();
	}
	
	public void addInitialPhasing(CNVBlock block) {
		phasings.add(block);
	}
	
	/**
	 * Replaces blocks leftIndex and leftIndex+1 with merged. For example, with blocks A B C D and
	 * phasings p0 p1 p2, merge(1) leaves A BC D. p1 is dropped, p0 becomes leftPhasing and p2
	 * becomes rightPhasing, and a missing neighbour is skipped.
	 */
	public void merge(int leftIndex, CNVBlock merged, CNVBlock leftPhasing,
		CNVBlock rightPhasing) {
		int index = leftIndex - 1;
		if(index>=0) {
			phasings.set(index, leftPhasing);
		}
		index++;
		phasings.remove(index);
		if(index < phasings.size()){
			phasings.set(index, rightPhasing);
		}
		
		
		blocks.remove(leftIndex);
		blocks.set(leftIndex, merged); // the merged block takes position leftIndex
	}

	public CNVBlock getBlock(int index) {
		if(index >= 0 && index < blocks.size()) {
			return blocks.get(index);
		}
		return null;
	}
	
	public CNVBlock getPhasing(int index) {
		return phasings.get(index);
	}

	/**
	 * Returns the index whose first stream has the lowest score, keeping the earliest index on
	 * ties, or -1 if there are no phasings.
	 */
	public int getBestPhasing() {
		int best = -1;
		double bestScore = Double.MAX_VALUE;
		for(int i=0; i<phasings.size(); i++) {
			CNVBlock phasing = phasings.get(i);
			CNVStream b = phasing.getStreams().get(0);
			if(b.getScore() < bestScore) {
				bestScore = b.getScore();
				best = i;
			}
		}
		return best;
	}
	
	public int getMinEntropyPhasing() {
		int best = -1;
		double bestScore = Double.MAX_VALUE;
		for(int i=0; i<phasings.size();i++) {
			CNVBlock phasing = phasings.get(i);
			CNVStream b = phasing.getStreams().get(0);
			if(Util.computeEntropy(b.getCounts())<bestScore) {
				bestScore = Util.computeEntropy(b.getCounts());
				best = i;
			}
		}
		return best;
	}
	
	public boolean isDone() {
		return blocks.size() == 1;
	}

	public int getHowManyBlocks(){
		return this.blocks.size();
	}

}
