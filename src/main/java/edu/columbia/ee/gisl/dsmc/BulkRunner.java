/*
 * Command-line entry point that reads options with Apache Commons CLI, checks the numeric ones,
 * then runs one of three phasing paths. The -m or -t flag loads a genotype file, groups it into
 * trios and writes TrioPhaser2 results to out.dsmc. The -cnv flag loads two files named by the
 * last two arguments and runs CNVPhaser. Any other run loads pooled polyploid data and runs
 * PolyPhaser followed by its two frequency calculations. Every parse or range error goes through
 * fail, which prints help and ends the process, so later code never sees a rejected value.
 */
package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.scoring.DirichletScoring;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Shows how to run the phasing algorithm.
 */
public class BulkRunner {

	// Defaults
	public static final int DEFAULT_NUMBER_OF_STREAMS = 300;
	/**
	 * main does not read this constant: the -x default is copied from numStreams, so with -n 100
	 * and no -x both counts are 100.
	 */
	public static final int DEFAULT_NUMBER_OF_EXTRA_STREAMS = 300;
	/**
	 * Used as the -b default and passed to TrioPhaser2 and PolyPhaser; the CNV path ignores it.
	 */
	public static final int DEFAULT_MAXIMUM_BLOCK_SIZE = 8;
	/**
	 * Used as the -p default; only the trio path passes the pass count on.
	 */
	public static final int DEFAULT_NUMBER_OF_PASSES = 2;

	/**
     * Failure condition.
     */
    public static void fail(String reason, Options options) {
    	
        // For -h the reason is empty, so the help text follows two blank lines.
        System.out.println(reason);
        System.out.println();
        
        // The help lists every registered option from the Options object, so new options appear
        // here without further changes.
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(
        		
        		"java -jar tds2.0.jar [options] genotype-file family-size file",
        		"\n--- TDS Options ---",
                options,
                "\nCopyright 2011 Example University.");
        
        // Exits with status 1 even for -h, and never returns, so each catch block that calls fail
        // stops the run instead of continuing with a default.
        System.exit(1);
        
    }

