/*
 * Runs the Runner main as a user would, through the Programs helpers, in a fresh directory with
 * random haplotypes written as two-header input. Each haplotype pair written is checked against
 * the genotype it came from, not against exact haplotypes. One test calls UnrelatedPhaser
 * directly, and another feeds bad options to check the message, the usage text and exit status 1.
 */
package edu.columbia.ee.gisl.dsmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

/** Runner, the main command line, run as a user runs it. */
public class RunnerTest {

    static final String RUNNER = "edu.columbia.ee.gisl.dsmc.Runner";

    /** Genotype codes of individual i from rows 2i and 2i+1. */
    static int[] genotype(int[][] haps, int i) {
        int[] g = new int[haps[0].length];
        for (int j = 0; j < g.length; j++) g[j] = Programs.code(haps[2 * i][j], haps[2 * i + 1][j]);
        return g;
    }

    @Test
    public void trioRunWritesHaplotypesConsistentWithEachTrio() throws Exception {
        File dir = Programs.dir();
        Random r = new Random(1);
        int trios = 5, m = 12;
        // Four founder haplotypes per trio: two for the father and two for the mother.
        int[][] founders = Programs.haplotypes(r, 4 * trios, m);
        int[][] haps = new int[6 * trios][];
        for (int t = 0; t < trios; t++) {
            // Individuals 3t and 3t+1 get their founders unchanged, while the child in rows 6t+4
            // and 6t+5 takes one of the father's two haplotypes and one of the mother's.
            System.arraycopy(founders, 4 * t, haps, 6 * t, 4);
            haps[6 * t + 4] = founders[4 * t + r.nextInt(2)];
            haps[6 * t + 5] = founders[4 * t + 2 + r.nextInt(2)];
        }
        Programs.write(dir, "trios.txt", Programs.twoHeader(haps));

        Programs.ok(dir, RUNNER, "-t", "trios.txt");

        int[][] out = Programs.ints(new File(dir, "phased.txt"));
        // Only the parents are written, two rows each, which gives four rows per trio.
        assertEquals(4 * trios, out.length);
        for (int t = 0; t < trios; t++) {
            Programs.assertPair(genotype(haps, 3 * t), out[4 * t], out[4 * t + 1]);
            Programs.assertPair(genotype(haps, 3 * t + 1), out[4 * t + 2], out[4 * t + 3]);
            // The child's genotype must be explained by one father row and one mother row of the
            // output.
            Programs.assertChild(genotype(haps, 3 * t + 2), out[4 * t], out[4 * t + 1], out[4 * t + 2], out[4 * t + 3]);
        }
    }

    @Test
    public void unrelatedRunWritesTheOutputFileWithItsOptions() throws Exception {
        File dir = Programs.dir();
        int[][] haps = Programs.haplotypes(new Random(2), 20, 40);
        Programs.write(dir, "g.txt", Programs.twoHeader(haps));

        // -b and -n are the maximum block size and the number of extra streams, as the bad-options
        // messages name them; -o moves the output from phased.txt to out.txt.
        String out = Programs.ok(dir, RUNNER, "-n", "20", "-b", "4", "-p", "2", "-e", "0.01", "-o", "out.txt", "g.txt");

        assertTrue(out.contains("Done."));
        // The printed output is passed as the failure message, so a failing run shows what it
        // printed.
        assertEquals(out, -1, out.indexOf("Inconsistency"));
        int[][] phased = Programs.ints(new File(dir, "out.txt"));
        assertEquals(20, phased.length);
        for (int i = 0; i < 10; i++) Programs.assertPair(genotype(haps, i), phased[2 * i], phased[2 * i + 1]);
    }

    @Test
    public void longInputIsSplitPhasedMergedAndScoredAsAWhole() throws Exception {
        File dir = Programs.dir();
        // 251 SNPs over 4 individuals; the same haplotypes are also written as the solution, so
        // the solution scored against itself should show no switch.
        int[][] haps = Programs.haplotypes(new Random(3), 8, 251);
        Programs.write(dir, "g.txt", Programs.twoHeader(haps));
        Programs.write(dir, "sol.txt", Programs.twoHeader(haps));

        String out = Programs.ok(dir, RUNNER, "-s", "sol.txt", "-c", "sol.txt", "-check", "g.txt");

        int[][] phased = Programs.ints(new File(dir, "phased.txt"));
        assertEquals(8, phased.length);
        for (int i = 0; i < 4; i++) Programs.assertPair(genotype(haps, i), phased[2 * i], phased[2 * i + 1]);
        // Exactly one US: line and one THEM: line means the whole input is scored once rather than
        // once per part.
        assertEquals(out, 1, Programs.count(out, "US:"));
        assertEquals(out, 1, Programs.count(out, "THEM:"));
        assertTrue(out, out.contains("THEM: 0 switches: 1.0"));
        assertEquals(out, -1, out.indexOf("Inconsistency"));
    }

    @Test
    public void trioRunTakesFixedBlocksAsAFlag() throws Exception {
        File dir = Programs.dir();
        // Six haplotypes make three individuals, which -t reads as one trio.
        Programs.write(dir, "g.txt", Programs.twoHeader(Programs.haplotypes(new Random(4), 6, 10)));

        String out = Programs.ok(dir, RUNNER, "-t", "-f", "-v", "g.txt");

        // Four rows: the father's pair and the mother's pair.
        assertEquals(4, Programs.ints(new File(dir, "phased.txt")).length);
        assertEquals(out, 3, Programs.count(out, " -> ")); // the verbose results reach standard output
    }

    @Test
    public void stepwisePhasingGivesEachGenotypeItsOwnPair() {
        int[][] haps = Programs.haplotypes(new Random(22), 20, 12);
        ArrayList<Genotype> gens = new ArrayList<Genotype>();
        // Each genotype comes from a consecutive pair of haplotypes, so it has a known valid
        // phasing.
        for (int i = 0; i < 10; i++) gens.add(new Genotype("" + i, genotype(haps, i), i));
        UnrelatedPhaser phaser = new UnrelatedPhaser(gens, 50, new edu.columbia.ee.gisl.dsmc.scoring.DirichletScoring(), 4, 1, 0);

        phaser.phase();

        // Row i of getPhased holds the two haplotypes for genotype i.
        for (int i = 0; i < 10; i++) Programs.assertPair(gens.get(i).getValues(), phaser.getPhased()[i][0], phaser.getPhased()[i][1]);
    }

    @Test
    public void badOptionsPrintTheMessageAndUsageAndExitWithOne() throws Exception {
        File dir = Programs.dir();
        Programs.write(dir, "g.txt", Programs.twoHeader(Programs.haplotypes(new Random(5), 4, 5)));
        // Each case gives the expected start of the output, followed by the arguments.
        String[][] cases = {
                {"Maximum block size must be a number greater than 0.", "-b", "0", "g.txt"},
                {"Number of extra streams must be a number greater than 0.", "-n", "0", "g.txt"},
                {"Could not find genotype file: none.txt", "none.txt"},
                {"Must supply a genotype file."},
        };
        for (String[] c : cases) {
            // Dropping the first element leaves only the arguments.
            Programs.Result r = Programs.run(dir, RUNNER, java.util.Arrays.copyOfRange(c, 1, c.length));
            assertEquals(r.out, 1, r.status);
            assertTrue(r.out, r.out.startsWith(c[0]));
            assertTrue(r.out, r.out.contains("usage: java -jar dsmc.jar"));
        }
        // No case may write phased.txt, not even the two that name a readable genotype file.
        assertTrue(!new File(dir, "phased.txt").exists());
    }
}
