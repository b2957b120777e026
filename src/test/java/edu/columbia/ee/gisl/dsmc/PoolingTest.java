/*
 * Checks pooled phasing. Pools of known haplotypes are summed into allele-1 counts per SNP and run
 * through BulkRunner's pooling and pooled-trio modes, or through nested driver steps in a child
 * JVM, and the frequency and result files are read back. assertPhasedPoolsSum phases the same file
 * again in this JVM with PolyPhaser and checks each pool's haplotypes add back to its counts. Two
 * tests call Util.hapPolyPhaseFam and the poly partitioner directly. HAPS fixes the width of every
 * pool row that pools builds at 8 SNPs.
 */
package edu.columbia.ee.gisl.dsmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/** Pooled samples: BulkRunner pooling and the pooling experiment drivers. */
public class PoolingTest {

    static final String BULK = "edu.columbia.ee.gisl.dsmc.BulkRunner";

    /** SNPs 0 and 4 start the blocks of four; most haplotypes carry allele 1 at both. */
    static final int[][] HAPS = {
            {1, 0, 1, 1, 1, 0, 0, 1},
            {1, 1, 0, 1, 1, 1, 1, 0},
            {0, 0, 1, 0, 0, 1, 0, 0},
            {1, 0, 0, 0, 1, 1, 1, 1}};

    static String bits(int[] h) {
        StringBuilder sb = new StringBuilder();
        for (int v : h) sb.append(v);
        return sb.toString();
    }

    /** Pool genotypes: per SNP, the count of allele 1 over each pool's haplotypes. */
    static int[][] pools(int[][] members) {
        // One row per pool; a repeated index counts that haplotype again, and {0, 1} gives 2 at
        // SNP 0 and 1 at SNP 1.
        int[][] pools = new int[members.length][HAPS[0].length];
        for (int p = 0; p < members.length; p++)
            for (int h : members[p])
                for (int j = 0; j < pools[p].length; j++) pools[p][j] += HAPS[h][j];
        return pools;
    }

    /** Phases the pools as BulkRunner joins them and checks each pool's haplotypes sum to its genotype. */
    static void assertPhasedPoolsSum(File file, int size, boolean trio, int[][] pools) throws Exception {
        // The size goes both to the loader and to the phaser, and each pool must then phase into 2
        // * size haplotypes.
        PolyPhaser phaser = new PolyPhaser(FileParser.loadRawPolyploids(file.getPath(), size, trio), 4, 75, size, 1);
        phaser.phaseAdvanced();
        int[][][] phased = phaser.getPhased();
        for (int p = 0; p < pools.length; p++) {
            assertEquals(2 * size, phased[p].length);
            for (int j = 0; j < pools[p].length; j++) {
                int sum = 0;
                // Sums allele 1 over the pool's phased haplotypes at SNP j.
                for (int[] h : phased[p]) sum += h[j];
                assertEquals("pool " + p + " SNP " + j, pools[p][j], sum);
            }
        }
    }

    @Test
    public void poolsGiveTheTrueHaplotypesAndTheirFrequencies() throws Exception {
        File dir = Programs.dir();
        Random r = new Random(12);
        double[] freqs = {0.4, 0.3, 0.2, 0.1};
        // 40 pools of four haplotype indexes, 160 haplotypes in all; pool size 2 means 2 * 2 = 4
        // per pool.
        int[][] members = new int[40][4];
        double[] counts = new double[4];
        for (int p = 0; p < members.length; p++)
            for (int k = 0; k < 4; k++) {
                double u = r.nextDouble();
                int h = 0;
                while (u > freqs[h]) u -= freqs[h++];
                // every fifth pool is drawn from the haplotypes with allele 1 at both block starts
                members[p][k] = p % 5 == 0 && h == 2 ? k % 2 : h;
                // Counts are taken after the swap, so the expected frequencies match the pools
                // actually built.
                counts[members[p][k]]++;
            }
        int[][] pools = pools(members);
        Programs.write(dir, "pools.txt", Programs.raw(pools));

        // Pool size 2 and a maximum block size of 4.
        Programs.ok(dir, BULK, "--pooling", "-poolsize", "2", "-b", "4", "pools.txt");

        Map<String, Double> out = new HashMap<String, Double>();
        for (String line : Files.readAllLines(new File(dir, "Pooling_output").toPath())) {
            String[] t = line.trim().split("\\s+");
            out.put(t[0], Double.parseDouble(t[1]));
        }
        // Exactly the four true haplotypes must be reported, keyed by their 0/1 strings, each
        // within 0.06 of its share of the 160 drawn.
        assertEquals(out.toString(), 4, out.size());
        for (int h = 0; h < 4; h++) {
            Double f = out.get(bits(HAPS[h]));
            assertNotNull(out.toString(), f);
            assertEquals(out.toString(), counts[h] / 160, f, 0.06);
        }
        assertTrue(new File(dir, "Pooling_output_probable").exists());
        assertPhasedPoolsSum(new File(dir, "pools.txt"), 2, false, pools);
    }

