/*
 * A node in a chain of partial phasing streams. Each node records four haplotype values for one
 * genotype, a score, and a table counting how often each haplotype occurs in itself and all its
 * ancestors. The candidate constructors copy the parent's table and increment each of the four
 * haplotypes, so a repeated haplotype is counted once per occurrence. The printing helpers walk
 * that count table.
 */
package edu.columbia.ee.gisl.dsmc;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntProcedure;

import java.io.PrintStream;
import java.util.ArrayList;

public class TStream
{
  private TStream parent;
  private TIntIntHashMap counts;
  private int h0, h1, h2, h3;
  private int genotype;
  private double score;
  private boolean processed;
  private ArrayList<int[][]> FatherStartEndIdx;
  private ArrayList<int[][]> MotherStartEndIdx;

  /**
   * The parent's table is cloned so the parent's counts stay unchanged, which means the parent
   * must not have been cleared. Example: parent counts {5:2} and haps 5, 5, 8, 9 give {5:4, 8:1,
   * 9:1}, because a missing key reads as 0 in Trove.
   */
  public TStream(TCandidate c, int genotype)
  {
    score=-1;
    processed = false;
    parent = c.getParent();
    this.genotype = genotype;
    counts = (TIntIntHashMap) parent.getCounts().clone();
    h0 = c.getH0();
    h1 = c.getH1();
    h2 = c.getH2();
    h3 = c.getH3();
    // This overwrites the -1 set above with the candidate's score.
    score = c.getScore();
    int t0 = counts.get(h0);
    counts.put(h0,t0+1);
    int t1 = counts.get(h1);
    counts.put(h1,t1+1);
    int t2 = counts.get(h2);
    counts.put(h2,t2+1);
    int t3 = counts.get(h3);
    counts.put(h3,t3+1);
  }
  /**
   * Same as the first constructor, and it also takes the candidate's father and mother index lists
   * by reference. The int argument only selects this overload.
   */
  public TStream(TCandidate c, int genotype, int ThisConstructor)
  {
    score=-1;
    processed = false;
    parent = c.getParent();
    this.genotype = genotype;
    counts = (TIntIntHashMap) parent.getCounts().clone();
    h0 = c.getH0();
    h1 = c.getH1();
    h2 = c.getH2();
    h3 = c.getH3();
    score = c.getScore();
    int t0 = counts.get(h0);
    counts.put(h0,t0+1);
    int t1 = counts.get(h1);
    counts.put(h1,t1+1);
    int t2 = counts.get(h2);
    counts.put(h2,t2+1);
    int t3 = counts.get(h3);
    counts.put(h3,t3+1);
    FatherStartEndIdx = c.getFatherIdx();
    MotherStartEndIdx = c.getMotherIdx();
  }
  
  /**
   * Creates an empty stream with no parent, all haps at -1 and an empty count table.
   */
  public TStream()
  {
    score=-1;
    h0 = -1;
    h1 = -1;
    h2 = -1;
    h3 = -1;
    counts = new TIntIntHashMap();
  }
  /**
   * The given table is used directly, not copied.
   */
  public TStream(TIntIntHashMap counts)
  {
    score=-1;
    h0 = -1;
    h1 = -1;
    h2 = -1;
    h3 = -1;
    this.counts = counts;
  }
  public boolean isProcessed() {return processed;}
  public void setProcessed(boolean processed) {this.processed = processed;}
  public void setHaps(int h0, int h1, int h2, int h3)
  {
    this.h0 = h0;
    this.h1 = h1;
    this.h2 = h2;
    this.h3 = h3;
  }
  public TStream getParent() {return parent;}
  public TIntIntHashMap getCounts() {return counts;}
  public int getH0() {return h0;}
  public int getH1() {return h1;}
  public int getH2() {return h2;}
  public int getH3() {return h3;}
  public int getGenotype() {return genotype;}
  public double getScore() {return score;}
  public ArrayList<int[][]> getFatherIndex() {return FatherStartEndIdx;}
  public ArrayList<int[][]> getMotherIndex() {return MotherStartEndIdx;}
  public void setFatherIndex(ArrayList<int[][]> Ind) {FatherStartEndIdx = Ind;}
  public void setMotherIndex(ArrayList<int[][]> Ind) {MotherStartEndIdx = Ind;}
  public void setScore(double score) {this.score = score;}
  
  /**
   * Lines follow the Trove map's iteration order, and each line shows the decoded haplotype of the
   * given length and its count.
   */
  public String tableToString(final int length)
  {
    final StringBuilder sb = new StringBuilder();
    counts.forEachKey(new TIntProcedure()
    {
      public boolean execute(int hap)
      {
        int c = counts.get(hap);
        sb.append(Util.printSequence(Util.decodeHap(hap,length))+": "+c+"\n");
        return true;
      }
    });
    return sb.toString();
  }
    public String toString()
    {
      final StringBuilder sb = new StringBuilder();
      counts.forEachKey(new TIntProcedure() {
        public boolean execute(int hap)
        {
          int c = counts.get(hap);
          sb.append(""+hap+": "+ c+"\n");
          return true;
        }
      });
      return sb.toString();
    }
  public void printCounts(final PrintStream out, final int length)
  {
    counts.forEachKey(new TIntProcedure() {
      public boolean execute(int hap)
      {
        int c = counts.get(hap);
        out.println(Util.printSequence(Util.decodeHap(hap,length))+": "+c);
        return true;
      }
    });
  }
  /**
   * After this call getCounts returns null, and building a child stream from this one fails at the
   * clone.
   */
  public void clearTable() {counts = null;}
  /**
   * TCompoundBlock.buildCodesForStream stops its walk at a stream that has no parent.
   */
  public void makeRoot() {parent = null;}
}
