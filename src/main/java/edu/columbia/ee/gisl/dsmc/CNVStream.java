/*
 * Holds one state of a copy-number phasing search: a parent link, the haplotype array h, copy
 * tables, two internal haplotypes, a score and a haplotype-count table. The candidate constructor
 * builds a child state by cloning the parent's counts and adding one for each entry of h, so the
 * table tallies the haplotypes chosen along the chain. The other two constructors make a start
 * state with 2*NumIndividuals slots set to -1.
 */
package edu.columbia.ee.gisl.dsmc;

import gnu.trove.TIntIntHashMap;

public class CNVStream {
    private CNVStream parent;
    private TIntIntHashMap counts;
    private int[] h;
    private int[][] Copies;
    private CNVHap H1;
    private CNVHap H2;
    private int CNV;
    /**
     * Stays -1 until a score is set or taken from a candidate.
     */
    private double score = -1;
    private boolean processed = false;

    public CNVStream(CNVCandidate c, int CNV) {
        parent = c.getParent();
        this.CNV = CNV;

        // Works on a clone so the increments below leave the parent's table as it was.
        counts = (TIntIntHashMap) parent.getCounts().clone();

        h = c.getHaplotypes();
        Copies = c.getCopies();

        CNVHap[] InternalHaps = c.getInternalHaps();
        H1 = InternalHaps[0];
        H2 = InternalHaps[1];

        score = c.getScore();

        for (int i = 0; i < h.length; ++i) {
            // get returns 0 for a haplotype not yet in the table, so its first use stores 1; a
            // value repeated in h is counted once per occurrence.
            int t0 = counts.get(h[i]);
            counts.put(h[i], t0 +1);
        }
    }

    public CNVStream(int NumIndividuals) {
        h = new int[2*NumIndividuals];
        for (int i = 0; i < h.length; ++i) {
            h[i] = -1;
        }
        counts = new TIntIntHashMap();
    }

    public CNVStream(TIntIntHashMap counts, int NumIndividuals) {
        h = new int[2*NumIndividuals];
        for (int i = 0; i < h.length; ++i) {
            h[i] = -1;
        }
        // The given table is kept, not copied, so later changes are shared with the caller.
        this.counts = counts;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public void setHaps(int[] h) {
        this.h = h;
    }

    public int getCNV() {
        return CNV;
    }

    public int[] getHaps() {
        return h;
    }

    public int[][] getCopies() {
        return Copies;
    }

    public CNVStream getParent() {
        return parent;
    }

    public TIntIntHashMap getCounts() {
        return counts;
    }

    public double getScore() {
        return score;
    }

    public void makeRoot() {
        parent = null;
    }

    public void clearTable() {
        // After this getCounts returns null.
        counts = null;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public CNVHap getFirstInternal() {
        return H1;
    }

    public CNVHap getSecondInternal() {
        return H2;
    }
}
