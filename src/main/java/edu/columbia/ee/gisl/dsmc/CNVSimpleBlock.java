/*
 * Leaf block covering CNV positions from start up to, but not including, end. createCNVMap phases
 * each CNV with Util.hapCNVPhase and expands every candidate diplotype into internal solutions.
 * Haplotype values serve directly as codes, so encoding and decoding return their input and the
 * code-building methods do nothing.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;
import java.util.HashMap;

public class CNVSimpleBlock extends CNVBlock {
	
	public CNVSimpleBlock(ArrayList<CNV> genotypes, int startIndex, int endIndex) {
		super(genotypes, startIndex,endIndex);
	}
	
	// Forward tree does not have parents. We need to code the CNVs.
	@Override // creates a map from each CNV to the haplotype solutions that produce it
	public HashMap<CNV, CNVHap[]> createCNVMap() {
        HashMap<CNV, CNVHap[]> hapMap = new HashMap<CNV, CNVHap[]>();

		for(CNV cnv : cnvs) {
            // A CNV already in the map is not phased again.
            if(hapMap.get(cnv) == null) {
                if (cnv.getIndex() == 0) {
                    int Stop = 1;
                }
                ArrayList<CNVHap> haps = new ArrayList<>();
                Util.hapCNVPhase(haps, cnv); // this function created all the possible combination of the genotypes that produce this CNV
                ArrayList<CNVHap> ExtendedhapsInternal = ExtendHapListInternal(haps,cnv);
                CNVHap[] TheseHaps = ExtendedhapsInternal.toArray(new CNVHap[ExtendedhapsInternal.size()]);
                hapMap.put(cnv, TheseHaps);

            }
		}
		return hapMap;
	}

	@Override
	public int decodeHap(int code) {
		return code;
	}

	@Override
	public int encodeHap(int hap) {
		return hap;
	}

	@Override
	public void buildCodes(ArrayList<CNVStream> streams) {}

	@Override
	public void buildCodesCodesFromWeights(HashMap<CNVHap, CNVHap>[] weightsMatlab) {}
	
	@Override
	public void buildCodesCodesFromWeightsMulti(HashMap<CNVHap, CNVHap>[] weightsMatlab) {}


	/**
	 * Runs only when the CNV's first copy number is above 2; otherwise the input list is returned
	 * unchanged. For each solution, h2 is turned into a genotype, and every haplotype pair that
	 * splits it is attached as AssignDiplo on its own copy. One input can therefore yield several
	 * outputs.
	 */
	public ArrayList<CNVHap> ExtendHapList(ArrayList<CNVHap> CurrList, CNV cnv){
        int HowManySNPs  = endIndex - startIndex;
        if(cnv.getCopies()[0]>2) { // only CNV haplotypes with more than 2 copies are extended
            ArrayList<CNVHap> NewList = new ArrayList<CNVHap>();

            for (int thisDip = 0; thisDip < CurrList.size(); thisDip++) {
                CNVHap dHap = CurrList.get(thisDip);
                int[] Diplotype = TestingCNVStuff.cnvHaploToGenoNum(0, dHap.h2, HowManySNPs);

                int[] Diplotype1 = new int[Diplotype.length];

                // Swaps 1 and 2 and sets every other value to 0. For example, [0, 1, 2, 3] becomes
                // [0, 2, 1, 0].
                for (int i = 0; i < Diplotype.length; i++) {
                    if (Diplotype[i] == 1) {
                        Diplotype1[i] = 2;
                    } else if (Diplotype[i] == 2) {
                        Diplotype1[i] = 1;
                    }
                }


                ArrayList<CNVHap> ThisDiploList = new ArrayList<CNVHap>();

                Genotype dGenotype = new Genotype("1", Diplotype1, thisDip);
                int[][] NewHapPairs = Util.getAllHapPairs(dGenotype);

                for (int CurrExtra = 0; CurrExtra < NewHapPairs.length; CurrExtra++) {
                    CNVHap ddHap = new CNVHap(dHap.weight, dHap.h1, dHap.h2, dHap.copies);
                    int [] decHap1 = Util.decodeHap(NewHapPairs[CurrExtra][0],HowManySNPs);
                    int [] decHap2 = Util.decodeHap(NewHapPairs[CurrExtra][1],HowManySNPs);
                    // Pairs arrive in the plain haplotype encoding and are re-encoded in CNV form
                    // before being stored.
                    int encCNVHap1 = Util.encodeCNVHap(decHap1);
                    int encCNVHap2 = Util.encodeCNVHap(decHap2);
                    int [] decCNVHap1 = Util.decodeCNVHap(encCNVHap1, HowManySNPs);
                    int [] decCNVHap2 = Util.decodeCNVHap(encCNVHap2, HowManySNPs);

                    ddHap.AssignDiplo[0] = encCNVHap1;
                    ddHap.AssignDiplo[1] = encCNVHap2;

                    ThisDiploList.add(ddHap);
                    NewList.add(ddHap);
                    if (NewList.size() < thisDip) {
                        int dd = 1;
                    }
                }
                // Records, for each pair, whether its two haplotypes add back up to the genotype
                // of h2.
                boolean [] SameDiplotypes = new boolean[ThisDiploList.size()];
                for(int i=0; i< ThisDiploList.size(); i++){
                    CNVHap DummyHap = ThisDiploList.get(i);
                    int[] Hap1 = Util.decodeCNVHap(DummyHap.AssignDiplo[0], HowManySNPs);
                    int[] Hap2 = Util.decodeCNVHap(DummyHap.AssignDiplo[1], HowManySNPs);

                    int [] dDiplo = new int[Hap1.length];
                    for (int j = 0; j < Hap1.length; j++) {
                        dDiplo[j] = Hap1[j] + Hap2[j];
                    }
                    SameDiplotypes[i] = Util.isEqualAll(dDiplo, Diplotype);
                    if (SameDiplotypes[i] == false) {
                        int falseStop = 1;
                    }
                }
                int Stop = 1;
            }
            return NewList;
        }
        return CurrList;
    }

	/**
	 * Expands each solution into internal solutions. Row 0 of the copy numbers goes with h1's
	 * genotype and row 1 with h2's. Only the first phasing of h1's genotype is kept, so at least
	 * one must exist. Every phasing of h2's genotype gives its own output; for example, 3 phasings
	 * turn one input into 3 outputs that share the same H1.
	 */
	public ArrayList<CNVHap> ExtendHapListInternal(ArrayList<CNVHap> CurrList, CNV cnv){
		int HowManySNPs  = endIndex - startIndex;
		ArrayList<CNVHap> NewList = new ArrayList<CNVHap>();
		int[][] CopiesPerDiplotype = Util.FullCopieNumCreation(cnv);


        for (int thisDip = 0; thisDip < CurrList.size(); thisDip++) {
            CNVHap dHap = CurrList.get(thisDip);
            int [] Diplotype1 = TestingCNVStuff.cnvHaploToGenoNum(0,dHap.h1,HowManySNPs);
            ArrayList<CNVHap> DummySolutions1 =  new ArrayList<>();
            // The CNV used for phasing gets index 1 and the row-0 copy numbers.
            Util.hapCNVPhase(DummySolutions1,new CNV(1, Diplotype1, CopiesPerDiplotype[0]));

            int[] Diplotype = TestingCNVStuff.cnvHaploToGenoNum(0, dHap.h2, HowManySNPs);
            ArrayList<CNVHap> ThisDiploList = new ArrayList<CNVHap>();
            CNV dCNV = new CNV(1,Diplotype, CopiesPerDiplotype[1]);
            ArrayList<CNVHap> DummySolutions2 =  new ArrayList<>();
            Util.hapCNVPhase(DummySolutions2,dCNV); // dummy solution

            for(CNVHap NewHap: DummySolutions2){

                // Each output keeps the source weight, pair and the same copies array object, so
                // editing those rows changes every output built from that input.
                CNVHap ddHap = new CNVHap(dHap.weight, dHap.h1, dHap.h2, dHap.copies);
                ddHap.SetCNVHaps(DummySolutions1.get(0),NewHap);
                ddHap.AssignInternalD[0][0] = DummySolutions1.get(0).h1;
                ddHap.AssignInternalD[0][1] = DummySolutions1.get(0).h2;
                ddHap.AssignInternalD[1][0] = NewHap.h1;
                ddHap.AssignInternalD[1][1] = NewHap.h2;
                ThisDiploList.add(ddHap);
                NewList.add(ddHap); // we are storing all the solutions

            }

            // Each output's internal pairs are decoded and summed per position, and any sum above
            // 4 is lowered by 5 (for example, 7 becomes 2). The result is compared with the
            // genotype it was phased from.
            boolean [] SameDiplotypes = new boolean[ThisDiploList.size()];
            int i = -1;
            for(CNVHap DummyHap : ThisDiploList){
                i++;
                int[] Hap1 = Util.decodeCNVHap(DummyHap.H2.h1, HowManySNPs);
                int[] Hap2 = Util.decodeCNVHap(DummyHap.H2.h2, HowManySNPs);

                int [] dDiplo = new int[Hap1.length];
                for (int j = 0; j < Hap1.length; j++) {
                    dDiplo[j] = Hap1[j] + Hap2[j];
                    if(dDiplo[j]>4){ // we correct for the second different copies
                        dDiplo[j] = dDiplo[j]-5;
                    }
                }
                SameDiplotypes[i] = Util.isEqualAll(dDiplo, Diplotype);
                if (SameDiplotypes[i] == false) {
                    int falseStop = 1;
                }
                 Hap1 = Util.decodeCNVHap(DummyHap.H1.h1, HowManySNPs);
                 Hap2 = Util.decodeCNVHap(DummyHap.H1.h2, HowManySNPs);
                int []dDiplo1 = new int[Hap1.length];
                for (int j = 0; j < Hap1.length; j++) {
                    dDiplo1[j] = Hap1[j] + Hap2[j];
                    if(dDiplo1[j]>4){ // we correct for the second different copies
                        dDiplo1[j] = dDiplo1[j]-5;
                    }
                }
                SameDiplotypes[i] = Util.isEqualAll(dDiplo1, Diplotype1);
                if (SameDiplotypes[i] == false) {
                    int falseStop = 1;
                }
            }
            int Stop = 1;
        }
		return NewList;
	}
}
