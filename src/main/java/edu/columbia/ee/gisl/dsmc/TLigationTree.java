/*
 * Holds the current row of blocks and a parallel list of the phasings chosen between them. Each
 * merge replaces two adjacent blocks with the merged block and updates the phasings, until one
 * block remains. getBestPhasing and getMinEntropyPhasing choose a phasing index by the score or
 * the count entropy of each phasing's first stream.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;

public class TLigationTree
{
  private ArrayList<TBlock> blocks;
  private ArrayList<TBlock> phasings;
  public TLigationTree(ArrayList<TSimpleBlock> blocks)
  {
    this.blocks = new ArrayList<TBlock>(blocks);
    phasings = new ArrayList<TBlock>();
  }
  public void addInitialPhasing(TBlock block)
  {
    phasings.add(block);
  }
  /**
   * Example: blocks A, B, C, D with phasings p0, p1, p2 and leftIndex 1 become A, BC, D with
   * phasings leftPhasing, rightPhasing. p0 is replaced, p1 is removed and p2 is replaced.
   */
  public void merge(int leftIndex, TBlock merged, TBlock leftPhasing, TBlock rightPhasing)
  {
    int index = leftIndex-1;
    if (index >=0)
      phasings.set(index,leftPhasing);
    index++;
    phasings.remove(index);
    if (index < phasings.size())
      phasings.set(index,rightPhasing);

    blocks.remove(leftIndex);
    blocks.set(leftIndex,merged);
  }
  public TBlock getBlock(int index)
  {
    if (index <0 || index >=blocks.size()) return null;
    return blocks.get(index);
  }
  public TBlock getPhasing(int index)
  {
    return phasings.get(index);
  }
  /**
   * The lowest first-stream score wins and ties keep the earlier index. The result is -1 when
   * there are no phasings, and each phasing needs at least one stream.
   */
  public int getBestPhasing()
  {
    int best = -1;
    double bestScore = Double.MAX_VALUE;
    for (int i=0; i<phasings.size(); i++)
    {
      TBlock phasing = phasings.get(i);
      TStream b = phasing.getStreams().get(0);
      if (b.getScore() < bestScore)
      {
        bestScore = b.getScore();
        best = i;
      }
    }
    return best;
  }
  
  /**
   * Same selection as getBestPhasing, using the entropy of the first stream's count table.
   */
  public int getMinEntropyPhasing()
  {
    int best = -1;
    double bestScore = Double.MAX_VALUE;
    for (int i=0; i<phasings.size(); i++)
    {
      TBlock phasing = phasings.get(i);
      TStream b = phasing.getStreams().get(0);
      if ((Util.computeEntropy(b.getCounts())) < bestScore)
      {
        bestScore = (Util.computeEntropy(b.getCounts()));
        best = i;
      }
    }
    return best;
  }
  public boolean isDone()
  {
    return blocks.size() == 1;
  }
  public int getHowManyBlocks()
  {
	  return blocks.size();
  }
}