    @Test
    public void triosInPoolsVaryingOnlyAtBlockStartsAreEachPhased() throws Exception {
        File dir = Programs.dir();
        Random r = new Random(13);
        int[][] pools = new int[20][8];
        // Every parent haplotype is base with SNPs 0 and 4 redrawn, so pools differ only there.
        int[] base = {0, 1, 0, 1, 0, 0, 1, 1};
        for (int[] pool : pools) {
            int[][] parents = new int[4][];
            for (int k = 0; k < 4; k++) {
                parents[k] = base.clone();
                parents[k][0] = r.nextInt(2);
                parents[k][4] = r.nextInt(2);
            }
            // father f0 f1, mother m0 m1, child f0 m0
            for (int j = 0; j < 8; j++) pool[j] = 2 * parents[0][j] + parents[1][j] + 2 * parents[2][j] + parents[3][j];
        }
        Programs.write(dir, "pools.txt", Programs.raw(pools));

        // Pool size 3 gives six haplotypes per pool: the parents' four and the child's two.
        Programs.ok(dir, BULK, "-pooltrio", "-poolsize", "3", "-b", "4", "pools.txt");

        assertTrue(new File(dir, "Pooling_output").length() > 0);
        assertTrue(new File(dir, "Pooling_output_probable").length() > 0);
        // Reloaded as trios, each pool must phase into six haplotypes whose sum matches the
        // weighted count.
        assertPhasedPoolsSum(new File(dir, "pools.txt"), 3, true, pools);
    }

    @Test
    public void triosInAPoolGetEveryDistinctSolution() {
        int[] weights = {2, 1, 2, 1}; // father's transmitted and other haplotype, then the mother's
        // Number of ways to reach v with weights 2, 1, 2, 1; for v = 2, the first alone, the third
        // alone, or the second and fourth together, so 3.
        int[] counts = {1, 2, 3, 4, 3, 2, 1};
        for (int v = 0; v <= 6; v++) {
            ArrayList<PolyHap> solutions = new ArrayList<PolyHap>();
            // A two-SNP pool of size 3 with counts v and 6; each solution's haps[k] holds the
            // first SNP in bit 0 and the second in bit 1.
            Util.hapPolyPhaseFam(solutions, new Polyploid(0, new int[] {v, 6}, 3, true));
            java.util.Set<String> distinct = new java.util.HashSet<String>();
            for (PolyHap s : solutions) {
                int sum = 0;
                for (int k = 0; k < 4; k++) {
                    assertEquals(1, s.haps[k] >> 1); // the second SNP carries allele 1 everywhere
                    sum += weights[k] * (s.haps[k] & 1);
                }
                assertEquals(v, sum);
                distinct.add(java.util.Arrays.toString(s.haps));
            }
            // Duplicate solutions collapse in the set, so the count checks that each distinct
            // assignment appears, not how often.
            assertEquals("value " + v, counts[v], distinct.size());
        }
    }

    @Test
    public void blocksTakeTheirOwnColumnsOfStoredSolutions() {
        // A size-1 pool of HAPS 0 and 1, so its counts are their per-SNP sums.
        Polyploid pool = new Polyploid(0, pools(new int[][] {{0, 1}})[0], 1);
        // Full 8-SNP solutions are stored before partitioning, and each block must get its own
        // slice of them.
        pool.SetSolutions(new int[][] {HAPS[0], HAPS[1]});
        ArrayList<Polyploid> pools = new ArrayList<Polyploid>();
        pools.add(pool);

        // Maximum block size 4 over 8 SNPs.
        PolyPartition partition = Partitioner.doPolySimplePartitioning(pools, 4);

        // Block 1's copy of the pool must hold SNPs 4 to 7 of each stored haplotype.
        int[][] second = partition.getBlocks().get(1).getPolyploids().get(0).GetSolutions();
        for (int h = 0; h < 2; h++) assertArrayEquals(java.util.Arrays.copyOfRange(HAPS[h], 4, 8), second[h]);
    }

    /** The Test_DatasetFixBlock files of dataset 1: pools of 2 and 3, trio pools, haplotypes, frequencies. */
    static void writeFixBlockDataset(File dir, int part, Random r) throws Exception {
        // part is 2 or 3 and picks which driver reads the files; the dataset number 1 ends the
        // prefix.
        String name = "Test_DatasetFixBlock_13_" + part + "_1_";
        // 60 pools per file, each from six random HAPS indexes.
        int[][] two = new int[60][], three = new int[60][], fam = new int[60][];
        for (int p = 0; p < 60; p++) {
            int[] m = new int[6];
            for (int k = 0; k < 6; k++) m[k] = r.nextInt(4);
            // The two-pool takes the first four members and the three-pool all six. The family
            // pool takes m0, m0, m1, m2, m2, m3, weighting m0 and m2 twice like the trio pools
            // above.
            two[p] = pools(new int[][] {{m[0], m[1], m[2], m[3]}})[0];
            three[p] = pools(new int[][] {m})[0];
            fam[p] = pools(new int[][] {{m[0], m[0], m[1], m[2], m[2], m[3]}})[0];
        }
        Programs.write(dir, name + "2", Programs.raw(two));
        Programs.write(dir, name + "3", Programs.raw(three));
        Programs.write(dir, name + "Fam", Programs.raw(fam));
        Programs.write(dir, name + "Fam_Haps", Programs.raw(HAPS));
        Programs.write(dir, name + "Fam_Freq", "0.25 0.25 0.25 0.25\n");
    }

