/*
 * Keeps simple blocks in insertion order and prints each one as a start and end index pair.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;

public class PolyPartition {
    ArrayList<PolySimpleBlock> blocks;

    public PolyPartition() {
        blocks = new ArrayList<PolySimpleBlock>();
    }

    public void addBlock(PolySimpleBlock block) {
        blocks.add(block);
    }

    public ArrayList<PolySimpleBlock> getBlocks() {
        return blocks;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (PolySimpleBlock block : blocks) {
            // The end index is printed minus one, so a block with start 3 and end 7 appears as (3,
            // 6).
            sb.append("(" + block.getStartIndex() + ", " + (block.getEndIndex() - 1) + ") ");
        }
        return sb.toString();
    }
}
