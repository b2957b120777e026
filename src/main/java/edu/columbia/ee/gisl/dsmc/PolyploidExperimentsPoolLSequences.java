/*
 * Runs a batch experiment that measures pooled-polyploid phasing errors across several pool counts
 * and three data variants, and provides helpers for comparing two PolyPhaser runs. main loads, for
 * each dataset and pool count, the two-individual, three-individual and Fam pool files plus shared
 * haplotypes and frequencies, trims each pool list, phases it, and stores the phaser's Mistakes.
 * Result tables are written to files after every dataset, and again after a final averaging step.
 * The comparison helpers treat a solution as an unordered set of haplotype rows, and
 * CompareSolutions is the order-insensitive test that ComparePhasers, WhichSolutionInTheFinalBlock
 * and CompareWeightMatSolution build on. CallingCompareWeightMatSol combines these for one test
 * sub-block and one polyploid.
 */
package edu.columbia.ee.gisl.dsmc;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class PolyploidExperimentsPoolLSequences
{
    /**
     * Result of the weight comparison. weights has two rows, row 0 for the first block's haplotype
     * weights and row 1 for the second's, and column k of both rows belongs to Sols.get(k).
     * WhereFinalSol holds, for each of the two phasers, the index in Sols of its final solution.
     */
    static public class DebugClass
    {
        double [][] weights;
        ArrayList<int [][]> Sols;
        int [] WhereFinalSol;
        
        /**
         * Leaves WhereFinalSol null; CompareWeightMatSolution builds it this way before the
         * final-solution indices are known.
         */
        DebugClass(double [][] TheseWeights, ArrayList<int [][]> TheseSols)
        {
            weights = TheseWeights;
            Sols = TheseSols;
        }
        
        DebugClass(double [][] TheseWeights, ArrayList<int [][]> TheseSols, int [] WhereEach)
        {
            weights = TheseWeights;
            Sols = TheseSols;
            WhereFinalSol = WhereEach;
        }
    }
    
    public static void main(String[] args) throws Exception
    {
        int whichLargeDataset = 13;
        int whichPart = 3;
        int HowManyDatasets = 130;
        int whichMarker = 0;
        boolean IsFam = true;
        int [] PossiblePoolNumbers = {50,75,100,150};
        int whichSubset = 1;
        int markers = 8;        
        // Each cell [dataset][poolIndex] is later replaced by a phaser's Mistakes array, whose
        // entries 0 and 1 go to separate files. Cells of datasets not yet run keep their allocated
        // 0.0 values.
        double [][][] Result2 = new double[HowManyDatasets][PossiblePoolNumbers.length][2];
        double [][][] Result3 = new double[HowManyDatasets][PossiblePoolNumbers.length][2];
        double [][][] ResultFam = new double[HowManyDatasets][PossiblePoolNumbers.length][2];
        for (int whichDataset = 1; whichDataset <= HowManyDatasets ; whichDataset++)
        {
            for (int whichPoolNum = 0; whichPoolNum < PossiblePoolNumbers.length; whichPoolNum++)
            {
                // The pool file names end in the individual count, so this value both selects the
                // file and is passed to the loader.
                int NumIndividuals = 2;

                ArrayList<Polyploid> PolyGenotypes2 = FileParser.loadRawPolyploids("Test_DatasetFixBlock_" + whichLargeDataset + "_" + whichPart +  "_" + whichDataset + "_"+ NumIndividuals,NumIndividuals,false);
                // Keeps only the first PossiblePoolNumbers[whichPoolNum] pools, e.g. 50 on the
                // first pass, so every variant is phased on the same number of pools.
                PolyGenotypes2 = TakeAppropriatePoolNum(PolyGenotypes2,PossiblePoolNumbers[whichPoolNum]);
                
                NumIndividuals = 3;
                
                ArrayList<Polyploid> PolyGenotypes3 = FileParser.loadRawPolyploids("Test_DatasetFixBlock_" + whichLargeDataset + "_" + whichPart +  "_" + whichDataset + "_"+ NumIndividuals,NumIndividuals,false);
                PolyGenotypes3 = TakeAppropriatePoolNum(PolyGenotypes3,PossiblePoolNumbers[whichPoolNum]);
                
                int ddStop =1;
                // The Fam pools are read with the loader flag set while the count is still 3. The
                // haplotypes and frequencies read next from the Fam files are given to all three
                // phasers.
                ArrayList<Polyploid> PolyGenotypesFam = FileParser.loadRawPolyploids("Test_DatasetFixBlock_" + whichLargeDataset + "_" + whichPart +  "_" + whichDataset + "_Fam",NumIndividuals,true);
                PolyGenotypesFam = TakeAppropriatePoolNum(PolyGenotypesFam,PossiblePoolNumbers[whichPoolNum]);
                ArrayList<Genotype> PolyHaps = FileParser.loadRawGenotypes("Test_DatasetFixBlock_" + whichLargeDataset + "_" + whichPart +  "_" + whichDataset + "_Fam" + "_Haps");
                double[] PolyFrequencies = FileParser.loadFrequencies("Test_DatasetFixBlock_" + whichLargeDataset + "_" + whichPart +  "_" + whichDataset + "_Fam" + "_Freq");
                
                
                int HowManyMarkers = PolyGenotypes2.get(0).getvalues().length;
                int maxiBlockSize = 4;
                int xStreamsNum = 75;
                int ThisNumPasses = 1;
                // All three phasers share block size 4, 75 streams, one pass, and the same
                // haplotypes and frequencies, so they differ only in their pools and individual
                // count.
                PolyPhaser phaser2 = new PolyPhaser(PolyGenotypes2, maxiBlockSize, xStreamsNum, 2, ThisNumPasses, PolyHaps, PolyFrequencies);     
                PolyPhaser phaser3 = new PolyPhaser(PolyGenotypes3, maxiBlockSize, xStreamsNum, 3, ThisNumPasses, PolyHaps, PolyFrequencies);   
                PolyPhaser phaserFam = new PolyPhaser(PolyGenotypesFam, maxiBlockSize, xStreamsNum, 3, ThisNumPasses, PolyHaps, PolyFrequencies);   

                // Each phaser is phased and then has its frequencies calculated before its
                // Mistakes are stored.
                phaser2.phaseAdvanced();
                phaser2.FrequencyCalculation();  
                // Assignment stores a reference to the phaser's array in place of the preallocated
                // two-element cell; it does not copy it.
                Result2[whichDataset - 1][whichPoolNum] = phaser2.Mistakes;

                phaser3.phaseAdvanced();
                phaser3.FrequencyCalculation();                
                Result3[whichDataset - 1][whichPoolNum] = phaser3.Mistakes;
                
                phaserFam.phaseAdvanced();
                phaserFam.FrequencyCalculation(); 
                ResultFam[whichDataset - 1][whichPoolNum] = phaserFam.Mistakes;
                
            }
            // The files are rewritten after every dataset and their previous contents overwritten,
            // so the results finished so far are on disk if a later dataset throws. which picks
            // Mistakes entry 0 or 1.
            int which = 0;
            outputResults("ResultFileTest2_" + whichPart + "_" + which,Result2,which);
            outputResults("ResultFileTest3_" + whichPart + "_" + which,Result3,which);
            outputResults("ResultFileTest_Fam_" + whichPart + "_" + which,ResultFam,which);
            which = 1;
            outputResults("ResultFileTest2_" + whichPart + "_" + which,Result2,which);
            outputResults("ResultFileTest3_" + whichPart + "_" + which,Result3,which);
            outputResults("ResultFileTest_Fam_" + whichPart + "_" + which,ResultFam,which);
        }
        // AverageColumnCalculation is applied to entries 0 and 1 of each table before the last
        // write, which overwrites the per-dataset files of the same names.
        Util.AverageColumnCalculation(Result2, 0);
        Util.AverageColumnCalculation(Result2, 1);
        Util.AverageColumnCalculation(Result3, 0);
        Util.AverageColumnCalculation(Result3, 1);
        Util.AverageColumnCalculation(ResultFam, 0);
        Util.AverageColumnCalculation(ResultFam, 1);
        int which = 0;
        outputResults("ResultFileTest2_" + whichPart + "_" + which,Result2,which);
        outputResults("ResultFileTest3_" + whichPart + "_" + which,Result3,which);
        outputResults("ResultFileTest_Fam_" + whichPart + "_" + which,ResultFam,which);
        which = 1;
        outputResults("ResultFileTest2_" + whichPart + "_" + which,Result2,which);
        outputResults("ResultFileTest3_" + whichPart + "_" + which,Result3,which);
        outputResults("ResultFileTest_Fam_" + whichPart + "_" + which,ResultFam,which);            
        
    }
    
    /**
     * Writes one text line per dataset: the chosen entry for each pool count, each followed by a
     * space, then a dash line as the row end. The column count is taken from row 0 for every row,
     * and the file is replaced, not appended to.
     */
    public static void outputResults(String file, double[][][] Result, int which) throws IOException 
    {        
        PrintWriter out = new PrintWriter(new FileWriter(file));
        int n = Result.length;
        for (int i = 0; i < n; i++) 
        {
            for (int j = 0; j < Result[0].length; j++)
            {
                out.print(Result[i][j][which]);
                out.print(" ");
            }
            out.println("-----------------------------------");
        }
        out.close();        
    }
    
    /**
     * Returns one flag per polyploid, 1 where the two phasers' most probable solutions do not pass
     * CompareSolutions and 0 where they do. Both phasers must cover at least as many polyploids as
     * the first.
     */
    public static int[] ComparePhasers(PolyPhaser phaser1, PolyPhaser phaser2)
    {
        int [][][] FirstPhaser = phaser1.getMostProbablePhased();
        int [][][] SecondPhaser = phaser2.getMostProbablePhased();
        int [] WhichSame = new int [FirstPhaser.length];
        for (int whichPloid = 0; whichPloid < FirstPhaser.length; whichPloid++)
        {
            if (!CompareSolutions(FirstPhaser[whichPloid],SecondPhaser[whichPloid]))
                WhichSame[whichPloid] = 1;
        }
        return WhichSame;
    }
    
    /**
     * Returns true when every row of FirstSol can be paired with a distinct equal row of
     * SecondSol, in any order. For example, {a,b} against {b,a} is true, but {a,a} against {a,b}
     * is false, because the single a is consumed by the first match. Rows of SecondSol left
     * unpaired do not change the result.
     */
    public static boolean CompareSolutions(int [][] FirstSol, int [][] SecondSol)
    {
        boolean ThisFound = true;
        int HowManySolutions = FirstSol.length;
        int FirstSolWhere = 0;
        // Stops at the first row of FirstSol that has no partner left.
        while ((ThisFound)&&(FirstSolWhere < HowManySolutions))
        {
            boolean found = false;
            int WhereSecond = 0;
            while ((WhereSecond<SecondSol.length)&&(found==false))
            {
                if (Util.isEqual(FirstSol[FirstSolWhere], SecondSol[WhereSecond]))
                    found= true;
                else
                    WhereSecond++;
                    
            }
            if (found) //remove the one from the SecondSol and continue
            {
                // Removing the matched row keeps one row of SecondSol from pairing twice. Only the
                // local reference is reassigned, so the caller's array is left unchanged.
                SecondSol = RemoveSolutionFromSet(WhereSecond,SecondSol);
                FirstSolWhere++;
            }
            else
                ThisFound = false;
        }
        return ThisFound;
    }
    
    /**
     * Returns a new array one row shorter, holding every row except WhereSecond in its original
     * order, copied element by element. SecondSol must be non-empty, and each row is assumed to
     * have the width of row 0.
     */
    public static int [][] RemoveSolutionFromSet(int WhereSecond, int [][] SecondSol)
    {
        int [][] UpdatedSecondSol = new int [SecondSol.length-1][SecondSol[0].length];
        int UpdateCounter = 0;
        for (int i = 0; i < SecondSol.length; i++)
        {
            if (i!=WhereSecond)
            {
                System.arraycopy(SecondSol[i], 0, UpdatedSecondSol[UpdateCounter], 0, SecondSol[0].length);
                UpdateCounter++;
            }
        }
        return UpdatedSecondSol;
    }
    
    /**
     * Both TestingBlocks are expected to be compound blocks whose chosen part, first for
     * whichBlockTest 0 and second otherwise, is a simple block. In any other case the local stays
     * null and is passed on as null.
     */
    public static DebugClass CallingCompareWeightMatSol(PolyPhaser phaser1, PolyPhaser phaser2, int whichBlockTest, int whichPolyPloid)
    {
        PolySimpleBlock FirstBlock = null;
        PolyBlock DFirstBlock = phaser1.TestingBlock;
        if (DFirstBlock instanceof PolyCompoundBlock)
        {
            PolyCompoundBlock DThisBlock = (PolyCompoundBlock) DFirstBlock;  
            PolyBlock DDFirstBlock = null;
            if (whichBlockTest==0)
                DDFirstBlock= DThisBlock.getBlock1();
            else
                DDFirstBlock = DThisBlock.getBlock2();
            if (DDFirstBlock instanceof PolySimpleBlock)
                FirstBlock = (PolySimpleBlock) DDFirstBlock;
        }
        PolySimpleBlock SecondBlock = null;
        PolyBlock DSecondBlock= phaser2.TestingBlock;
        if (DSecondBlock instanceof PolyCompoundBlock)
        {
            PolyCompoundBlock DThisBlock = (PolyCompoundBlock) DSecondBlock;  
            PolyBlock DDSecondBlock = null;
            if (whichBlockTest==0)
                DDSecondBlock= DThisBlock.getBlock1();
            else
                DDSecondBlock = DThisBlock.getBlock2();
            if (DDSecondBlock instanceof PolySimpleBlock)
                SecondBlock = (PolySimpleBlock) DDSecondBlock;
        }
        DebugClass ThisClass = CompareWeightMatSolution(FirstBlock,SecondBlock, whichPolyPloid);
        // The merged solution list from the weight comparison is the search space for each
        // phaser's final answer, so the returned indices point into ThisClass.Sols.
        int [] WhichOneEach = CallingWhichSolutionInTheFinalBlock(ThisClass.Sols,whichPolyPloid,phaser1,phaser2,whichBlockTest);
        DebugClass ReturnClass = new DebugClass(ThisClass.weights,ThisClass.Sols,WhichOneEach);
        return ReturnClass;
    }
    
    /**
     * Cuts each phaser's most probable solution for this polyploid down to 2*NumIndividuals rows
     * of four columns. It uses columns 0 to 3 for test block 0 and columns 4 to 7 otherwise, then
     * looks up each cut-down solution in AllSolutions.
     */
    public static int [] CallingWhichSolutionInTheFinalBlock(ArrayList<int [][]> AllSolutions, int whichPolyPloid, PolyPhaser phaser1, PolyPhaser phaser2, int whichBlockTest)
    {
        int [] WhichSolution = new int [2];
        int [][] DBlock1Sols = phaser1.getMostProbablePhased()[whichPolyPloid];
        int [][] DBlock2Sols = phaser2.getMostProbablePhased()[whichPolyPloid];
        int [][] Block1Sols = new int [2*phaser1.NumIndividuals][4];
        int [][] Block2Sols = new int [2*phaser2.NumIndividuals][4];
        
        if (whichBlockTest==0)
        {
            for (int i = 0; i < Block1Sols.length; i++)
            {
                System.arraycopy(DBlock1Sols[i], 0, Block1Sols[i], 0, 4);
                System.arraycopy(DBlock2Sols[i], 0, Block2Sols[i], 0, 4);
            }
        }
        else
        {
            for (int i = 0; i < Block1Sols.length; i++)
            {
                System.arraycopy(DBlock1Sols[i], 4, Block1Sols[i], 0, 4);
                System.arraycopy(DBlock2Sols[i], 4, Block2Sols[i], 0, 4);
            }            
        }
        
        WhichSolution[0] = WhichSolutionInTheFinalBlock(AllSolutions,Block1Sols);
        WhichSolution[1] = WhichSolutionInTheFinalBlock(AllSolutions,Block2Sols);
        return WhichSolution;
    }
    
    /**
     * Linear search for the first entry of AllSolutions that CompareSolutions accepts against
     * ThisSol. It returns AllSolutions.size() when none is found, so callers must treat that value
     * as "absent".
     */
    public static int WhichSolutionInTheFinalBlock(ArrayList<int [][]> AllSolutions, int[][] ThisSol)
    {
        int WhichSolution = 0;
        boolean found = false;
        while ((found == false)&&(WhichSolution < AllSolutions.size()))
        {
            if (CompareSolutions(ThisSol,AllSolutions.get(WhichSolution)))
                found = true;
            else
                WhichSolution++;
        }
        return WhichSolution;
    }

    
    /**
     * Builds the union of both blocks' candidate solutions for one polyploid, each decoded to a
     * four-column matrix. The union is aligned with a two-row weight matrix in which a missing
     * side gets weight 0.
     */
    public static DebugClass CompareWeightMatSolution(PolyBlock block1, PolyBlock block2, int whichPolyPloid) {
        PolyPhaseTable ThisPhaseTable1 = block1.getPhaseTable();
        PolyPhaseTable ThisPhaseTable2 = block2.getPhaseTable();

        Polyploid t1 = block1.getPolyploids().get(whichPolyPloid);
        Polyploid t2 = block2.getPolyploids().get(whichPolyPloid);

        ArrayList<PolyHap> haps1 = new ArrayList<PolyHap>(ThisPhaseTable1.getHaps(t1));
        ArrayList<PolyHap> haps2 = new ArrayList<PolyHap>(ThisPhaseTable2.getHaps(t2));
        
        ArrayList<int [][]> UnionSols = new ArrayList();
        
        double [][] weights = new double [2][haps1.size()];

        int HowManySecond = haps2.size();
        int [] Sol2Found = new int[haps2.size()];
        // For each first-block haplotype, scans the second block for a matching decoded solution.
        // On a match, the second block's matrix is added with both weights, and that second entry
        // is marked found.
        for (int WhichFirst= 0 ; WhichFirst < haps1.size(); WhichFirst++)
        {
            boolean found = false;
            int WhereSecond = 0;
            int [][] FirstSol = ImportExportForMatlabComparisons.decodeTestSimpleSolution(haps1.get(WhichFirst),4);
            while (found==false && WhereSecond < HowManySecond)
            {
                int [][] SecondSol = ImportExportForMatlabComparisons.decodeTestSimpleSolution(haps2.get(WhereSecond),4);
                if (CompareSolutions(FirstSol,SecondSol))
                {
                    UnionSols.add(SecondSol);
                    weights[0][WhichFirst] = haps1.get(WhichFirst).weight;
                    weights[1][WhichFirst] = haps2.get(WhereSecond).weight;
                    Sol2Found[WhereSecond] = 1;
                    found = true;
                }
                else                
                    WhereSecond++;
            }
            // The scan reaches the end only when no match was found. In that case the first
            // block's solution is added with weight 0 in row 1.
            if (WhereSecond==HowManySecond)
            {
                UnionSols.add(FirstSol);
                weights[0][WhichFirst] = haps1.get(WhichFirst).weight;
                weights[1][WhichFirst] = 0;
            }
        }

        // Second-block haplotypes never matched are appended after all first-block columns, with
        // weight 0 in row 0. For example, with first {A,B} and second {B,C}, the union is [A,B,C]
        // and the weight columns are (wA,0), (wB1,wB2) and (0,wC).
        int HowManyOnlyInSec = 0;
        for (int dd = 0; dd < Sol2Found.length; dd++)
            if (Sol2Found[dd] == 0)
                HowManyOnlyInSec++;
        double [][] FinalWeights = new double[2][weights[0].length + HowManyOnlyInSec];
        // With nothing to append, the widened matrix is dropped and weights is used as it is, so
        // columns still line up with UnionSols.
        if (HowManyOnlyInSec>0)
        {
            System.arraycopy(weights[0], 0, FinalWeights[0], 0, weights[0].length);
            System.arraycopy(weights[1], 0, FinalWeights[1], 0, weights[1].length);            

            int where = 0;
            int HowManyalready = weights[0].length;
            for (int i = 0; i < Sol2Found.length; i++)
            {
                if (Sol2Found[i] == 0)
                {
                    FinalWeights[0][where+HowManyalready] = 0;
                    FinalWeights[1][where+HowManyalready] = haps2.get(i).weight;
                    UnionSols.add(ImportExportForMatlabComparisons.decodeTestSimpleSolution(haps2.get(i),4));
                    where++;
                }
                
            }
        }
        else
            FinalWeights = weights;
        
        DebugClass ThisClass = new DebugClass(FinalWeights,UnionSols);
        
        
        return ThisClass;
    }

    /**
     * Lists are equal only if they have the same size, the same value length in their first
     * entries, and pairwise equal values per Util.isEqual. The first check that fails returns
     * false at once.
     */
    public static boolean ComparePolyGenotypes(ArrayList<Polyploid> PolyGenotypes, ArrayList<Polyploid> PolyGenotypes1) 
    {
        boolean Arethesame = true;
        if (PolyGenotypes.size() != PolyGenotypes1.size())
        {
            Arethesame = false;
            return Arethesame;
        }
        
        // Reads element 0 of both lists, so two empty lists make ArrayList.get throw instead of
        // returning true.
        if (PolyGenotypes.get(0).getvalues().length != PolyGenotypes1.get(0).getvalues().length)
        {
            Arethesame = false;
            return Arethesame;            
        }
        for (int whichPool=0; whichPool < PolyGenotypes.size(); whichPool++)
        {
            if (!Util.isEqual(PolyGenotypes.get(whichPool).getvalues(), PolyGenotypes1.get(whichPool).getvalues()))
            {
                Arethesame = false;
                return Arethesame;
            }
        }
        return Arethesame;
    }

    /**
     * Returns a new list holding the first PolyNumber entries in order. They are the same
     * Polyploid objects, not copies, and fewer than PolyNumber entries makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public static ArrayList<Polyploid> TakeAppropriatePoolNum(ArrayList<Polyploid> PoolGenotypes, int PolyNumber)
    {
        ArrayList<Polyploid> PoolGenotypesOut = new ArrayList();
        for (int i = 0; i < PolyNumber; i++)
        {
            PoolGenotypesOut.add(PoolGenotypes.get(i));
        }
        return PoolGenotypesOut;
    }
}
