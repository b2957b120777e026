/*
 * Checks the copy-number phasing paths end to end. CNV-coded haplotype pairs are generated and
 * written as per-individual allele-1 count and copy-count files. These go to BulkRunner or to the
 * nested StochDataset and SmallDataset driver steps, which run in a child JVM inside a temporary
 * directory; the tests then read back and check the files left there. File names are relative, so
 * they resolve in that directory because the child process is started in it. COPIES and ONES turn
 * each code into copy and allele-1 counts for the generator, the file writer and the assertions
 * alike.
 */
package edu.columbia.ee.gisl.dsmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** Copy-number phasing: BulkRunner -cnv, the CNV experiment drivers. */
public class CnvTest {

    /** Copies each CNV code carries (0, 1: one allele; 2, 3, 4: two copies; 5: none). */
    static final int[] COPIES = {1, 1, 2, 2, 2, 0};
    /** Copies of allele 1 each CNV code carries. */
    static final int[] ONES = {0, 1, 0, 1, 2, 0};

    /**
     * n individuals over m SNPs as pairs of CNV-coded haplotypes: every fourth one carries a
     * deletion (one copy), every fourth a duplication (three copies), the others two copies.
     */
    static int[][][] individuals(Random r, int n, int m) {
        // Twice as many 0/1 haplotypes as individuals are drawn: rows 2i and 2i+1 feed individual
        // i, so the first haplotype stays a one-copy code 0 or 1.
        int[][] singles = Programs.haplotypes(r, 2 * n, m);
        int[][][] ind = new int[n][2][m];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                ind[i][0][j] = singles[2 * i][j];
                // The second haplotype depends on i % 4. A value of 1 gives code 5, no copy, one
                // copy in total. A value of 2 gives 2 + allele + a random 0 or 1, a two-copy code
                // from 2 to 4, three copies in total. Otherwise the plain allele is kept. Example:
                // allele 1 and a drawn 1 give code 4, two copies both carrying allele 1.
                ind[i][1][j] = i % 4 == 1 ? 5 : i % 4 == 2 ? 2 + singles[2 * i + 1][j] + r.nextInt(2) : singles[2 * i + 1][j];
            }
        }
        return ind;
    }

    /** The data and copies files that FileParser.loadRawCNVs reads, one labelled row per individual. */
    static void writeCnvs(File dir, String data, String copies, int[][][] ind) throws Exception {
        // Each row starts with the label I<i> and then has one column per SNP, the reverse of
        // Programs.raw's one line per SNP.
        StringBuilder d = new StringBuilder(), c = new StringBuilder();
        for (int i = 0; i < ind.length; i++) {
            d.append("I" + i);
            c.append("I" + i);
            for (int j = 0; j < ind[i][0].length; j++) {
                // The data file gets the allele-1 count summed over both haplotypes and the copies
                // file the summed copy count; codes 1 and 3 give 1 + 1 = 2 ones and 1 + 2 = 3
                // copies.
                d.append(" " + (ONES[ind[i][0][j]] + ONES[ind[i][1][j]]));
                c.append(" " + (COPIES[ind[i][0][j]] + COPIES[ind[i][1][j]]));
            }
            d.append('\n');
            c.append('\n');
        }
        Programs.write(dir, data, d.toString());
        Programs.write(dir, copies, c.toString());
    }

    @Test
    public void cnvRunReproducesCountsAndCopiesAndKeepsDeletionsOnOneHaplotype() throws Exception {
        File dir = Programs.dir();
        int[][][] ind = individuals(new Random(8), 16, 5);
        writeCnvs(dir, "data.txt", "copies.txt", ind);

        Programs.ok(dir, "edu.columbia.ee.gisl.dsmc.BulkRunner", "-cnv", "data.txt", "copies.txt");

        List<String> lines = Files.readAllLines(new File(dir, "OutputFile_TDSCNV").toPath());
        // Three lines per individual are expected, but only the first two, the phased haplotypes
        // as codes, are checked.
        assertEquals(3 * ind.length, lines.size());
        for (int i = 0; i < ind.length; i++) {
            int[] h0 = parse(lines.get(3 * i)), h1 = parse(lines.get(3 * i + 1));
            boolean[] deleted = new boolean[2];
            // The bound 5 is the SNP count passed to individuals above.
            for (int j = 0; j < 5; j++) {
                String at = "individual " + i + " SNP " + j;
                // The phased pair must give back the input's allele-1 count and copy count at each
                // SNP, though its codes may differ from the generated ones.
                assertEquals(at, ONES[ind[i][0][j]] + ONES[ind[i][1][j]], ONES[h0[j]] + ONES[h1[j]]);
                assertEquals(at, COPIES[ind[i][0][j]] + COPIES[ind[i][1][j]], COPIES[h0[j]] + COPIES[h1[j]]);
                // Whether each haplotype carries code 5 is fixed at SNP 0 and must then hold at
                // every SNP, so a deletion never moves to the other haplotype.
                if (j == 0) {
                    deleted[0] = h0[j] == 5;
                    deleted[1] = h1[j] == 5;
                }
                assertEquals(at, deleted[0], h0[j] == 5);
                assertEquals(at, deleted[1], h1[j] == 5);
            }
        }
    }

    static int[] parse(String line) {
        // Splitting on whitespace runs after trimming makes a leading space harmless, as left by
        // the substring in the small-dataset test; any non-integer token throws
        // NumberFormatException.
        return java.util.Arrays.stream(line.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
    }

    /** TestingCNVStuff's steps for one dataset (number 2 of the 30-SNP set), in a child JVM. */
    public static class StochDataset {
        public static void main(String[] args) throws Exception {
            // These names must match the files the test writes into the directory this JVM is
            // started in.
            int[][][] TheseSolutions = FileParser.loadPhasedHaplotypes("CNVStoch_30_Dataset_Sols_2");
            ArrayList<CNV> CnvsIn = FileParser.loadRawCNVs("CNVStoch_30_Dataset2", "CNVStoch_30_Dataset_Copies_2");
            CNVPhaser NewPhaser = new CNVPhaser(CnvsIn, 4, 50, CnvsIn.size(), 2);
            // The competitor file names point at the same two files loadRawCNVs just read; the
            // known solutions are attached before phasing, and switch rates are read only after
            // both frequency passes.
            NewPhaser.FileNamesForCompetitor[0] = "CNVStoch_30_Dataset2";
            NewPhaser.FileNamesForCompetitor[1] = "CNVStoch_30_Dataset_Copies_2";
            NewPhaser.PhasedRealSolutions = TheseSolutions;
            NewPhaser.CompetitorRun = true;
            NewPhaser.TrimInput(30);
            NewPhaser.phaseAdvanced();
            NewPhaser.FrequencyCalculation();
            NewPhaser.FrequencyCalculationProbable();
            // The result row stores the difference mine - comp, with 2 as the dataset number.
            double mine = NewPhaser.MineProfile.getSwitchRate(), comp = NewPhaser.CompProfile.getSwitchRate();
            ArrayList<TestingCNVStuff.ResultDatasetClass> ResultMat = new ArrayList<TestingCNVStuff.ResultDatasetClass>();
            ResultMat.add(new TestingCNVStuff.ResultDatasetClass(2, mine, comp, mine - comp));
            TestingCNVStuff.outputTestResults("CNVStoch_30_Results", ResultMat);
            // The test parses the number right after the last MINE in the output, so this line's
            // format is what it relies on.
            System.out.println("MINE " + mine + " ERRORS " + NewPhaser.MineProfile.getNumErrors());
        }
    }

    @Test
    public void stochDatasetIsComparedWithTheOutsidePhaser() throws Exception {
        File dir = Programs.dir();
        Programs.standIn(dir);
        // Thirty-four individuals over eight SNPs, written under the names the driver hard-codes.
        int n = 34, m = 8;
        int[][][] ind = individuals(new Random(9), n, m);
        writeCnvs(dir, "CNVStoch_30_Dataset2", "CNVStoch_30_Dataset_Copies_2", ind);
        // The solutions file starts with a row of eight zeros, one per SNP, then each individual's
        // two haplotype rows; Arrays.toString's brackets and commas are stripped, so [1, 0, 3]
        // becomes 1 0 3.
        StringBuilder sols = new StringBuilder("0 0 0 0 0 0 0 0\n");
        for (int[][] pair : ind)
            for (int[] h : pair) sols.append(java.util.Arrays.toString(h).replaceAll("[\\[\\],]", "")).append('\n');
        Programs.write(dir, "CNVStoch_30_Dataset_Sols_2", sols.toString());

        String out = Programs.ok(dir, "edu.columbia.ee.gisl.dsmc.CnvTest$StochDataset");

        // Searching from the last MINE skips earlier output, and the token after it is the switch
        // rate, which must lie in (0.5, 1.0]; without that line substring(-1) throws.
        String mine = out.substring(out.lastIndexOf("MINE "));
        double rate = Double.parseDouble(mine.split(" ")[1]);
        assertTrue(out, rate > 0.5 && rate <= 1.0);
        List<String> table = Files.readAllLines(new File(dir, "CNVStoch_30_Results").toPath());
        // The results table must have three lines, with the row for dataset 2 second.
        assertEquals(3, table.size());
        assertTrue(table.get(1), table.get(1).startsWith("2 "));
        for (String name : new String[] {"Pooling_output", "Pooling_output_probable"}) {
            double sum = 0;
            for (String line : Files.readAllLines(new File(dir, name).toPath())) sum += Double.parseDouble(line.trim().split("\\s+")[1]);
            assertEquals(name, 1.0, sum, 1e-9); // one frequency per distinct haplotype of the 2n phased
        }
    }

    @Test
    public void outsidePhaserResultIsReadBack() throws Exception {
        File dir = Programs.dir();
        Programs.standIn(dir);
        // Six individuals over four SNPs, under the CNVSmallTestDataset names, then rewritten with
        // tabs.
        writeCnvs(dir, "CNVSmallTestDataset1", "CNVSmallTestDataset_Copies_1", individuals(new Random(10), 6, 4));
        for (String name : new String[] {"CNVSmallTestDataset1", "CNVSmallTestDataset_Copies_1"})
            Programs.write(dir, name, Programs.read(new File(dir, name)).replace(' ', '\t')); // tabs are read as well

        String out = Programs.ok(dir, "edu.columbia.ee.gisl.dsmc.TryingToRunOtherProgrammsFromJava");

        assertTrue(out, out.contains("0\n1\n2\n3\n4\n5\n"));
    }

    /** CNV haplotypes and frequencies of the small datasets: four one-copy, two two-copy. */
    static void writeSmallDataset(File dir, int dataset) throws Exception {
        // Six 0/1 haplotypes of six SNPs; rows 4 and 5 then get 2 added at even SNPs and 3 at odd
        // ones, so allele 0 at SNP 0 becomes code 2 and allele 1 at SNP 1 becomes 4, all two-copy
        // codes in COPIES.
        int[][] haps = Programs.haplotypes(new Random(11), 6, 6);
        for (int h = 4; h < 6; h++)
            for (int j = 0; j < 6; j++) haps[h][j] += 2 + (j % 2);
        Programs.write(dir, "CNVSmallTestDataset" + dataset + "_Haplotypes", Programs.raw(haps));
        // One frequency per haplotype row, summing to 1.
        Programs.write(dir, "CNVSmallTestDataset" + dataset + "_Frequncies", "0.3 0.2 0.15 0.15 0.1 0.1\n");
    }

    /**
     * The creation and phasing steps for one dataset, in a child JVM, of TestingCNVSmallStuff
     * (dataset 0 of version 1) or VersionCreation (dataset 1 of version 25): args driver, dataset, version.
     */
    public static class SmallDataset {
        public static void main(String[] args) throws Exception {
            // Arguments are driver name, dataset number and version, in that order; any name but
            // TestingCNVSmallStuff selects VersionCreation.
            boolean small = args[0].equals("TestingCNVSmallStuff");
            int whichDataset = Integer.parseInt(args[1]), version = Integer.parseInt(args[2]);
            ArrayList<Genotype> CNVHaps = FileParser.loadRawGenotypes("CNVSmallTestDataset" + whichDataset + "_Haplotypes");
            double[] CNVFrequencies = FileParser.loadFrequencies("CNVSmallTestDataset" + whichDataset + "_Frequncies");
            // The chosen driver must leave TestChiDataset_<version>_<dataset> and its _Copies file
            // behind, as they are loaded next.
            if (small) TestingCNVSmallStuff.CNVGenoSolCreation(CNVFrequencies, CNVHaps, whichDataset, version);
            else VersionCreation.CNVGenoSolCreation(CNVFrequencies, CNVHaps, whichDataset, version);
            String DatasetName_CNVs = "TestChiDataset_" + version + "_" + whichDataset;
            ArrayList<CNV> CnvsIn = FileParser.loadRawCNVs(DatasetName_CNVs, DatasetName_CNVs + "_Copies");
            // This constructor also takes the true haplotypes and frequencies; Mistakes[0] and
            // CompMistakes[0] are read after phasing.
            CNVPhaser NewPhaser = new CNVPhaser(CnvsIn, 4, 50, CnvsIn.size(), 2, CNVHaps, CNVFrequencies);
            NewPhaser.FileNamesForCompetitor[0] = DatasetName_CNVs;
            NewPhaser.FileNamesForCompetitor[1] = DatasetName_CNVs + "_Copies";
            NewPhaser.CompetitorRun = true;
            NewPhaser.phaseAdvanced();
            double mine = NewPhaser.Mistakes[0], comp = NewPhaser.CompMistakes[0];
            String file = "Subsets_Partial_SmallTest_" + version;
            if (small) {
                ArrayList<TestingCNVSmallStuff.ResultDatasetClassS> ResultMat = new ArrayList<TestingCNVSmallStuff.ResultDatasetClassS>();
                // Unlike StochDataset, the stored difference here is comp - mine.
                ResultMat.add(new TestingCNVSmallStuff.ResultDatasetClassS(whichDataset, mine, comp, comp - mine));
                TestingCNVSmallStuff.outputTestResults(file, ResultMat);
            } else {
                ArrayList<VersionCreation.ResultDatasetClassS> ResultMat = new ArrayList<VersionCreation.ResultDatasetClassS>();
                ResultMat.add(new VersionCreation.ResultDatasetClassS(whichDataset, mine, comp, comp - mine));
                VersionCreation.outputTestResults(file, ResultMat);
            }
            // The test reads the number after the last L1 and requires it to lie in [0, 1).
            System.out.println("L1 " + mine);
        }
    }

    @Test
    public void smallDatasetDriversCreateAndPhaseTheirDatasets() throws Exception {
        String[][] drivers = {{"TestingCNVSmallStuff", "0", "1"}, {"VersionCreation", "1", "25"}};
        for (String[] d : drivers) {
            File dir = Programs.dir();
            Programs.standIn(dir);
            // Each driver gets a fresh directory and its own dataset files, and d doubles as the
            // child's arguments.
            writeSmallDataset(dir, Integer.parseInt(d[1]));

            String out = Programs.ok(dir, "edu.columbia.ee.gisl.dsmc.CnvTest$SmallDataset", d);

            String made = "TestChiDataset_" + d[2] + "_" + d[1];
            List<String> copies = Files.readAllLines(new File(dir, made + "_Copies").toPath());
            // The data file must have 88 rows, and the loop below reads as many rows of the copies
            // file.
            assertEquals(88, Files.readAllLines(new File(dir, made).toPath()).size());
            for (int i = 0; i < 88; i++) {
                // Cutting at the first space drops the label; the first SNP's copy count must be 2
                // (two one-copy haplotypes) or 3 (one of each), so a pair of two-copy haplotypes,
                // count 4, fails.
                int[] c = parse(copies.get(i).substring(copies.get(i).indexOf(' ')));
                assertTrue(copies.get(i), c[0] == 2 || c[0] == 3);
            }
            double l1 = Double.parseDouble(out.substring(out.lastIndexOf("L1 ") + 3).trim());
            assertTrue(out, l1 >= 0 && l1 < 1);
            assertEquals(3, Files.readAllLines(new File(dir, "Subsets_Partial_SmallTest_" + d[2]).toPath()).size());
        }
    }
}
