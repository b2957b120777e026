/*
 * Turns each individual's CNV genotype (values per site) into a pair of haplotypes, and can
 * compare the result against known solutions. phaseAdvanced partitions the sites into blocks and
 * phases each block with a beam search over candidate haplotype pairs (phaseBlock). It then
 * repeatedly merges the neighbouring pair of blocks that the ligation tree reports as lowest in
 * entropy, re-phasing each new compound block. Finally it decodes the best surviving stream into
 * the phased, phasedFirst, phasedSecond and internalHaplos arrays, and reads the heaviest pairs of
 * the final phase table into MostProbable. Those arrays are shared state, so phaseAdvanced must
 * run before outputResults, FrequencyCalculation, FrequencyCalculationProbable or the getters.
 * Depending on the constructor used and on CompetitorRun, the run ends with frequency errors
 * (Mistakes, CompMistakes) or error profiles, and an external phasing program can be run for
 * comparison.
 */
package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.analysis.ErrorFinder;
import edu.columbia.ee.gisl.dsmc.analysis.ErrorProfile;
import edu.columbia.ee.gisl.dsmc.scoring.WDirichletScoring;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CNVPhaser {

   /**
    * One CNV per individual; position i here matches row i of every [ind][0..1][site] array, and
    * TrimInput shortens this list in place.
    */
   private ArrayList<CNV> data;
   public PolyBlock TestingBlock;

   /**
    * Filled by phaseAdvanced from the best stream; each row has one entry per site of the first
    * CNV's values.
    */
   private int[][][] phased; // [ind][0..1][site]
   /**
    * Decoded from each stream's first internal pair, then merged into internalHaplos by
    * CreateInternalSolutions.
    */
   private int[][][] phasedFirst; // [ind][0..1][site]
   private int[][][] phasedSecond; // [ind][0..1][site]
   /**
    * Filled with the value 5 first, then overwritten at each site where both rows of phasedFirst,
    * and later phasedSecond, differ from 5.
    */
   private int[][][] internalHaplos; // [ind][0..1][site]
   /**
    * Heaviest pair per individual from the final block's phase table; FrequencyCalculationProbable
    * reads it.
    */
   private int[][][] MostProbable; // [ind][0..1][site];
   /**
    * Parallel to FinalFrequencies: entry j is a distinct haplotype and FinalFrequencies[j] is its
    * share; both are written by the FrequencyCalculation methods and read by outputFreqResults.
    */
   private ArrayList<int[]> FinalHaplotypes;
   private double[] FinalFrequencies;
   /**
    * Known haplotypes. When this list is non-empty, phaseAdvanced compares frequencies; when it is
    * empty, it compares against PhasedRealSolutions instead. The first constructor leaves it
    * empty.
    */
   ArrayList<Genotype> GenotypeSolutions;
   /**
    * Must be assigned before TrimInput runs with no GenotypeSolutions, because TrimInput reads its
    * row 0; phaseAdvanced builds error profiles from it only when GenotypeSolutions is empty.
    */
   public int[][][] PhasedRealSolutions; // [ind][0..1][site]
   public int[][][] phasedRealInternal; // [ind][0..1][site]
   public ErrorProfile MineProfile; // Error profile against the real solutions, for the overall solution (per individual see the arrays)
   public ErrorProfile[] MineAllProfile; // Error profile of all errors, by individual
   public ErrorProfile MineInternalProfile; // Error profile for the parents haplotypes (first homozygous)
   // Error profiles of the competitor
   public ErrorProfile CompProfile;
   public ErrorProfile[] CompAllProfile;
   /**
    * Parallel to GenotypeSolutions: entry i is the frequency of haplotype i. The first constructor
    * leaves it null.
    */
   double[] FrequencySolutions;
   /**
    * Holds {L1 distance, chi-square error} of the most probable haplotypes against the known
    * frequencies.
    */
   public double[] Mistakes;
   public double[] CompMistakes;
   /**
    * Entry 0 is the dataset name and entry 1 the copies file name, both passed to
    * RunCompetitorSolution.
    */
   public String[] FileNamesForCompetitor = new String[2];
   public boolean CompetitorRun = false; // Runs the competitor only when set
   /**
    * Scores every candidate that phaseBlock builds.
    */
   private WDirichletScoring scoring;
   private int numStreams;
   /**
    * Beam width: the number of streams kept after each CNV is extended.
    */
   private int xStreams;
   private int maxBlockSize;
   /**
    * Passes over the CNVs for a simple block; compound blocks always use 2.
    */
   private int numPasses;
   public double ScoringParamAlpha;
   private boolean doExtendedSet = false;
   private double extendThreshold = 0.0;
   /**
    * phaseAdvanced overrides this value: 0.01 while blocks are first phased, then 1 divided by the
    * number of remaining blocks during merging.
    */
   public double SolThresh = 0.05; // Will keep only solutions that are above this threshold
   private boolean fixedBlockSize;
   public int NumIndividuals;
   /**
    * Nanoseconds from the start of phaseAdvanced until decoding ends; CompetitorTime measures the
    * timed external run in the same unit.
    */
   private long PhasingTime;
   private long CompetitorTime;

   /**
    * Pairs a candidate haplotype pair with its weight so candidates can be sorted; compareTo
    * orders by ascending weight, so Collections.reverseOrder sorts them heaviest first.
    */
   public static class WeightSolutions implements Comparable<WeightSolutions> {

      public CNVHap quad;
      public double Weights;

      public WeightSolutions(CNVHap ThisQuad, double Weight) {
         quad = ThisQuad;
         Weights = Weight;
      }

      @Override
      public int compareTo(WeightSolutions o) {
         return Double.compare(Weights, o.Weights);
      }
   }

   /**
    * Parallel arrays: Haplotypes[j] is a distinct known haplotype cut to a site window, and
    * Frequencies[j] is the summed frequency of every known haplotype with that window.
    */
   public static class BlockHaploFrequencies {

      public int[][] Haplotypes;
      public double[] Frequencies;

      public BlockHaploFrequencies(int[][] TheseHaplotypes, double[] TheseFrequencies) {
         Haplotypes = TheseHaplotypes;
         Frequencies = TheseFrequencies;
      }
   }
   /**
    * Orders the CNVs in phaseBlock before extension, using the solution count that
    * SetSolutionNumsInCNVs stores in each CNV.
    */
   private static final CNV.SolutionComparator SOLUTION_COMPARATOR = new CNV.SolutionComparator();
  
   /**
    * Builds a phaser with no known haplotypes: GenotypeSolutions is empty and FrequencySolutions
    * is null, so phaseAdvanced skips the frequency comparison.
    */
   public CNVPhaser(ArrayList<CNV> Thesedata, int maxiBlockSize, int xStreamsNum, int ThisNumIndividuals, int ThisNumPasses) {
      data = Thesedata;
      scoring = new WDirichletScoring();
      fixedBlockSize = true;
      maxBlockSize = maxiBlockSize;
      xStreams = xStreamsNum;
      NumIndividuals = ThisNumIndividuals;
      numPasses = ThisNumPasses;
      GenotypeSolutions = new ArrayList();
   }
   /**
    * Builds a phaser with known haplotypes and their frequencies, which lets phaseAdvanced fill
    * Mistakes.
    */
   public CNVPhaser(ArrayList<CNV> Thesedata, int maxiBlockSize, int xStreamsNum, int ThisNumIndividuals, int ThisNumPasses, ArrayList<Genotype> HapSolutions, double[] FreqSolutions) {
      data = Thesedata;
      scoring = new WDirichletScoring();
      fixedBlockSize = true;
      maxBlockSize = maxiBlockSize;
      xStreams = xStreamsNum;
      NumIndividuals = ThisNumIndividuals;
      numPasses = ThisNumPasses;

      GenotypeSolutions = HapSolutions;
      FrequencySolutions = FreqSolutions;
   }
   public void TrimInput(int HowManyIndividuals) {
      // Clearing the subList view removes every individual from index HowManyIndividuals onward; a
      // count larger than data.size() makes subList throw.
      data.subList(HowManyIndividuals, data.size()).clear();
      //Also, must change the PhaseRealSolutions
      if (GenotypeSolutions.size() == 0) {
         // The new outer array gets references to the first rows of the old one, so the site data
         // itself is not copied.
         int[][][] TrimmedSolutions = new int[HowManyIndividuals][PhasedRealSolutions[0].length][];
         System.arraycopy(PhasedRealSolutions, 0, TrimmedSolutions, 0, HowManyIndividuals);
         PhasedRealSolutions = TrimmedSolutions;
      }
      // The count is also stored in static fields of TryingToRunOtherProgrammsFromJava, which the
      // competitor's input writer can read.
      TryingToRunOtherProgrammsFromJava.ProvidedIndividuals = true;
      TryingToRunOtherProgrammsFromJava.HowManyIndUse = HowManyIndividuals;
   }

   public void phaseAdvanced() {
      long start = System.nanoTime();
      // Kept low during initial phasing so that phaseBlock stores most candidate pairs of each
      // single and paired block.
      SolThresh = 0.01;
      // compute partition
      System.out.println("Doing partioning...");
      CNVPartition partition = Partitioner.doCNVSimplePartitioning(data, maxBlockSize);

      ArrayList<CNVSimpleBlock> blocks = partition.getBlocks();
      int k = blocks.size();
      System.out.println("  --> " + k + " blocks.");

      // The tree starts with the blocks in site order; each pair phasing added below joins a block
      // with its right neighbour.
      CNVLigationTree lt = new CNVLigationTree(blocks);

      // phase along the tree
      CNVBlock oldBlock = null;
      int count = 0;
      ArrayList<CNVStream> streams = null;

      for (CNVSimpleBlock block : blocks) {

         if (++count == 3) {
            int dStop = 1;
         }
         System.out.println("Phasing Block #" + count + "...");
         // Phasing the single block fills that block's own phase table. When a previous block
         // exists, these streams are then replaced by the streams of the compound block.
         streams = phaseBlock(block);
         if (oldBlock != null) {
            // k blocks give k-1 adjacent compound blocks, each phased and registered in the tree
            // as a merge candidate.
            CNVCompoundBlock c = CNVCompoundBlock.merge(oldBlock, block);
            streams = phaseBlock(c);
            c.setStreams(streams);
            lt.addInitialPhasing(c);
         }
         oldBlock = block;
      }

      int Stop = 1;

      // do the merging
      int NewCount = 0;
      // Stores the index chosen in each merge round, starting at slot 1 because NewCount is
      // incremented before it is used.
      int[] indexStorageForComparison = new int[count];
      while (!lt.isDone()) {
         // The threshold rises as blocks merge: with 4 blocks left it is 0.25 and with 2 it is
         // 0.5. If no pair reaches it, phaseBlock keeps the 1/SolThresh heaviest pairs, e.g. 4.
         SolThresh = 1.0 / (lt.getHowManyBlocks()); //As the problem becomes smaller, lower the limit....
         if (++NewCount == 11) {
            int dummyStop = 1;
         }
         // The phasing at index joins blocks index and index+1, so its outer neighbours are blocks
         // index-1 and index+2; a null neighbour means that side is skipped.
         int index = lt.getMinEntropyPhasing();
         indexStorageForComparison[NewCount] = index;
         CNVBlock c = lt.getPhasing(index);
         streams = c.getStreams();
         CNVBlock left = lt.getBlock(index - 1);
         CNVBlock right = lt.getBlock(index + 2);
         CNVCompoundBlock cLeft = null;
         if (left != null) {
            // The chosen pair is re-phased with each of its neighbours so the tree has ready
            // phasings for the next merge round.
            cLeft = CNVCompoundBlock.merge(left, c);
            ArrayList<CNVStream> leftPhasing = phaseBlock(cLeft);
            cLeft.setStreams(leftPhasing);
         }
         CNVCompoundBlock cRight = null;
         if (right != null) {
            cRight = CNVCompoundBlock.merge(c, right);
            ArrayList<CNVStream> rightPhasing = phaseBlock(cRight);
            cRight.setStreams(rightPhasing);
         }
         lt.merge(index, c, cLeft, cRight);

      }

      // The streams are those of the last phasing handled. If the tree was done before any merge,
      // they are the streams of the last block phased in the first loop. Index 0 is the first
      // candidate polled from the queue.
      CNVStream best = streams.get(0);
      // After merging, block 0 holds all sites; it supplies the encoding for the stream haplotypes
      // and the decoding into site values.
      CNVBlock block = lt.getBlock(0);
      int n = data.size();
      int[][] hapQuads = new int[n][];
      int[][] hapQuadsFirst = new int[n][];
      int[][] hapQuadsSecond = new int[n][];
      // walk up the best stream, collecting the haplotypes of each CNV
      for (; best.getParent() != null; best = best.getParent()) {
         int[] TheseHaps = new int[2];
         int[] TheseHapsFirst = new int[2];
         int[] TheseHapsSecond = new int[2];
         // The stream holds raw haplotypes plus the two internal pairs. encodeHap turns each into
         // the block code that decodeHap takes apart below.
         int[] StreamHaps = best.getHaps();
         int[] StreamInternalHapsFirst = best.getFirstInternal().gethaps();
         int[] StreamInternalHapsSecond = best.getSecondInternal().gethaps();

         for (int i = 0; i < TheseHaps.length; i++) {
            TheseHaps[i] = block.encodeHap(StreamHaps[i]);
            TheseHapsFirst[i] = block.encodeHap(StreamInternalHapsFirst[i]);
            TheseHapsSecond[i] = block.encodeHap(StreamInternalHapsSecond[i]);

         }
         // getCNV is the individual's index, so the codes land in that individual's row whatever
         // order the stream chain visits them.
         hapQuads[best.getCNV()] = TheseHaps;
         hapQuadsFirst[best.getCNV()] = TheseHapsFirst;
         hapQuadsSecond[best.getCNV()] = TheseHapsSecond;

      }
      // The site count is taken from individual 0; all four arrays are n × 2 × m.
      int m = data.get(0).getValues().length;
      phased = new int[n][2][m];
      internalHaplos = new int[n][2][m];
      phasedFirst = new int[n][2][m];
      phasedSecond = new int[n][2][m];
      for (int i = 0; i < n; i++) {
         decodeHap(hapQuads[i], phased[i], block);
         decodeHap(hapQuadsFirst[i], phasedFirst[i], block);
         decodeHap(hapQuadsSecond[i], phasedSecond[i], block);
      }
      // The first call (Initialize true) fills internalHaplos with 5 before copying phasedFirst.
      // The second call then overwrites each site that phasedSecond defines in both rows.
      CreateInternalSolutions(phasedFirst, m, true);
      CreateInternalSolutions(phasedSecond, m, false);
      long ending = System.nanoTime();
      PhasingTime = ending - start;
      int Stop1 = 1;
      // Rebuilds each individual's genotype from its two phased haplotypes and checks it against
      // the input values.
      boolean[] Same = new boolean[data.size()];
      for (int i = 0; i < data.size(); i++) {

         int[] CNVGenotype = TestingCNVStuff.cnvHaploToGeno(phased[i][0], phased[i][1]);
         Same[i] = Util.isEqualAll(data.get(i).getValues(), CNVGenotype);

      }
      // Uses the phase table of the final block rather than the best stream, so each individual
      // gets its heaviest stored pair.
      int[][][] MostProbablePhased = GetFinalMostProbableHaplotypes(block);
      MostProbable = MostProbablePhased;
      boolean[] SameMostProb = new boolean[data.size()];
      for (int i = 0; i < data.size(); i++) {

         int[] CNVGenotype = TestingCNVStuff.cnvHaploToGeno(MostProbablePhased[i][0], MostProbablePhased[i][1]);
         SameMostProb[i] = Util.isEqualAll(data.get(i).getValues(), CNVGenotype);

      }
      int[][][] CompetitorPhased = null;
      boolean CompetitorHasBeenPhased = false;
      if (GenotypeSolutions.size() > 0) {
         // The comparison window covers the final block's whole width, starting at site 0.
         BlockHaploFrequencies FinalBlockStats = GetThisBlockFrequencies(GenotypeSolutions, FrequencySolutions, block.getEndIndex() - block.getStartIndex(), 0);
         double[] BestSolutionMistake = CalculatePartialFrequencyMistake(FinalBlockStats, MostProbablePhased);


         // The same two error figures, computed for the stream-based phasing instead of the most
         // probable pairs.
         double[] BestSolutionMistakeAll = CalculatePartialFrequencyMistake(FinalBlockStats, phased);//With phased solutions
         if (CompetitorRun) {
            // The competitor's phasing is scored against the same windowed frequencies.
            CompetitorPhased = RunCompetitorSolution(FileNamesForCompetitor[0], FileNamesForCompetitor[1]);//Only if I want to compare it with a competitor
            CompetitorHasBeenPhased = true;
            CompMistakes = CalculatePartialFrequencyMistake(FinalBlockStats, CompetitorPhased);
         }
         double[] TMistakes = new double[2];
         TMistakes = BestSolutionMistake;
         Mistakes = TMistakes;//Will store the most probable ones. Others can be tested afterwards
      }
      // No haplotype solutions given, but the real phased solutions are known
      if (GenotypeSolutions.isEmpty() && PhasedRealSolutions != null) {
         // In this branch the competitor has not yet run, so RunCompetitorSolution is called here
         // when CompetitorRun is set.
         if (CompetitorRun) {
            if (!CompetitorHasBeenPhased) {
               CompetitorPhased = RunCompetitorSolution(FileNamesForCompetitor[0], FileNamesForCompetitor[1]);
            }
            CompProfile = ErrorFinder.findErrors(CompetitorPhased, PhasedRealSolutions); //These are the overall stats
            CompAllProfile = ErrorFinder.findAllErrors(CompetitorPhased, PhasedRealSolutions);

         }
         // Overall and per-individual error profiles of this phasing against the real phased
         // solutions.
         MineProfile = ErrorFinder.findErrors(phased, PhasedRealSolutions);
         MineAllProfile = ErrorFinder.findAllErrors(phased, PhasedRealSolutions);


      }
      try {
         // The file is written on every call; a write failure is only logged and does not stop the
         // method.
         outputResults("OutputFile_TDSCNV");
      } catch (IOException ex) {
         Logger.getLogger(CNVPhaser.class.getName()).log(Level.SEVERE, null, ex);
      }
   }

   private void decodeHap(int[] hapQuad, int[][] haps, CNVBlock block) {
      // A simple block expands each code with Util.decodeCNVHap into its site values and writes
      // them at the block's own start offset. Rows must therefore be long enough to reach the
      // block's end index.
      if (block instanceof CNVSimpleBlock) {
         CNVSimpleBlock s = (CNVSimpleBlock) block;
         int length = s.getEndIndex() - s.getStartIndex();
         for (int j = 0; j < 2; j++) {
            int[] h = Util.decodeCNVHap(hapQuad[j], length);
            System.arraycopy(h, 0, haps[j], s.getStartIndex(), length);
         }
      } else {
         // A compound code unpacks into two sub-codes: the low 16 bits belong to block1 and the
         // bits above them to block2. For example, 0x00030002 gives 2 for block1 and 3 for block2.
         // Each part is then decoded recursively into its own site range.
         CNVCompoundBlock c = (CNVCompoundBlock) block;
         int[] h1 = new int[2];
         int[] h2 = new int[2];
         for (int j = 0; j < 2; j++) {
            int code = c.decodeHap(hapQuad[j]);
            h1[j] = code & 0xffff;
            h2[j] = (code >> 16);
         }
         decodeHap(h1, haps, c.getBlock1());
         decodeHap(h2, haps, c.getBlock2());
      }
   }

   /**
    * Creates a set of streams. Each stream has an associated a-posteriori
    * probability. The resulting solutions below SolThresh are dropped from
    * the phase table of the block.
    *
    * @param block
    */
   
   public ArrayList<CNVStream> phaseBlock(CNVBlock block) {
      // Extends streams across the block's CNVs with a beam search and returns the final streams.
      // As a side effect it fills the block's phase table with the weighted pairs that pass
      // SolThresh. Compound blocks are always run for exactly 2 passes.
      int DebugPasses = numPasses;
      if (block instanceof CNVCompoundBlock) {
         DebugPasses = 2;
      }
      // Maps each CNV to its candidate haplotype pairs in this block; every candidate is paired
      // with every stream below.
      HashMap<CNV, CNVHap[]> hapMap = block.createCNVMap();
      // Must run before the sort, which compares CNVs by the count stored here.
      SetSolutionNumsInCNVs(block, hapMap); // This sets the number of solutions for each site
      // sort CNVs
      ArrayList<CNV> cnvs = new ArrayList<CNV>(block.getCNVs());
      Collections.sort(cnvs, SOLUTION_COMPARATOR);

      int[] ProcessedOrder = new int[cnvs.size()];
      for (int i = 0; i < cnvs.size(); i++) {
         ProcessedOrder[i] = cnvs.get(i).getIndex();
      }
      // queue for candidates
      PriorityQueue<CNVCandidate> candidates = new PriorityQueue<CNVCandidate>();
      // set up the roots
      CNVStream root = new CNVStream(NumIndividuals);
      ArrayList<CNVStream> streams = new ArrayList<CNVStream>();
      streams.add(root);
      // extend streams
      HashMap<CNVHap, CNVHap>[] weightsMatlab = new HashMap[cnvs.size()];
      HashMap<CNVHap, CNVHap>[] weightsMatlab1 = new HashMap[cnvs.size()];
      for (int pass = 0; pass < DebugPasses; pass++) {
         // Each later pass starts from the streams the previous pass ended with, turned into
         // roots, and extends them over all CNVs again.
         if (pass > 0) {
            for (int j = 0; j < streams.size(); j++) {
               streams.get(j).makeRoot();
            }
         }
         for (int i = 0; i < cnvs.size(); i++) {
            if (i == 3) {
               int Stop = 1;
            }
            // The queue is rebuilt for each CNV, with one candidate per pair and stream. For
            // example, 6 pairs and 10 streams give 60 scored candidates.
            candidates.clear();
            CNVHap[] haps = hapMap.get(cnvs.get(i));
            // create the full candidate set
            for (int j = 0; j < haps.length; j++) {
               CNVHap quad = haps[j];
               for (int k = 0; k < streams.size(); k++) {
                  CNVCandidate c = new CNVCandidate(streams.get(k), quad.gethaps(), quad.copies, quad.H1, quad.H2);

                  c.computeScore(scoring, quad);
                  candidates.offer(c);
               }
            }
            // extend the top m streams
            streams.clear();
            // Keeps at most xStreams candidates; fewer are kept when fewer exist.
            int m = Math.min(xStreams, candidates.size());
            double scoreSum = 0.0;
            for (int j = 0; j < m; j++) {
               // poll takes the head of the queue, so the streams come out in CNVCandidate's
               // ordering, best first.
               CNVStream stream = new CNVStream(candidates.poll(), cnvs.get(i).getIndex());
               streams.add(stream);
               scoreSum += stream.getScore();
            }
            // Dividing by the absolute sum keeps each score's sign. For example, scores -2 and -3
            // give a sum of -5, which is turned into 5, and the scores become -0.4 and -0.6.
            // computeWeightsMatlabHelper later takes their absolute values, 0.4 and 0.6.
            if (scoreSum < 0) {
               scoreSum = -scoreSum;
            }
            // normalize weights
            for (int j = 0; j < m; j++) {
               CNVStream stream = streams.get(j);
               // Each new stream's parent table is cleared once the children are built and
               // rescored.
               stream.getParent().clearTable();
               streams.get(j).setScore(stream.getScore() / scoreSum);

            }
            // weights of the last pass go to weightsMatlab, those of earlier passes to weightsMatlab1
            if (pass == (DebugPasses - 1)) {
               // Only the last pass's weights go to the phase table below; weightsMatlab1 keeps
               // earlier passes for the Debug comparison methods.
               weightsMatlab[streams.get(0).getCNV()] = computeWeightsMatlab(streams);


            } else {
               weightsMatlab1[streams.get(0).getCNV()] = computeWeightsMatlab(streams);
            }
         }
         int Stop = 1;
      }
      // The block receives the final-pass weights of every CNV before the pairs are encoded into
      // its phase table.
      block.buildCodesCodesFromWeightsMulti(weightsMatlab);
      // store in the phase table only the solutions at or above the threshold
      for (int i = 0; i < block.getCNVs().size(); i++) {
         // Position i in block.getCNVs() is used to index weightsMatlab, so the list order must
         // match the CNV indices of the streams.
         Collection<CNVHap> quadCollection = weightsMatlab[i].values();
         int HowManyKept = 0;
         for (CNVHap quad : quadCollection) {
            // Each kept pair is stored with its weight and copy numbers, re-encoded with encodeHap
            // along with both internal pairs H1 and H2.
            if (quad.weight >= SolThresh) {
               HowManyKept++;
               int[] newquad = new int[2];
               newquad[0] = block.encodeHap(quad.h1);
               newquad[1] = block.encodeHap(quad.h2);
               int[] newH1quad = new int[2];
               newH1quad[0] = block.encodeHap(quad.H1.h1);
               newH1quad[1] = block.encodeHap(quad.H1.h2);
               CNVHap quadH1 = new CNVHap(quad.H1.weight, newH1quad[0], newH1quad[1], quad.H1.copies);
               int[] newH2quad = new int[2];
               newH2quad[0] = block.encodeHap(quad.H2.h1);
               newH2quad[1] = block.encodeHap(quad.H2.h2);
               CNVHap quadH2 = new CNVHap(quad.H2.weight, newH2quad[0], newH2quad[1], quad.H2.copies);

               CNV ThisCNV = block.getCNVs().get(i);
               block.getPhaseTable().add(block.getCNVs().get(i), new CNVHap(quad.weight, newquad[0], newquad[1], quad.copies, quadH1, quadH2));
            }
         }
         // When no pair reaches the threshold, the floor of 1/SolThresh heaviest pairs are kept
         // instead. For example, a threshold of 0.01 gives 100 and a threshold of 0.25 gives 4.
         if (HowManyKept == 0) { //None of the solutions survived the threshold. This will keep the top 1/threshold solutions instead
            int HowManyWillKeep = (int) (1.0 / SolThresh);
            WeightSolutions[] WeightSols = new WeightSolutions[quadCollection.size()];
            int dd = 0;
            for (CNVHap quad : quadCollection) {
               WeightSols[dd] = new WeightSolutions(quad, quad.weight);
               dd++;
            }
            // sort by weight, descending
            Arrays.sort(WeightSols, Collections.reverseOrder());
            double CurrThresh = WeightSols[dd - HowManyWillKeep].Weights;
            int HowManyUpNow = 0;
            // Because the array is sorted heaviest first, the first HowManyWillKeep entries are
            // the ones stored.
            for (WeightSolutions ThisSol : WeightSols) {
               if (HowManyUpNow < HowManyWillKeep) {
                  int[] newquad = new int[2];
                  newquad[0] = block.encodeHap(ThisSol.quad.h1);
                  newquad[1] = block.encodeHap(ThisSol.quad.h2);
                  int[] newH1quad = new int[2];
                  newH1quad[0] = block.encodeHap(ThisSol.quad.H1.h1);
                  newH1quad[1] = block.encodeHap(ThisSol.quad.H1.h2);
                  CNVHap quadH1 = new CNVHap(ThisSol.quad.H1.weight, newH1quad[0], newH1quad[1], ThisSol.quad.H1.copies);
                  int[] newH2quad = new int[2];
                  newH2quad[0] = block.encodeHap(ThisSol.quad.H2.h1);
                  newH2quad[1] = block.encodeHap(ThisSol.quad.H2.h2);
                  CNVHap quadH2 = new CNVHap(ThisSol.quad.H2.weight, newH2quad[0], newH2quad[1], ThisSol.quad.H2.copies);
                  block.getPhaseTable().add(block.getCNVs().get(i), new CNVHap(ThisSol.quad.weight, newquad, ThisSol.quad.copies, quadH1, quadH2));
                  HowManyUpNow++;
               }
            }
         }

      }

      // The consistency checks run after the phase table is complete. The streams returned are
      // those left after the last CNV of the last pass.
      if (block instanceof CNVSimpleBlock) {
         CheckSingleBlockConsistency(block);
      } else {
         CheckCompoundBlockConsistency(block);
      }
      return streams;
   }

   /**
    * Stores in each CNV of the block the number of candidate pairs hapMap gives it; a CNV missing
    * from the map would make haps1 null.
    */
   public void SetSolutionNumsInCNVs(CNVBlock block, HashMap<CNV, CNVHap[]> hapMap) {

      for (CNV CurrPoly : block.cnvs) {
         CNVHap[] haps1 = hapMap.get(CurrPoly);
         CurrPoly.SetSolutionNum(haps1.length);
      }

   }


   /**
    * Merges the streams into one weight per distinct pair. Two streams ending in the same pair,
    * with weights 0.3 and 0.2, give one entry of 0.5.
    */
   private HashMap<CNVHap, CNVHap> computeWeightsMatlab(ArrayList<CNVStream> streams) {
      HashMap<CNVHap, CNVHap> weights = new HashMap<CNVHap, CNVHap>();
      for (CNVStream stream : streams) {
         computeWeightsMatlabHelper(stream, weights);
      }
      return weights;
   }

   private void computeWeightsMatlabHelper(CNVStream stream, HashMap<CNVHap, CNVHap> Currweight) {
      // Equality of CNVHap decides which streams merge. The first stream's object is kept as the
      // key and its weight is increased in place.
      CNVHap newhap = new CNVHap(Math.abs(stream.getScore()), stream.getHaps(), stream.getCopies(), stream.getFirstInternal(), stream.getSecondInternal());
      CNVHap quad = Currweight.get(newhap);
      if (quad == null) {
         Currweight.put(newhap, newhap);
      } else {
         quad.weight += newhap.weight;
      }
   }

   /**
    * Writes two lines per individual, one per haplotype with space-separated values, followed by a
    * dashed separator line; phased must already be filled.
    */
   public void outputResults(String file) throws IOException {
      PrintWriter out = new PrintWriter(new FileWriter(file));
      int n = data.size();
      for (int i = 0; i < n; i++) {
         for (int j = 0; j < 2; j++) {
            out.println(Util.printSequence(phased[i][j], " "));
         }
         out.println("-----------------------------------");
      }
      out.close();
   }

   /**
    * Each line holds one distinct haplotype with its values run together, four spaces, and its
    * frequency; a FrequencyCalculation method must run first.
    */
   public void outputFreqResults(String file) throws IOException {
      PrintWriter out = new PrintWriter(new FileWriter(file));

      for (int j = 0; j < FinalHaplotypes.size(); j++) {
         out.print(Util.printSequence(FinalHaplotypes.get(j), ""));
         out.print("    ");
         out.println(FinalFrequencies[j]);
      }
      out.close();
   }

   /**
    * Writes one vector entry per line.
    */
   public void outputVector(String file, int[] ThisVector) throws IOException {
      PrintWriter out = new PrintWriter(new FileWriter(file));

      for (int j = 0; j < ThisVector.length; j++) {
         out.println(ThisVector[j]);
      }
      out.close();
   }

   /**
    * Counts the distinct phased haplotypes by linear search, then divides each count by 2n to get
    * a frequency.
    */
   public void FrequencyCalculation() throws IOException {
      int n = data.size(); //Only considers a single sample
      ArrayList<int[]> AllHaplotypes = new ArrayList();
      // Counts are capped at n × 2 entries, the haplotypes the phased rows hold.
      double[] HaploFrequencies = new double[n * 2]; //Should be enough to hold all (pooled) haplotypes from one block of all the individuals
      for (int i = 0; i < n; i++) {
         for (int j = 0; j < 2; j++) {

            int found = 0, count;
            // The loop increments count once more before its test ends the search, so a match
            // found at position p leaves count at p+1. That is why the else branch below uses
            // count - 1.
            for (count = 0; count < AllHaplotypes.size() && found == 0; count++) {
               if (Util.isEqual(phased[i][j], AllHaplotypes.get(count))) {
                  found = 1;
               }
            }
            if (found == 0) { //Not found in the look up
               AllHaplotypes.add(phased[i][j]);
               // A new haplotype starts at a count of 1, stored in the slot that was just
               // appended.
               HaploFrequencies[AllHaplotypes.size() - 1] = +1.0;
            } else {
               HaploFrequencies[count - 1]++;
            }
         }
      }

      //Copy the counts to an array
      FinalFrequencies = new double[AllHaplotypes.size()];
      // Only the slots that hold a distinct haplotype are copied; the rest of the 2n-slot buffer
      // is dropped.
      System.arraycopy(HaploFrequencies, 0, FinalFrequencies, 0, AllHaplotypes.size());
      // Frequencies are counts divided by the total haplotypes seen; with n = 10, each count is
      // divided by 20.
      int Num = 2 * n;
      for (int i = 0; i < FinalFrequencies.length; i++) {
         FinalFrequencies[i] /= Num;
      }
      // The list holds references to the rows of phased, not copies of them.
      FinalHaplotypes = AllHaplotypes;
      int Stop = 1;
      outputFreqResults("Pooling_output");
   }

   /**
    * Applies the same counting as FrequencyCalculation to MostProbable, so phaseAdvanced must have
    * filled it; the result is written to a separate file.
    */
   public void FrequencyCalculationProbable() throws IOException { //This is the same as above, but for the most probable haplotypes
      int n = data.size(); //Only considers a single sample
      ArrayList<int[]> AllHaplotypes = new ArrayList();
      double[] HaploFrequencies = new double[n * 2]; //Should be enough to hold all (pooled) haplotypes from one block of all the individuals
      for (int i = 0; i < n; i++) {
         for (int j = 0; j < 2; j++) {

            int found = 0, count;
            for (count = 0; count < AllHaplotypes.size() && found == 0; count++) {
               if (Util.isEqual(MostProbable[i][j], AllHaplotypes.get(count))) {
                  found = 1;
               }
            }
            if (found == 0) { //Not found in the look up
               AllHaplotypes.add(MostProbable[i][j]);
               HaploFrequencies[AllHaplotypes.size() - 1] = +1.0;
            } else {
               HaploFrequencies[count - 1]++;
            }
         }
      }

      //Copy the counts to an array
      FinalFrequencies = new double[AllHaplotypes.size()];
      System.arraycopy(HaploFrequencies, 0, FinalFrequencies, 0, AllHaplotypes.size());
      int Num = 2 * n;
      for (int i = 0; i < FinalFrequencies.length; i++) {
         FinalFrequencies[i] /= Num;
      }
      FinalHaplotypes = AllHaplotypes;
      int Stop = 1;
      outputFreqResults("Pooling_output_probable");
   }

   /**
    * Compares phased frequencies with the known ones. Each phased haplotype counts toward the
    * first known haplotype equal to it, and haplotypes with no match count toward none. It returns
    * {L1, chi-square}: for example, a phased share of 0.5 against a known 0.4 adds 0.1 to L1 and
    * 0.01/0.4 = 0.025 to chi-square.
    */
   public double[] MistakeCalculation(ArrayList<Genotype> HapSolutions, double[] FreqSolutions) { //HapSolutions are the real ones here
      //Two metrics: chi-square error and L1 distance


      //FreqSolutions corresponds to HapSolutions, and TDSFrequencies to the phased haplotypes
      double ChiSquareError = 0, L1Distance = 0;
      double[] FiguresOfMeritCalc = new double[2]; // Will return the L1 distance and the chi squared error
      double[] TDSCounts = new double[FreqSolutions.length];
      double[] TDSFrequencies = new double[TDSCounts.length];
      System.out.println(phased.length);
      for (int i = 0; i < phased.length; i++) {
         for (int j = 0; j < 2; j++) { //This is for the number of haplotypes per sample (i.e., 2)

            int found = 0, dcount = 0;
            // The while loop stops at the first known haplotype that matches, so duplicates among
            // HapSolutions after that one receive no counts.
            while (found == 0 && dcount < FreqSolutions.length) {
               if (Util.isEqual(HapSolutions.get(dcount).getValues(), phased[i][j])) {
                  TDSCounts[dcount]++;
                  found = 1;
               } else {
                  dcount++;
               }
            }
         }
      }
      //This should compare the frequencies of all the different ones, to the correct ones
      int HowMany = phased.length * 2;
      // Each count is divided by the total number of phased haplotypes, 2 per individual, and the
      // results are also printed.
      for (int i = 0; i < TDSCounts.length; i++) {
         System.out.println(TDSCounts[i] / HowMany);
         TDSFrequencies[i] = TDSCounts[i] / HowMany;
         int Stop = 1;
      }


      for (int i = 0; i < TDSCounts.length; i++) {
         L1Distance += Math.abs(TDSFrequencies[i] - FreqSolutions[i]);
         ChiSquareError += ((TDSFrequencies[i] - FreqSolutions[i]) * (TDSFrequencies[i] - FreqSolutions[i]) / FreqSolutions[i]);
      }
      FiguresOfMeritCalc[0] = L1Distance;
      FiguresOfMeritCalc[1] = ChiSquareError;
      return FiguresOfMeritCalc;

   }

   /**
    * Scores one site window: the known haplotypes are cut to that window and compared with the
    * per-CNV heaviest pairs taken from weightsMatlab.
    */
   public double[] MistakeCalculationPartial(int WhereStart, int HowManySnps, HashMap<CNVHap, CNVHap>[] weightsMatlab, CNVBlock block) {
      BlockHaploFrequencies ThisBlockStats = GetThisBlockFrequencies(GenotypeSolutions, FrequencySolutions, HowManySnps, WhereStart);
      int[][][] ThisPhased = GetPhasedMostProbableHaplotypes(block, weightsMatlab, HowManySnps);

      return CalculatePartialFrequencyMistake(ThisBlockStats, ThisPhased);

   }

   /**
    * Works like MistakeCalculation, but the known haplotypes and frequencies come from a window
    * built by GetThisBlockFrequencies, and rows are matched with Util.isEqualAll.
    */
   public double[] CalculatePartialFrequencyMistake(BlockHaploFrequencies ThisBlockStats, int[][][] ThisPhased) {
      //Two metrics: chi-square error and L1 distance

      //FreqSolutions corresponds to HapSolutions, the real ones
      double ChiSquareError = 0, L1Distance = 0;
      double[] FreqSolutions = ThisBlockStats.Frequencies;
      int[][] HapSolutions = ThisBlockStats.Haplotypes;
      double[] FiguresOfMeritCalc = new double[2]; // Will return the L1 distance and the chi squared error
      double[] TDSCounts = new double[FreqSolutions.length];
      double[] TDSFrequencies = new double[TDSCounts.length];
      System.out.println(ThisPhased.length);
      for (int i = 0; i < ThisPhased.length; i++) {
         for (int j = 0; j < 2; j++) { //This is for the number of haplotypes per sample (i.e., 2)

            int found = 0, dcount = 0;
            // Each phased haplotype adds to the first matching distinct window haplotype; the
            // frequencies are its count divided by 2 per phased row.
            while (found == 0 && dcount < FreqSolutions.length) {
               if (Util.isEqualAll(HapSolutions[dcount], ThisPhased[i][j])) {
                  TDSCounts[dcount]++;
                  found = 1;
               } else {
                  dcount++;
               }
            }
         }
      }
      //This should compare the frequencies of all the different ones, to the correct ones
      int HowMany = ThisPhased.length * 2;
      for (int i = 0; i < TDSCounts.length; i++) {
         System.out.println(TDSCounts[i] / HowMany);
         TDSFrequencies[i] = TDSCounts[i] / HowMany;
         int Stop = 1;
      }


      // Both sums run over the known haplotypes only, so a phased haplotype with no known match
      // adds nothing to either error.
      for (int i = 0; i < TDSCounts.length; i++) {
         L1Distance += Math.abs(TDSFrequencies[i] - FreqSolutions[i]);
         ChiSquareError += ((TDSFrequencies[i] - FreqSolutions[i]) * (TDSFrequencies[i] - FreqSolutions[i]) / FreqSolutions[i]);
      }
      FiguresOfMeritCalc[0] = L1Distance;
      FiguresOfMeritCalc[1] = ChiSquareError;
      return FiguresOfMeritCalc;

   }

   public int[][][] GetPhasedMostProbableHaplotypes(CNVBlock block, HashMap<CNVHap, CNVHap>[] weightsMatlab, int HowManySnps) {

      // The output has one row per entry of weightsMatlab and is HowManySnps sites wide.
      int[][][] Thisphased = new int[weightsMatlab.length][2][HowManySnps];//ThisPhased is empty
      int[][] hapQuads = new int[weightsMatlab.length][2];

      for (int i = 0; i < weightsMatlab.length; i++) {
         Collection<CNVHap> quadCollection = weightsMatlab[i].values();
         double ThisMax = 0;
         CNVHap ThisMaxPolyHap = null;
         for (CNVHap quad : quadCollection) {
            // Because weights start at 0 and the test is >=, a tie goes to the pair seen last in
            // the map's iteration order. An empty map leaves ThisMaxPolyHap null.
            if (quad.weight >= ThisMax) {
               ThisMax = quad.weight;
               ThisMaxPolyHap = quad;
            }
         }
         hapQuads[i] = ThisMaxPolyHap.gethaps();
      }
      // The value returned by setStartEndIndices is passed straight back to
      // setStartEndIndicesBack.
      int keepIndex = block.setStartEndIndices(); // Will get the indices in view for the current haplotype block        
      block.setStartEndIndicesBack(keepIndex);
      return Thisphased;
   }

   /**
    * For each individual, picks the heaviest pair stored in the block's phase table (ties go to
    * the last seen) and decodes it into site values; row width is the block's end index minus its
    * start.
    */
   public int[][][] GetFinalMostProbableHaplotypes(CNVBlock block) {
      int HowManySnps = block.getEndIndex() - block.getStartIndex();
      CNVPhaseTable ThisPhaseTable = block.getPhaseTable();
      int[][][] Thisphased = new int[data.size()][2][HowManySnps];
      int[][] hapQuads = new int[data.size()][2];
      for (int whichPolyPloid = 0; whichPolyPloid < data.size(); whichPolyPloid++) {
         // Assumes the block's CNV list runs parallel to data, so entry i belongs to individual i.
         CNV t1 = block.cnvs.get(whichPolyPloid);

         ArrayList<CNVHap> haps1 = new ArrayList();
         haps1.addAll(ThisPhaseTable.getHaps(t1));
         double ThisMax = 0;
         CNVHap ThisMaxPolyHap = null;
         for (int i = 0; i < haps1.size(); i++) { //ITERATE AMONG SOLUTIONS
            CNVHap quad = haps1.get(i);

            if (quad.weight >= ThisMax) {
               ThisMax = quad.weight;
               ThisMaxPolyHap = quad;
            }
         }
         hapQuads[whichPolyPloid] = ThisMaxPolyHap.gethaps();
      }
      for (int which = 0; which < hapQuads.length; which++) {
         decodeHap(hapQuads[which], Thisphased[which], block);
      }

      return Thisphased;
   }

   /**
    * Cuts every known haplotype to the window starting at WhereStart and HowManySnps sites long.
    * Copies whose window duplicates an earlier one are merged, with their frequencies summed.
    */
   public BlockHaploFrequencies GetThisBlockFrequencies(ArrayList<Genotype> HapSolutions, double[] FreqSolutions, int HowManySnps, int WhereStart) {
      int[][] TemporaryHaplotypes = new int[HapSolutions.size()][HowManySnps];
      for (int i = 0; i < HapSolutions.size(); i++) {
         System.arraycopy((HapSolutions.get(i)).getValues(), WhereStart, TemporaryHaplotypes[i], 0, HowManySnps);
      }
      int[] HowManyDifferent = new int[TemporaryHaplotypes.length];
      // Marks each window that equals an earlier one, so only the first occurrence of each
      // distinct window is kept.
      for (int i = 1; i < TemporaryHaplotypes.length; i++) { //The first one will always be used....
         for (int j = 0; j < i; j++) {
            if (Util.isEqualAll(TemporaryHaplotypes[i], TemporaryHaplotypes[j])) {
               HowManyDifferent[i] = 1;
            }
         }
      }
      // ssum starts at the total and loses one per marked duplicate, leaving the distinct count.
      // For example, windows A, B, A are marked 0, 0, 1, which gives ssum 2.
      int ssum = HowManyDifferent.length;
      for (int i = 0; i < HowManyDifferent.length; i++) {
         ssum -= HowManyDifferent[i];
      }
      int[][] TheseHaplotypes = new int[ssum][HowManySnps];
      double[] TheseFrequencies = new double[ssum];
      int where = 0;
      for (int i = 0; i < TemporaryHaplotypes.length; i++) {
         if (HowManyDifferent[i] == 0) {
            System.arraycopy(TemporaryHaplotypes[i], 0, TheseHaplotypes[where], 0, HowManySnps);
            where++;
         }
      }
      // Every original row adds its frequency to the distinct window it equals. For A, B, A with
      // frequencies 0.5, 0.3, 0.2, this gives A 0.7 and B 0.3.
      for (int i = 0; i < TemporaryHaplotypes.length; i++) {
         for (int j = 0; j < TheseHaplotypes.length; j++) {
            if (Util.isEqualAll(TemporaryHaplotypes[i], TheseHaplotypes[j])) {
               TheseFrequencies[j] += FreqSolutions[i];
            }
         }
      }

      BlockHaploFrequencies ThisBlockStats = new BlockHaploFrequencies(TheseHaplotypes, TheseFrequencies);
      return ThisBlockStats;
   }

   /**
    * For each CNV, returns the number of distinct pairs in the final pass minus the number in the
    * earlier pass; both arrays need a non-null map at every index.
    */
   public int[] DebugNumSolutionsAfterPath(HashMap<CNVHap, CNVHap>[] weightsMatlab, HashMap<CNVHap, CNVHap>[] weightsMatlab1) {
      int[][] HowManySolutions = new int[weightsMatlab.length][2];
      for (int i = 0; i < HowManySolutions.length; i++) {
         HowManySolutions[i][0] = weightsMatlab[i].size();
         HowManySolutions[i][1] = weightsMatlab1[i].size();
      }
      int[] SolutionsDif = new int[HowManySolutions.length];
      for (int i = 0; i < HowManySolutions.length; i++) {
         SolutionsDif[i] = HowManySolutions[i][0] - HowManySolutions[i][1];
      }
      return SolutionsDif;
   }

   /**
    * For each CNV, returns the count of pairs at or above SolThresh in the final pass minus that
    * count in the earlier pass.
    */
   public int[] DebugNumSolutionsKeepAfterPath(HashMap<CNVHap, CNVHap>[] weightsMatlab, HashMap<CNVHap, CNVHap>[] weightsMatlab1) {

      int[] ReturnDifferences = new int[weightsMatlab.length];
      for (int i = 0; i < weightsMatlab.length; i++) {
         Collection<CNVHap> quadCollection = weightsMatlab[i].values();
         //Count the solutions over the threshold
         int HowManyKept = 0;
         for (CNVHap quad : quadCollection) {
            if (quad.weight >= SolThresh) {
               HowManyKept++;
            }
         }
         Collection<CNVHap> quadCollection1 = weightsMatlab1[i].values();
         int HowManyKept1 = 0;
         for (CNVHap quad : quadCollection1) {
            if (quad.weight >= SolThresh) {
               HowManyKept1++;
            }
         }
         ReturnDifferences[i] = HowManyKept - HowManyKept1;
      }
      return ReturnDifferences;
   }

   /**
    * Returns the field itself, so changes by the caller reach this object's phased array.
    */
   public int[][][] getPhased() {
      return phased;
   }

   public int[][][] getMostProbablePhased() {
      return MostProbable;
   }

   /**
    * Checks every pair stored for each CNV. The pair must rebuild the CNV's genotype, and each of
    * its haplotypes, paired with 0, must give the same genotype as the matching internal pair (H1
    * for h1, H2 for h2). The first failure returns false.
    */
   public boolean CheckSingleBlockConsistency(CNVBlock block) {
      CNVPhaseTable ThisPhaseTable = block.getPhaseTable();
      for (int i = 0; i < block.getCNVs().size(); i++) {
         CNV ThisCNV = block.getCNVs().get(i);
         HashSet<CNVHap> ThisHashSet = ThisPhaseTable.getHaps(ThisCNV);
         int[][] GenoTest = new int[ThisHashSet.size()][block.getLength()];
         boolean[] Same = new boolean[ThisHashSet.size()];
         int j = -1;
         for (CNVHap quad : ThisHashSet) {
            j++;
            GenoTest[j] = TestingCNVStuff.cnvHaploToGenoNum(quad.h1, quad.h2, block.getLength());
            Same[j] = Util.isEqualAll(GenoTest[j], ThisCNV.getValues());
            //Check if the first and second copies are OK, by calculating the haplotypes and matching to initial!!!
            int[] FirstHaplo = TestingCNVStuff.cnvHaploToGenoNum(0, quad.h1, block.getLength());
            int[] SecondHaplo = TestingCNVStuff.cnvHaploToGenoNum(0, quad.h2, block.getLength());
            int[] FirstHaploRec = TestingCNVStuff.cnvHaploToGenoNum(quad.H1.h1, quad.H1.h2, block.getLength());
            int[] SecondHaploRec = TestingCNVStuff.cnvHaploToGenoNum(quad.H2.h1, quad.H2.h2, block.getLength());
            boolean FirstOk = Util.isEqualAll(FirstHaplo, FirstHaploRec);
            boolean SecondOk = Util.isEqualAll(SecondHaplo, SecondHaploRec);
            if (!(FirstOk && SecondOk)) {
               return false; //No need to examine more, this means that the precodes were not stored correctly,
            }
         }
         for (int k = 0; k < Same.length; k++) {
            if (Same[k] == false) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Decodes each stored pair of a compound block over sites 0 up to the block's end and rebuilds
    * the genotype. It then compares the block's own slice with the CNV's values. The checks of the
    * internal pairs H1 and H2 set only local flags, so the genotype comparison alone decides the
    * result.
    */
   public boolean CheckCompoundBlockConsistency(CNVBlock block) {
      boolean ok = true;
      CNVPhaseTable ThisPhaseTable = block.getPhaseTable();
      for (int i = 0; i < block.getCNVs().size(); i++) {
         CNV ThisCNV = block.getCNVs().get(i);
         HashSet<CNVHap> ThisHashSet = ThisPhaseTable.getHaps(ThisCNV);
         int[][] GenoTest = new int[ThisHashSet.size()][block.getLength()];
         boolean[] Same = new boolean[ThisHashSet.size()];
         int j = -1;
         for (CNVHap quad : ThisHashSet) {

            j++;
            // A row of zeros as long as the block's end index; pairing it with one decoded
            // haplotype gives that haplotype's genotype for comparison with the internal pair.
            int[] ZeroIndex = new int[block.getEndIndex()];
            int[][] hapQuads1 = new int[2][block.getEndIndex()];
            int[] hapIn = new int[2];
            hapIn[0] = (quad.h1);
            hapIn[1] = (quad.h2);
            decodeHap(hapIn, hapQuads1, block);
            int[] NewIndex = TestingCNVStuff.cnvHaploToGeno(hapQuads1[0], hapQuads1[1]); //Should now have the genotype from the whole block
            // Only the slice from the block's start index, the block's length long, is compared,
            // because the decoded rows cover sites from 0.
            System.arraycopy(NewIndex, block.getStartIndex(), GenoTest[j], 0, block.getLength());
            Same[j] = Util.isEqualAll(GenoTest[j], ThisCNV.getValues());
            //Now let's check the precodes
            int[][] hapQuadsH1 = new int[2][block.getEndIndex()];
            int[] hapInH1 = new int[2];
            hapInH1[0] = (quad.H1.h1);
            hapInH1[1] = (quad.H1.h2);
            decodeHap(hapInH1, hapQuadsH1, block);
            NewIndex = TestingCNVStuff.cnvHaploToGeno(hapQuadsH1[0], hapQuadsH1[1]);
            int[] FirstHaploDiploid = TestingCNVStuff.cnvHaploToGeno(ZeroIndex, hapQuads1[0]);
            int[] DHaploTest = new int[block.getLength()];
            System.arraycopy(FirstHaploDiploid, block.getStartIndex(), DHaploTest, 0, block.getLength());//In diploid mode
            int[] DHaploTestRec = new int[block.getLength()];
            System.arraycopy(NewIndex, block.getStartIndex(), DHaploTestRec, 0, block.getLength());
            if (!Util.isEqualAll(DHaploTestRec, DHaploTest)) {
               int FirstChildMistake = 1;
            }
            //Second child
            int[][] hapQuadsH2 = new int[2][block.getEndIndex()];
            int[] hapInH2 = new int[2];
            hapInH2[0] = (quad.H2.h1);
            hapInH2[1] = (quad.H2.h2);
            decodeHap(hapInH2, hapQuadsH2, block);
            NewIndex = TestingCNVStuff.cnvHaploToGeno(hapQuadsH2[0], hapQuadsH2[1]);
            int[] SecondHaploDiploid = TestingCNVStuff.cnvHaploToGeno(ZeroIndex, hapQuads1[1]);
            int[] DHaploTest2 = new int[block.getLength()];
            System.arraycopy(SecondHaploDiploid, block.getStartIndex(), DHaploTest2, 0, block.getLength());//In diploid mode
            int[] DHaploTest2Rec = new int[block.getLength()];
            System.arraycopy(NewIndex, block.getStartIndex(), DHaploTest2Rec, 0, block.getLength());
            if (!Util.isEqualAll(DHaploTest2Rec, DHaploTest2)) {
               int SecondChildMistake = 1;
            }
         }
         for (int k = 0; k < Same.length; k++) {
            if (Same[k] == false) {
               return false; //THIS SHOULD NOT HAPPEN
            }
         }
      }
      return ok;

   }

   /**
    * Returns, for each individual, whether its two haplotypes rebuild that individual's input
    * genotype; PhasedData rows must line up with data.
    */
   public boolean[] CheckSolutionConsistency(int[][][] PhasedData) {
      boolean[] Same = new boolean[PhasedData.length];
      for (int i = 0; i < PhasedData.length; i++) {

         int[] GenoTest = TestingCNVStuff.cnvHaploToGeno(PhasedData[i][0], PhasedData[i][1]);
         Same[i] = Util.isEqualAll(GenoTest, data.get(i).getValues());

      }
      return Same;
   }

   /**
    * Writes the input in the external program's format, keeping the decoding array that the reader
    * needs later. It then runs a setup script and the external jar, and reads that program's
    * solutions back. Each failure is logged rather than thrown.
    */
   public int[][][] RunCompetitorSolution(String DatasetName, String DatasetNameCopies) {
      int[] FirstSNPDecoding = null;

      try { // This will get the input straight from here and put it in the appropriate format
         FirstSNPDecoding = TryingToRunOtherProgrammsFromJava.WriteToPolyHapFormat(DatasetName, DatasetNameCopies);
      } catch (Exception ex) {
         Logger.getLogger(CNVPhaser.class.getName()).log(Level.SEVERE, null, ex);
      }
      long Start = 0;
      try {
         String cmd1 = ". run1.sh";
         String cmd = ". run.sh";

         // The setup script is sourced by bash with its output and error merged, echoed line by
         // line, and waited for before the timer starts.
         ProcessBuilder pb1 = new ProcessBuilder("bash", "-c", cmd1);
         pb1.redirectErrorStream(true);
         Process shell1 = pb1.start();
         BufferedReader in1 = new BufferedReader(new InputStreamReader(shell1.getInputStream()));
         String line1 = null;
         while ((line1 = in1.readLine()) != null) {
            System.out.println(line1);
         }
         try {
            shell1.waitFor();
         } catch (InterruptedException ex) {
            Logger.getLogger(CNVPhaser.class.getName()).log(Level.SEVERE, null, ex);
         }

         Start = System.nanoTime();
         // Output and error output are drained together. The timing ends once that stream closes,
         // and the process is never waited for.
         Process p = new ProcessBuilder("java", "-jar", "polyHap2.jar", "--paramFile", "log.txt").redirectErrorStream(true).start();
         BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
         String line = null;
         while ((line = in.readLine()) != null) {
            System.out.println(line);
         }
      } catch (IOException ex) {
         Logger.getLogger(TryingToRunOtherProgrammsFromJava.class.getName()).log(Level.SEVERE, null, ex);
      }
      long Ending = System.nanoTime();
      CompetitorTime = Ending - Start;
      //Read the polyhap output results so they can be later compared

      int[][][] dataC = null;
      try {
         // FirstSNPDecoding comes from the writer above and is needed to map the external output
         // back into site values.
         dataC = TryingToRunOtherProgrammsFromJava.ReadPolyHapSolutions(FirstSNPDecoding);
      } catch (Exception ex) {
         Logger.getLogger(CNVPhaser.class.getName()).log(Level.SEVERE, null, ex);
      }
      // Checks each of the competitor's solutions against the input genotypes.
      boolean[] Consistent = CheckSolutionConsistency(dataC);
      for (int j = 0; j < Consistent.length; j++) {
         if (Consistent[j] == false) {
            int Stop = 1;
         }
      }


      return dataC;
   }

   /**
    * Merges one set of internal haplotypes into internalHaplos, which must already be sized n × 2
    * × m. A site is copied only when both of its rows differ from 5. For example, (1,2) is copied,
    * while (5,3) leaves the earlier value in place.
    */
   public void CreateInternalSolutions(int[][][] SolsFirst, int m, boolean Initialize) {
      for (int i = 0; i < SolsFirst.length; i++) {
         for (int j = 0; j < m; j++) {
            if (Initialize) {
               internalHaplos[i][0][j] = 5;
               internalHaplos[i][1][j] = 5;
            }
            if ((SolsFirst[i][0][j] != 5) && (SolsFirst[i][1][j] != 5)) //This is where real solution calculated
             {
               internalHaplos[i][0][j] = SolsFirst[i][0][j];
               internalHaplos[i][1][j] = SolsFirst[i][1][j];
            }

         }
      }
   }

}
