/*
 * Reads command-line options with Apache Commons CLI, checks them, splits the genotype file into
 * parts with InputSplitter, phases each part with either the trio phaser or the unrelated-sample
 * phaser, and merges the per-part outputs into one file. For each individual and haplotype, the
 * phased arrays of the parts are joined SNP-wise, so when a solution file is given, score compares
 * the whole input against it. Any bad option or missing file goes through fail, which prints the
 * reason and usage and ends the JVM, so no code after a fail call runs.
 */
package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.analysis.ErrorFinder;
import edu.columbia.ee.gisl.dsmc.analysis.ErrorProfile;
import edu.columbia.ee.gisl.dsmc.scoring.DirichletScoring;
import edu.columbia.ee.gisl.dsmc.split.InputSplitter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class Runner
{

    /**
     * Default for -n; numXStreams starts from this same value.
     */
    public static final int DEFAULT_NUMBER_OF_STREAMS = 50;

    public static final int DEFAULT_NUMBER_OF_EXTRA_STREAMS = 500;

    /**
     * Largest block size passed to the phasers unless -b supplies another positive value.
     */
    public static final int DEFAULT_MAXIMUM_BLOCK_SIZE = 8;

    /**
     * Passes through the data unless -p supplies another positive value.
     */
    public static final int DEFAULT_NUMBER_OF_PASSES = 1;

    /**
     * Used directly by the phaser when the input yields one part, and as the merge target when it
     * yields several.
     */
    public static final String DEFAULT_OUTPUT_FILE = "phased.txt";

    /**
     * Prints the reason, a blank line and usage built from options, then calls System.exit(1). It
     * never returns normally, which is why main can go on after each check without an else branch.
     */
    public static void fail(String reason, Options options)
    {
        System.out.println(reason);
        System.out.println();

        HelpFormatter formatter = new HelpFormatter();
        formatter
                .printHelp(
                        "java -jar dsmc.jar [options] genotype-file",
                        "\n--- DSMC Options ---",
                        options,
                        "\nCopyright 2009 Example Institute.");
        System.exit(1);
    }

    public static void main(String[] args) throws Exception
    {
        Options options = new Options();
        options.addOption("h", "help", false, "Displays help and exits.");
        options
                .addOption(
                        "t",
                        "trio",
                        false,
                        "Indicates genotypes are in trio form (father, mother, child).");
        options.addOption("n", "streams", true,
                        "Number of streams to use (default 50).");
        options.addOption("f", "fixed", false,
                        "Use fixed block sizes.");
        options.addOption("s", "solution", true,
                        "Solution file with phased haplotypes for measuring "
                                        + "performance.");
        options.addOption(
                        "c",
                        "compare",
                        true,
                        "Phased haplotypes from an outside source for comparing performance "
                                        + "(only use with -s).");
        options.addOption("o", "output", true,
                        "Output result to the given file (default 'phased.txt').");
        options.addOption("v", "verbose", false,
                        "Verbose output.");
        options.addOption("b", "blocksize", true,
                        "Maximum block size (default 8).");
        options.addOption("p", "passes", true,
                        "Number of passes through the data (default 1).");
        options.addOption("e", "extend", true,
                        "Extend haplotype options with solutions with threshold above this "
                                        + "value between 0 and 1 (default 0, ie. off).");
        options.addOption("check", false,
                        "Check consistency of haplotype files with genotype file (when using -s).");

        CommandLineParser parser = new PosixParser();

        CommandLine cmd;

        // An unknown option makes parse throw, and the exception leaves main uncaught because main
        // declares throws Exception.
        cmd = parser.parse(options, args);

        boolean doConsistencyCheck = false;
        boolean trio = false;

        // Help is handled before any other option, so -h prints usage and exits with status 1 even
        // if other options are bad.
        if (cmd.hasOption("h"))
        {
            fail("", options);
        }

        if (cmd.hasOption("v"))
        {
            Util.setVerbose(true);
        }

        if (cmd.hasOption("t"))
        {
            trio = true;
        }

        if (cmd.hasOption("check"))
        {
            doConsistencyCheck = true;
        }

        int numStreams = DEFAULT_NUMBER_OF_STREAMS;
        boolean fixed = false;
        if (cmd.hasOption("f"))
        {
            fixed = true;
        }

        // Starts equal to numStreams; a valid -n value replaces both.
        int numXStreams = numStreams;

        String xStreamsString = cmd.getOptionValue("n");

        if (xStreamsString != null)
        {
            try
            {
                // One -n value sets both counts. For example, -n 20 gives 20 streams and 20 extra
                // streams to the trio phaser, while the unrelated phaser only receives numStreams.
                numStreams = numXStreams = Integer.parseInt(xStreamsString);

            }
            catch (NumberFormatException nfe)
            {
                fail("Number of extra streams must be a number greater than 0.",
                                options);
            }
            // Reached only when parsing worked, since fail exits; zero and negative values are
            // rejected.
            if (numXStreams <= 0)
            {
                fail("Number of extra streams must be a number greater than 0.",
                                options);
            }

        }

        double extendThreshold = 0;
        String extendString = cmd.getOptionValue("e");
        if (extendString != null)
        {
            try
            {
                extendThreshold = Double.parseDouble(extendString);
            }
            catch (NumberFormatException nfe)
            {
                fail("Extend threshold must be a number between 0 and 1.",
                                options);
            }
            // Both ends are inclusive, so 0 (the default, which the help text calls off) and 1 are
            // accepted.
            if (extendThreshold < 0
                    || extendThreshold > 1)
            {
                fail("Extend threshold must be a number between 0 and 1.",
                                options);
            }
        }

        int maxBlockSize = DEFAULT_MAXIMUM_BLOCK_SIZE;
        String blockSizeString = cmd.getOptionValue("b");
        if (blockSizeString != null)
        {
            try
            {
                maxBlockSize = Integer.parseInt(blockSizeString);
            }
            catch (NumberFormatException nfe)
            {
                fail("Maximum block size must be a number greater than 0.",
                                options);
            }
            if (maxBlockSize <= 0)
            {
                fail("Maximum block size must be a number greater than 0.",
                                options);
            }
        }

        int numPasses = DEFAULT_NUMBER_OF_PASSES;
        String passesString = cmd.getOptionValue("p");
        if (passesString != null)
        {
            try
            {
                numPasses = Integer.parseInt(passesString);
            }
            catch (NumberFormatException nfe)
            {
                fail("Number of passes must be a number greater than 0.",
                        options);
            }
            if (numPasses <= 0)
            {
                fail("Number of passes must be a number greater than 0.",
                        options);
            }
        }

        File solutionFile = null;
        File competitorFile = null;

        // The solution file is checked for existence before the genotype file, so a missing
        // solution file is reported first.
        if (cmd.hasOption("s"))
        {
            solutionFile = new File(cmd.getOptionValue("s"));
            if (!solutionFile.exists())
            {
                fail("Could not find solution file: " + solutionFile, options);
            }
        }

        String outputFile = DEFAULT_OUTPUT_FILE;
        if (cmd.hasOption("o"))
        {
            outputFile = cmd.getOptionValue("o");
        }

        // -c is accepted without -s, but it is only read inside score, and score runs only when a
        // solution file is given.
        if (cmd.hasOption("c"))
        {
            competitorFile = new File(cmd.getOptionValue("c"));
            if (!competitorFile.exists())
            {
                fail("Could not find compare file: " + competitorFile, options);
            }
        }

        // Only the first positional argument is used; any further ones are ignored.
        String[] files = cmd.getArgs();
        if (files.length == 0)
        {
            fail("Must supply a genotype file.", options);
        }
        File gFile = new File(files[0]);
        if (!gFile.exists())
        {
            fail("Could not find genotype file: " + gFile, options);
        }

        // Phase the input in parts and merge the phased parts afterwards
        String[] splitFiles = InputSplitter.split(files[0], 200);

        // Number of parts; each part is phased separately below.
        int n = splitFiles.length;

        String[] phaseFiles = new String[n];
        int[][][] phased = null;

        for (int i = 0; i < n; i++) {
            String file = splitFiles[i];
            // Each part's output name is its split path with "phased" appended; these names are
            // the inputs to merge.
            phaseFiles[i] = splitFiles[i] + "phased";
            // With a single part the phaser writes straight to the final output, so no merge step
            // is needed.
            String oFile = (n == 1) ? outputFile : phaseFiles[i];


            int[][][] part = doRun(options, trio, numStreams, fixed, numXStreams, extendThreshold, maxBlockSize,
                    numPasses, oFile, file);
            // The parts' haplotypes are joined SNP-wise, so scoring sees the whole input.
            if (phased == null)
            {
                // The first part's array becomes the accumulator, and later parts are appended to
                // its rows.
                phased = part;
            }
            else
            {
                // For each individual a and haplotype b, the part's SNP columns go after the ones
                // already held; rows of 3 and 2 SNPs become a row of 5. Every part must list the
                // same individuals in the same order, or rows are mixed or indexing goes out of
                // bounds.
                for (int a = 0; a < part.length; a++)
                    for (int b = 0; b < part[a].length; b++)
                        phased[a][b] = IntStream.concat(Arrays.stream(phased[a][b]), Arrays.stream(part[a][b])).toArray();
            }
        }

        // Merging only happens when the input was split into more than one part.
        if (n > 1) {
            InputSplitter.merge(phaseFiles, outputFile);
        }

        if (solutionFile != null)
        {
            // Reloads the whole original genotype file so its SNP count lines up with the joined
            // phased arrays.
            score(doConsistencyCheck, trio, FileParser.loadGenotypes(files[0]), phased, solutionFile, competitorFile);
        }
    }

    /**
     * Phases one genotype file, writes the result to outputFile and returns the phased haplotypes.
     */
    private static int[][][] doRun(Options options,
                              boolean trio, int numStreams, boolean fixed, int numXStreams, double extendThreshold, int maxBlockSize,
                              int numPasses, String outputFile, String file) throws Exception {
        // With useBeagle fixed to true, the file is always read by loadGenotypes.
        boolean useBeagle = true;
        /*
        * Load file
        */
        ArrayList<Genotype> gens = null;
        try
        {
            gens = useBeagle ? FileParser.loadGenotypes(file) : FileParser.loadRawGenotypes(file);
        }
        catch (Exception e)
        {
            // A parse failure exits here, so gens is never null past this block.
            fail("Parsing error in genotype file: " + file
                    , options);
        }

        int[][][] phased;
        if (trio)
        {
            // Regroups the flat genotype list into trios for the trio phaser.
            ArrayList<Trio> trios = FileParser.convertToTrios(gens);

            // Only the trio phaser receives numXStreams and the fixed flag, so -f and the
            // extra-stream count affect trio runs only.
            TrioPhaser2 phaser = new TrioPhaser2(
                    trios,
                    numStreams,
                    numXStreams,
                    new
                            DirichletScoring(),
                    maxBlockSize,
                    fixed,
                    numPasses,
                    extendThreshold);
            phaser.phaseAdvanced();
            if (Util.isVerbose())
            {
                phaser.printResults(System.out);
            }
            // Writes either the final output or a part file, depending on what main passed as
            // outputFile.
            phaser.outputResults(outputFile);
            phased = phaser.getPhased();
        }
        else
        {

            // Takes numStreams alone; numXStreams and fixed are not used on this path.
            UnrelatedPhaser phaser = new UnrelatedPhaser(gens,
                    numStreams, new
                    DirichletScoring(),
                    maxBlockSize, numPasses, extendThreshold);
            phaser.phaseAdvanced();
            System.out.println("---");
            System.out.println("Consistency check: phased");
            // Runs on every unrelated-sample run; only the solution and compare checks depend on
            // doConsistencyCheck.
            checkConsistency(gens, phaser.getPhased());
            if (Util.isVerbose())
            {
                phaser.printResults(System.out);
            }
            phaser.outputResults(outputFile);
            phased = phaser.getPhased();
        }

        System.out.println("Done.");
        return phased;
    }

    /**
     * Prints our switch-error profile of the whole phased input against the solution file and,
     * if one is given, the compare file's profile.
     */
    private static void score(boolean doConsistencyCheck, boolean trio, ArrayList<Genotype> gens,
                              int[][][] phased, File solutionFile, File competitorFile) throws Exception {
        // In the trio branch no consistency check runs, whatever doConsistencyCheck holds.
        if (trio)
        {
            // gens is the full input reloaded by main, matching the joined phased arrays.
            ArrayList<Trio> trios = FileParser.convertToTrios(gens);
            ArrayList<Genotype> solGens = FileParser
                    .loadHaplotypes(solutionFile.getPath());
            ArrayList<Trio> solutions = FileParser
                    .convertToTrios(solGens);
            // The solution haplotypes are regrouped into trios with convertToTrios, while the
            // compare file below goes through convertToPhasedTrios.
            ErrorProfile ourError = ErrorFinder.findTrioErrors(trios,
                    phased, solutions);

            // Each result line is the profile's own string form followed by its switch rate.
            System.out.println("US:   "
                    + ourError + ": "
                    + ourError.getSwitchRate());

            if (competitorFile != null)
            {
                ArrayList<Genotype> compGens = FileParser
                        .loadHaplotypes(competitorFile.getPath());
                ArrayList<Trio> competitor = FileParser
                        .convertToPhasedTrios(compGens);
                ErrorProfile theirError = ErrorFinder.findTrioErrors(
                        trios,
                        competitor,
                        solutions);
                System.out.println("THEM: "
                        + theirError + ": "
                        + theirError.getSwitchRate());
            }

        }
        else
        {
            // Without trios, the solution haplotypes are compared directly against the phased
            // array.
            ArrayList<Genotype> solutions = FileParser
                    .loadHaplotypes(solutionFile.getPath());
            if (doConsistencyCheck)
            {
                System.out.println("Consistency check: solutions");
                checkConsistency(gens, solutions);
            }

            ErrorProfile ourError = ErrorFinder.findErrors(
                    phased,
                    solutions);
            System.out.println("US:   "
                    + ourError + ": "
                    + ourError.getSwitchRate());
            if (competitorFile != null)
            {
                ArrayList<Genotype> competitor = FileParser
                        .loadHaplotypes(competitorFile.getPath());
                // This check reports the compare file's inconsistencies under the label "beagle".
                if (doConsistencyCheck)
                {
                    System.out.println("Consistency check: beagle");
                    checkConsistency(gens, competitor);
                }
                ErrorProfile theirError = ErrorFinder.findErrors(
                        competitor,
                        solutions);
                System.out.println("THEM: "
                        + theirError + ": "
                        + theirError.getSwitchRate());
            }
        }
    }

    /**
     * Prints the individual and SNP index of every place where a phased allele pair cannot produce
     * the genotype value. gens must be non-empty, the SNP count m is taken from the first
     * genotype, and haps is indexed as [individual][haplotype][SNP].
     */
    public static void checkConsistency(ArrayList<Genotype> gens, int[][][] haps)
    {
        int n = gens.size();
        int m = gens.get(0).getValues().length;

        for (int i = 0; i
                < n; i++)
        {
            for (int j = 0; j < m; j++)
            {
                int v = gens.get(i).getValues()[j];
                int w1 = haps[i][0][j];
                int w2 = haps[i][1][j];
                // The allele pair is turned into a code: 0/0 gives 0, 1/1 gives 3, and any other
                // pair, such as 0/1 or 1/0, gives 2.
                int w;
                if (w1 == 0
                        && w2 == 0)
                {
                    w = 0;
                }
                else if (w1 == 1
                        && w2 == 1)
                {
                    w = 3;
                }
                else
                {
                    w = 2;
                }
                // Genotype 0 needs code 0, 1 needs code 3, and 2 accepts 1 or 2. For example, v=2
                // with alleles 0 and 1 gives w=2 and passes, while v=1 with the same alleles is
                // printed. Values outside 0 to 2 match no case and are never reported.
                switch (v)
                {
                    case 0:
                        if (w != 0)
                        {
                            System.out
                                    .println("Inconsistency: " + i + ", " + j);
                        }
                        break;

                    case 1:
                        if (w != 3)
                        {
                            System.out
                                    .println("Inconsistency: " + i + ", " + j);

                        }
                        break;
                    case 2:
                        if (w != 1
                                && w != 2)
                        {
                            System.out
                                    .println("Inconsistency: " + i + ", " + j);

                        }
                        break;
                }
            }
        }
    }

    /**
     * Applies the same rule as the array overload, but w is read directly from the haplotype
     * Genotype's value at the same position instead of being built from two alleles. gens must be
     * non-empty, and haps must have at least as many entries and values.
     */
    public static void checkConsistency(
            ArrayList<Genotype> gens,
            ArrayList<Genotype> haps)
    {
        int n = gens.size();
        int m = gens.get(0).getValues().length;

        for (int i = 0; i
                < n; i++)
        {
            for (int j = 0; j < m; j++)
            {
                int v = gens.get(i).getValues()[j];
                int w = haps.get(i).getValues()[j];

                switch (v)
                {
                    case 0:
                        if (w != 0)
                        {
                            System.out
                                    .println("Inconsistency: " + i + ", " + j);
                        }
                        break;

                    case 1:
                        if (w != 3)
                        {
                            System.out
                                    .println("Inconsistency: " + i + ", " + j);

                        }
                        break;
                    case 2:
                        if (w != 1
                                && w != 2)
                        {
                            System.out
                                    .println("Inconsistency: " + i + ", " + j);

                        }
                        break;
                }
            }
        }
    }

}
