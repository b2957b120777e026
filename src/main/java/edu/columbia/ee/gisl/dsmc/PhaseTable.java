/*
 * Maps each Genotype to the set of HapPair phasings recorded for it. add creates the set on first
 * use, and duplicate pairs collapse within the set. getHaps returns null for a genotype never
 * added. getAllHaps merges h1 and h2 from every pair of every genotype.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PhaseTable {
	private HashMap<Genotype, HashSet<HapPair>> table = new HashMap<Genotype, HashSet<HapPair>>();
	
	public void add(Genotype g, HapPair hp) {
		HashSet<HapPair> set = table.get(g);
		if(set == null) {
			set = new HashSet<HapPair>();
			table.put(g, set);
		}
		set.add(hp);
	}
	
	public HashSet<HapPair> getHaps(Genotype g) {
		return table.get(g);
	}
	
	public Set<Integer> getAllHaps() {
		HashSet<Integer> haps = new HashSet<Integer>();
		
		for(Genotype genotype : table.keySet()) {
			HashSet<HapPair> set = table.get(genotype);
			
			for(HapPair hapPair : set) {
				haps.add(hapPair.h1);
				haps.add(hapPair.h2);
			}
		}
		return haps;
	}
}
