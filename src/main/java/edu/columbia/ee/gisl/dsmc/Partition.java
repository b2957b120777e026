/*
 * Holds an ordered list of SimpleBlock objects that together cover the markers, and prints each
 * block's range with an inclusive end.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;

public class Partition {
	ArrayList<SimpleBlock> blocks = new ArrayList<SimpleBlock>();
		
	public void addBlock(SimpleBlock block) {
		blocks.add(block);
	}
	
	public ArrayList<SimpleBlock> getBlocks() {
		return blocks;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (SimpleBlock block : blocks) {
		 // End indices are exclusive, so a block built as (0, 4) prints as "(0, 3)".
		 sb.append("(" + block.getStartIndex() + ", " + (block.getEndIndex() - 1) + ") ");	
		}
		return sb.toString();
	}
}
