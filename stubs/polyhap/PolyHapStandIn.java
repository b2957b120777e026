// STAND-IN for the outside phasing program polyHap2.jar, which cannot be had here. It is written
// from what this project writes for it and reads back (TryingToRunOtherProgrammsFromJava), and does
// only that: it reads genotypeInfo2.txt and sampleID2.txt from the working directory and writes a
// phasing of them to phased2.txt_1. The build makes it into target/polyHap2.jar.
package polyhap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;

public class PolyHapStandIn {

    /** Allele letters: index = copies of the SNP's second allele (B); [single copy, two copies]. */
    private static final char[][] LETTERS = {{'A', 'B'}, {'X', 'Y', 'Z'}};

    public static void main(String[] args) throws Exception {
        // --paramFile names a parameter file that this stand-in does not need.
        ArrayList<String[]> snps = new ArrayList<String[]>();
        BufferedReader in = new BufferedReader(new FileReader("genotypeInfo2.txt"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().length() > 0) snps.add(line.trim().split("\\s+"));
        }
        in.close();
        ArrayList<String> ids = new ArrayList<String>();
        in = new BufferedReader(new FileReader("sampleID2.txt"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().length() > 0) ids.add(line.trim());
        }
        in.close();

        int n = snps.size();
        int m = ids.size();
        // copies[i][j]: copy number; bCount[i][j]: copies of allele B, the allele that does not
        // stand first in the SNP's line.
        int[][] copies = new int[m][n];
        int[][] bCount = new int[m][n];
        for (int j = 0; j < n; j++) {
            String[] tokens = snps.get(j);
            char a = tokens[2].charAt(0);
            for (int i = 0; i < m; i++) {
                for (char c : tokens[i + 2].toCharArray()) {
                    if (c == '_') continue;
                    copies[i][j]++;
                    if (c != a) bCount[i][j]++;
                }
            }
        }

        // hap[i][h][j]: copies of B on haplotype h; the single or only copy is on haplotype 0.
        int[][][] hap = new int[m][2][n];
        for (int i = 0; i < m; i++) {
            int last = -1; // last SNP where this individual's two haplotypes differ in B fraction
            for (int j = 0; j < n; j++) {
                int c = copies[i][j], b = bCount[i][j];
                // the candidates for B on haplotype 0; haplotype 1 takes the rest
                int low = Math.max(0, b - (c - 1)), high = Math.min(1, b);
                if (c == 0) low = high = 0;
                int pick = low;
                if (low != high && last >= 0) {
                    double prev = fraction(hap[i], 0, last, copies[i][last]) - fraction(hap[i], 1, last, copies[i][last]);
                    double r = covariance(copies, bCount, last, j);
                    // B goes on haplotype 0 when it lies with haplotype 0's allele at the last
                    // differing SNP in the population
                    pick = (prev > 0) == (r >= 0) ? high : low;
                }
                hap[i][0][j] = pick;
                hap[i][1][j] = b - pick;
                if (c >= 2 && fraction(hap[i], 0, j, c) != fraction(hap[i], 1, j, c)) last = j;
            }
        }

        PrintWriter out = new PrintWriter("phased2.txt_1");
        out.println("phased haplotypes (polyHap stand-in)");
        out.println(m);
        out.println(n);
        for (int i = 0; i < m; i++) {
            out.println("sample id " + ids.get(i));
            for (int h = 0; h < 2; h++) {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < n; j++) {
                    int on = onHap(h, copies[i][j]);
                    sb.append(on == 0 ? '_' : LETTERS[on - 1][hap[i][h][j]]);
                }
                out.println(sb);
            }
        }
        out.close();
        System.out.println("phased " + m + " samples at " + n + " SNPs");
    }

    /** Copies that haplotype h carries of c: the single or only copy is on haplotype 0. */
    private static int onHap(int h, int c) {
        return h == 0 ? Math.min(1, c) : c - Math.min(1, c);
    }

    /** Fraction of B among the copies that haplotype h carries at SNP j. */
    private static double fraction(int[][] hap, int h, int j, int c) {
        int on = onHap(h, c);
        return on == 0 ? 0 : (double) hap[h][j] / on;
    }

    /** Covariance over the samples of the B fractions at SNPs p and q; only its sign is used. */
    private static double covariance(int[][] copies, int[][] bCount, int p, int q) {
        double sp = 0, sq = 0, spq = 0;
        int k = 0;
        for (int i = 0; i < copies.length; i++) {
            if (copies[i][p] == 0 || copies[i][q] == 0) continue;
            double x = (double) bCount[i][p] / copies[i][p], y = (double) bCount[i][q] / copies[i][q];
            sp += x; sq += y; spq += x * y; k++;
        }
        if (k == 0) return 0;
        return spq - sp * sq / k;
    }
}