    /** The pooling drivers' steps for dataset 1, in a child JVM: arg 0 names the driver. */
    public static class FixBlockDataset {
        public static void main(String[] args) throws Exception {
            // PolyPloidTesting reads only the part-2 family file as size-3 trio pools and puts
            // Mistakes into slot [0][1] of a 1×2×2 result.
            if (args[0].equals("PolyPloidTesting")) {
                double[][][] Result1 = new double[1][2][2];
                PolyPhaser phaser1 = new PolyPhaser(FileParser.loadRawPolyploids("Test_DatasetFixBlock_13_2_1_Fam", 3, true), 4, 75, 3, 1,
                        FileParser.loadRawGenotypes("Test_DatasetFixBlock_13_2_1_Fam_Haps"), FileParser.loadFrequencies("Test_DatasetFixBlock_13_2_1_Fam_Freq"));
                phaser1.phaseAdvanced();
                phaser1.FrequencyCalculation();
                Result1[0][1] = phaser1.Mistakes;
                PolyPloidTesting.outputResults("ResultFileTest_Fam_13_2", Result1);
                return;
            }
            // The other two drivers read the part-3 files and differ only in whose
            // TakeAppropriatePoolNum and outputResults are called.
            boolean lSequences = args[0].equals("PolyploidExperimentsPoolLSequences");
            String name = "Test_DatasetFixBlock_13_3_1_";
            ArrayList<Genotype> PolyHaps = FileParser.loadRawGenotypes(name + "Fam_Haps");
            double[] PolyFrequencies = FileParser.loadFrequencies(name + "Fam_Freq");
            String[] sets = {"2", "3", "Fam"};
            double[][][][] results = new double[3][1][1][];
            for (int k = 0; k < 3; k++) {
                // Sets 2, 3 and Fam use pool sizes 2, 3 and 3, and only Fam is read as trios.
                int size = k == 0 ? 2 : 3;
                ArrayList<Polyploid> pools = FileParser.loadRawPolyploids(name + sets[k], size, k == 2);
                // The 60 pools are cut by the driver's own TakeAppropriatePoolNum with limit 50.
                pools = lSequences ? PolyploidExperimentsPoolLSequences.TakeAppropriatePoolNum(pools, 50)
                        : PolyploidExperiments.TakeAppropriatePoolNum(pools, 50);
                PolyPhaser phaser = new PolyPhaser(pools, 4, 75, size, 1, PolyHaps, PolyFrequencies);
                phaser.phaseAdvanced();
                phaser.FrequencyCalculation();
                results[k][0][0] = phaser.Mistakes;
                for (int which = 0; which < 2; which++) {
                    // Names come out as ResultFileTest2_3_0, ResultFileTest3_3_1,
                    // ResultFileTest_Fam_3_0 and so on, for which = 0 and 1.
                    String file = "ResultFileTest" + (k == 2 ? "_Fam" : sets[k]) + "_3_" + which;
                    if (lSequences) PolyploidExperimentsPoolLSequences.outputResults(file, results[k], which);
                    else PolyploidExperiments.outputResults(file, results[k], which);
                }
            }
        }
    }

    @Test
    public void poolingDriversWriteTheirResultFiles() throws Exception {
        // Each row gives the driver, the dataset part it reads and one result file it must write.
        String[][] drivers = {{"PolyPloidTesting", "2", "ResultFileTest_Fam_13_2"},
                {"PolyploidExperiments", "3", "ResultFileTest_Fam_3_0"},
                {"PolyploidExperimentsPoolLSequences", "3", "ResultFileTest2_3_1"}};
        for (String[] d : drivers) {
            File dir = Programs.dir();
            // Each driver runs in a fresh directory on data drawn with the same seed.
            writeFixBlockDataset(dir, Integer.parseInt(d[1]), new Random(14));

            Programs.ok(dir, "edu.columbia.ee.gisl.dsmc.PoolingTest$FixBlockDataset", d[0]);

            String result = Programs.read(new File(dir, d[2]));
            // The file must start with a number token and a space and end with at least ten
            // dashes; (?s) lets .* span lines.
            assertTrue(d[0] + ": " + result, result.matches("(?s)[0-9.E-]+ .*-{10,}\\s*"));
        }
    }
}
