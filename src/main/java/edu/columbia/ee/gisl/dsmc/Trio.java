/*
 * Holds one family trio: value arrays for father, mother and child, plus an index, an id, an
 * uncertainty and a solution count. The uncertainty is the product of Util.computeUncertainty over
 * all positions. The constructor keeps the arrays by reference and computes the uncertainty and
 * hash once. A caller that changes an array in place through a getter must therefore call
 * computeUncertainty and computeHash again. Natural order is by index, and the two nested
 * comparators order trios by uncertainty or by solution count, ascending.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.Arrays;
import java.util.Comparator;

public class Trio implements Comparable<Trio> {
    protected int index;
    protected String id;
    protected int hash;
    protected int[] fValues; //father's values
    protected int[] mValues; //mother's values
    protected int[] cValues; //child's values
    protected double uncertainty;
    protected int SolNum; //It is 0, if no phasing has happened

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Trio trio = (Trio) o;

        if (!Arrays.equals(cValues, trio.cValues)) return false;
        if (!Arrays.equals(fValues, trio.fValues)) return false;
        if (!Arrays.equals(mValues, trio.mValues)) return false;
        // equals also requires the same index, while the hash covers only the arrays; equal trios
        // still share a hash because their arrays match.
        if (index != trio.index) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Returns the value cached in the constructor or at the last computeHash call.
        return hash;
    }

    public int compareTo(Trio genotype) {
        return Double.compare(this.index, genotype.index);
    }

    public static class UncertaintyComparator implements Comparator<Trio> {
        public int compare(Trio g1, Trio g2) {
            return Double.compare(g1.uncertainty, g2.uncertainty);
        }
    }

    public static class SolutionComparator implements Comparator<Trio> {
        public int compare(Trio g1, Trio g2) {
            return Double.compare(g1.SolNum, g2.SolNum);
        }
    }

    public Trio(String id, int[] fValues, int[] mValues, int[] cValues, int index) {
        this.id = id;
        this.fValues = fValues;
        this.mValues = mValues;
        this.cValues = cValues;

        this.index = index;
        this.SolNum = 0;

        computeUncertainty();
        computeHash();
    }

    public int getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public int[] getFValues() {
        return fValues;
    }

    public int[] getMValues() {
        return mValues;
    }

    public int[] getCValues() {
        return cValues;
    }

    public double getUncertainty() {
        return uncertainty;
    }

    public void setUncertainty(double uncertainty) {
        this.uncertainty = uncertainty;
    }

    public final void computeUncertainty() {
        // Starting at 1 makes empty arrays give 1. fValues sets the loop length, so mValues and
        // cValues need at least as many entries.
        uncertainty = 1;
        for(int i=0; i<fValues.length; i++) {
            uncertainty *= Util.computeUncertainty(fValues[i], mValues[i], cValues[i]);
        }
    }

    public final void computeHash() {
        hash = 31*(31*Arrays.hashCode(fValues) + Arrays.hashCode(mValues)) + Arrays.hashCode(cValues);
    }

    public void SetSolutionNum(int howManySols){
        this.SolNum = howManySols;
    }
}
