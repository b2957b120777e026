/*
 * Builds small copy-number test datasets and compares two phasing runs on them. For each of 35
 * rounds and each of 100 datasets, main loads a haplotype pool and its frequencies.
 * CNVGenoSolCreation then draws 88 individuals from that pool and writes a genotype file and a
 * copy-number file, which main reads back into a CNVPhaser. The phaser's two mistake measures, for
 * its own run and for the competitor run, are paired per dataset into ResultDatasetClassS records,
 * and outputTestResults writes one sorted table per measure per round. FreqSelection and
 * GetCopiesNum drive the sampling, outputVector writes the sampled rows, and the
 * AverageCalculation overloads compute means over columns 0 and 1.
 */
package edu.columbia.ee.gisl.dsmc;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

public class TestingCNVSmallStuff { //this class is for creating and testing on the small SNP dataset
	
    public static class ResultDatasetClassS implements Comparable<ResultDatasetClassS>{ 
        /*a class that stores a per dataset result, specifically a comparison of one dataset's
        values between 2 approaches */	
        int Dataset;
        double MySwitchRate;
        double CompSwitchRate;
        /**
         * main sets this to the competitor value minus the own value, so a positive number means
         * the own run's value is the lower one.
         */
        double DifferenceSErr;
        ResultDatasetClassS (int TDataset, double MSR, double CSR, double DSR){
            this.Dataset = TDataset;
            this.MySwitchRate = MSR;
            this.CompSwitchRate = CSR;
            this.DifferenceSErr = DSR;
        }
        /**
         * Orders by descending dataset number, because the argument is compared against this;
         * sorting datasets 3 and 7 puts 7 first.
         */
        public int compareTo(ResultDatasetClassS t){
            return Double.compare(t.Dataset, this.Dataset);
        }
    }
    
    /**
     * Each round draws all 100 datasets again with fresh random samples, so the generated file
     * names carry the round number to keep rounds apart.
     */
    public static void main(String[] args) throws Exception {
        int HowManyIndividuals = 50;
        int TotalDatasetNum = 0;

        ArrayList<double[]> MyMistakesA = new ArrayList<double[]>();
        ArrayList<double[]> CompetitorMistakesA = new ArrayList<double[]>();

        // Runs rounds 1 through 35, which is 35 rounds of 100 datasets each.
        for (int version = 1; version<36; version++){
            TotalDatasetNum += 10;
            int HowManyDatasets = 100;
            double[][] CompetitorMistakes = new double[HowManyDatasets][2];
            double[][] AllAlphaScores = new double[11][2];
            double[][] MyMistakes = new double[HowManyDatasets][2];
            double[][] MyTransfMistakes = new double[HowManyDatasets][4];
            boolean CheckWithCompetitor = true;

            ArrayList<ResultDatasetClassS> ResultMat = new ArrayList<ResultDatasetClassS>(); //use to store results and sort

            ArrayList<ResultDatasetClassS> ResultMatChi = new ArrayList<ResultDatasetClassS>(); //use to store results and sort

            for (int whichDataset = 0; whichDataset<100; whichDataset++){
                ArrayList<Genotype> CNVHaps = FileParser.loadRawGenotypes("CNVSmallTestDataset" + whichDataset + "_Haplotypes");
                double[] CNVFrequencies = FileParser.loadFrequencies("CNVSmallTestDataset" + whichDataset + "_Frequncies");
                // This must run before loadRawCNVs below, because it writes the two files that
                // call reads, under the same names built on the next two lines.
                CNVGenoSolCreation(CNVFrequencies, CNVHaps, whichDataset, version);
                String DatasetName_CNVs = "TestChiDataset_" + version + "_" + whichDataset;
                String DatasetName_Copies = "TestChiDataset_" + version + "_" + whichDataset + "_Copies";

                ArrayList<CNV> CnvsIn = FileParser.loadRawCNVs(DatasetName_CNVs, DatasetName_Copies);
                // Unlike the larger test, the phaser also receives the haplotype pool and
                // frequencies, and the file names set next are handed to it for the competitor
                // run.
                CNVPhaser NewPhaser = new CNVPhaser(CnvsIn, 4, 50, CnvsIn.size(), 2, CNVHaps, CNVFrequencies);
                NewPhaser.FileNamesForCompetitor[0] = DatasetName_CNVs;
                NewPhaser.FileNamesForCompetitor[1] = DatasetName_Copies;
                NewPhaser.CompetitorRun = CheckWithCompetitor;
                // Mistakes and CompMistakes are read right after this call: entry 0 goes to
                // ResultMat and entry 1 goes to ResultMatChi.
                NewPhaser.phaseAdvanced();
                MyMistakes[whichDataset] = NewPhaser.Mistakes;
                // The list is declared outside the round loop, so it grows by one entry per
                // dataset across all rounds, 3500 entries in total.
                MyMistakesA.add(NewPhaser.Mistakes);
                if (CheckWithCompetitor == true){
                    CompetitorMistakes[whichDataset] = NewPhaser.CompMistakes;
                    CompetitorMistakesA.add(NewPhaser.CompMistakes);
                    // The difference is competitor minus own; for example, own 0.10 and competitor
                    // 0.25 give 0.15.
                    ResultMat.add(new ResultDatasetClassS(whichDataset, MyMistakes[whichDataset][0], CompetitorMistakes[whichDataset][0], CompetitorMistakes[whichDataset][0]-MyMistakes[whichDataset][0]));
                    ResultMatChi.add(new ResultDatasetClassS(whichDataset, MyMistakes[whichDataset][1], CompetitorMistakes[whichDataset][1], CompetitorMistakes[whichDataset][1]-MyMistakes[whichDataset][1]));
                }
            }
            // Two files are written per round, each sorted by outputTestResults before writing.
            outputTestResults("Subsets_Partial_SmallTest_" + version, ResultMat);
            outputTestResults("Subsets_Partial_SmallTest_Chi_" + version, ResultMatChi);
        }
    }

