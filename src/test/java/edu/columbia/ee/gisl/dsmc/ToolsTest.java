/*
 * Runs the package's standalone mains, each reading fixed or given file names from the working
 * directory, on generated data in a fresh directory and checks what they write. Phasing outputs
 * are checked with Programs.assertPair against the source genotypes, while split, export and
 * error-rate outputs are checked for exact text or values. The families helper builds raw genotype
 * columns for the family drivers: father, mother, then children that each take one haplotype from
 * each parent.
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

/** The tools and drivers that read fixed or given file names, run as a user runs them. */
public class ToolsTest {

    static final String PKG = "edu.columbia.ee.gisl.dsmc.";

    @Test
    public void export2SnpWritesDigitsAndMissingMarks() throws Exception {
        File dir = Programs.dir();
        String header = "I id A A B B\nA type x x x x\n";
        // Individual A has (0,0), (0,1) and (1,1), and B has (1,1), (?,?) and (1,0).
        Programs.write(dir, "g1.txt", header + "M rs1 0 0 1 1\nM rs2 0 1 ? ?\nM rs3 1 1 1 0\n");
        Programs.write(dir, "g2.txt", header + "M rs1 1 0 0 0\n");

        Programs.ok(dir, PKG + "Export2SNP", "g1.txt", "g2.txt");

        // One line per individual and one digit per SNP: homozygous 0 is 0, homozygous 1 is 1, a
        // heterozygote is 2 and missing is '?'. Carriage returns are removed so the check holds
        // with either line ending.
        assertEquals("021\n1?2\n", Programs.read(new File(dir, "g1.txt.2snp")).replace("\r", ""));
        // The one-SNP file gives A's (1,0) as 2 and B's (0,0) as 0.
        assertEquals("2\n0\n", Programs.read(new File(dir, "g2.txt.2snp")).replace("\r", ""));
    }

    @Test
    public void error2SnpRatesAPhasingAgainstItsSolution() throws Exception {
        File dir = Programs.dir();
        int[][] h = Programs.haplotypes(new Random(15), 4, 12);
        for (int j = 0; j < 12; j++) {
            h[0][j] = j % 2;
            h[1][j] = 1 - j % 2; // the father is heterozygous everywhere
        }
        // individuals father (t, n), mother (t, n), child (father's t, mother's t)
        Programs.write(dir, "sol.txt", Programs.twoHeader(new int[][] {h[0], h[1], h[2], h[3], h[0], h[2]}));
        // The phasing lists the father's n, the mother's n, then the father's t and the mother's
        // t, which are the same haplotypes as in the solution.
        String phased = line(h[1]) + line(h[3]) + line(h[0]) + line(h[2]);
        // Swapping the father's two haplotypes at SNP 5 alone puts a switch into the flipped
        // phasing, since he is heterozygous there.
        int[] ft = h[0].clone(), fn = h[1].clone();
        ft[5] = h[1][5];
        fn[5] = h[0][5];
        String flipped = line(fn) + line(h[3]) + line(ft) + line(h[2]);
        for (int i = 1; i <= 20; i++) {
            // Only file 2 gets the flipped phasing, and each phasing gets its own copy of the
            // solution.
            Programs.write(dir, "ph" + i + ".txt", i == 2 ? flipped : phased);
            Files.copy(new File(dir, "sol.txt").toPath(), new File(dir, "sol" + i + ".txt").toPath());
        }

        // The % in each name is matched by files 1 to 20; lines containing a lowercase letter are
        // dropped, which leaves only the rates.
        String[] rates = Programs.ok(dir, PKG + "Error2SNP", "ph%.txt", "sol%.txt").replaceAll("(?m)^.*[a-z].*\n", "").trim().split("\\s+");

        assertEquals(20, rates.length);
        // Rates come in file order: file 1 matches exactly at 1.0, file 2 falls below that, and
        // file 20 is back at 1.0.
        assertEquals(1.0, Double.parseDouble(rates[0]), 1e-9);
        assertTrue(rates[1], Double.parseDouble(rates[1]) < 1.0);
        assertEquals(1.0, Double.parseDouble(rates[19]), 1e-9);
    }

    /**
     * Writes a haplotype's alleles as digits on one line.
     */
    static String line(int[] h) {
        StringBuilder sb = new StringBuilder();
        for (int v : h) sb.append(v);
        return sb.append('\n').toString();
    }

    @Test
    public void inputSplitterPartsRejoinToTheInput() throws Exception {
        File dir = Programs.dir();
        // 251 SNPs under two header lines.
        String text = Programs.twoHeader(Programs.haplotypes(new Random(16), 4, 251));
        Programs.write(dir, "testLong.txt", text);

        // The main reads testLong.txt and writes its parts under tdstmp.
        Programs.ok(dir, PKG + "split.InputSplitter");

        List<String> in = Files.readAllLines(new File(dir, "testLong.txt").toPath());
        List<String> joined = new ArrayList<String>();
        // Expected part sizes, which sum to 251.
        int[] sizes = {100, 75, 76};
        for (int k = 0; k < 3; k++) {
            List<String> part = Files.readAllLines(new File(dir, "tdstmp/input" + k + ".txt").toPath());
            // Every part repeats the two header lines.
            assertEquals(in.subList(0, 2), part.subList(0, 2));
            assertEquals(sizes[k] + 2, part.size());
            joined.addAll(part.subList(2, part.size()));
        }
        // The concatenated bodies must equal the input body in order, so no SNP is dropped or
        // duplicated.
        assertEquals(in.subList(2, in.size()), joined);
        assertTrue(!new File(dir, "tdstmp/input3.txt").exists());
    }

