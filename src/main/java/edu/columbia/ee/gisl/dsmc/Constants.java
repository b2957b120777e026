/*
 * Codes for a genotype value at one site: wild type, mutant, heterozygous, missing.
 */
package edu.columbia.ee.gisl.dsmc;

public class Constants {
	public static final int GEN_WILD_TYPE = 0;
	public static final int GEN_MUTANT = 1;	
	public static final int GEN_HETEROZYGOUS = 2;
	public static final int GEN_MISSING = 3;
}
