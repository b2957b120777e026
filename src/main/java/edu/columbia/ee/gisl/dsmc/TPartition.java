/*
 * Ordered list of simple blocks. toString prints each block as (start, end-1), so a block with
 * start 0 and end 5 prints as (0, 4).
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;

public class TPartition
{
  ArrayList<TSimpleBlock> blocks;
  public TPartition()
  {
    blocks = new ArrayList<TSimpleBlock>();
  }
  public void addBlock(TSimpleBlock block)
  {
    blocks.add(block);
  }
  public ArrayList<TSimpleBlock> getBlocks() {return blocks;}
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (TBlock block : blocks)
      sb.append("("+block.getStartIndex()+", "+(block.getEndIndex()-1)+") ");
    return sb.toString();
  }
}
