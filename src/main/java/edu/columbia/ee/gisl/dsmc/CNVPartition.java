/*
 * Collects simple blocks in insertion order and prints their index ranges.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;

public class CNVPartition {
    ArrayList<CNVSimpleBlock> blocks = new ArrayList<CNVSimpleBlock>();
	
	public void addBlock(CNVSimpleBlock block) {
		blocks.add(block);
	}
	/**
	 * Returns the live list, so changes made by callers affect the partition.
	 */
	public ArrayList<CNVSimpleBlock> getBlocks() {
		return this.blocks;
	}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(CNVSimpleBlock block : blocks) {
            // The end index is exclusive, so a block from 0 to 3 prints as (0, 2).
            sb.append("(" + block.getStartIndex() + ", " + (block.getEndIndex() - 1) + ") "); // helps with debugging
        }
        return sb.toString();
    }
}
