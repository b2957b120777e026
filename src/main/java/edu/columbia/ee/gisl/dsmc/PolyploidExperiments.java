/*
 * Runs a batch phasing experiment. For each of 130 datasets and each of four pool counts, it loads
 * three genotype sets (ploidy 2, ploidy 3 and a family set) and cuts each down to the pool count.
 * All three phasers share one haplotype list and one frequency table, and each phaser's Mistakes
 * array goes into that dataset and pool cell. Results are written after every dataset and again
 * after column averaging. The remaining static helpers compare phasers' most probable phased
 * solutions by matching rows regardless of order, and align two blocks' weighted haplotype sets
 * into one union.
 */
package edu.columbia.ee.gisl.dsmc;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class PolyploidExperiments {

    /**
     * Holds a two-row weight matrix, the solution matrices those columns refer to and, optionally,
     * a pair of indices into that list. Fields keep the references they are given, and
     * WhereFinalSol stays null when the two-argument constructor is used.
     */
    public static class DebugClass{
        double[][] weights;
        ArrayList<int[][]> Sols;
        int[] WhereFinalSol;

        DebugClass(double[][] TheseWeights, ArrayList<int[][]> TheseSols){
            this.weights = TheseWeights;
            this.Sols = TheseSols;
        }

        DebugClass(double[][] TheseWeights, ArrayList<int[][]> TheseSols, int[] WhereEach){
            this.weights = TheseWeights;
            this.Sols = TheseSols;
            WhereFinalSol = WhereEach;
        }

    }

    public static void main (String[] args) throws Exception{

        // whichLargeDataset, whichPart and the dataset index make up every input file name, and
        // whichPart also appears in every output file name.
        int whichLargeDataset = 13;
        int whichPart = 3;
        int HowManyDatasets = 130;
        int whichMarker = 0;
        boolean IsFam = true;
        // Every loaded file must hold at least as many polyploids as the largest entry here (150),
        // because TakeAppropriatePoolNum indexes without a bounds check.
        int[] PossiblePoolNumbers = {50, 75, 100, 150};
        int whichSubset = 1;
        int markers = 8;

        // The third dimension of 2 matches the two indices that outputResults reads with which = 0
        // and 1. Each cell's preallocated array is replaced by the phaser's Mistakes reference,
        // and cells not yet reached still print as 0.0.
        double Result2[][][] = new double[HowManyDatasets][PossiblePoolNumbers.length][2];
        double Result3[][][] = new double[HowManyDatasets][PossiblePoolNumbers.length][2];
        double ResultFam[][][] = new double[HowManyDatasets][PossiblePoolNumbers.length][2];

        for (int whichDataset = 1; whichDataset <= HowManyDatasets; whichDataset++) {

            for (int whichPoolNum = 0; whichPoolNum < PossiblePoolNumbers.length; whichPoolNum++) {

                int NumIndividuals = 2;

                // For dataset 1 at ploidy 2 the name becomes "Test_DatasetFixBlock_13_3_1_2".
                ArrayList<Polyploid> PolyGenotypes2 = FileParser.loadRawPolyploids("Test_DatasetFixBlock_" + whichLargeDataset + "_" + whichPart + "_" + whichDataset + "_" + NumIndividuals, NumIndividuals, false);
                //Take the appropriate PoolNum
                PolyGenotypes2 = TakeAppropriatePoolNum(PolyGenotypes2, PossiblePoolNumbers[whichPoolNum]);

                // This value of 3 is also what the family load below receives as its individual
                // count.
                NumIndividuals = 3;

                ArrayList<Polyploid> PolyGenotypes3 = FileParser.loadRawPolyploids("Test_DatasetFixBlock_" + whichLargeDataset + "_" + whichPart + "_" + whichDataset + "_" + NumIndividuals, NumIndividuals, false);
                //Take the appropriate PoolNum
                PolyGenotypes3 = TakeAppropriatePoolNum(PolyGenotypes3, PossiblePoolNumbers[whichPoolNum]);

                ArrayList<Polyploid> PolyGenotypesFam = FileParser.loadRawPolyploids("Test_DatasetFixBlock_" + whichLargeDataset + "_" + whichPart + "_" + whichDataset + "_" + "Fam", NumIndividuals, true);
                //Take the appropriate PoolNum
                PolyGenotypesFam = TakeAppropriatePoolNum(PolyGenotypesFam, PossiblePoolNumbers[whichPoolNum]);

                // Haplotypes and frequencies come from the family-named files and are passed to
                // all three phasers alike.
                ArrayList<Genotype> PolyHaps = FileParser.loadRawGenotypes("Test_DatasetFixBlock_" + whichLargeDataset + "_" + whichPart + "_" + whichDataset + "_" + "Fam" + "_Haps");
                double[] PolyFrequencies = FileParser.loadFrequencies("Test_DatasetFixBlock_" + whichLargeDataset + "_" + whichPart + "_" + whichDataset + "_" + "Fam" + "_Freq");

                int HowManyMarkers = PolyGenotypes2.get(0).getvalues().length;
                int maxiBlockSize = 4;
                int xStreamsNum = 75;
                int ThisNumPasses = 1;

                // Only the ploidy argument differs between the three phasers (2, 3, 3), together
                // with the genotype list each one gets.
                PolyPhaser phaser2 = new PolyPhaser(PolyGenotypes2,maxiBlockSize, xStreamsNum, 2, ThisNumPasses, PolyHaps, PolyFrequencies);
                PolyPhaser phaser3 = new PolyPhaser(PolyGenotypes3,maxiBlockSize, xStreamsNum, 3, ThisNumPasses, PolyHaps, PolyFrequencies);
                PolyPhaser phaserFam = new PolyPhaser(PolyGenotypesFam,maxiBlockSize, xStreamsNum, 3, ThisNumPasses, PolyHaps, PolyFrequencies);

                // Mistakes is read only after both phaseAdvanced and FrequencyCalculation have run
                // on the same phaser.
                phaser2.phaseAdvanced();
                phaser2.FrequencyCalculation();
                Result2[whichDataset - 1][whichPoolNum] = phaser2.Mistakes;

                phaser3.phaseAdvanced();
                phaser3.FrequencyCalculation();
                Result3[whichDataset - 1][whichPoolNum] = phaser3.Mistakes;

                phaserFam.phaseAdvanced();
                phaserFam.FrequencyCalculation();
                ResultFam[whichDataset - 1][whichPoolNum] = phaserFam.Mistakes;

                int ddStop = 1;

            }

            // Writing inside the dataset loop overwrites the same six files each time, so they
            // always reflect every dataset processed so far.
            int which = 0;
            outputResults("ResultFileTest2_" + whichPart + "_" + which, Result2, which);
            outputResults("ResultFileTest3_" + whichPart + "_" + which, Result3, which);
            outputResults("ResultFileTest_Fam_" + whichPart + "_" + which, ResultFam, which);

            which = 1;
            outputResults("ResultFileTest2_" + whichPart + "_" + which, Result2, which);
            outputResults("ResultFileTest3_" + whichPart + "_" + which, Result3, which);
            outputResults("ResultFileTest_Fam_" + whichPart + "_" + which, ResultFam, which);

        }

        // The writes below use the same six file names, so the per-dataset files are overwritten
        // by these results produced after averaging.
        Util.AverageColumnCalculation(Result2, 0);
        Util.AverageColumnCalculation(Result2, 1);

        Util.AverageColumnCalculation(Result3, 0);
        Util.AverageColumnCalculation(Result3, 1);

        Util.AverageColumnCalculation(ResultFam, 0);
        Util.AverageColumnCalculation(ResultFam, 1);


        int which = 0;
        outputResults("ResultFileTest2_" + whichPart + "_" + which, Result2, which);
        outputResults("ResultFileTest3_" + whichPart + "_" + which, Result3, which);
        outputResults("ResultFileTest_Fam_" + whichPart + "_" + which, ResultFam, which);

        which = 1;
        outputResults("ResultFileTest2_" + whichPart + "_" + which, Result2, which);
        outputResults("ResultFileTest3_" + whichPart + "_" + which, Result3, which);
        outputResults("ResultFileTest_Fam_" + whichPart + "_" + which, ResultFam, which);

    }

    /**
     * Writes one line per dataset: the value at index which for each pool count, separated by
     * spaces, followed by a dash run on that same line. FileWriter replaces any existing file. The
     * column count comes from the first dataset's row.
     */
    public static void outputResults(String file, double[][][] Result, int which) throws IOException {

        PrintWriter out = new PrintWriter(new FileWriter(file));

        int n = Result.length;

        for (int i = 0; i < n; i++) {

            for (int j = 0; j < Result[0].length; j++){

                out.print(Result[i][j][which]);
                out.print(" ");
            }
            out.println("-----------------------------------");


        }

        out.close();

    }

    /**
     * Each entry is 1 where the two phasers' most probable solutions for that polyploid fail
     * CompareSolutions, and 0 where they match. The second phaser must have at least as many
     * polyploids as the first.
     */
    public static int[] ComparePhasers(PolyPhaser phaser1, PolyPhaser phaser2){

        int[][][] FirstPhaser = phaser1.getMostProbablePhased();
        int[][][] SecondPhaser = phaser2.getMostProbablePhased();

        int[] WhichSame = new int[FirstPhaser.length];

        for (int whichPloid = 0; whichPloid < FirstPhaser.length; whichPloid++){

            if (!CompareSolutions(FirstPhaser[whichPloid], SecondPhaser[whichPloid])){

                WhichSame[whichPloid] = 1;

            }

        }

        return WhichSame;

    }

    // True when every row of FirstSol matches a distinct row of SecondSol.
    public static boolean CompareSolutions(int[][] FirstSol, int[][] SecondSol){

        // The loop stops at the first row of FirstSol that has no partner. Each matched row is
        // removed from a local copy of SecondSol, so duplicates need duplicates: First {a,a}
        // against Second {a,b} matches a, leaves {b}, then fails. Extra rows in SecondSol are
        // ignored, and an empty FirstSol gives true. The caller's array is never altered, because
        // only the local reference is reassigned.
        boolean found = true;

        int HowManySolutions = FirstSol.length;
        int FirstSolWhere = 0;

        while (found && (FirstSolWhere < HowManySolutions)){

            boolean ThisFound = false;

            for (int WhereSecond = 0; (WhereSecond < SecondSol.length) && (!ThisFound); WhereSecond++){

                if (Util.isEqual(FirstSol[FirstSolWhere], SecondSol[WhereSecond])){

                    ThisFound = true;
                    found = true;
                    SecondSol = RemoveSolutionFromSet(WhereSecond, SecondSol);

                }

            }

            if (!ThisFound) {
                found = false;
            }

            FirstSolWhere++;

        }

        return found;

    }

    /**
     * Returns a new array one row shorter that holds copies of every row except WhereSecond, each
     * copied to the width of row 0. SecondSol must have at least one row.
     */
    public static int[][] RemoveSolutionFromSet(int WhereSecond, int[][] SecondSol){

        int[][] UpdatedSecondSol = new int[SecondSol.length - 1][SecondSol[0].length];

        int UpdateCounter = 0;

        for (int i = 0; i < SecondSol.length; i++){

            if (i != WhereSecond){

                System.arraycopy(SecondSol[i], 0, UpdatedSecondSol[UpdateCounter], 0, SecondSol[0].length);
                UpdateCounter++;

            }

        }

        return UpdatedSecondSol;

    }

    /**
     * For each phaser, a compound TestingBlock is unwrapped to its first child when whichBlockTest
     * is 0 and to its second child otherwise. A block stays null unless it is compound and the
     * chosen child is simple. Both must be non-null, since CompareWeightMatSolution calls
     * getPhaseTable on them.
     */
    public static DebugClass CallingCompareWeightMatSol(PolyPhaser phaser1, PolyPhaser phaser2, int whichBlockTest, int whichPolyPloid){

        PolySimpleBlock FirstBlock = null;
        PolyBlock DFirstBlock = phaser1.TestingBlock;
        if (DFirstBlock instanceof PolyCompoundBlock){

            PolyCompoundBlock DThisBlock = (PolyCompoundBlock) DFirstBlock;
            PolyBlock DDFirstBlock = null;

            if (whichBlockTest == 0){
                DDFirstBlock = DThisBlock.getBlock1();
            }
            else{
                DDFirstBlock = DThisBlock.getBlock2();
            }

            if (DDFirstBlock instanceof PolySimpleBlock){
                FirstBlock = (PolySimpleBlock) DDFirstBlock;
            }

        }

        PolySimpleBlock SecondBlock = null;
        PolyBlock DSecondBlock = phaser2.TestingBlock;
        if (DSecondBlock instanceof PolyCompoundBlock){

            PolyCompoundBlock DThisBlock = (PolyCompoundBlock) DSecondBlock;
            PolyBlock DDSecondBlock = null;

            if (whichBlockTest == 0){
                DDSecondBlock = DThisBlock.getBlock1();
            }
            else{
                DDSecondBlock = DThisBlock.getBlock2();
            }

            if (DDSecondBlock instanceof PolySimpleBlock){
                SecondBlock = (PolySimpleBlock) DDSecondBlock;
            }

        }

        DebugClass ThisClass = CompareWeightMatSolution(FirstBlock, SecondBlock, whichPolyPloid);
        int[] WhichOneEach = CallingWhichSolutionInTheFinalBlock(ThisClass.Sols, whichPolyPloid, phaser1, phaser2, whichBlockTest);
        DebugClass ReturnClass = new DebugClass(ThisClass.weights, ThisClass.Sols, WhichOneEach);

        return ReturnClass;

    }

    /**
     * Takes each phaser's most probable rows for the polyploid, keeping 2*NumIndividuals rows and
     * either columns 0–3 (block 0) or 4–7 (any other block), then finds each resulting matrix in
     * AllSolutions.
     */
    public static int[] CallingWhichSolutionInTheFinalBlock(ArrayList<int[][]> AllSolutions, int whichPolyPloid, PolyPhaser phaser1, PolyPhaser phaser2, int whichBlockTest){

        int[] WhichSolution = new int[2];

        int[][] DBlock1Sols = phaser1.getMostProbablePhased()[whichPolyPloid];
        int[][] DBlock2Sols = phaser2.getMostProbablePhased()[whichPolyPloid];

        // Four columns per row match the half-width slice copied below, so the source rows need at
        // least eight columns for the second block.
        int[][] Block1Sols = new int[2*phaser1.NumIndividuals][4];
        int[][] Block2Sols = new int[2*phaser2.NumIndividuals][4];

        if (whichBlockTest == 0){

            for (int i = 0; i < Block1Sols.length; i++){

                System.arraycopy(DBlock1Sols[i], 0, Block1Sols[i], 0, 4);
                System.arraycopy(DBlock2Sols[i], 0, Block2Sols[i], 0, 4);
            }

        }
        else{

            for (int i = 0; i < Block1Sols.length; i++){

                System.arraycopy(DBlock1Sols[i], 4, Block1Sols[i], 0, 4);
                System.arraycopy(DBlock2Sols[i], 4, Block2Sols[i], 0, 4);
            }

        }

        WhichSolution[0] = WhichSolutionInTheFinalBlock(AllSolutions, Block1Sols);
        WhichSolution[1] = WhichSolutionInTheFinalBlock(AllSolutions, Block2Sols);

        return WhichSolution;

    }


    /**
     * Linear search that returns the index of the first candidate containing every row of ThisSol,
     * or AllSolutions.size() when none does.
     */
    public static int WhichSolutionInTheFinalBlock(ArrayList<int[][]> AllSolutions, int[][] ThisSol){

        int WhichSolution = 0;

        boolean found = false;

        while (!found && (WhichSolution < AllSolutions.size())){

            if (CompareSolutions(ThisSol, AllSolutions.get(WhichSolution)) ){
                found = true;
            }
            else{
                WhichSolution++;
            }

        }

        return WhichSolution;

    }



    /**
     * Builds one list of distinct solutions from both blocks, together with weights per solution.
     * Row 0 of the weights holds block1's weight and row 1 holds block2's weight, with 0 where a
     * solution is missing from that block. Example: haps1 {A,B} and haps2 {B,C} give solutions [A,
     * B, C] with weights (wA,0), (wB1,wB2), (0,wC).
     */
    public static DebugClass CompareWeightMatSolution(PolyBlock block1, PolyBlock block2, int whichPolyPloid){

        PolyPhaseTable ThisPhaseTable1 = block1.getPhaseTable();
        PolyPhaseTable ThisPhaseTable2 = block2.getPhaseTable();
        Polyploid t1 = block1.getPolyploids().get(whichPolyPloid);
        Polyploid t2 = block2.getPolyploids().get(whichPolyPloid);
        // The haplotypes are copied into lists so they can be reached by index.
        ArrayList<PolyHap> haps1 = new ArrayList<PolyHap>(ThisPhaseTable1.getHaps(t1));
        ArrayList<PolyHap> haps2 = new ArrayList<PolyHap>(ThisPhaseTable2.getHaps(t2));

        ArrayList<int[][]> UnionSols = new ArrayList<int[][]>();
        double[][] weights = new double[2][haps1.size()];
        int HowManySecond = haps2.size();

        // Flags which block2 haplotypes were matched, so the unmatched ones can be appended
        // afterwards.
        int[] Sol2Found = new int[haps2.size()];

        for (int WhichFirst = 0; WhichFirst < haps1.size(); WhichFirst++){

            boolean found = false;
            int WhereSecond = 0;

            int[][] FirstSol = ImportExportForMatlabComparisons.decodeTestSimpleSolution(haps1.get(WhichFirst), 4);

            // The search takes the first block2 haplotype that matches, without checking
            // Sol2Found, so one block2 entry can pair with several block1 entries.
            while ((!found) && (WhereSecond < HowManySecond)){

                int[][] SecondSol = ImportExportForMatlabComparisons.decodeTestSimpleSolution(haps2.get(WhereSecond), 4);
                if (CompareSolutions(FirstSol, SecondSol)){

                    UnionSols.add(SecondSol);
                    weights[0][WhichFirst] = haps1.get(WhichFirst).weight;
                    weights[1][WhichFirst] = haps2.get(WhereSecond).weight;
                    Sol2Found[WhereSecond] = 1;
                    found = true;

                }
                else{
                    WhereSecond++;
                }

            }

            // WhereSecond reaches HowManySecond only when no match was found, because it advances
            // only on a miss.
            if (WhereSecond == HowManySecond){

                UnionSols.add(FirstSol);
                weights[0][WhichFirst] = haps1.get(WhichFirst).weight;
                weights[1][WhichFirst] = 0;

            }

        }

        int HowManyOnlyInSec = 0;

        for (int dd = 0; dd < Sol2Found.length; dd++){

            if (Sol2Found[dd] == 0){

                HowManyOnlyInSec++;

            }

        }

        // Sized for all block1 haplotypes plus the block2 haplotypes that were never matched. When
        // there are none, the weights array is reused as it is.
        double[][] FinalWeights = new double[2][weights[0].length + HowManyOnlyInSec];

        if (HowManyOnlyInSec > 0){

            System.arraycopy(weights[0], 0, FinalWeights[0], 0, weights[0].length);
            System.arraycopy(weights[1], 0, FinalWeights[1], 0, weights[1].length);

            int where = 0;
            int HowManyalready = weights[0].length;

            for (int i = 0; i < Sol2Found.length; i++){

                if (Sol2Found[i] == 0){

                    // Only-in-block2 solutions are appended after block1's columns in haps2 order,
                    // so column index and UnionSols position stay aligned.
                    FinalWeights[0][where + HowManyalready] = 0;
                    FinalWeights[1][where + HowManyalready] = haps2.get(i).weight;
                    UnionSols.add(ImportExportForMatlabComparisons.decodeTestSimpleSolution(haps2.get(i), 4));
                    where++;
                }

            }

        }
        else{

            FinalWeights = weights;

        }


        DebugClass ThisClass = new DebugClass(FinalWeights, UnionSols);


        return ThisClass;

    }

    /**
     * Returns false as soon as the sizes differ, the first entries' marker counts differ, or any
     * pair at the same position differs under Util.isEqual. Both lists must be non-empty, because
     * get(0) is called on each.
     */
    public static boolean ComparePolyGenotypes(ArrayList<Polyploid> PolyGenotypes, ArrayList<Polyploid> PolyGenotypes1){

        boolean Arethesame = true;

        if (PolyGenotypes.size() != PolyGenotypes1.size()){

            Arethesame = false;
            return Arethesame;
        }

        if (PolyGenotypes.get(0).getvalues().length != PolyGenotypes1.get(0).getvalues().length){

            Arethesame = false;
            return Arethesame;

        }

        for (int whichPool = 0; whichPool < PolyGenotypes.size(); whichPool++){

            if (!Util.isEqual(PolyGenotypes.get(whichPool).getvalues(), PolyGenotypes1.get(whichPool).getvalues())){

                Arethesame = false;
                return Arethesame;
            }

        }

        return Arethesame;

    }

    /**
     * Returns a new list holding the first PolyNumber entries in their original order, sharing the
     * same Polyploid objects. Zero gives an empty list, and a count above the input size throws
     * IndexOutOfBoundsException.
     */
    public static ArrayList<Polyploid> TakeAppropriatePoolNum(ArrayList<Polyploid> PoolGenotypes, int PolyNumber){

        ArrayList<Polyploid> PoolGenotypesOut = new ArrayList<Polyploid>();
        for (int i = 0; i < PolyNumber; i++){

            PoolGenotypesOut.add(PoolGenotypes.get(i));

        }

        return PoolGenotypesOut;

    }


}
