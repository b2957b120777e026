/*
 * Checks the shared rules the programs build on by calling the library directly: the loader for
 * each input layout, the grouping of genotypes into families and trios, switch counting in
 * ErrorFinder, and enumeration of haplotype pairs for one genotype. The filtering test sets
 * ErrorFinder's static fields and resets them in a finally block, because every findErrors call
 * reads them.
 */
package edu.columbia.ee.gisl.dsmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.columbia.ee.gisl.dsmc.analysis.ErrorFinder;
import edu.columbia.ee.gisl.dsmc.analysis.ErrorProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The rules the programs rest on: the file loaders, switch counting and haplotype pair enumeration. */
public class RulesTest {

    @Test
    public void loadersReadTheirLayouts() throws Exception {
        File dir = Programs.dir();
        // Two header lines name the individuals, with one column pair per individual (here A and
        // B), ahead of one line per SNP.
        String header = "I id A A B B\nA type x x x x\n";
        Programs.write(dir, "g.txt", header + "M rs1 0 1 1 1\nM rs2 ? ? 1 0\nM rs3 1 1 0 ?\n");
        ArrayList<Genotype> gens = FileParser.loadGenotypes(new File(dir, "g.txt").getPath());
        assertEquals(2, gens.size());
        assertEquals("A", gens.get(0).getId());
        assertEquals("B", gens.get(1).getId());
        // Traced from the rows, A has (0,1), (?,?) and (1,1), coded 2, 3 and 1, so a heterozygote
        // is 2, missing is 3 and two 1 alleles give 1.
        assertArrayEquals(new int[] {2, 3, 1}, gens.get(0).getValues());
        assertArrayEquals(new int[] {1, 2, 3}, gens.get(1).getValues());
        ArrayList<Genotype> haps = FileParser.loadHaplotypes(new File(dir, "g.txt").getPath());
        assertArrayEquals(new int[] {3, 1, 4}, haps.get(1).getValues()); // (1,1), (1,0) and missing stay apart
        // A's haplotype codes show (0,1) giving 2 and (1,1) giving 3, while B's (1,0) gave 1, so
        // here allele order matters, unlike in the genotype code.
        assertArrayEquals(new int[] {2, 4, 3}, haps.get(0).getValues());

        // The raw layout has one tab-separated row per SNP and one column per individual, so three
        // columns give three genotypes.
        Programs.write(dir, "raw.txt", "0\t1\t2\n3\t2\t0\n");
        gens = FileParser.loadRawGenotypes(new File(dir, "raw.txt").getPath());
        assertEquals(3, gens.size());
        assertArrayEquals(new int[] {1, 2}, gens.get(1).getValues());
        // The third column gets id "3", so in this case ids count columns from one.
        assertEquals("3", gens.get(2).getId());

        Programs.write(dir, "pools.txt", "4 0\n1 3\n");
        // Pool counts are also read by column, so the second column is 0 then 3; the true argument
        // must come back as IsFamily.
        ArrayList<Polyploid> pools = FileParser.loadRawPolyploids(new File(dir, "pools.txt").getPath(), 2, true);
        assertArrayEquals(new int[] {0, 3}, pools.get(1).getvalues());
        assertTrue(pools.get(1).IsFamily);
        // Equality and hash code are both compared with a Polyploid built directly from the first
        // column, {4, 1}, so the two must agree.
        assertEquals(pools.get(0), new Polyploid(5, new int[] {4, 1}, 2));
        assertEquals(pools.get(0).hashCode(), new Polyploid(5, new int[] {4, 1}, 2).hashCode());

        Programs.write(dir, "fam.txt", "4 5\n3\n");
        // Sizes are read across line breaks into one flat array.
        assertArrayEquals(new int[] {4, 5, 3}, FileParser.loadFamSizes(new File(dir, "fam.txt").getPath()));
        Programs.write(dir, "freq.txt", "0.25 0.75\n");
        assertArrayEquals(new double[] {0.25, 0.75}, FileParser.loadFrequencies(new File(dir, "freq.txt").getPath()), 0);
    }

    @Test
    public void familiesAreGroupedBySizeAndTheRestAsTrios() {
        ArrayList<Genotype> gens = new ArrayList<Genotype>();
        // Genotype i has id i and the single value i, so each value in the assertions names the
        // individual it came from.
        for (int i = 0; i < 12; i++) gens.add(new Genotype("" + i, new int[] {i}, i));

        ArrayList<Trio> trios = FileParser.convertToTrios(gens, new int[] {4, 5, 4});

        assertEquals(3, trios.size()); // 4 + 5 fit, the next 4 does not: the 3 left make a trio
        MultiChildrenFam first = (MultiChildrenFam) trios.get(0);
        // In a family the first genotype is the father and the second is the mother; the rest are
        // children, so size 4 gives 2 children.
        assertArrayEquals(new int[] {0}, first.getFValues());
        assertArrayEquals(new int[] {1}, first.getMValues());
        assertEquals(2, first.getAllCValues().length);
        assertEquals(3, ((MultiChildrenFam) trios.get(1)).getAllCValues().length);
        // The second family starts where the first one ended, at individual 4.
        assertArrayEquals(new int[] {4}, trios.get(1).getFValues());
        Trio last = trios.get(2);
        assertTrue(!(last instanceof MultiChildrenFam));
        // The leftover individuals 9, 10 and 11 form a plain trio of father, mother and child.
        assertArrayEquals(new int[] {9}, last.getFValues());
        assertArrayEquals(new int[] {11}, last.getCValues());
        // Without sizes, the 12 genotypes are split into consecutive trios, giving 4.
        assertEquals(4, FileParser.convertToTrios(gens).size());
    }

