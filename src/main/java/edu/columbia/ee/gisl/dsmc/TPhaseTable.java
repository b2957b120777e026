/*
 * Maps each trio to its set of candidate haplotype quads. add creates the set on first use, and
 * under HashSet rules a quad equal to one already stored is not added again. getHaps returns the
 * live set, or null for a trio that has no entry. getAllHaps gathers every distinct haplotype
 * value across all quads.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TPhaseTable
{
  private HashMap<Trio,HashSet<HapQuad>> table;
  public TPhaseTable()
  {
    table = new HashMap<Trio,HashSet<HapQuad>>();
  }
  public void add(Trio t, HapQuad hq)
  {
    HashSet<HapQuad> set = table.get(t);
    if (set == null)
    {
      set = new HashSet<HapQuad>();
      table.put(t,set);
    }
    set.add(hq);
  }
  public HashSet<HapQuad> getHaps(Trio t)
  {
    return table.get(t);
  }
  public int size() {return table.size();}
  public Set<Integer> getAllHaps()
  {
    HashSet<Integer> haps = new HashSet<Integer>();
    for (Trio trio : table.keySet())
    {
      HashSet<HapQuad> set = table.get(trio);
      for (HapQuad hapQuad : set)
      {
        haps.add(hapQuad.h1);
        haps.add(hapQuad.h2);
        haps.add(hapQuad.h3);
        haps.add(hapQuad.h4);
      }
    }
    return haps;
  }
}
