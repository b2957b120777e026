package edu.columbia.ee.gisl.dsmc;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class PolyPloidTesting {

    //This class is used to store information about a polyploid block
    //It stores the probabilities of each haplotype configuration, and all of the different possible configurations
    //WhereFinalSol stores the index in Sols of each phaser's final solution
    public static class DebugClass {
        /**
         * Indexed by phaser first (row 0 is the first block, row 1 the second), then by solution
         * in the same order as Sols.
         */
        double [][] weights;
        //an array list which stores all of the different configurations of haplotypes
        ArrayList<int[][]> Sols;

        /**
         * Index into Sols of each phaser's final solution; equals Sols.size() when that phaser's
         * solution is not in Sols.
         */
        int [] WhereFinalSol;
        DebugClass(double [][] TheseWeights, ArrayList<int[][]> TheseSols)
        {
            weights = TheseWeights;
            Sols = TheseSols;
        }
        DebugClass(double [][] TheseWeights, ArrayList<int[][]> TheseSols,int [] WhereEach)
        {
            weights = TheseWeights;
            Sols = TheseSols;
            WhereFinalSol = WhereEach;
        }
    }


    public static void main(String[] args) throws Exception {

        //This code evaluates saved simulated datasets (labeled by family)

        /////////////////////
        ///Simulated Settings
        int whichLargeDataset = 13;
        int whichPart = 2;//This is one part of the large test file
        int HowManyDatasets = 140;//Number of small datasets made from the large test file
        int whichMarker = 0;//Not used -- choose which marker configuration to use

        boolean IsFam = true;//true for families

        //This sets the number of streams which will be used for the Heuristic
        int[] PossibleStreamNumbers = new int[]{50, 75};//Can expand this to test on different stream numbers

        int whichSubset = 1;//Not used

        int markers= 8;
        int NumIndividuals = 3;
        // Indexed by dataset-1, stream setting, then the two values the mistake calculation
        // returns.
        double [][][] Result = new double[HowManyDatasets][PossibleStreamNumbers.length][2];
        double [][][] Result1 = new double[HowManyDatasets][PossibleStreamNumbers.length][2];


        // Starts at 1 because file names are numbered from 1; dataset k fills row k-1.
        for(int whichDataset = 1; whichDataset <= HowManyDatasets; whichDataset++)
        {
            // Also used as the stream-setting column of the results, so it must stay below
            // PossibleStreamNumbers.length.
            int whichStreamNum = 1;
            ArrayList<Polyploid> PolyGenotypes = FileParser.loadRawPolyploids("Test_DatasetFixBlock_"+whichLargeDataset+"_"+whichPart+"_"+whichDataset+"_Fam", NumIndividuals, IsFam);
            ArrayList<Genotype> PolyHaps = FileParser.loadRawGenotypes("Test_DatasetFixBlock_"+whichLargeDataset+"_"+whichPart+"_"+whichDataset+"_Fam" + "_Haps");
            double [] PolyFrequencies = FileParser.loadFrequencies("Test_DatasetFixBlock_"+whichLargeDataset+"_"+whichPart+"_"+whichDataset+"_Fam"+"_Freq");

            // Marker count is taken from the first polyploid, so every dataset needs at least one
            // and all are taken to have the same length.
            int HowManyMarkers= PolyGenotypes.get(0).getvalues().length;

            int maxiBlockSize = 4;
            if(HowManyMarkers == 8 || HowManyMarkers == 12) {
                maxiBlockSize = 4;//This gives the max block size (so if HowManyMarkers=8 and maxiBlockSize=4, there will be two blocks)

            }
else
            {
                maxiBlockSize = 5;//This gives the max block size
            }
            // Overrides the branch above, so every dataset uses blocks of at most 4 markers.
            maxiBlockSize = 4;
            int xStreamsNum = PossibleStreamNumbers[1];//This is the number of streams which will be evaluated during the heuristic
            int ThisNumPasses = whichStreamNum;//This is the number of passes which the heuristic will use


            //Algorithm is called here
            PolyPhaser phaser1 = new PolyPhaser(PolyGenotypes, maxiBlockSize, xStreamsNum, NumIndividuals, ThisNumPasses, PolyHaps, PolyFrequencies);
            phaser1.phaseAdvanced();

            //Frequency Calculation here are used for each individual dataset
            phaser1.FrequencyCalculation();

            // Each dataset writes only column whichStreamNum, so the other column keeps zeros.
            Result1[whichDataset - 1][whichStreamNum] = phaser1.Mistakes;
            Result[whichDataset-1][whichStreamNum] = phaser1.MistakeCalculation(PolyHaps, PolyFrequencies);
int ddStop = 1;
        }

        //This outputs the Average of the columns (each column is a different stream rate)
       Util.AverageColumnCalculation(Result1,0);
        Util.AverageColumnCalculation(Result1,1);
        outputResults("ResultFileTest_Fam_" + whichLargeDataset + "_" + whichPart, Result1);
        int Stop = 1;
    }

    //Writes the second entry of each result to the file, one row per dataset
    public static void outputResults(String file, double[][][] Result) throws IOException {
        // The writer is not closed if a print throws, since there is no finally block.
        PrintWriter out = new PrintWriter(new FileWriter(file));
        int n = Result.length;
        for (int i = 0; i < n; i++) {
            // Uses the first row's width, so every row must be at least that wide.
            for(int j = 0; j < Result[0].length; j++) {
                out.print(Result[i][j][1]);
                out.print(" ");
            }
            out.println("-----------------------------------");
        }

        out.close();
    }



    /**
     * Both phasers must phase the same polyploids in the same order, since entries are paired by
     * index.
     */
    public static int [] ComparePhasers(PolyPhaser phaser1, PolyPhaser phaser2)
    {

        //Returns 1 for each polyploid whose solutions differ between the two phasers, and 0 otherwise
        //CompareSolutions returns true if two polyploids have the same solutions and false otherwise

        int [][][] FirstPhaser = phaser1.getMostProbablePhased();

        int [][][] SecondPhaser = phaser2.getMostProbablePhased();

        int [] WhichSame = new int[FirstPhaser.length];

        for(int whichPloid = 0; whichPloid < FirstPhaser.length; whichPloid++)
        {
           if (! CompareSolutions(FirstPhaser[whichPloid], SecondPhaser[whichPloid]))
            {
                WhichSame[whichPloid] = 1;
            }

        }

        return WhichSame;
    }

    /**
     * Matching is a multiset check: each matched row of SecondSol is removed, so a duplicate row
     * in FirstSol needs its own copy in SecondSol. Extra rows in SecondSol do not make this false,
     * so the test is symmetric only when both have the same length. An empty FirstSol always gives
     * true.
     */
    public static boolean CompareSolutions(int [][] FirstSol, int [][] SecondSol)
    {
        //This should return true if all of the first solutions are in the second solutions and false otherwise

        boolean ThisFound = true;
        int HowManySolutions = FirstSol.length;
        // FirstSol.length should be the same as the second solution
        int FirstSolWhere = 0;
        while(ThisFound && (FirstSolWhere < HowManySolutions))
        {
            boolean found = false;

            int WhereSecond = 0;

            while((WhereSecond < SecondSol.length) && (!found))
            {
                if(Util.isEqual(FirstSol[FirstSolWhere],SecondSol[WhereSecond]))
                {
                    found = true;
                }
                else
                {
                    WhereSecond++;
                }
            }
            if(found)
            {
                //This removes the found solution
                SecondSol = RemoveSolutionFromSet(WhereSecond, SecondSol);
                FirstSolWhere++;
            }
            else
            {
                ThisFound = false;
            }
        }
        return ThisFound;
    }

    /**
     * WhereSecond must be a valid row and SecondSol must not be empty, or the copy loop overruns
     * the smaller array. The result has one row fewer, e.g. 5 rows become 4.
     */
    public static int [][] RemoveSolutionFromSet(int WhereSecond, int [][] SecondSol)
    {
        //WhereSecond is the row to remove
        int [][] UpdatedSecondSol = new int [SecondSol.length-1][SecondSol[0].length];
        int UpdateCounter = 0;
        for(int i = 0; i < SecondSol.length; i++)
        {
            if(i!= WhereSecond)
            {
                System.arraycopy(SecondSol[i],0,UpdatedSecondSol[UpdateCounter],0,SecondSol[0].length);
                UpdateCounter++;
            }

        }
        return UpdatedSecondSol;
    }

    /**
     * Both phasers' TestingBlock must be compound blocks whose chosen child (0 picks block 1,
     * anything else block 2) is simple; otherwise a null block reaches CompareWeightMatSolution
     * and fails there.
     */
    public static DebugClass CallingCompareWeightMatSol(PolyPhaser phaser1, PolyPhaser phaser2, int whichBlockTest, int whichPolyPloid)
    {
        //Grab the PolySimpleBlock from the TestBlocks
        PolySimpleBlock FirstBlock = null;
        PolyBlock DFirstBlock = phaser1.TestingBlock;
        if(DFirstBlock instanceof PolyCompoundBlock)
        {
            PolyCompoundBlock DThisBlock = (PolyCompoundBlock)DFirstBlock;
            PolyBlock DDFirstBlock = null;
            if(whichBlockTest == 0)
            {
                DDFirstBlock = DThisBlock.getBlock1();
            }
            else
            {
                DDFirstBlock = DThisBlock.getBlock2();
            }
            if(DDFirstBlock instanceof PolySimpleBlock)
            {
                //Grab the block for this specific index
                FirstBlock = (PolySimpleBlock)DDFirstBlock;
            }
        }
        //Grab the PolySimpleBlock from the TestBlocks
        PolySimpleBlock SecondBlock = null;
        PolyBlock DSecondBlock = phaser2.TestingBlock;
        if(DSecondBlock instanceof PolyCompoundBlock)
        {
            PolyCompoundBlock DThisBlock = (PolyCompoundBlock)DSecondBlock;
            PolyBlock DDSecondBlock = null;
            if(whichBlockTest == 0)
            {
                DDSecondBlock = DThisBlock.getBlock1();
            }
            else
            {
                DDSecondBlock = DThisBlock.getBlock2();
            }
            if(DDSecondBlock instanceof PolySimpleBlock)
            {
                //Grab the block for this specific index
                SecondBlock = (PolySimpleBlock)DDSecondBlock;
            }
        }


        DebugClass ThisClass = CompareWeightMatSolution(FirstBlock,SecondBlock, whichPolyPloid);

        int [] WhichOneEach = CallingWhichSolutionInTheFinalBlock(ThisClass.Sols, whichPolyPloid, phaser1, phaser2, whichBlockTest);
        DebugClass ReturnClass = new DebugClass(ThisClass.weights,ThisClass.Sols,WhichOneEach);
        return ReturnClass;

    }
    public static int [] CallingWhichSolutionInTheFinalBlock(ArrayList<int[][]> AllSolutions, int whichPolyPloid, PolyPhaser phaser1, PolyPhaser phaser2, int whichBlockTest)
    {
        //This function is used to call WhichSolutionInTheFinalBlock for each test index
        int [] WhichSolution = new int[2];
        //Grab the two solutions from the final solutions
        int [][] DBlock1Sols = phaser1.getMostProbablePhased()[whichPolyPloid];
        int [][] DBlock2Sols = phaser2.getMostProbablePhased()[whichPolyPloid];

        // Copies a fixed 4 markers per row, so this assumes two blocks of 4 markers and
        // 2*NumIndividuals haplotype rows.
        int [][] Block1Sols = new int[2*phaser1.NumIndividuals][4];
        int [][] Block2Sols = new int[2*phaser2.NumIndividuals][4];

        if(whichBlockTest == 0)
        {
            for(int i = 0; i < Block1Sols.length; i++)
            {
                System.arraycopy(DBlock1Sols[i], 0, Block1Sols[i], 0, 4);
                System.arraycopy(DBlock2Sols[i], 0, Block2Sols[i], 0, 4);
            }
        }
        else
        {
            for(int i = 0; i < Block1Sols.length; i++)
            {
                // Offset 4 picks the second block's markers, e.g. columns 4 to 7 of an 8-marker
                // row.
                System.arraycopy(DBlock1Sols[i], 4, Block1Sols[i], 0, 4);
                System.arraycopy(DBlock2Sols[i], 4, Block2Sols[i], 0, 4);
            }
        }
        WhichSolution[0] = WhichSolutionInTheFinalBlock(AllSolutions, Block1Sols);
        WhichSolution[1] = WhichSolutionInTheFinalBlock(AllSolutions, Block2Sols);


        return WhichSolution;
    }

    public static int WhichSolutionInTheFinalBlock(ArrayList<int[][]> AllSolutions, int [][] ThisSol)
    {
        //Returns the index of the matching solution, or AllSolutions.size() if none matches
        int WhichSolution = 0;
        boolean found = false;
        while((!found) && (WhichSolution < AllSolutions.size()))
        {
            if(CompareSolutions(ThisSol,AllSolutions.get(WhichSolution)))
            {
                found = true;
            }
            else
            {
                WhichSolution++;
            }
        }
        return WhichSolution;
    }

    /**
     * Builds the union of both blocks' solutions for one polyploid. The first entries follow the
     * order of block1's haps, then block2-only ones follow. Weights row 0 is block1, row 1 block2,
     * with 0 where a block lacks the solution.
     */
    public static DebugClass CompareWeightMatSolution(PolyBlock block1, PolyBlock block2, int whichPolyPloid)
    {



        PolyPhaseTable ThisPhaseTable1 = block1.getPhaseTable();

        PolyPhaseTable ThisPhaseTable2 = block2.getPhaseTable();

        Polyploid t1 = block1.getPolyploids().get(whichPolyPloid);
        Polyploid t2 = block2.getPolyploids().get(whichPolyPloid);



        ArrayList<PolyHap> haps1 = new ArrayList<>(ThisPhaseTable1.getHaps(t1));
        ArrayList<PolyHap> haps2 = new ArrayList<>(ThisPhaseTable2.getHaps(t2));

        ArrayList<int[][]> UnionSols = new ArrayList<>();

        // Sized by block1's haps; each block1 hap adds its solution to UnionSols, in the same
        // order.
        double [][] weights = new double[2][haps1.size()];

        int WhichSecond = 0;
        int HowManySecond = haps2.size();
        int [] Sol2Found = new int[haps2.size()];
        for (int WhichFirst = 0; WhichFirst < haps1.size(); WhichFirst++)
        {
            boolean found = false;
            WhichSecond = 0;
            int [][] FirstSol = ImportExportForMatlabComparisons.decodeTestSimpleSolution(haps1.get(WhichFirst),4);
            while((!found) && (WhichSecond < HowManySecond))
            {
                int [][] SecondSol = ImportExportForMatlabComparisons.decodeTestSimpleSolution(haps2.get(WhichSecond),4);
                if(CompareSolutions(FirstSol, SecondSol))
                {
                    UnionSols.add(SecondSol);
                    weights[0][WhichFirst] = haps1.get(WhichFirst).weight;
                    weights[1][WhichFirst] = haps2.get(WhichSecond).weight;
                    Sol2Found[WhichSecond] = 1;
                    found = true;
                }
                else
                {
                    WhichSecond++;
                }
            }
            // Reached only when the inner search ran to the end without a match.
            if(WhichSecond == HowManySecond)
            {
                //Solution only in the first block
                UnionSols.add(FirstSol);
                weights[0][WhichFirst] = haps1.get(WhichFirst).weight;
                weights[1][WhichFirst] = 0;
            }
        }

        int HowManyOnlyInSec = 0;
        for(int dd = 0; dd < Sol2Found.length; dd++)
        {
            if(Sol2Found[dd] == 0)
            {
                HowManyOnlyInSec++;
            }
        }
        // Example: 5 block1 haps and 2 unmatched block2 haps give 7 columns.
        double [][] FinalWeights = new double[2][weights[0].length+HowManyOnlyInSec];
        if(HowManyOnlyInSec > 0)
        {

            System.arraycopy(weights[0],0,FinalWeights[0],0,weights[0].length);
            System.arraycopy(weights[1],0,FinalWeights[1],0,weights[1].length);
            int where = 0;
            int HowManyalready = weights[0].length;
            for(int i = 0; i < Sol2Found.length; i++)
            {
                if(Sol2Found[i] == 0)
                {
                    FinalWeights[0][where+HowManyalready] = 0;
                    FinalWeights[1][where+HowManyalready] = haps2.get(i).weight;
                    //Add the solution found only in the second block

                    UnionSols.add(ImportExportForMatlabComparisons.decodeTestSimpleSolution(haps2.get(i),4));
                    where++;
                }
            }

        }
        else
        {
            // Same arrays are reused when block2 adds nothing, so no copy is made.
            FinalWeights = weights;
        }
        DebugClass ThisClass = new DebugClass(FinalWeights,UnionSols);
        return ThisClass;

    }
    public static boolean ComparePolyGenotypes(ArrayList<Polyploid> PolyGenotypes, ArrayList<Polyploid> PolyGenotypes1)
    {
        //Make sure the polyploids are read in the same -- they should all be the same

        boolean Arethesame = true;
        if(PolyGenotypes.size() != PolyGenotypes1.size())
        {
            Arethesame = false;
            return Arethesame;
        }
        // Only the first entry's length is checked; later entries differ only through
        // Util.isEqual.
        if(PolyGenotypes.get(0).getvalues().length != PolyGenotypes1.get(0).getvalues().length )
        {
            Arethesame = false;
            return Arethesame;
        }

        for(int whichPool = 0; whichPool < PolyGenotypes.size(); whichPool++)
        {
            if(!Util.isEqual(PolyGenotypes.get(whichPool).getvalues(), PolyGenotypes1.get(whichPool).getvalues()))
            {
                Arethesame = false;
                return Arethesame;
            }
        }
        return Arethesame;
    }
}