    @Test
    public void switchesAreCountedAgainstTheTruth() {
        // Each individual is a pair of six-SNP haplotypes; the second individual holds 5 in both
        // rows at the third SNP, which splits its SNPs into the segments referred to below.
        int[][][] truth = {
                {{0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}},
                {{0, 1, 5, 0, 1, 1}, {1, 0, 5, 1, 0, 1}}};
        int[][][] phased = {
                {{0, 1, 0, 0, 1, 0}, {1, 0, 1, 1, 0, 1}}, // one switch after the third SNP
                {{0, 1, 5, 1, 0, 1}, {1, 0, 5, 0, 1, 1}}}; // flipped only after the break

        ErrorProfile p = ErrorFinder.findErrors(phased, truth);

        // Only the first individual's flip is an error, because the second one's flip falls across
        // the break.
        assertEquals(1, p.getNumErrors());
        assertEquals("1 switches", p.toString());
        // (5 - 1) / 5 for the first; the second has no switch within a segment
        assertEquals((0.8 + 1.0) / 2, p.getSwitchRate(), 1e-9);
    }

    @Test
    public void filteredSwitchRatesKeepTheirDirectionAndDenominator() {
        int[][] truth = {{0, 2, 3, 0, 1, 0}, {1, 3, 2, 1, 0, 1}}; // one or two copies: 1 2 2 1 1 1
        int[][] phased = {{0, 2, 3, 1, 1, 0}, {1, 3, 2, 0, 0, 1}};
        // DoFiltering, From and To are static, so they apply to every later findErrors call until
        // the finally block resets them.
        ErrorFinder.DoFiltering = true;
        try {
            ErrorFinder.From = 1;
            ErrorFinder.To = 2;
            // The truth rows are cloned so the test can later confirm that the rows passed in come
            // back unchanged.
            double one = ErrorFinder.findErrors(new int[][][] {phased}, new int[][][] {{truth[0].clone(), truth[1].clone()}}).getSwitchRate();
            // From and To are set again before this call so that both runs start from the same
            // settings.
            ErrorFinder.From = 1;
            ErrorFinder.To = 2;
            int[][][] truths = {{truth[0].clone(), truth[1].clone()}, {truth[0].clone(), truth[1].clone()}};
            // Doubling the same individual must leave the rate unchanged, which checks that the
            // numerator and the denominator both grow with the number of individuals.
            assertEquals(one, ErrorFinder.findErrors(new int[][][] {phased, phased}, truths).getSwitchRate(), 1e-9);
            // findErrors must leave From and To exactly as they were set, neither swapped nor
            // changed.
            assertEquals(1, ErrorFinder.From);
            assertEquals(2, ErrorFinder.To);
            assertArrayEquals(truth[0], truths[1][0]);

            // 1 to 1: the two-copy sites 3 and 4 break the run, leaving two steps, one a switch
            ErrorFinder.To = 1;
            int[][][] same = {{{0, 1, 0, 2, 3, 1}, {1, 0, 1, 3, 2, 0}}};
            assertEquals(0.5, ErrorFinder.findErrors(new int[][][] {{{0, 1, 1, 2, 3, 1}, {1, 0, 0, 3, 2, 0}}}, same).getSwitchRate(), 1e-9);
        } finally {
            // Resets the statics so later tests that call findErrors run unfiltered, with From and
            // To at 2.
            ErrorFinder.DoFiltering = false;
            ErrorFinder.From = 2;
            ErrorFinder.To = 2;
        }
    }

    @Test
    public void haplotypePairsReproduceTheGenotype() {
        // Sites 0, 3 and 5 are heterozygous (code 2) and site 4 is missing (code 3), so there are
        // 2 choices at each heterozygous site and 4 allele combinations at the missing one: 2 * 2
        // * 4 * 2 = 32 ordered pairs.
        int[] g = {2, 0, 1, 2, 3, 2};
        Genotype gen = new Genotype("g", g, 0);

        int[][] pairs = Util.getAllHapPairs(gen);

        assertEquals(2 * 2 * 4 * 2 / 2, pairs.length); // each pair once, in one order
        Set<String> seen = new HashSet<String>();
        for (int[] pair : pairs) {
            // Each row of the result holds two encoded haplotypes, decoded with the genotype's
            // length.
            int[] h0 = Util.decodeHap(pair[0], g.length), h1 = Util.decodeHap(pair[1], g.length);
            for (int j = 0; j < g.length; j++)
                if (g[j] != 3) assertEquals(g[j], Programs.code(h0[j], h1[j]));
            // The key sorts the two codes, so a pair already seen in the other order makes the add
            // fail.
            assertTrue(seen.add(Math.min(pair[0], pair[1]) + "/" + Math.max(pair[0], pair[1])));
        }
    }
}
