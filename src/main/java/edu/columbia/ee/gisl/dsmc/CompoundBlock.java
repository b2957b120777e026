/*
 * Joins two adjacent blocks into one covering both ranges, and phases it by combining the phase
 * tables of its two parts. merge lines up the two blocks' genotypes by list position and
 * concatenates each individual's values; createHapMap then pairs every phasing of block 1 with
 * every phasing of block 2, packing both haplotypes into one int. buildCodes and encodeHap give
 * each packed haplotype met along the streams a sequential code, kept in two maps so decodeHap can
 * turn it back.
 */
package edu.columbia.ee.gisl.dsmc;

import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;

public class CompoundBlock extends Block {
    private Block block1;
    private Block block2;
    /**
     * Map code to haplotype+1 and haplotype+1 to code; both are filled only by encodeHap.
     */
    private TIntIntHashMap codeToHap;
    private TIntIntHashMap hapToCode;

    public static CompoundBlock merge(Block block1, Block block2) {
        ArrayList<Genotype> gens1 = block1.getGenotypes();
        ArrayList<Genotype> gens2 = block2.getGenotypes();

        ArrayList<Genotype> gens = new ArrayList<Genotype>();
        // Both blocks must hold the same individuals in the same order; n comes from block 1 and
        // each width from the first genotype of its block.
        int n = gens1.size();
        int m1 = gens1.get(0).getValues().length;
        int m2 = gens2.get(0).getValues().length;
        int m = m1 + m2;

        for (int i = 0; i < n; ++i) {
            int[] vals = new int[m];
            for (int j = 0; j < m1; ++j) {
                vals[j] = gens1.get(i).getValues()[j];
            }
            for (int j = 0; j < m2; ++j) {
                vals[j+m1] = gens2.get(i).getValues()[j];
            }

            // The merged genotype keeps block 1's id and takes its list position as index.
            Genotype g = new Genotype(gens1.get(i).getId(), vals, i);
            gens.add(g);
        }
        return new CompoundBlock(gens, block1, block2);
    }

    /**
     * Next free code; codes run 0, 1, 2, ... in first-seen order.
     */
    private int codeNum = 0;

    private CompoundBlock(ArrayList<Genotype> genotypes, Block block1, Block block2) {
        super(genotypes, block1.getStartIndex(), block2.getEndIndex());
        this.block1 = block1;
        this.block2 = block2;
        codeToHap = new TIntIntHashMap();
        hapToCode = new TIntIntHashMap();
    }

    public Block getBlock1() {
        return block1;
    }

    public Block getBlock2() {
        return block2;
    }

    @Override
    public HashMap<Genotype, int[][]> createHapMap() {
        ArrayList<int[]> haps = new ArrayList<int[]>();
        HashMap<Genotype, int[][]> hapMap = new HashMap<Genotype, int[][]>();

        PhaseTable phaseTable1 = block1.getPhaseTable();
        PhaseTable phaseTable2 = block2.getPhaseTable();

        int n = genotypes.size();
        for (int i = 0; i < n; ++i) {
            Genotype g = genotypes.get(i);

            Genotype g1 = block1.getGenotypes().get(i);
            Genotype g2 = block2.getGenotypes().get(i);

            // Copied into lists so the pairs can be read by index.
            ArrayList<HapPair> haps1 = new ArrayList<HapPair>(phaseTable1.getHaps(g1));
            ArrayList<HapPair> haps2 = new ArrayList<HapPair>(phaseTable2.getHaps(g2));

            for (int a = 0; a < haps1.size(); ++a) {
                for (int b = 0; b < haps2.size(); ++b) {
                    // Block 1 haplotypes must lie in 0..65535 so they do not spill into the block
                    // 2 half of the packed int.
                    HapPair hpa = haps1.get(a);
                    HapPair hpb = haps2.get(b);

                    // Combined haplotype: block 1 haplotype in the low 16 bits, block 2 haplotype above
                    haps.add(new int[] {hpa.h1 + (hpb.h1 << 16), hpa.h2 + (hpb.h2 << 16)});
                    // With both sides heterozygous the other phasing of block 2 is also possible,
                    // so the swapped join is added; with a homozygous side the swap gives the same
                    // pair. Example: (1,2) with (2,3) gives {131073, 196610}, then swapped
                    // {196609, 131074}.
                    if (hpa.h1 != hpa.h2 && hpb.h1 != hpb.h2) {
                        haps.add(new int[] {hpa.h1 + (hpb.h2 << 16), hpa.h2 + (hpb.h1 << 16)});
                    }
                }
            }
            hapMap.put(g, haps.toArray(new int[haps.size()][]));
            // The list is reused for the next individual, so it is emptied once its contents are
            // in the array.
            haps.clear();
        }

        return hapMap;
    }

