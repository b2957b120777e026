package edu.columbia.ee.gisl.dsmc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * PhaseTables keep track of haplotype to genotype phasings
 */
public class PolyPhaseTable {

    private HashMap<Polyploid, HashSet<PolyHap>> table;

    public PolyPhaseTable() {
        table = new HashMap<Polyploid, HashSet<PolyHap>>();
    }

    /**
     * Add a quadruple of haplotypes to phasing
     *
     * @param hq the quadruple
     */
    public void add(Polyploid t, PolyHap hq) {
        // Sets are created lazily, and adding a duplicate haplotype set leaves the set unchanged.
        HashSet<PolyHap> set = table.get(t);
        if (set == null) {
            set = new HashSet<PolyHap>();
            table.put(t, set);
        }

        set.add(hq);
    }

    /**
     * Returns null for a genotype never added, and the live set rather than a copy.
     */
    public HashSet<PolyHap> getHaps(Polyploid t) {
        return table.get(t);
    }

    /**
     * Number of distinct multiloci phasings known
     */
    public int size() {
        return table.size();
    }

    /**
     * Haplotype values are collected without any offset, across all genotypes, with duplicates
     * removed.
     */
    public Set<Integer> getAllHaps() {
        HashSet<Integer> haps = new HashSet<Integer>();

        for (Polyploid polyploid : table.keySet()) {
            HashSet<PolyHap> set = table.get(polyploid);
            for (PolyHap hapQuad : set) {
                for (int i = 0; i < hapQuad.haps.length; i++) {
                    haps.add(hapQuad.haps[i]);
                }
            }
        }

        return haps;
    }
}
