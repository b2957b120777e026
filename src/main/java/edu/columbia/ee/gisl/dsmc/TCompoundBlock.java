/*
 * Joins two adjacent blocks into one block that covers both ranges. merge concatenates each trio's
 * F, M and C value arrays, left block's columns first, and the new block keeps references to both
 * source blocks. createHapMap and createQuadMap cross every candidate quad of a trio in the first
 * block's phase table with every quad in the second's. They pack the right block's haplotype into
 * the bits from 16 up, above the left one. The build methods give consecutive integer codes to
 * haplotype values seen in streams or quads, through the shared codeToHap, hapToCode and codeNum.
 * encodeHap and decodeHap give meaningful results only after a build method has run.
 */
package edu.columbia.ee.gisl.dsmc;

import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class TCompoundBlock extends TBlock
{
  /**
   * Both blocks must list the same trios in the same order, and block1 needs at least one trio,
   * because n is taken from block1 and column counts come from each block's first trio. Example:
   * m1=3 and m2=2 give m=5, with block2's columns written at positions 3 and 4. Each new trio
   * keeps block1's id and gets its list position i as index.
   */
  public static TCompoundBlock merge(TBlock block1, TBlock block2)
  {
    ArrayList<Trio> trios1 = block1.getTrios();
    ArrayList<Trio> trios2 = block2.getTrios();

    ArrayList<Trio> trios = new ArrayList<Trio>();

    int n = trios1.size();
    int m1 = trios1.get(0).getFValues().length;
    int m2 = trios2.get(0).getFValues().length;
    int m = m1 + m2;

    for (int i=0; i<n; i++)
    {
      int[] fvals = new int[m];
      int[] mvals = new int[m];
      int[] cvals = new int[m];
      for (int j=0; j<m1; j++)
      {
        fvals[j] = trios1.get(i).getFValues()[j];
        mvals[j] = trios1.get(i).getMValues()[j];
        cvals[j] = trios1.get(i).getCValues()[j];
      }
      for (int j=0; j<m2; j++)
      {
        fvals[j+m1] = trios2.get(i).getFValues()[j];
        mvals[j+m1] = trios2.get(i).getMValues()[j];
        cvals[j+m1] = trios2.get(i).getCValues()[j];
      }
      Trio trio = new Trio(trios1.get(i).getId(),fvals,mvals,cvals,i);
      trios.add(trio);
    }

    return new TCompoundBlock(trios,block1,block2);
  }

  private static final double LOG_2 = Math.log(2);

  private TBlock block1, block2;

  /**
   * codeToHap and hapToCode are kept as exact inverses. Haplotype values are stored plus one, and
   * decodeHap subtracts the one again.
   */
  private TIntIntHashMap codeToHap, hapToCode;
  /**
   * Next free code, equal to the number of distinct haplotypes coded so far.
   */
  private int codeNum;

  private TCompoundBlock(ArrayList<Trio> trios, TBlock block1, TBlock block2)
  {
    // The merged range runs from block1's start to block2's end, so block1 is expected to lie left
    // of block2.
    super(trios,block1.getStartIndex(),block2.getEndIndex());
    codeNum = 0;
    this.block1 = block1;
    this.block2 = block2;
    codeToHap = new TIntIntHashMap();
    hapToCode = new TIntIntHashMap();
  }
  public TBlock getBlock1() {return block1;}
  public TBlock getBlock2() {return block2;}
  /**
   * For trio i, the quads of block1's i-th trio and block2's i-th trio are crossed, and each pair
   * gives four ints of the form left + (right << 16). Example: left h1=5 and right h1=3 give 5 +
   * 196608 = 196613, and 3 left quads times 2 right quads give 6 rows. Both phase tables must hold
   * an entry for every trio, since their sets are copied into lists. The left value stays apart
   * from the right one only while it is below 65536.
   */
  public HashMap<Trio,int[][]> createHapMap()
  {
    // One list is reused for all trios and is cleared after each copy into the map.
    ArrayList<int[]> haps = new ArrayList<int[]>();
    HashMap<Trio,int[][]> hapMap = new HashMap<Trio,int[][]>();
    TPhaseTable phaseTable1 = block1.getPhaseTable();
    TPhaseTable phaseTable2 = block2.getPhaseTable();
    int n = trios.size();
    for (int i=0; i<n; i++)
    {
      Trio t = trios.get(i);
      Trio t1 = block1.getTrios().get(i);
      Trio t2 = block2.getTrios().get(i);
      ArrayList<HapQuad> haps1 = new ArrayList<HapQuad>(phaseTable1.getHaps(t1));
      ArrayList<HapQuad> haps2 = new ArrayList<HapQuad>(phaseTable2.getHaps(t2));
      for (int a=0; a<haps1.size(); a++)
      {
        HapQuad hpa = haps1.get(a);
        for (int b=0; b<haps2.size(); b++)
        {
          HapQuad hpb = haps2.get(b);
          haps.add(new int[]{hpa.h1+(hpb.h1<<16),hpa.h2+(hpb.h2<<16),hpa.h3+(hpb.h3<<16),hpa.h4+(hpb.h4<<16)});
        }
      }
      hapMap.put(t,haps.toArray(new int[haps.size()][]));
      haps.clear();
    }
    return hapMap;
  }
  /**
   * Works like createHapMap but builds quad objects. When both quads are MultiChildrenHapQuad, the
   * pairings from Util.PairingLigRec are kept only if their recombination count is not above the
   * current minimum for this trio. Otherwise one packed quad is appended, carrying the product of
   * the two weights.
   */
  public HashMap<Trio,HapQuad[]> createQuadMap()
  {
	ArrayList<MultiChildrenHapQuad> haps = new ArrayList<MultiChildrenHapQuad>();
    HashMap<Trio,HapQuad[]> hapMap = new HashMap<Trio,HapQuad[]>();
    TPhaseTable phaseTable1 = block1.getPhaseTable();
    TPhaseTable phaseTable2 = block2.getPhaseTable();
    int n = trios.size();
    double entropy = 0;
    for (int i=0; i<n; i++)
    {
      Trio t = trios.get(i);
      Trio t1 = block1.getTrios().get(i);
      Trio t2 = block2.getTrios().get(i);
      if (i == 3)
      {
    	  int Stop = 1;
      }
      if (t.index == 6)
      {
    	  int Stop = 1;
      }
      ArrayList<HapQuad> haps1 = new ArrayList<HapQuad>(phaseTable1.getHaps(t1));
      ArrayList<HapQuad> haps2 = new ArrayList<HapQuad>(phaseTable2.getHaps(t2));
      for (int a=0; a<haps1.size(); a++)
      {
        HapQuad hpa = haps1.get(a);
        for (int b=0; b<haps2.size(); b++)
        {
          HapQuad hpb = haps2.get(b);
          int [][] HaploBlock1 = new int[4][block1.getEndIndex()-block1.getStartIndex()];
          int [] HaploQuad1 = new int [] {hpa.h1,hpa.h2,hpa.h3,hpa.h4};
          int [][] HaploBlock2 = new int[4][block2.getEndIndex()-block2.getStartIndex()];
          int [] HaploQuad2 = new int [] {hpb.h1,hpb.h2,hpb.h3,hpb.h4};
          
        		  
          ImportExportForMatlabComparisons.decodeHap(HaploQuad1, HaploBlock1, block1,block1.startIndex);
          ImportExportForMatlabComparisons.decodeHap(HaploQuad2, HaploBlock2, block2,block2.startIndex);
          // The product weight is attached to the packed quad built in the plain branch.
          double weight = hpa.weight * hpb.weight; 
          if((hpa instanceof MultiChildrenHapQuad) && (hpb instanceof MultiChildrenHapQuad))
          {  
            // keep only the pairings with the fewest recombinations
        	  ArrayList<MultiChildrenHapQuad> NewHaps = Util.PairingLigRec((MultiChildrenHapQuad)hpa,(MultiChildrenHapQuad)hpb);
        	  // PairingLigRec must return at least one pairing, because the first element is read
        	  // here.
        	  if(haps.isEmpty())
        	  {
        		  haps.addAll(NewHaps);
        	  }
        	  
        	  else if(NewHaps.get(0).numOfRecomb ==haps.get(0).numOfRecomb )
        	  {
        		  
        		  haps.addAll(NewHaps);
        	  }
        	  else if(NewHaps.get(0).numOfRecomb <haps.get(0).numOfRecomb)
        	  {
        		  haps.clear();
        		  haps.addAll(NewHaps);
        	  }
          }
          
          else
          {
        	  haps.add(new MultiChildrenHapQuad(hpa.h1+(hpb.h1<<16),hpa.h2+(hpb.h2<<16),hpa.h3+(hpb.h3<<16),hpa.h4+(hpb.h4<<16),weight));
          }
          
          if(weight >0) entropy = entropy +1;
        }
      }
      hapMap.put(t,haps.toArray(new HapQuad[haps.size()]));
      haps.clear();
    }
    return hapMap;
  }
  /**
   * Each stream is coded together with its whole chain of ancestors.
   */
  public void buildCodes(ArrayList<TStream> streams)
  {
    for (TStream stream : streams)
      buildCodesForStream(stream);
  }
  private void buildCodesForStream(TStream stream)
  {
    // A stream with no parent contributes no haplotypes and ends the walk, so the root of the
    // chain is never coded.
    if (stream.getParent() == null) return;
    // Values are stored plus one; for example, haplotype 0 is stored as 1.
    int h0 = stream.getH0()+1;
    int h1 = stream.getH1()+1;
    int h2 = stream.getH2()+1;
    int h3 = stream.getH3()+1;
    // Codes follow first-seen order, and a haplotype that is already coded keeps its code.
    // Example: haps 7, 7, 9, 7 with codeNum at 0 give code 0 to 7 and code 1 to 9, and codeNum
    // ends at 2.
    if (!hapToCode.containsKey(h0))
    {
      codeToHap.put(codeNum,h0);
      hapToCode.put(h0,codeNum);
      codeNum++;
    }
    if (!hapToCode.containsKey(h1))
    {
      codeToHap.put(codeNum,h1);
      hapToCode.put(h1,codeNum);
      codeNum++;
    }
    if (!hapToCode.containsKey(h2))
    {
      codeToHap.put(codeNum,h2);
      hapToCode.put(h2,codeNum);
      codeNum++;
    }
    if (!hapToCode.containsKey(h3))
    {
      codeToHap.put(codeNum,h3);
      hapToCode.put(h3,codeNum);
      codeNum++;
    }
    // Recursion depth equals the length of the parent chain.
    buildCodesForStream(stream.getParent());
  }
  /**
   * A code that was never assigned reads as 0 from the Trove map, so the result is -1.
   */
  public int decodeHap(int code)
  {
    return codeToHap.get(code)-1;
  }
  /**
   * For a haplotype that is not coded yet, the Trove map returns 0, the same value as the first
   * assigned code.
   */
  public int encodeHap(int hap)
  {
    return hapToCode.get(hap+1);
  }
  
  /**
   * Uses the same first-seen coding rule as buildCodesForStream for one quad's four values,
   * without walking any parent.
   */
  private void buildCodesForQuad(HapQuad quad)
  {
    int h0 = quad.h1+1;
    int h1 = quad.h2+1;
    int h2 = quad.h3+1;
    int h3 = quad.h4+1;
    if (!hapToCode.containsKey(h0))
    {
      codeToHap.put(codeNum,h0);
      hapToCode.put(h0,codeNum);
      codeNum++;
    }
    if (!hapToCode.containsKey(h1))
    {
      codeToHap.put(codeNum,h1);
      hapToCode.put(h1,codeNum);
      codeNum++;
    }
    if (!hapToCode.containsKey(h2))
    {
      codeToHap.put(codeNum,h2);
      hapToCode.put(h2,codeNum);
      codeNum++;
    }
    if (!hapToCode.containsKey(h3))
    {
      codeToHap.put(codeNum,h3);
      hapToCode.put(h3,codeNum);
      codeNum++;
    }
  }
  /**
   * weightsMatlab needs at least trios.size() entries. Only the map values are coded, in HashMap
   * iteration order, so the numbering of codes depends on that order.
   */
  public void buildCodesCodesFromWeights(HashMap<HapQuad,HapQuad>[] weightsMatlab)
  {
    
	for(int i = 0; i< trios.size(); i++)
	{
		Collection<HapQuad> quadCollection = weightsMatlab[i].values();
		for(HapQuad quad: quadCollection)
		{
			buildCodesForQuad(quad);
		}
    }
  }
  /**
   * Same as buildCodesCodesFromWeights, but for maps of MultiChildrenHapQuad.
   */
  @Override
public void buildCodesCodesFromWeightsMulti(HashMap<MultiChildrenHapQuad,MultiChildrenHapQuad>[] weightsMatlab) 
  {
	  	for(int i = 0; i< trios.size(); i++)
		{
			Collection<MultiChildrenHapQuad> quadCollection = weightsMatlab[i].values();
			for(HapQuad quad: quadCollection)
			{
				buildCodesForQuad(quad);
			}
	    }	  
  }
}
