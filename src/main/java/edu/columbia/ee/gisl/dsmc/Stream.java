/*
 * Node in a tree of phasing streams holding a parent link, the two haplotype codes it chose, an
 * int genotype value, a score and a table counting how often each haplotype code occurs. Building
 * one from a Candidate clones the parent's table and adds one count for each chosen code, so the
 * parent and sibling streams keep their own tables. Root streams use -1 for both codes with an
 * empty table or the caller's table, which is kept as given.
 */
package edu.columbia.ee.gisl.dsmc;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntProcedure;

import java.io.PrintStream;

public class Stream
{
    private Stream parent;

    private TIntIntHashMap counts;

    private int h0;

    private int h1;

    private int genotype;

    /**
     * Stays -1 until a Candidate supplies a score or setScore is called.
     */
    private double score = -1;

    private boolean processed = false;

    public Stream(Candidate c, int genotype)
    {
        parent = c.getParent();
        this.genotype = genotype;
        counts = (TIntIntHashMap) parent.getCounts().clone();

        h0 = c.getH0();
        h1 = c.getH1();
        score = c.getScore();

        // Trove's get returns 0 for a missing key, so a new code starts at 1. If h0 equals h1, the
        // code gains 2, for example from 3 to 5.
        int t0 = counts.get(h0);
        counts.put(h0, t0 + 1);
        int t1 = counts.get(h1);
        counts.put(h1, t1 + 1);
    }

    public Stream()
    {
        h0 = -1;
        h1 = -1;
        counts = new TIntIntHashMap();
    }

    public Stream(TIntIntHashMap counts)
    {
        h0 = -1;
        h1 = -1;
        this.counts = counts;
    }

    /**
     * @return the processed
     */
    public boolean isProcessed()
    {
        return processed;
    }

    /**
     * @param processed the processed to set
     */
    public void setProcessed(boolean processed)
    {
        this.processed = processed;
    }

    public void setHaps(int h0, int h1)
    {
        this.h0 = h0;
        this.h1 = h1;
    }

    public Stream getParent()
    {
        return parent;
    }

    public TIntIntHashMap getCounts()
    {
        return counts;
    }

    public int getH0()
    {
        return h0;
    }

    public int getH1()
    {
        return h1;
    }

    public int getGenotype()
    {
        return genotype;
    }

    public double getScore()
    {
        return score;
    }

    public void setScore(double score)
    {
        this.score = score;
    }

    /**
     * Decodes each code to a sequence of the given length; lines follow hash-table order, not
     * sorted order.
     */
    public String tableToString(final int length)
    {
        final StringBuilder sb = new StringBuilder();

        counts.forEachKey(new TIntProcedure()
        {
            public boolean execute(int hap)
            {
                int c = counts.get(hap);
                sb.append(Util.printSequence(Util.decodeHap(hap, length)) + ": " + c + "\n");
                return true;
            }
        });
        return sb.toString();
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();

        counts.forEachKey(new TIntProcedure()
        {
            public boolean execute(int hap)
            {
                int c = counts.get(hap);
                // Prints raw integer codes, unlike tableToString and printCounts, which decode
                // them.
                sb.append("" + hap + ": " + c + "\n");
                return true;
            }
        });
        return sb.toString();
    }

    public void printCounts(final PrintStream out, final int length)
    {
        counts.forEachKey(new TIntProcedure()
        {
            public boolean execute(int hap)
            {
                int c = counts.get(hap);
                out.println(Util.printSequence(Util.decodeHap(hap, length)) + ": "
                        + c);
                return true;
            }
        });
    }

    /**
     * Afterwards getCounts returns null, so no child stream can be built from this one and its
     * print methods cannot be used.
     */
    public void clearTable()
    {
        counts = null;
    }

    /**
     * Dropping the parent link turns this stream into a tree root.
     */
    public void makeRoot()
    {
        parent = null;
    }
}
