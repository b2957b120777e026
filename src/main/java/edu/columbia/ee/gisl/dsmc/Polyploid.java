/*
 * Holds one genotype vector together with its position, its individual count, a family flag and a
 * count of solutions with their arrays. Equality and hashing depend only on the values array,
 * while natural ordering uses the index. So two polyploids at different indices with the same
 * values count as equal map keys, yet still sort apart.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.Arrays;
import java.util.Comparator;

public class Polyploid implements Comparable<Polyploid> {
    private int index;

    private String id;

    /**
     * Computed once from values in the constructor; changing the values array afterwards would
     * make it disagree with equals.
     */
    private int hash;

    private int[] values;

    private int uncertainty;

    public int[] categories;

    public int NumIndividuals;
    private int SolNum;
    private int [][] SolutionsThisPoly;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Polyploid polyploid = (Polyploid) o;
        if (!Arrays.equals(values, polyploid.values)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Only the four-argument constructor sets this; otherwise it stays false.
     */
    public boolean IsFamily = false;

    //sort by index
    public int compareTo(Polyploid polyploid) {
        // The int indices widen to double for the compare, so smaller indices sort first.
        return Double.compare(index, polyploid.index);
    }

    public static class SolutionComparator implements Comparator<Polyploid>{
        @Override
        public int compare(Polyploid g1, Polyploid g2) {
            // Orders polyploids by the count given to SetSolutionNum, smallest first.
            return Double.compare(g1.SolNum, g2.SolNum);
        }
    }


    public Polyploid(int index, int[] values, int NumIndividuals) {
        this.values = values;
        this.index = index;
        this.NumIndividuals = NumIndividuals;
        hash= Arrays.hashCode(values);
    }

    public Polyploid(int index, int[] values, int NumIndividuals, boolean Family) {
        this.values = values;
        this.index = index;
        this.NumIndividuals = NumIndividuals;

        IsFamily = Family;
        hash = Arrays.hashCode(values);
    }



    public int[] getvalues() {
        return values;
    }
    public void SetSolutionNum(int howManySols)
    {
        SolNum = howManySols;
    }

    public void SetSolutions(int [][] Sols)
    {
        SolutionsThisPoly = Sols;
    }

    public int [][] GetSolutions()
    {
        return SolutionsThisPoly;
    }

    public int getIndex()
    {
        return index;
    }

}
