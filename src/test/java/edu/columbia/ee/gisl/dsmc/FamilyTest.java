/*
 * Checks family phasing: BulkRunner's -m and -t modes, the trio phaser classes called directly or
 * through their own mains, Util.isCompatible, and trio partitioning into blocks. Families are
 * built from four parental haplotypes each, and every child takes one whole father haplotype and
 * one mother haplotype. Genotypes use the codes of Programs.code. Phased output goes through
 * Programs.assertPair and assertChild, so a result passes whenever it explains the genotypes, not
 * only when it equals the generated haplotypes. The last test checks BulkRunner's exit status and
 * messages on bad arguments.
 */
package edu.columbia.ee.gisl.dsmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Family phasing: BulkRunner -m, the trio phaser examples and trio partitioning. */
public class FamilyTest {

    static final String BULK = "edu.columbia.ee.gisl.dsmc.BulkRunner";

    @Test
    public void multiChildrenFamiliesWriteConsistentHaplotypes() throws Exception {
        File dir = Programs.dir();
        Random r = new Random(6);
        int m = 10;
        // Each family adds a father column, a mother column and size - 2 child columns, 18 columns
        // in all.
        int[] sizes = {4, 5, 3, 3, 3}; // the last two are left over as plain trios
        ArrayList<int[]> cols = new ArrayList<int[]>();
        ArrayList<int[][]> parents = new ArrayList<int[][]>();
        for (int size : sizes) {
            int[][] p = Programs.haplotypes(r, 4, m);
            parents.add(p);
            // Index 0 and 1 give the father's and mother's columns, later matched against output
            // rows 4f, 4f+1 and 4f+2, 4f+3.
            cols.add(RunnerTest.genotype(p, 0));
            cols.add(RunnerTest.genotype(p, 1));
            for (int c = 0; c < size - 2; c++) {
                // A child draws one whole father haplotype, p[0] or p[1], and one mother
                // haplotype, p[2] or p[3].
                int[] f = p[r.nextInt(2)], mo = p[2 + r.nextInt(2)], g = new int[m];
                for (int j = 0; j < m; j++) g[j] = Programs.code(f[j], mo[j]);
                cols.add(g);
            }
        }
        Programs.write(dir, "g.txt", Programs.raw(cols.toArray(new int[0][])));
        // The sizes file lists only the first three families, 4 5 3.
        Programs.write(dir, "fam.txt", "4 5 3\n");

        Programs.ok(dir, BULK, "-m", "g.txt", "fam.txt");

        // out.dsmc must hold four rows per family, father pair then mother pair, in column order
        // and including the two leftover trios.
        int[][] out = Programs.ints(new File(dir, "out.dsmc"));
        assertEquals(4 * sizes.length, out.length);
        int col = 0;
        for (int f = 0; f < sizes.length; f++) {
            int[][] h = Arrays.copyOfRange(out, 4 * f, 4 * f + 4);
            Programs.assertPair(cols.get(col++), h[0], h[1]);
            Programs.assertPair(cols.get(col++), h[2], h[3]);
            // Each child must be explained at every SNP by some pairing of a father row with a
            // mother row.
            for (int c = 0; c < sizes[f] - 2; c++) Programs.assertChild(cols.get(col++), h[0], h[1], h[2], h[3]);
        }
    }

    @Test
    public void trioFlagAlonePhasesTriosIntoOutDsmc() throws Exception {
        File dir = Programs.dir();
        // Four trios of ten SNPs, whose columns run father, mother, child for each trio.
        int[][] cols = ToolsTest.families(new Random(20), new int[] {3, 3, 3, 3}, 10);
        Programs.write(dir, "g.txt", Programs.raw(cols));

        Programs.ok(dir, BULK, "-t", "g.txt");

        int[][] out = Programs.ints(new File(dir, "out.dsmc"));
        // 16 rows, four per trio.
        assertEquals(16, out.length);
        for (int t = 0; t < 4; t++) {
            Programs.assertPair(cols[3 * t], out[4 * t], out[4 * t + 1]);
            Programs.assertPair(cols[3 * t + 1], out[4 * t + 2], out[4 * t + 3]);
            Programs.assertChild(cols[3 * t + 2], out[4 * t], out[4 * t + 1], out[4 * t + 2], out[4 * t + 3]);
        }
        // The trio mode must not write the pooling frequency file.
        assertTrue(!new File(dir, "Pooling_output").exists());
    }

    @Test
    public void childrenMustRebuildTheSameParents() {
        // the father is missing; the first child rebuilds him as 0/0, the second as 1/1
        int[][] childHaps = {{0}, {0}, {1}, {0}}, otherHaps = {{0}, {0}, {1}, {0}};
        // With genotypes {0} and {2} this haplotype set is refused; after index 0 of both
        // haplotype sets is set to 1 and the genotypes become {2} and {2}, the check passes.
        assertTrue(!Util.isCompatible(new int[] {3}, new int[] {0}, new int[][] {{0}, {2}}, childHaps, otherHaps));
        otherHaps[0][0] = 1;
        childHaps[0][0] = 1;
        assertTrue(Util.isCompatible(new int[] {3}, new int[] {0}, new int[][] {{2}, {2}}, childHaps, otherHaps));
    }

