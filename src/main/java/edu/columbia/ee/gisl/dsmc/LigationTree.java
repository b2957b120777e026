/*
 * Tracks blocks being joined pairwise, together with a phasing for each pair of neighbouring
 * blocks. merge replaces two adjacent blocks with their result and updates the phasings on either
 * side; the tree is finished when one block remains.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;

public class LigationTree {
    private ArrayList<Block> blocks;
    private ArrayList<Block> phasings;

    public LigationTree(ArrayList<SimpleBlock> blocks) {
        this.blocks = new ArrayList<>(blocks);
        phasings = new ArrayList<>();
    }
    
    public void addInitialPhasing(Block b) {
        phasings.add(b);
    }

    /**
     * The index steps keep phasing i aligned with blocks i and i+1. With blocks A,B,C,D and
     * phasings AB,BC,CD, merge(1, X, L, R) sets phasing 0 to L, drops BC, sets the former CD slot
     * to R, and leaves blocks A,X,D.
     */
    public void merge(int start, Block b, Block leftPhasing, Block rightPhasing) {
        //set phasings
       
        int index = start-1;
        if(index >= 0)
            phasings.set(index, leftPhasing);
        index++;
        phasings.remove(index);
        if(index < phasings.size())
            phasings.set(index, rightPhasing);
        
        //merge two blocks into one
        blocks.remove(start);
        blocks.set(start, b);
    }
    
    public Block getBlock(int index) {
        if(index < 0 || index >= blocks.size())
            return null;
        else
            return blocks.get(index);
    }
    
    public Block getPhasing(int index) {
        return phasings.get(index);
    }
    
    /**
     * Returns the index whose first stream has the lowest score, keeping the earliest one on ties,
     * or -1 when there are no phasings.
     */
    public int getBestPhasing() {
        int best = -1;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < phasings.size(); i++) {
            Block phasing = phasings.get(i);
            Stream range = phasing.getStreams().get(0);
            if (range.getScore() < min) {
                min = range.getScore();
                best = i;
            }
        }
        return best;
    }
    
    public boolean isDone() {
        return (blocks.size() == 1);
    }
        
}
