/*
 * Represents a block made by joining two adjacent blocks, which may themselves be simple or
 * compound, so blocks nest as a binary tree. merge concatenates each CNV's values and copy numbers
 * from the left and right blocks. createCNVMap then pairs every phased solution of the left
 * sub-block with every solution of the right sub-block at the same CNV position. Combined
 * haplotype values are mapped to sequential codes through two mirrored maps that the buildCodes
 * methods fill. decodeHapRep walks the tree back down, splitting each value into a low 16-bit left
 * part and a high right part.
 */
package edu.columbia.ee.gisl.dsmc;

import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CNVCompoundBlock extends CNVBlock {
	
	/**
	 * Both blocks must hold the same CNVs in the same order and must not be empty, because the
	 * loop counts block1's CNVs and reads block2 at the same positions. Widths come from each
	 * block's first CNV. For example, widths 3 and 2 give 5 entries, with block2's values at
	 * positions 3 and 4. The joined CNV keeps block1's index.
	 */
	public static CNVCompoundBlock merge(CNVBlock block1,CNVBlock block2) {
		ArrayList<CNV> gens1 = block1.getCNVs();
		ArrayList<CNV> gens2 = block2.getCNVs();
		ArrayList<CNV> gens = new ArrayList<CNV>();
		int n = gens1.size();
		int l1 = gens1.get(0).getValues().length;
		int l2 = gens2.get(0).getValues().length;

		int l = l1+l2;
		for(int i=0;i<n;i++) {
			int[] vals = new int[l];
			int[] copies = new int[l]; //TODO: try to tidy-up some of this 
            for (int j = 0; j < l1; j++) { //TODO: How can you make sure that all block1's genotypes have the same number of SNPs?
                vals[j] = gens1.get(i).getValues()[j];
				copies[j] = gens1.get(i).getCopies()[j];
			}
            for (int j = 0; j < l2; j++) {
                vals[j + l1] = gens2.get(i).getValues()[j];
				copies[j + l1] = gens2.get(i).getCopies()[j];
			}
			CNV g = new CNV(gens1.get(i).getIndex(), vals, copies);
			gens.add(g);
	    }
		
	    return new CNVCompoundBlock(gens,block1,block2);
	}

    private CNVBlock block1;
    private CNVBlock block2;

	/**
	 * Every haplotype value is stored plus one, and decodeHap subtracts the one again. For
	 * example, haplotype 7 given code 0 is stored as 8, so decodeHap(0) returns 7 and encodeHap(7)
	 * looks up 8.
	 */
	private TIntIntHashMap codeToHap;
	private TIntIntHashMap hapToCode;

    private CNVCompoundBlock(ArrayList<CNV> genotypes, CNVBlock block1, CNVBlock block2) {
		// The span runs from block1's start to block2's end, so block1 must be the left neighbour.
		super(genotypes, block1.getStartIndex() , block2.getEndIndex());
		this.block1 = block1;
		this.block2 = block2;
	    codeToHap = new TIntIntHashMap();
	    hapToCode = new TIntIntHashMap();
    }

    public CNVBlock getBlock1() {
		return block1;
	}

	public CNVBlock getBlock2() {
		return block2;
	}


//
// Phasing
//

    @Override // combines every pair of haplotype solutions of the two sub-blocks for each CNV
    public HashMap<CNV, CNVHap[]> createCNVMap() {
	    HashMap<CNV, CNVHap[]> hapMap = new HashMap<CNV, CNVHap[]>();

	    CNVPhaseTable phaseTable1 = block1.getPhaseTable();
	    CNVPhaseTable phaseTable2 = block2.getPhaseTable();

	    int n = cnvs.size();
	    double entropy = 0;
	    // Position i lines up across cnvs and both sub-blocks because merge built them that way.
	    // Each sub-block CNV needs an entry in its phase table, since copying a missing set fails.
	    // For example, 3 left and 2 right solutions give 6 calls, and their results are appended
	    // in order.
	    for (int i = 0; i < n; i++) {
		    CNV t = cnvs.get(i);
		    CNV t1 = block1.getCNVs().get(i);
		    CNV t2 = block2.getCNVs().get(i);

		    ArrayList<CNVHap> CurrHaps = new ArrayList<CNVHap>();


		    ArrayList<CNVHap> haps1 = new ArrayList<CNVHap>(phaseTable1.getHaps(t1));
		    ArrayList<CNVHap> haps2 = new ArrayList<CNVHap>(phaseTable2.getHaps(t2));

		    for (int a = 0; a < haps1.size(); a++) {
			    CNVHap hpa = haps1.get(a);
			    for (int b = 0; b < haps2.size(); b++) {
				    CNVHap hpb = haps2.get(b);
				    ArrayList<CNVHap> TheseHaps = Util.CreatingCNVSolutions(hpa, hpb);
				    CurrHaps.addAll(TheseHaps);
			    }
		    }

		    hapMap.put(t, CurrHaps.toArray(new CNVHap[CurrHaps.size()]));
		    CurrHaps.clear();
	    }
	    return hapMap;
    }

//
// Code Mapping
//	

	@Override
	public int decodeHap(int code){
		return this.codeToHap.get(code)-1;
	}

	@Override
	public int encodeHap(int hap){
		return this.hapToCode.get(hap+1);
	}

	/**
	 * Next code to hand out. Every code-building method shares it and it is never reset, so codes
	 * follow first-seen order across calls, starting at 0.
	 */
	private int codeNum = 0;
	
	@Override
	public void buildCodes(ArrayList<CNVStream> streams) {
		for(CNVStream stream : streams) {
			buildCodesForStream(stream);
		}
		
	}
	/**
	 * Walks up the parent chain from the given stream, coding each haplotype not seen before. The
	 * stream whose parent is null ends the walk and is not coded. For example, S2 -> S1 -> S0
	 * codes the haplotypes of S2, then S1.
	 */
	private void buildCodesForStream(CNVStream stream) {
		if(stream.getParent()==null) {
			return;
		}
		int[] h = stream.getHaps();
		for(int i=0; i<h.length;i++) {
			if(!this.hapToCode.containsKey(h[i]+1)) {
			    this.codeToHap.put(codeNum, h[i]+1); // maps the code number to the encoded haplotype
			    this.hapToCode.put(h[i]+1, codeNum);
				codeNum++;
			}
		}
		buildCodesForStream(stream.getParent());
	}
	
	/**
	 * Codes six values: the solution's own pair and the pairs of H1 and H2, which must both be
	 * set.
	 */
	private void buildCodesForCNVHap(CNVHap quad) {
		int[] h = new int[6];
		h[0] = quad.h1;
		h[1] = quad.h2;
        h[2] = quad.H1.h1;
        h[3] = quad.H1.h2;
        h[4] = quad.H2.h1;
        h[5] = quad.H2.h2;
		for(int i=0; i<h.length;i++) {
			if(!this.hapToCode.containsKey(h[i]+1)) {
				this.codeToHap.put(codeNum, h[i]+1);
				this.hapToCode.put(h[i]+1, codeNum);
				codeNum++;
			}
		}
	}	
	
	@Override
	public void buildCodesCodesFromWeights(HashMap<CNVHap, CNVHap>[] weightsMatlab) {
		// weightsMatlab needs one entry per CNV, and only map values are coded, not keys.
		for(int i=0; i<this.cnvs.size(); i++) {
			Collection<CNVHap> quadCollection = weightsMatlab[i].values();
			for (CNVHap quad : quadCollection) {
				buildCodesForCNVHap(quad);
			}
		} 
	}

	@Override
	public void buildCodesCodesFromWeightsMulti(HashMap<CNVHap, CNVHap>[] weightsMatlab) {
		buildCodesCodesFromWeights(weightsMatlab);
	}

	public CNVBlock GetBlock(int whichBlock){
		// Any value other than 1 selects block2.
		if(whichBlock==1){
			return this.block1;
		}else{
			return this.block2;
		}
	}

	public boolean CheckingCompatibility(ArrayList<CNVHap> TheseHaps1, CNVBlock Block1, CNVBlock Block2, CNV t1, CNV t2, CNVHap hpa, CNVHap hpb){
		int FirstBlock1	= hpa.h1;
		int FirstBlock2	= hpa.h2;
		int SecondBlock1 = hpb.h1;
		int SecondBlock2 = hpb.h2;
		boolean ok = true;
		int HowMany1 = t1.getValues().length; // how many is the amount of SNPs in every block
		int HowMany2 = t2.getValues().length;

		for(int i=0; i<TheseHaps1.size(); i++){
			CNVHap TheseHaps = TheseHaps1.get(i);
			int[] h1 = new int[2]; // Left block
			int[] h2 = new int[2]; // Right block
			// Each combined value holds the left haplotype in the low 16 bits and the right one
			// above them. For example, 0x00030005 splits into 5 for the left and 3 for the right.
			// Each side is decoded to a genotype and compared with t1 or t2, and hpa's or hpb's
			// pair is printed on a mismatch.
			h1[0] = TheseHaps.h1 & 0xFFFF;
			h2[0] = TheseHaps.h1 >> 16;
			h1[1] = TheseHaps.h2  & 0xFFFF;
			h2[1] = TheseHaps.h2 >> 16;

			// decode both blocks back into haplotype arrays and compare their genotypes
			int[][] haps1 = new int[2][HowMany1]; // the row represent the host
			haps1[0] = Util.decodeCNVHap(h1[0], HowMany1);
			haps1[1] = Util.decodeCNVHap(h1[1], HowMany1);
			int[] GenoTest1 = TestingCNVStuff.cnvHaploToGeno(haps1[0], haps1[1]);

			int[][] haps2 = new int[2][HowMany2]; // the row represent the host
			haps2[0] = Util.decodeCNVHap(h2[0], HowMany2);
			haps2[1] = Util.decodeCNVHap(h2[1], HowMany2);
			int[] GenoTest2 = TestingCNVStuff.cnvHaploToGeno(haps2[0], haps2[1]);

			if(!Util.isEqualAll(GenoTest1,t1.getValues())){
				System.out.println("The first haplotype is " + FirstBlock1);
				System.out.println("The second haplotype is " + FirstBlock2);

			}
			if(!Util.isEqualAll(GenoTest2,t2.getValues())){
				System.out.println("The first haplotype is " + SecondBlock1);
				System.out.println("The second haplotype is " + SecondBlock2);
			}
			int dd = 1;
		}
		return ok;

	}

	/**
	 * Fills rows 0 and 1 of haps, which span the whole region. A simple block decodes two values
	 * into its columns [start, end). A compound block first turns its codes back into combined
	 * values and passes their 16-bit halves to its sub-blocks. block must be one of these two
	 * types.
	 */
	private void decodeHapRep(int[] hapQuad, int[][] haps, CNVBlock block){
		if(block instanceof CNVSimpleBlock){
			CNVSimpleBlock s = (CNVSimpleBlock)block;
			int length = s.getEndIndex() - s.getStartIndex();
			for(int j=0; j<2; j++){
				int[] h = Util.decodeCNVHap(hapQuad[j], length);
				System.arraycopy(h, 0, haps[j], s.getStartIndex(), length);
			}
		}else{
			CNVCompoundBlock c = (CNVCompoundBlock)block;
			int[] h1 = new int[2];
			int[] h2 = new int[2];
			for(int j=0; j<2; j++){
				int code = c.decodeHap(hapQuad[j]);
				h1[j] = code & 0xFFFF;
				h2[j] = code >> 16;
			}
			decodeHapRep(h1, haps, c.getBlock1());
			decodeHapRep(h2, haps, c.getBlock2());
		}
	}
	
}
