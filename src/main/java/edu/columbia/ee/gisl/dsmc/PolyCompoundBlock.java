package edu.columbia.ee.gisl.dsmc;

import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * A compound block is a block that results from the ligation of two other blocks
 */
public class PolyCompoundBlock extends PolyBlock {

    /**
     * Merge is a static method for merging two neighbor blocks (concatenation is done left to right) into a compound block
     * @param block1 first block of the merger (the one to the left)
     * @param block2 second block of the merger (the one to the right)
     */
    public static PolyCompoundBlock merge(PolyBlock block1, PolyBlock block2) {
        // create a new block with the concatenation of the loci of the blocks
        ArrayList<Polyploid> gens1 = block1.getPolyploids(); //gens size =#inds
        ArrayList<Polyploid> gens2 = block2.getPolyploids(); //gens size =#inds

        ArrayList<Polyploid> gens = new ArrayList<Polyploid>();

        int n = gens1.size(); //n=#inds

        // Loci counts come from the first individual only; every individual is assumed to carry
        // the same number of loci in each block, and an empty block1 list throws here.
        int m1 = gens1.get(0).getvalues().length;
        int m2 = gens2.get(0).getvalues().length;
        int m = m1 + m2;

        // Individuals are paired by position, so both blocks must list them in the same order and
        // block2 needs at least n entries.
        for (int i = 0; i < n; i++) {
            int[] vals = new int[m];
            // Example: m1 = 3, m2 = 2 gives vals of length 5, with the right block's loci at
            // positions 3 and 4.
            for (int j = 0; j < m1; j++) {
                vals[j] = gens1.get(i).getvalues()[j];
            }
            for (int j = 0; j < m2; j++) {
                vals[j + m1] = gens2.get(i).getvalues()[j];
            }

            // Index, individual count and family flag are copied from the left block's genotype;
            // the right block's values for these are not consulted.
            Polyploid g = new Polyploid(gens1.get(i).getIndex(), vals, gens1.get(i).NumIndividuals, gens1.get(i).IsFamily);

            gens.add(g);
        }

        // merge the two compounds blocks
        return new PolyCompoundBlock(gens, block1, block2);
    }

    private PolyBlock block1;
    private PolyBlock block2;
    private TIntIntHashMap codeToHap;
    private TIntIntHashMap hapToCode;
    private int codeNum = 0; //for creating codes

    private PolyCompoundBlock(ArrayList<Polyploid> genotypes, PolyBlock block1, PolyBlock block2) {
        super(genotypes, block1.getStartIndex(), block2.getEndIndex());
        this.block1 = block1;
        this.block2 = block2;
        codeToHap = new TIntIntHashMap();
        hapToCode = new TIntIntHashMap();
    }

    public PolyBlock getBlock1() {
        return block1;
    }

    public PolyBlock getBlock2() {
        return block2;
    }