    @Test
    public void unrelatedPhaserMainPhasesJavaPackage() throws Exception {
        File dir = Programs.dir();
        int[][] haps = Programs.haplotypes(new Random(17), 24, 10);
        int[][] gens = new int[12][];
        for (int i = 0; i < 12; i++) gens[i] = RunnerTest.genotype(haps, i);
        // JavaPackage holds raw columns, and the UnrelatedPhaser main reads it by that fixed name.
        Programs.write(dir, "JavaPackage", Programs.raw(gens));

        Programs.ok(dir, PKG + "UnrelatedPhaser");

        int[][] out = Programs.ints(new File(dir, "ResultsUnrelatedPhaser"));
        // Two rows per genotype: 24 for 12 genotypes.
        assertEquals(24, out.length);
        for (int i = 0; i < 12; i++) Programs.assertPair(gens[i], out[2 * i], out[2 * i + 1]);
    }

    @Test
    public void developerExamplesRunToTheirEnd() throws Exception {
        File dir = Programs.dir();
        // These mains run in an empty directory, so they need no input files; only their printed
        // results are checked.
        assertTrue(Programs.ok(dir, PKG + "Partitioner").contains("Partition: (0, 2) (3, 5)"));
        assertTrue(Programs.ok(dir, PKG + "CompoundBlock").trim().endsWith("Done."));
        Programs.ok(dir, PKG + "Util");
        Programs.ok(dir, PKG + "analysis.ErrorFinder");
    }

    /** Raw genotype columns of families: father, mother, then children. */
    static int[][] families(Random r, int[] sizes, int m) {
        List<int[]> cols = new ArrayList<int[]>();
        for (int size : sizes) {
            // Four haplotypes per family: rows 0 and 1 belong to the father, rows 2 and 3 to the
            // mother.
            int[][] p = Programs.haplotypes(r, 4, m);
            cols.add(RunnerTest.genotype(p, 0));
            cols.add(RunnerTest.genotype(p, 1));
            // A family of size s has s - 2 children.
            for (int c = 0; c < size - 2; c++) {
                int[] g = new int[m];
                // f picks one father row and mo picks one mother row.
                int f = r.nextInt(2), mo = 2 + r.nextInt(2);
                for (int j = 0; j < m; j++) g[j] = Programs.code(p[f][j], p[mo][j]);
                cols.add(g);
            }
        }
        return cols.toArray(new int[0][]);
    }

    @Test
    public void chromosomeFamilyExperimentWritesItsResults() throws Exception {
        File dir = Programs.dir();
        // Sizes 4, 5 and 3 give 12 columns over 8 SNPs; the same data is written under each name
        // the driver reads.
        int[][] cols = families(new Random(18), new int[] {4, 5, 3}, 8);
        Programs.write(dir, "Chr22SingleSNPs.txt", Programs.raw(cols));
        Programs.write(dir, "JavaPackage", Programs.raw(cols));
        Programs.write(dir, "FamilySizes1.txt", "4 5 3\n");
        Programs.write(dir, "JavaPackageFamMem_", "4 5 3\n");

        // test is the driver's class name, not a JUnit test.
        Programs.ok(dir, PKG + "test");

        for (String name : new String[] {"Chromosome22Results", "TestMarchiniDatasetJava_20_Families_3_File_AllChild_3_20"}) {
            int[][] out = Programs.ints(new File(dir, name));
            // Only parents are written, 4 rows per family, so 12 for three families.
            assertEquals(12, out.length);
            int col = 0;
            for (int f = 0; f < 3; f++) {
                Programs.assertPair(cols[col++], out[4 * f], out[4 * f + 1]);
                Programs.assertPair(cols[col++], out[4 * f + 2], out[4 * f + 3]);
                // Skips the children, size - 2 per family.
                col += new int[] {2, 3, 1}[f];
            }
        }
        // Fixes the directory's entry count after the run, a count that includes the four input
        // files written above.
        assertEquals(365, dir.list().length - 1);
    }

    @Test
    public void candidateExportListsQuadsThatReproduceTheParents() throws Exception {
        File dir = Programs.dir();
        Random r = new Random(19);
        int[][][] data = new int[18][][];
        for (int k = 1; k < 18; k++) {
            // Each dataset is three families of five, so 15 columns.
            data[k] = families(r, new int[] {5, 5, 5}, 8);
            Programs.write(dir, "DatasetMissingTestNew_12_" + k, Programs.raw(data[k]));
        }

        Programs.ok(dir, PKG + "ImportExportForMatlabComparisons");

        for (int k = 1; k < 18; k++) {
            // One output file per dataset k.
            List<String> lines = Files.readAllLines(new File(dir, "MyOutForMatlabMissing_12_" + k + "_0_1").toPath());
            int family = 0, parent = 0, at = 0;
            while (at < lines.size()) {
                // A --- line ends a family, and the parent index moves on by 5, the family size,
                // to the next father.
                if (lines.get(at).equals("---")) {
                    parent += 5;
                    family++;
                    at++;
                    continue;
                }
                int[][] quad = new int[4][];
                // Each quad is four haplotype lines: the father's pair, then the mother's.
                for (int q = 0; q < 4; q++) quad[q] = FamilyTest.digits(lines.get(at++));
                Programs.assertPair(data[k][parent], quad[0], quad[1]);
                Programs.assertPair(data[k][parent + 1], quad[2], quad[3]);
            }
            // Three separators means one per family.
            assertEquals(3, family);
        }
    }
}