    @Override
    public void buildCodes(ArrayList<Stream> streams) {
        // One code table serves all streams, so a haplotype met in several streams keeps one code.
        for (Stream stream : streams) {
            buildCodesForStream(stream);
        }
    }

    private void buildCodesForStream(Stream stream) {
        // The root's pair is not encoded and it ends the walk; recursion depth equals the length
        // of the parent chain.
        if (stream.getParent() == null) {
            return;
        }

        // encodeHap gives each haplotype not seen yet the next code.
        encodeHap(stream.getH0());
        encodeHap(stream.getH1());

        buildCodesForStream(stream.getParent());
    }

    @Override
    public int decodeHap(int code) {
        // Undoes the +1 shift; an unknown code reads as 0 from the map and so decodes to -1.
        return codeToHap.get(code) - 1;
    }

    @Override
    public int encodeHap(int hap) {
        // A haplotype not seen yet gets the next code. Haplotypes are stored shifted by one, so a
        // haplotype of 0 is kept apart from the 0 the map returns for a missing key.
        if (!hapToCode.containsKey(hap+1)) {
            codeToHap.put(codeNum, hap+1);
            hapToCode.put(hap+1, codeNum);
            ++codeNum;
        }
        return hapToCode.get(hap+1);
    }

    /**
     * Small demonstration: two three-individual blocks spanning 0 to 3 and 3 to 7 are merged and
     * phased; the hap map is built and then dropped.
     */
    public static void main(String[] args) {
        ArrayList<Genotype> gens1 = new ArrayList<Genotype>();
        int[] v11 = new int[] {0,0,0};
        int[] v12 = new int[] {1,2,1};
        int[] v13 = new int[] {0,0,0};
        Genotype g1 = new Genotype("1-1", v11, 0);
        Genotype g2 = new Genotype("1-2", v12, 1);
        Genotype g3 = new Genotype("1-3", v13, 2);
        gens1.add(g1);
        gens1.add(g2);
        gens1.add(g3);
        Block block1 = new SimpleBlock(gens1,0,3);
        block1.getPhaseTable().add(g1, new HapPair(0,0));
        block1.getPhaseTable().add(g2, new HapPair(1,2));
        // A second phasing for this individual gives it two combinations in the merged block;
        // block 2 is homozygous for it, so no swapped join is added.
        block1.getPhaseTable().add(g2, new HapPair(3,4));
        block1.getPhaseTable().add(g3, new HapPair(0,0));

        ArrayList<Genotype> gens2 = new ArrayList<Genotype>();
        int[] v111 = new int[] {0,0,0,1};
        int[] v121 = new int[] {1,1,1,1};
        int[] v131 = new int[] {2,2,2,1};
        Genotype g11 = new Genotype("2-1", v111, 0);
        Genotype g21 = new Genotype("2-2", v121, 1);
        Genotype g31 = new Genotype("2-3", v131, 2);
        gens2.add(g11);
        gens2.add(g21);
        gens2.add(g31);
        Block block2 = new SimpleBlock(gens2,3,7);
        block2.getPhaseTable().add(g11, new HapPair(0,0));
        block2.getPhaseTable().add(g21, new HapPair(1,1));
        block2.getPhaseTable().add(g31, new HapPair(2,3));
        block2.getPhaseTable().add(g31, new HapPair(4,5));

        CompoundBlock block = CompoundBlock.merge(block1, block2);
        block.createHapMap();
        System.out.println("Done.");
    }
}
