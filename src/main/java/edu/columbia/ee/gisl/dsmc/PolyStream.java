/*
 * Represents one node in a search tree of haplotype choices. Each stream keeps a link to its
 * parent, the haplotype codes picked for one polyploid, their category amounts, a score, and a
 * table counting how often each haplotype code has been used so far. A stream built from a
 * candidate copies its parent's table and adds its own picks to the copy, so each node's table
 * covers its whole path from the root.
 */
package edu.columbia.ee.gisl.dsmc;

import gnu.trove.TIntIntHashMap;

public class PolyStream {
    private PolyStream parent;
    private TIntIntHashMap counts;
    private int[] h;
    private int[] Categories;
    private int Polyploid;
    private double score = -1;
    private boolean processed = false;


    public PolyStream(PolyCandidate c, int Polyploid) {
        parent = c.getParent();
        this.Polyploid = Polyploid;
        //copy parent counts table
        counts = (TIntIntHashMap) parent.getCounts().clone();

        h = c.getHaplotypes();
        Categories = c.getCategories();
        score = c.getScore();

        //update table counts
        for(int i = 0; i < h.length; i++){
            //get original val
            int t0 = counts.get(h[i]);
            counts.put(h[i], t0 + Categories[i]);
        }

    }

    /**
     * Seed stream: each of the 2*NumIndividuals haplotype slots is set to -1 to mark it
     * unassigned, and the score stays at -1.
     */
    public PolyStream(int NumIndividuals){
        //initialize for seed elements
        h = new int[2*NumIndividuals];
        for(int i = 0;i < h.length; i++){
            h[i] = -1;
        }
        counts = new TIntIntHashMap();
    }

    public PolyStream(TIntIntHashMap counts, int NumIndividuals){
        //initialize for seed elements
        h = new int[2*NumIndividuals];
        for(int i = 0;i < h.length; i++){
            h[i] = -1;
        }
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

    public int getPolyploid()
    {
        return Polyploid;
    }

    public int[] getHaps() {
        return h;
    }

    public int[] getCategories() {
        return Categories;
    }

    public PolyStream getParent() {
        return parent;
    }

    public TIntIntHashMap getCounts() {
        return counts;
    }

    public double getScore() {
        return score;
    }

    //makes current stream a root
    public void makeRoot(){
        // getParent then returns null for this stream.
        parent = null;
    }
    //clears the counts table
    //only call after updating the frontier
    public void clearTable(){
        // Once this runs, getCounts returns null, so this stream can no longer be the parent of a
        // new stream.
        counts = null;
    }
    public void setScore(double score) {
        this.score = score;
    }
}
