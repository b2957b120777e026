/*
 * Holds a haplotype array alongside a parallel category array and a weight, and serves as a key or
 * element in hash-based sets and maps. Equality compares both arrays through Util.isEqual, while
 * the hash is built from haps alone, so equal objects still hash alike.
 */
package edu.columbia.ee.gisl.dsmc;

/**
 * Haplotype quadruple
 */
public class PolyHap {

    public int[] haps;
    public double weight = 1.0;
    public int[] Categories;

    public PolyHap(int[] h1) {
        haps = h1;
    }

    public PolyHap(int[] h1, int[] Categories) {
        haps = h1;
        weight = weight;
        this.Categories = Categories;
    }

    public PolyHap(double weight, int[] h1, int[] Categories) {
        haps = h1;
        this.weight = weight;
        this.Categories = Categories;
    }

    /**
     * Concatenates two [categories, haps] pairs, left then right
     */
    public PolyHap(double weight, int[][] L1, int[][] L2) {
        // Row 0 of each pair holds categories and row 1 holds haps; for L1 rows of length 2 and L2
        // rows of length 3, both results have length 5, with L2's values starting at index 2.
        int[] Cats1 = new int[L1[0].length + L2[0].length];
        System.arraycopy(L1[0], 0, Cats1, 0, L1[0].length);
        System.arraycopy(L2[0], 0, Cats1, L1[0].length, L2[0].length);
        this.Categories = Cats1;

        int[] Cats2 = new int[L1[0].length + L2[0].length];
        System.arraycopy(L1[1], 0, Cats2, 0, L1[1].length);
        System.arraycopy(L2[1], 0, Cats2, L1[1].length, L2[0].length);
        this.haps = Cats2;
        this.weight = weight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PolyHap hapQuad = (PolyHap) o;
        if (!Util.isEqual(hapQuad.haps, haps)) return false;
        if (!Util.isEqual(hapQuad.Categories, Categories)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds haps with multiplier 31 starting from haps[0], so haps must be non-empty.
        int result = haps[0];
        for (int i = 1; i < haps.length; i++) {
            result = 31 * result + haps[i];
        }
        return result;
    }
}