    public static void CNVGenoSolCreation(double[] CNVFrequencies, ArrayList<Genotype> CNVHaps, int whichDataset, int version) throws Exception{
        /*
            This function creates the descrete datasets for the chi-square testing
        */
        ArrayList<int[]> DatasetValues = new ArrayList<int[]>();
        ArrayList<int[]> DatasetCopies = new ArrayList<int[]>();

        // FreqSum holds running totals: frequencies {0.2, 0.5, 0.3} give {0.2, 0.7, 1.0}. The
        // array must be non-empty, and it must be no longer than CNVHaps, since drawn indices
        // index CNVHaps and CopNum.
        double[] FreqSum = new double[CNVFrequencies.length];
        FreqSum[0] = CNVFrequencies[0];
        for (int i = 1; i<CNVFrequencies.length; i++){
            FreqSum[i] = FreqSum[i-1] + CNVFrequencies[i];
        }
        int NumCopies = 2;
        int i = 0;
        int [] CopNum = GetCopiesNum(CNVHaps); //get if the target haplotype contains 1 or 2 copies
        // The loop ends only after 88 accepted pairs, and i advances only for kept pairs. It
        // therefore relies on some one-copy haplotype having a nonzero frequency.
        while (i < 88){
            int NumSelection1 = FreqSelection(FreqSum);
            int NumSelection2 = FreqSelection(FreqSum);
            // Only totals of 2 or 3 copies survive. With CopNum {1,2,2}, drawing indices 1 and 2
            // is rejected, while drawing 0 and 2 gives 3 copies.
            if ((CopNum[NumSelection1] == 2) && (CopNum[NumSelection2] == 2)){ // if both chromosomes have 2 copies, continue and reselect
                continue;
            }
            i++;
            Genotype G1 = CNVHaps.get(NumSelection1);
            Genotype G2 = CNVHaps.get(NumSelection2);
            int [] values1 = G1.getValues();
            int [] values2 = G2.getValues();
            // For each position this adds the allele counts carried by the two encoded haplotypes,
            // using the digit rules of TestingCNVStuff.
            int [] AllValues = TestingCNVStuff.cnvHaploToGeno(values1, values2);
            DatasetValues.add(AllValues);
            int HowManyCopies = CopNum[NumSelection1] + CopNum[NumSelection2];
            // Every position of an individual gets the same copy total, because GetCopiesNum reads
            // just one value per haplotype.
            int [] CopiesHaplo = new int[values1.length];
            for (int j = 0; j<CopiesHaplo.length; j++){
                CopiesHaplo[j] = HowManyCopies;
            }
            DatasetCopies.add(CopiesHaplo);
        }
        // These names must match the ones main builds to read the files back.
        String DatasetName_CNVs = "TestChiDataset_" + version + "_" + whichDataset;
        outputVector(DatasetName_CNVs, DatasetValues);
        String DatasetName_Copies = "TestChiDataset_" + version + "_" + whichDataset + "_Copies";
        outputVector(DatasetName_Copies, DatasetCopies);
    }

