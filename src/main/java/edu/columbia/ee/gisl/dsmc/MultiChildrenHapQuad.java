/*
 * Extends HapQuad (the four ints h1 to h4 plus a weight) with a recombination count, the ids of
 * all children in a family, and two lists of start/end index matrices, one for the father and one
 * for the mother. Constructors taking a single matrix wrap it as the only element of each list.
 * Constructors taking lists store the caller's list objects themselves. equals compares only h1 to
 * h4 and the two matrix lists, so weight, numOfRecomb and allCIds never affect equality.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;

public class MultiChildrenHapQuad extends HapQuad {
    public int numOfRecomb = 0;
    /**
     * Each element is one int[][] matrix; the single-matrix constructors leave exactly one element
     * here, and the list constructors replace this list with the caller's.
     */
    public ArrayList<int[][]> fStartEndHapIdx = new ArrayList<int[][]>();
    public ArrayList<int[][]> mStartEndHapIdx = new ArrayList<int[][]>();
    public int[] allCIds;                       // ids of all children of a family

    public MultiChildrenHapQuad(int h1, int h2, int h3, int h4, int numOfRecomb, int[][] fStartEndHapIdx_, int[][] mStartEndHapIdx_,int[] allCIds, double weight) {
        super(h1, h2, h3, h4, weight);
        this.numOfRecomb = numOfRecomb;
        this.fStartEndHapIdx.add(fStartEndHapIdx_);
        this.mStartEndHapIdx.add(mStartEndHapIdx_);
        this.allCIds = allCIds;
    }

    /**
     * Assigns the given lists directly, so later changes the caller makes to them show through
     * this object.
     */
    public MultiChildrenHapQuad(int h1, int h2, int h3, int h4, int numOfRecomb, ArrayList<int[][]> fStartEndHapIdx_, ArrayList<int[][]> mStartEndHapIdx_,int[] allCIds, double weight) {
        super(h1, h2, h3, h4, weight);
        this.numOfRecomb = numOfRecomb;
        this.fStartEndHapIdx = fStartEndHapIdx_;
        this.mStartEndHapIdx = mStartEndHapIdx_;
        this.allCIds = allCIds;
    }

    /**
     * numOfRecomb stays 0 and allCIds stays null with this constructor.
     */
    public MultiChildrenHapQuad(int h1, int h2, int h3, int h4, double weight, ArrayList<int[][]> fStartEndHapIdx_, ArrayList<int[][]> mStartEndHapIdx_) {
        super(h1, h2, h3, h4, weight);
        this.fStartEndHapIdx = fStartEndHapIdx_;
        this.mStartEndHapIdx = mStartEndHapIdx_;
    }

    public MultiChildrenHapQuad(int[] h1idx, int[] h2idx, int[] h3idx, int[] h4idx, int numOfRecomb, int[][] fStartEndHapIdx_, int[][] mStartEndHapIdx_,int[] cIDs) {
        super(h1idx, h2idx, h3idx, h4idx);
        this.numOfRecomb = numOfRecomb;
        this.fStartEndHapIdx.add(fStartEndHapIdx_);
        this.mStartEndHapIdx.add(mStartEndHapIdx_);
        this.allCIds = cIDs;
    }

    /**
     * Both matrix lists stay empty and allCIds stays null.
     */
    public MultiChildrenHapQuad(int h1, int h2, int h3, int h4, double Score){
        super(h1, h2, h3, h4, Score);
    }

    public MultiChildrenHapQuad(int h1, int h2, int h3, int h4, double Score, int[][] fStartEndHapIdx_, int[][] mStartEndHapIdx_) {
        super(h1, h2, h3, h4, Score);
        this.fStartEndHapIdx.add(fStartEndHapIdx_);
        this.mStartEndHapIdx.add(mStartEndHapIdx_);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a plain HapQuad with the same four ints is
        // never equal to an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        MultiChildrenHapQuad hapQuad = (MultiChildrenHapQuad) o;
        if (this.h1 != hapQuad.h1) return false;
        if (this.h2 != hapQuad.h2) return false;
        if (this.h3 != hapQuad.h3) return false;
        if (this.h4 != hapQuad.h4) return false;

        // The argument order passes the other object's list first and this object's list second.
        if (!Util.isEqualFMArrayList(hapQuad.fStartEndHapIdx, fStartEndHapIdx)) return false;
        if (!Util.isEqualFMArrayList(hapQuad.mStartEndHapIdx, mStartEndHapIdx)) return false;

        return true;
    }

}