    @Test
    public void trioPhaser3PhasesDataThatFitsOneBlock() {
        Random r = new Random(21);
        ArrayList<Trio> trios = new ArrayList<Trio>();
        int[][][] parents = new int[12][][];
        for (int t = 0; t < 12; t++) {
            int[][] h = parents[t] = Programs.haplotypes(r, 4, 5);
            // Father h0/h1, mother h2/h3 and a child of h0 and h2, so each child fits its parents
            // by construction.
            trios.add(new Trio("" + t, Util.createGenotype(h[0], h[1]), Util.createGenotype(h[2], h[3]),
                    Util.createGenotype(h[0], h[2]), t));
        }
        TrioPhaser3 phaser = new TrioPhaser3(trios, 50, 50, new edu.columbia.ee.gisl.dsmc.scoring.DirichletScoring(), 8, 1, 0);

        phaser.phaseAdvanced();

        // getPhased gives four rows per trio in input order, father pair then mother pair; the
        // child is not checked here.
        int[][][] phased = phaser.getPhased();
        for (int t = 0; t < 12; t++) {
            Programs.assertPair(trios.get(t).getFValues(), phased[t][0], phased[t][1]);
            Programs.assertPair(trios.get(t).getMValues(), phased[t][2], phased[t][3]);
        }
    }

    @Test
    public void trioPhaserExamplesPhaseTheirThirtyTrios() throws Exception {
        for (String example : new String[] {"TrioPhaser", "TrioPhaser3"}) {
            String out = Programs.ok(Programs.dir(), "edu.columbia.ee.gisl.dsmc." + example);
            // Only text after the last ---\n line is read, and it must hold three lines for each
            // of the 30 trios.
            String[] lines = out.substring(out.lastIndexOf("---\n") + 4).split("\n");
            assertEquals(example, 90, lines.length);
            for (int t = 0; t < 30; t++) {
                int[][] p = new int[4][];
                for (int k = 0; k < 2; k++) {
                    // Parent lines look like genotype -> hap, hap, so splitting on ' -> ' or ', '
                    // gives the genotype and both haplotypes.
                    String[] parts = lines[3 * t + k].split(" -> |, ");
                    p[2 * k] = digits(parts[1]);
                    p[2 * k + 1] = digits(parts[2]);
                    Programs.assertPair(digits(parts[0]), p[2 * k], p[2 * k + 1]);
                }
                // The first space-separated token of the child line is its genotype.
                Programs.assertChild(digits(lines[3 * t + 2].split(" ")[0]), p[0], p[1], p[2], p[3]);
            }
        }
    }

    static int[] digits(String s) {
        // Each character becomes its digit, so "0121" gives {0, 1, 2, 1}; this only works with
        // single-digit codes and no separators.
        return s.trim().chars().map(c -> c - '0').toArray();
    }

    @Test
    public void trioPartitioningKeepsBlocksWithinTheMaximumSize() throws Exception {
        Random r = new Random(7);
        ArrayList<Trio> trios = new ArrayList<Trio>();
        for (int t = 0; t < 20; t++) {
            int[][] h = Programs.haplotypes(r, 4, 16);
            trios.add(new Trio("" + t, Util.createGenotype(h[0], h[1]), Util.createGenotype(h[2], h[3]),
                    Util.createGenotype(h[0], h[2]), t));
        }
        // Indexed directly by the maximum size, so only slots 2 and 8 are used.
        int[] blocks = new int[9];
        for (int max : new int[] {2, 8}) {
            TPartition p = Partitioner.doTrioPartitioning(trios, max);
            int covered = 0;
            for (TSimpleBlock b : p.getBlocks()) {
                // Blocks must be contiguous and ordered from 0, each starting where the last
                // ended, so end indexes are exclusive.
                assertEquals(covered, b.getStartIndex());
                assertTrue(b.getEndIndex() - b.getStartIndex() <= max);
                covered = b.getEndIndex();
            }
            // The last block must end at 16, the SNP count, so every SNP is covered once.
            assertEquals(16, covered);
            blocks[max] = p.getBlocks().size();
        }
        // A smaller maximum must need more blocks; with 2 there are at least eight.
        assertTrue(blocks[2] > blocks[8]);
    }

    @Test
    public void bulkRunnerRefusesOutOfRangeValues() throws Exception {
        File dir = Programs.dir();
        // A valid two-pool file, so only the flag under test is wrong in the first two cases.
        Programs.write(dir, "pools.txt", "1 2\n0 3\n");
        String[][] cases = {
                {"Maximum block size must be a number greater than 0.", "-b", "0", "pools.txt"},
                {"The number of samples in each pool must be a number greater than 0.", "-poolsize", "0", "pools.txt"},
                {"Parsing error in file with the pool data: none.txt", "none.txt"},
        };
        for (String[] c : cases) {
            // The first entry is the expected message and the rest are BulkRunner's arguments; the
            // last case names a file that does not exist.
            Programs.Result res = Programs.run(dir, BULK, Arrays.copyOfRange(c, 1, c.length));
            assertEquals(res.out, 1, res.status);
            assertTrue(res.out, res.out.startsWith(c[0]));
            // Each refusal must exit with status 1, print its message first and include the usage
            // text.
            assertTrue(res.out, res.out.contains("usage: java -jar tds2.0.jar"));
        }
    }
}
