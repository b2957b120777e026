package edu.columbia.ee.gisl.dsmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** Test helpers: runs a main in a child JVM in a working directory, writes and reads data files. */
public class Programs {

    /**
     * Exit status and merged stdout and stderr of a child run.
     */
    public static class Result {
        public final int status;
        public final String out;

        Result(int status, String out) {
            this.status = status;
            this.out = out;
        }
    }

    public static File dir() throws Exception {
        File d = Files.createTempDirectory("dsmc").toFile();
        // deleteOnExit removes the directory only if it is empty at exit.
        d.deleteOnExit();
        return d;
    }

    /** Runs the class's main with the test class path, in dir, and returns its status and output. */
    public static Result run(File dir, String mainClass, String... args) throws Exception {
        // The child uses the same Java installation and class path as the test JVM, so it sees the
        // classes under test.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        File log = new File(dir, ".out");
        // Output goes to a file rather than a pipe, so a child that prints a lot never blocks on a
        // full buffer. The ".out" file sits in dir beside the data files.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(log).start();
        // A child still running after 170 seconds is killed, and the test fails.
        if (!p.waitFor(170, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError(mainClass + " did not finish");
        }
        return new Result(p.exitValue(), read(log));
    }

    /** Runs a main that must end with status 0. */
    public static String ok(File dir, String mainClass, String... args) throws Exception {
        Result r = run(dir, mainClass, args);
        // The output serves as the assertion message, so a failing run shows what it printed.
        assertEquals(r.out, 0, r.status);
        return r.out;
    }

    /** The polyHap2.jar stand-in that the build makes, put where the program runs it. */
    public static void standIn(File dir) throws Exception {
        // The path is relative to the test JVM's working directory, so the build must make the jar
        // first. Files.copy throws if dir already holds one; call this once per directory.
        Files.copy(new File("target/polyHap2.jar").toPath(), new File(dir, "polyHap2.jar").toPath());
    }

    public static void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Whitespace-separated integers, one row per non-empty line. */
    public static int[][] ints(File f) throws Exception {
        List<int[]> rows = new ArrayList<int[]>();
        for (String line : Files.readAllLines(f.toPath())) {
            // Blank lines, such as a trailing one, add no row.
            if (line.trim().isEmpty()) continue;
            rows.add(Arrays.stream(line.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray());
        }
        return rows.toArray(new int[0][]);
    }

    public static int count(String text, String part) {
        // Limit -1 keeps trailing empty fields, so a match at the end still counts. For example,
        // count("a,b,", ",") splits into "a", "b", "" and returns 2. Matches never overlap.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** m-SNP haplotypes drawn from a few founders, so that neighbouring SNPs are linked. */
    public static int[][] haplotypes(Random r, int count, int m) {
        // Each haplotype copies one of five founders, and one in three gets one SNP flipped.
        // Values stay 0 or 1, and seeded callers depend on this draw order.
        int[][] founders = new int[5][m];
        for (int[] f : founders)
            for (int j = 0; j < m; j++) f[j] = r.nextInt(2);
        int[][] haps = new int[count][];
        for (int i = 0; i < count; i++) {
            haps[i] = founders[r.nextInt(founders.length)].clone();
            if (r.nextInt(3) == 0) haps[i][r.nextInt(m)] ^= 1;
        }
        return haps;
    }

    /** Genotype code of a haplotype pair as the program uses it: 0 and 1 homozygous, 2 heterozygous. */
    public static int code(int a, int b) {
        return a == b ? a : 2;
    }

    /** The two-header layout that FileParser.loadGenotypes reads, one pair of rows per individual. */
    public static String twoHeader(int[][] haps) {
        // Rows come in pairs, one pair per sample; an odd last row is ignored.
        int n = haps.length / 2, m = haps[0].length;
        StringBuilder sb = new StringBuilder("I id");
        for (int i = 0; i < n; i++) sb.append(" S" + i + " S" + i);
        sb.append("\nA type");
        for (int i = 0; i < n; i++) sb.append(" x x");
        for (int j = 0; j < m; j++) {
            sb.append("\nM rs" + j);
            for (int i = 0; i < n; i++) sb.append(" " + haps[2 * i][j] + " " + haps[2 * i + 1][j]);
        }
        return sb.append('\n').toString();
    }

    /** One line per SNP, one column per individual or pool. */
    public static String raw(int[][] columns) {
        StringBuilder sb = new StringBuilder();
        // Transposes: columns[i] becomes the i-th field of every line. All columns must be as long
        // as columns[0], and an empty array throws.
        for (int j = 0; j < columns[0].length; j++) {
            for (int i = 0; i < columns.length; i++) sb.append(i == 0 ? "" : " ").append(columns[i][j]);
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Rows rows[i], rows[i+1] are a pair of haplotypes whose codes give genotype g. */
    public static void assertPair(int[] g, int[] h0, int[] h1) {
        // Only h0's length is checked; g drives the loop.
        assertEquals(g.length, h0.length);
        for (int j = 0; j < g.length; j++)
            assertEquals("SNP " + j, g[j], code(h0[j], h1[j]));
    }

    /** A child carries one haplotype of each parent at every SNP. */
    public static void assertChild(int[] c, int[] f0, int[] f1, int[] m0, int[] m1) {
        for (int j = 0; j < c.length; j++) {
            boolean ok = false;
            // Passes when some father allele paired with some mother allele yields the child's
            // code.
            for (int a : new int[] {f0[j], f1[j]})
                for (int b : new int[] {m0[j], m1[j]}) ok |= code(a, b) == c[j];
            assertTrue("child SNP " + j, ok);
        }
    }
}
