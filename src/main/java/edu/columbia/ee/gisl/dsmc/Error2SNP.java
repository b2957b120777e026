/*
 * For runs 1 to 20, reads a trio file and a solution file named by putting the run number in place
 * of % in the two argument patterns, then prints the switch error rate of the file's trios against
 * the solution, one line per run.
 */
package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.analysis.ErrorFinder;
import edu.columbia.ee.gisl.dsmc.analysis.ErrorProfile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class Error2SNP {
	
	private static int[] parseHap(String t, String n) {
		int[] v = new int[t.length()];
		for (int i = 0; i < t.length(); ++i) {
			char c1 = t.charAt(i);
			char c2 = n.charAt(i);
			// Subtracting 48, the code of '0', turns each digit character into a table index; n
			// must be at least as long as t.
			v[i] = FileParser.HAPLOTYPES[c1-48][c2-48];			
		}
		return v;
	}
	
	private static int[] parseGen(String t, String n) {
		int[] v = new int[t.length()];
		for (int i = 0; i < t.length(); ++i) {
			char c1 = t.charAt(i);
			char c2 = n.charAt(i);
			v[i] = FileParser.GENOTYPES[c1-48][c2-48];			
		}
		return v;
	}

	public static void main(String[] args) throws Exception {
		for (int i = 1; i <= 20; ++i) {
			String haps2SNP = args[0].replace("%", (""+i));
			String hapsSoln = args[1].replace("%", (""+i));
			
			BufferedReader in = new BufferedReader(new FileReader(haps2SNP));
			String line = in.readLine();
			int index = 0;
			ArrayList<Trio> phased = new ArrayList<Trio>();
			ArrayList<Trio> unphased = new ArrayList<Trio>();
			while (line != null) {				
				// Each trio takes four lines in the order fn, mn, ft, mt, so the file must hold
				// whole groups of four; the third member pairs ft with mt. The same lines build a
				// phased and an unphased copy.
				String fn = line;
				String mn = in.readLine();
				String ft = in.readLine();
				String mt = in.readLine();				
				Trio trio = new Trio(""+index, parseHap(ft, fn), parseHap(mt, mn), parseHap(ft, mt), index);
				phased.add(trio);
				trio = new Trio(""+index, parseGen(ft, fn), parseGen(mt, mn), parseGen(ft, mt), index);
				unphased.add(trio);				
				line = in.readLine();
				++index;
			}
			in.close();
			
			ArrayList<Genotype> solGens = FileParser.loadHaplotypes(hapsSoln);
			ArrayList<Trio> solutions = FileParser.convertToTrios(solGens);
			ErrorProfile ourError = ErrorFinder.findTrioErrors(unphased, phased, solutions);
			System.out.println("" + ourError.getSwitchRate());
		}
	}

}