    @Override
    public HashMap<Polyploid, PolyHap[]> createPolyMap() {

        // create a list of haplotypes out of the list of genotypes and the phase tables from subblocks
        ArrayList<PolyHap> trialHaps1;
        ArrayList<PolyHap> trialHaps2;
        ArrayList<PolyHap> TheseHaps;
        ArrayList<PolyHap> CurrHaps= new ArrayList<PolyHap>();

        HashMap<Polyploid, PolyHap[]> hapMap = new HashMap<Polyploid, PolyHap[]>();

        PolyPhaseTable phaseTable1 = block1.getPhaseTable();
        PolyPhaseTable phaseTable2 = block2.getPhaseTable();

        int n = polyploids.size();

        double entropy = 0.0;
        for (int i = 0; i < n; i++) {

            Polyploid t = polyploids.get(i); //the multi-locus genotype
            // Sub-block genotypes are looked up by the same position i as the merged genotype,
            // relying on merge having built them in matching order.
            Polyploid t1 = block1.getPolyploids().get(i); //the sub-block genotype
            Polyploid t2 = block2.getPolyploids().get(i); //the second half sub-block genotype

            CurrHaps.clear();
            // getHaps returns null for a genotype missing from the phase table, which would make
            // this copy throw.
            trialHaps1 = new ArrayList<PolyHap>(phaseTable1.getHaps(t1));
            trialHaps2 = new ArrayList<PolyHap>(phaseTable2.getHaps(t2));

            // Every pairing of a left candidate with a right candidate is expanded; the candidate
            // count grows as the product of the two list sizes.
            for (int a = 0; a < trialHaps1.size(); a++) {
                PolyHap hpa = trialHaps1.get(a); //in this hap of the first part
                for (int b = 0; b < trialHaps2.size(); b++) {
                    PolyHap hpb = trialHaps2.get(b); //in this example, the particular hap of the second part
                    if (t.IsFamily) {

                        TheseHaps = Util.CreatingPLSolutionsFam(hpa, hpb, t.NumIndividuals);

                    } else
                        TheseHaps = Util.CreatingPLSolutions(hpa, hpb, t.NumIndividuals);
                    // Solutions are added even when the compatibility check below fails; that
                    // check does not filter them.
                    CurrHaps.addAll(TheseHaps);
                    if (!ImportExportForMatlabComparisons.decodeTestCompatibility(TheseHaps, block1, block2, t)) {
                        int Stop = 1;
                    }
                }//completed this hap of the second part
            }

            // The array is copied out before CurrHaps is cleared, so reuse of the list does not
            // change stored entries.
            hapMap.put(t, CurrHaps.toArray(new PolyHap[CurrHaps.size()]));
            CurrHaps.clear();
            //hapMap isn't difficult; the hard part is making the TheseHaps. We do that in CreatingPLsolutions
        }
        return hapMap;
    }

    @Override
    public int decodeHap(int code) {
        // Stored haplotypes are offset by one; this undoes the offset. An unknown code reads as 0
        // from the map and decodes to -1.
        return codeToHap.get(code) - 1;
    }

    @Override
    public int encodeHap(int hap) {
        // An unknown haplotype returns 0, which is also the first code handed out, so a missing
        // entry cannot be told apart from code 0.
        return hapToCode.get(hap + 1);
    }

    @Override
    public void buildCodes(ArrayList<PolyStream> streams) {
        for (PolyStream stream : streams) {
            buildCodesForStream(stream);
        }
    }

    private void buildCodesForStream(PolyStream stream) {
        // The root stream contributes no haplotypes; recursion walks from the given stream up
        // through its parents.
        if (stream.getParent() == null) {
            // end of recursion
            return;
        }

        // alphabet is the joint set of alphabet from the streams that
        // are represented in the weights
        int[] h = stream.getHaps();
        for (int i = 0; i < h.length; i++) {
            // put codes and haps into bidirectional translation tables if not already present
            if (!hapToCode.containsKey(h[i] + 1)) {
                // Codes are handed out in first-seen order, starting at 0, and shared across all
                // streams and calls; haplotypes are stored shifted by one, as encodeHap reads them.
                codeToHap.put(codeNum, h[i] + 1);
                hapToCode.put(h[i] + 1, codeNum);

                codeNum++;
            }
        }

        // call the parent
        buildCodesForStream(stream.getParent());
    }

    private void buildCodesForPolyHap(PolyHap quad) {
        int[] h = quad.haps;
        for (int i = 0; i < h.length; i++) {
            // put codes and haps into bidirectional translation tables if not already present
            if (!hapToCode.containsKey(h[i] + 1)) {
                codeToHap.put(codeNum, h[i] + 1);
                hapToCode.put(h[i] + 1, codeNum);
                codeNum++;
            }
        }

    }

    @Override
    public void buildCodesCodesFromWeights(HashMap<PolyHap, PolyHap>[] weightsMatlab) {

        for (int i = 0; i < polyploids.size(); i++) {
            Collection<PolyHap> quadCollection = weightsMatlab[i].values();

            for (PolyHap quad : quadCollection) {
                buildCodesForPolyHap(quad);
            }
        }
    }

    @Override
    public void buildCodesCodesFromWeightsMulti(HashMap<PolyHap, PolyHap>[] weightsMatlab) {

        buildCodesCodesFromWeights(weightsMatlab);

    }

    /**
     * GetBlock returns the subblock it is combined from
     *
     */
    public PolyBlock GetBlock(int whichBlock) {
        // Any value other than 1 returns the right block.
        if (whichBlock == 1)
            return block1;
        else
            return block2;
    }

}