	/**
	 * Parses the command line options and runs the multi-children, CNV or
	 * pooled phasing.
	 */
	public static void main(String[] args) throws Exception {
	
		// Declare options
        Options options = new Options();
        
        // Help
        options.addOption(
        		"h", "help", false, "Displays help and exits.");
        
        // Trio file
        options.addOption(
        		"t", "trio", false, "Indicates genotypes are in trio form (father, mother, child).");
        
        // Multi-children file
        options.addOption(
        		"m", "multi-children", false, "Indicates there are multiple-children families.");

        // Frequencies from pooled genotypes/haplotype
        options.addOption(
        		"pool", "pooling", false, "Indicates that we are going to calculate frequencies from haplotype pools.");
        
        // Phasing of CNV/SNP data
        options.addOption(
        		"cnv", "CNV", false, "Indicates that we are going to phase cnv/snp data.");
        
        // Trio in each pool
        options.addOption(
        		"pooltrio", "pooling-trio", false, "Indicates that we have a trio in each pool.");
        
        // Number of individuals in each pool
        options.addOption(
        		"poolsize", "perPool", true, "Denotes the number of individuals inside each pool");
   
        // Streams
        options.addOption(
        		"n", "streams", true, "Number of streams to use (default 300).");
        
        // Extra streams
        options.addOption(
        		"x", "xstreams", true, "Number of extra streams to use (default same as number of streams).");
        
        // Block size
        options.addOption(
        		"b", "blocksize", true, "Maximum block size (default 8).");
        
        // Passes
        options.addOption(
        		"p", "passes", true, "Number of passes through the data (default 2).");
        
        // Extend threshold
        options.addOption(
        		"e", "extend", true, "Extend haplotype options with solutions with threshold above this " +
        				"value between 0 and 1 (default 0, ie. off).");
        
        // Solution file
        options.addOption(
        		"s", "solution", true, "Solution file with phased haplotypes for measuring performance.");
        
        // Comparison solution file
        options.addOption(
        		"c", "compare", true, "Phased haplotypes from an outside source for comparing performance " +
        				"(only use with -s).");
        
        // Consistency check
        options.addOption(
        		"check", false, "Check consistency of haplotype files with genotype file (when using -s).");

        // Verbose
        options.addOption(
        		"v", "verbose", false, "Verbose output.");
        
        // An unknown option makes parse throw a ParseException, which escapes main because main
        // declares throws Exception; fail is not reached in that case.
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = parser.parse(options, args);
        
        // All mode flags start false and are only ever set to true, so several flags can be on at
        // once; the if/else chain below gives -m or -t priority over -cnv, and -cnv priority over
        // pooling.
        boolean doConsistencyCheck = false;
        boolean isTrio = false;
        boolean isMultiChildren = false;
        boolean isPooling = false;
        boolean isFamily = false;
        boolean isCNV = false;
        
        // Get help
        if (cmd.hasOption("h")) fail("", options);
        	
        // Get verbose
        if (cmd.hasOption("v")) Util.setVerbose(true);
        
        // Is trio?
        if (cmd.hasOption("t")) isTrio = true;
        
        // Is multi-children ?
        if (cmd.hasOption("m")) isMultiChildren = true;
        
        // Is pooling ?
        if (cmd.hasOption("pool")) isPooling = true;
        
        // Is CNV ?
        if (cmd.hasOption("cnv")) isCNV = true;
        
        // Is pooltrio ?
        if (cmd.hasOption("pooltrio")) isFamily = true;
        
        // Consistency ?
        if (cmd.hasOption("check")) doConsistencyCheck = true;
        
        //
        // Number of streams
        //
        int numStreams = DEFAULT_NUMBER_OF_STREAMS;
        
        // getOptionValue returns null when -n is absent, which keeps the default of 300.
        String streamsString = cmd.getOptionValue("n");
        if (streamsString != null) {
        	
        	try {
        		// A value such as "abc" throws and reaches fail; "0" or "-5" parses but is
        		// rejected by the check below.
        		numStreams = Integer.parseInt(streamsString); 
        	} catch (NumberFormatException nfe) {
                fail("Number of streams must be a number greater than 0.", options);
        	}
        	
        	if (numStreams <= 0) {
        		fail("Number of streams must be a number greater than 0.", options);
        	}
        	
        }
        
        //
        // Number of extra streams
        //
        int numXStreams = numStreams;
        
        String xStreamsString = cmd.getOptionValue("x");
        if (xStreamsString != null) {
        	
        	try {
        		numXStreams = Integer.parseInt(xStreamsString); 
        	} catch (NumberFormatException nfe) {
                fail("Number of extra streams must be a number greater than 0.", options);
        	}
        	
        	if (numXStreams <= 0) {
        		fail("Number of extra streams must be a number greater than 0.", options);
        	}
        	
        }
        
        //
        // Extend option
        //
        double extendThreshold = 0;
        
        String extendString = cmd.getOptionValue("e");
        if (extendString != null) {
        	
        	try {
        		// Bounds are inclusive: 0 and 1 are accepted, while 1.5 or -0.1 reaches fail.
        		extendThreshold = Double.parseDouble(extendString); 
        	} catch (NumberFormatException nfe) {
                fail("Extend threshold must be a number between 0 and 1.", options);
        	}
        	
        	if (extendThreshold < 0 || extendThreshold > 1) {
        		fail("Extend threshold must be a number between 0 and 1.", options);
        	}
        	
        }
        
        //
        // Max block size
        //
        int maxBlockSize = DEFAULT_MAXIMUM_BLOCK_SIZE;
        
        // Checked like -n: it must parse as an int and be greater than 0.
        String blockSizeString = cmd.getOptionValue("b");
        if (blockSizeString != null) {

        	try {
        		maxBlockSize = Integer.parseInt(blockSizeString); 
        	} catch (NumberFormatException nfe) {
                fail("Maximum block size must be a number greater than 0.", options);
        	}
        	
        	if (maxBlockSize <= 0) {
        		fail("Maximum block size must be a number greater than 0.", options);
        	}
        	
        }

        //
        // Number of passes
        //
        int numPasses = DEFAULT_NUMBER_OF_PASSES;
        
        String passesString = cmd.getOptionValue("p");
        if (passesString != null) {
        	
        	try {
        		numPasses = Integer.parseInt(passesString); 
        	} catch (NumberFormatException nfe) {
                fail("Number of passes must be a number greater than 0.", options);
        	}
        	
        	if (numPasses <= 0) {
        		fail("Number of passes must be a number greater than 0.", options);
        	}
   
        }
        //
        // Number of individuals in each pool
        //
        int NumIndividuals = 2;
        
        // Left at 2 when -poolsize is not given; only the pooling path uses this count.
        String poolSizeString = cmd.getOptionValue("poolsize");
        if (poolSizeString != null) {
        	
        	try {
        		NumIndividuals = Integer.parseInt(poolSizeString); 
        	} catch (NumberFormatException nfe) {
                fail("The number of samples in each pool must be a number greater than 0.", options);
        	}
        	
        	if (NumIndividuals <= 0) {
        		fail("The number of samples in each pool must be a number greater than 0.", options);
        	}
   
        }
        
        // Multi-children families, or plain trios with -t
        if (isMultiChildren || isTrio) {
        	
        	// Files
        	String genotypeFileName = cmd.getArgs()[0];
        	// The family-size file is read from the end of args, so it must come last; with -t
        	// alone it is not read.
        	String familySizeFileName = args[args.length - 1];

        	// getPath returns the same path string, so the File is only a wrapper for the name.
        	File GenFile = new File(genotypeFileName);
        	
        	// Load the genotypes
        	ArrayList<Genotype> gens = null;
        	
        	// Any exception from loading, not only a format error, is reported as a parsing error.
        	try {
        		gens = FileParser.loadRawGenotypes(GenFile.getPath());
        	} catch (Exception e) {
        		fail("Parsing error in genotype file: " + genotypeFileName, options);
        	}
        	
        	// Always true inside this branch, so the trio path below is always taken here.
        	if (isTrio || isMultiChildren)
        	{
        		// famSize stays null unless the multi-children branch below reads a size file.
        		ArrayList<Trio> trios;
        		int [] famSize = null;
        		File famSizeFile = new File(familySizeFileName);
        		
        		// With -t the size file is skipped even if it exists; with -m alone a missing size
        		// file falls back silently to plain trio grouping. For example "-m gen.txt
        		// fam.txt" with fam.txt present reads the family sizes from fam.txt.
        		if (!isTrio && famSizeFile.exists())
        		{
        			famSize = FileParser.loadFamSizes(famSizeFile.getPath());
        			// Convert to trios
        			trios = FileParser.convertToTrios(gens, famSize);
        		} 
        		else
        		{
        			// Convert to trios
            		trios = FileParser.convertToTrios(gens);
        		}
        		
            	// Receives the parsed stream counts, block size, pass count and extend threshold,
            	// with a new DirichletScoring instance for scoring.
            	TrioPhaser2 phaser = new TrioPhaser2 (
            			trios, numStreams, numXStreams, new DirichletScoring(),
            			maxBlockSize, false, numPasses, extendThreshold);

            	// Phasing must finish before outputResults, which writes to out.dsmc in the
            	// working directory.
            	phaser.phaseAdvanced();
            	
            	// Write the results
            	phaser.outputResults("out.dsmc");
            	
        	}
        }
        else if(isCNV) // if CNV is involved
        {
        	// Taken from the raw args, not cmd.getArgs(): in "-cnv a.txt b.txt", a.txt is the
        	// dataset and b.txt the copies file. With fewer than two arguments the index is
        	// negative and an ArrayIndexOutOfBoundsException ends the run.
        	String DatasetFileName = args[args.length - 2];
        	String DatasetCopiesFileName = args[args.length - 1];
        	
        	// Unlike the other paths, a loading exception here is not caught, so it ends main with
        	// a stack trace instead of the help text.
        	ArrayList<CNV> CnvsIn = FileParser.loadRawCNVs(DatasetFileName, DatasetCopiesFileName);
	
        	// The -b, -n, -x, -p and -e values are not passed here; apart from the CNV count, the
        	// constructor arguments are fixed numbers.
        	CNVPhaser NewPhaser = new CNVPhaser(CnvsIn, 4, 50, CnvsIn.size(), 2);
        	
        	// Both file names and CompetitorRun are set on the public fields before phaseAdvanced,
        	// which is the only call made on the phaser in this path.
        	NewPhaser.FileNamesForCompetitor[0] = DatasetFileName;
        	NewPhaser.FileNamesForCompetitor[1] = DatasetCopiesFileName;
        	
        	NewPhaser.CompetitorRun = false;
        	NewPhaser.phaseAdvanced();
        }
        else // if pooling is involved
        {
        	// Any run without -m, -t or -cnv is taken as pooling, whether or not -pool was given, and
        	// reads only the last argument.
        	String poolFileName = args[args.length - 1];

        	// Only the last argument is read, so earlier arguments that are not options are
        	// ignored on this path.
        	File GenFile = new File(poolFileName);
	 	
        	// Load the polyploid genotypes
        	ArrayList<Polyploid> PolyGenotypes = null;
        
        	// The pool size and the -pooltrio flag are passed to the loader together with the
        	// path.
        	try {
        		PolyGenotypes = FileParser.loadRawPolyploids(GenFile.getPath(), NumIndividuals, isFamily);
        	} catch (Exception e) {
        		fail("Parsing error in file with the pool data: " + poolFileName, options);
        	}
        
        	// The parsed block size and pool size are passed on; the other two arguments are fixed
        	// numbers, and the stream and pass options are not used.
        	PolyPhaser phaser = new PolyPhaser(PolyGenotypes, maxBlockSize, 75, NumIndividuals, 1);
        
        	// Phasing runs first, followed by both frequency calculations, each called once on the
        	// same phaser.
        	phaser.phaseAdvanced();		
        	phaser.FrequencyCalculation();
        	phaser.FrequencyCalculationProbable();
        } 
	}
}
