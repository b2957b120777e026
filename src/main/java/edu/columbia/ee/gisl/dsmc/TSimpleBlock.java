/*
 * A leaf block whose codes are the haplotype values themselves, so encodeHap and decodeHap return
 * their input and the build methods do nothing. Its map builders list every quad for each trio
 * through Util, and use the multi-children variant when the trio is a MultiChildrenFam.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;
import java.util.HashMap;

public class TSimpleBlock extends TBlock
{
  public TSimpleBlock(ArrayList<Trio> genotypes, int startIndex, int endIndex)
  {
    super(genotypes,startIndex,endIndex);
  }
  public int decodeHap(int code) { return code;}
  public int encodeHap(int hap) { return hap;}
  public void buildCodes(ArrayList<TStream> streams){}
  @Override
  public void buildCodesCodesFromWeights(HashMap<HapQuad, HapQuad>[] weightsMatlab) {}
  @Override
  public void buildCodesCodesFromWeightsMulti(HashMap<MultiChildrenHapQuad, MultiChildrenHapQuad>[] weightsMatlab) {}
  public HashMap<Trio,int[][]> createHapMap()
  {

	  HashMap<Trio,int[][]> hapMap = new HashMap<Trio,int[][]>();
    for (Trio trio : trios)
    {
      // Trios that are equal as map keys are expanded only once.
      if (hapMap.get(trio) == null)
      {
    	  int[][] haps;
    	  if((trio instanceof MultiChildrenFam))
    	  {
    		  haps = Util.getAllHapQuads((MultiChildrenFam)trio);
    	  }
    	  else
    	  {
    		  haps = Util.getAllHapQuads2(trio);
    	  }

        hapMap.put(trio,haps);
      }
    }
    return hapMap;
  }
  public HashMap<Trio,HapQuad[]> createQuadMap()
  {
    HashMap<Trio,HapQuad[]> hapMap = new HashMap<Trio,HapQuad[]>();
    for (Trio trio : trios)
    {
    	int what = trio.getIndex();
    	// Prints each trio's index to standard output on every call.
    	System.out.println(what);
    	if (trio.getIndex() == 2)
    	{
    		int debug = 1;
    	}

      // As in createHapMap, a trio already present in the map is not expanded again.
      if (hapMap.get(trio) == null)
      {
    	 
    	  HapQuad[] haps;
    	  if((trio instanceof MultiChildrenFam))
    	  {
    		  haps = Util.getAllQuads((MultiChildrenFam)trio);
    	  }
    	  else
    	  {
    		  haps = Util.getAllQuads(trio,1);
    	  }
        hapMap.put(trio,haps);
      }
    }
    return hapMap;
  }
}
