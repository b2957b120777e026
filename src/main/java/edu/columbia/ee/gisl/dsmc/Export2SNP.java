/*
 * Writes each genotype file named on the command line to a sibling .2snp file, one line per
 * genotype, with values as digits and ? for missing.
 */
package edu.columbia.ee.gisl.dsmc;

import java.io.PrintWriter;
import java.util.ArrayList;

public class Export2SNP {

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < args.length; ++i) {
			ArrayList<Genotype> gens = FileParser.loadGenotypes(args[i]);
			PrintWriter out = new PrintWriter(args[i] + ".2snp");
			for (Genotype gen : gens) {
				int[] vals = gen.getValues();
				for (int v : vals) {
					if (v == Constants.GEN_MISSING) {
						out.print("?");
					} else {
						out.print(""+v);
					}
				}
				out.println();
			}			
			out.close();
		}	
	}

}