    public static int[] GetCopiesNum(ArrayList<Genotype> CNVHaps){
        /*
             Get an input with the target haplotypes, and return for each haplotype if it contains 1 or 2 copies,
             so i can use it to create instances for chi square testing
        */
        int[] OutNums = new int[CNVHaps.size()];
        // counter is incremented before use, so it runs 0, 1, 2 and so on in step with the list
        // order.
        int counter = -1;
        for ( Genotype g : CNVHaps ){
            counter++;
            int [] TheseValues = g.getValues();
            // Only the first value decides: a first entry above 1 counts as two copies and
            // anything else counts as one. An empty values array would throw here.
            if (TheseValues[0] > 1){
                OutNums[counter] = 2;
            }
            else {
                OutNums[counter] = 1;
            }
        }
        return OutNums;
    }

    /**
     * Returns the first index whose cumulative sum reaches a uniform random draw in [0,1). If the
     * last sum is below the draw because of rounding, the last index is returned.
     */
    public static int FreqSelection (double[] FreqSum){
        double ThisR = Math.random();
        int i = 0;
        // For example, with FreqSum {0.2, 0.7, 1.0} and a draw of 0.65, index 0 is passed because
        // 0.2 < 0.65, and index 1 stops the loop, so 1 is returned.
        while (i < FreqSum.length - 1 && FreqSum[i] < ThisR){
            i++;
        }
        return i;
    }

    public static void outputVector(String file, ArrayList<int[]> ThisVector) throws Exception{
        // FileWriter replaces any existing file of this name. Each row is written as Individual_j
        // followed by space-separated values and a trailing space, with j counting from 0.
        PrintWriter out = new PrintWriter(new FileWriter(file));
        for (int j =0; j<ThisVector.size(); j++ ){
            int[] CurrIndiv = ThisVector.get(j);
            out.print("Individual_" + (j) + " ");
            for (int k = 0; k<CurrIndiv.length; k++){
                out.print(CurrIndiv[k]);
                out.print(" ");
            }
            out.println();
        }
        out.close();
    }

    /**
     * Averages columns 0 and 1 over all rows; an empty array gives NaN in both, because 0.0/0 is
     * NaN for doubles.
     */
    public static double[] AverageCalculation(double[][] Mistakes){
        double[] CalcAverages = new double[2];
        double FirstTerm = 0.0;
        double SecondTerm = 0.0;
        for (int i = 0; i<Mistakes.length; i++){
            FirstTerm += Mistakes[i][0];
            SecondTerm += Mistakes[i][1];
        }
        CalcAverages[0] = FirstTerm/Mistakes.length;
        CalcAverages[1] = SecondTerm/Mistakes.length;
        return CalcAverages;
    }

    /**
     * An empty array gives NaN, because the double sum is divided by zero.
     */
    public static double AverageCalculation(double[] Mistakes){
        double FirstTerm = 0.0;
        for (int i = 0; i<Mistakes.length; i++){
            FirstTerm += Mistakes[i];
        }
        double CalcAverages = FirstTerm/Mistakes.length;
        return CalcAverages;
    }

    /**
     * This is the list form of the two-column mean; an empty list gives NaN in both entries.
     */
    public static double[] AverageCalculation(ArrayList<double[]> Mistakes){
        double[] CalcAverages = new double[2];
        double FirstTerm = 0.0;
        double SecondTerm = 0.0;
        for (int i = 0; i<Mistakes.size(); i++){
            FirstTerm += Mistakes.get(i)[0];
            SecondTerm += Mistakes.get(i)[1];
        }
        CalcAverages[0] = FirstTerm/Mistakes.size();
        CalcAverages[1] = SecondTerm/Mistakes.size();
        return CalcAverages;
    }

    public static void outputTestResults(String file, ArrayList<ResultDatasetClassS> MyResMatr) throws IOException{
        PrintWriter out = new PrintWriter(new FileWriter(file));
        // Sorts the caller's list in place by descending dataset number, as compareTo defines,
        // before the running mean is taken.
        Collections.sort(MyResMatr);
        double CumSum = 0.0;
        out.println("Dataset Number  My L1  Comp L1 Diff L1  MeanUntilNow");
        for (int i =0; i<MyResMatr.size(); i++){
            CumSum += MyResMatr.get(i).DifferenceSErr;
            // CurrMean is the mean of the first i+1 differences in sorted order; for example, 0.1
            // then 0.3 give means of 0.1 then 0.2.
            double CurrMean = CumSum/(i+1); //so as not to include 0
            out.print(MyResMatr.get(i).Dataset + "       " + MyResMatr.get(i).MySwitchRate + "   " + MyResMatr.get(i).CompSwitchRate + "   " + MyResMatr.get(i).DifferenceSErr +
                    "   " + CurrMean);
            out.println();
        }
        out.println("-----------------------------------");
        out.close();
    }
}
