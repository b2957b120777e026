package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;

public class PolyLigationTree {
    private ArrayList<PolyBlock> blocks;
    private ArrayList<PolyBlock> phasings;

    public PolyLigationTree(ArrayList<PolySimpleBlock> blocks) {
        this.blocks = new ArrayList<PolyBlock>(blocks);
        phasings = new ArrayList<PolyBlock>();
    }

    /**
     * The blocks keeps the nodes of the trees at the highest level. blocks[0] is
     * the first block, blocks[blocks.length - 1] is the last block. The phasing
     * keeps the phasing results at the leaves of the tree. phasing[0] is the
     * leftmost leaf, phasing[phasing.length - 1] is the rightmost leaf.
     */
    public void addInitialPhasing(PolyBlock block) {
        phasings.add(block);
    }

    /**
     * Merge blocks into a single block, update tree to contain the merger
     */
    public void merge(int leftIndex, PolyBlock merged, PolyBlock leftPhasing, PolyBlock rightPhasing) {
        // Phasing i sits between blocks i and i+1, so the left neighbour's phasing is at leftIndex
        // - 1.
        int index = leftIndex - 1;

        if (index < 0) {
            // end-of-chrom issue with left node
            // do nothing
        } else {
            // replace the phasing on our left with the new one
            phasings.set(index, leftPhasing);
        }

        // remove the phasing between the two merged blocks and replace the one on the right
        index++;
        // After the removal, the right neighbour's phasing moves into this same index.
        phasings.remove(index);
        if (index < phasings.size()) {
            phasings.set(index, rightPhasing);
        } else {
            // end-of-chrom issue with right node
            // do nothing
        }

        // remove both nodes in block and update the left node with the new one
        blocks.remove(leftIndex);
        blocks.set(leftIndex, merged);
    }

    /**
     * Returns the block at the given index, or null if the index is out of range
     */
    public PolyBlock getBlock(int index) {
        if (index < 0 || index >= blocks.size()) {
            return null;
        }
        return blocks.get(index);
    }

    public PolyBlock getPhasing(int index) {
        return phasings.get(index);
    }

    /**
     * Returns -1 when there are no phasings. Only the first stream of each phasing is scored.
     */
    public int getBestPhasing() {
        int best = -1;
        double bestScore = Double.MAX_VALUE;

        for (int i = 0; i < phasings.size(); i++) {
            // keep the lowest score; ties go to the first one
            PolyBlock phasing = phasings.get(i);
            PolyStream b = phasing.getStreams().get(0);

            if (b.getScore() < bestScore) {
                bestScore = b.getScore();
                best = i;
            }
        }

        return best;
    }

    public int getMinEntropyPhasing() {
        int best = -1;
        double bestScore = Double.MAX_VALUE;

        for (int i = 0; i < phasings.size(); i++) {
            // keep the lowest entropy; ties go to the first one
            PolyBlock phasing = phasings.get(i);
            PolyStream b = phasing.getStreams().get(0);

            // Entropy is computed twice per improvement.
            if (Util.computeEntropy(b.getCounts()) < bestScore) {
                bestScore = Util.computeEntropy(b.getCounts());
                best = i;
            }
        }

        return best;
    }

    /**
     * Merging continues until a single block spans the whole range.
     */
    public boolean isDone() {
        return blocks.size() == 1;
    }

    public int getHowManyBlocks() {
        return blocks.size();
    }
}
