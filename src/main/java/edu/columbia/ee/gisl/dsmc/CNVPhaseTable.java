/*
 * Groups the phased solutions of each CNV into a set. Because CNVHap equality uses only h1 and h2,
 * solutions that differ only in weight or copies collapse into one.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CNVPhaseTable {
    private HashMap<CNV, HashSet<CNVHap>> table = new HashMap<CNV, HashSet<CNVHap>>();
	
	public void add(CNV t, CNVHap hq) {
		HashSet<CNVHap> set = table.get(t);
		if(set == null) {
			set = new HashSet<CNVHap>();
			table.put(t, set);
		}
		set.add(hq);
	}
	
	/**
	 * Returns null for a CNV that was never added.
	 */
	public HashSet<CNVHap> getHaps(CNV t) {
		return table.get(t);
	}

	public int size() {
		return table.size();
	}
	
	/**
	 * Pools h1 and h2 of every stored solution, so shared values appear once.
	 */
	public Set<Integer> getAllHaps() {
		HashSet<Integer> haps = new HashSet<Integer>();
		for(CNV cnv : table.keySet()) {
			HashSet<CNVHap> set = table.get(cnv);
			for(CNVHap hapQuad : set) {
				
				haps.add(hapQuad.h1);
				haps.add(hapQuad.h2);
			}
		}
		return haps;
	}
}
