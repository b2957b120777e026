/*
 * Compares a CNV phaser's switch rate with a competitor's on stochastic test datasets, and holds
 * the base-6 haplotype code used by the tests. For each dataset, main loads a phased-solutions
 * file, a genotype file and a copy-number file, calls TrimInput with 30 and runs the phaser. It
 * then pairs both switch rates into ResultDatasetClass records, which outputTestResults sorts and
 * writes with a running mean. Each haplotype stores one base-6 digit per position.
 * powseriesCalculation and decodeCNVHap convert between digit arrays and integer codes,
 * cnvHaploToGeno sums two digit arrays into per-position allele counts, and hapCNVHelper
 * enumerates the code pairs that fit given values and copy numbers.
 */
package edu.columbia.ee.gisl.dsmc;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

public class TestingCNVStuff {
    public static class ResultDatasetClass implements Comparable<ResultDatasetClass>{ /*a class that stores a per dataset result, specifically a comparison of one dataset's
        values between 2 approaches */
        int Dataset;
        double MySwitchRate;
        double CompSwitchRate;
        double DifferenceSErr;
        ResultDatasetClass (int TDataset, double MSR, double CSR, double DSR){
            this.Dataset = TDataset;
            this.MySwitchRate = MSR;
            this.CompSwitchRate = CSR;
            this.DifferenceSErr = DSR;
        }
        public int compareTo(ResultDatasetClass t){
            // Orders by descending DifferenceSErr, because the argument is compared against this;
            // differences 0.05 and -0.02 sort with 0.05 first.
            return Double.compare(t.DifferenceSErr, this.DifferenceSErr);
        }
    }

    public static void main(String[] args) throws Exception {
        int HowManyIndividuals = 30;
        int HowManyDatasets = 101;
        double[][] MyTransfMistakes = new double[HowManyDatasets][4];
        double[][] CompetitorMistakes = new double[HowManyDatasets][2];
        double[][] AllAlphaScores = new double[11][2];
        double[][] MyMistakes = new double[HowManyDatasets][2];
        double[] CompSwitchRate = new double[HowManyDatasets];
        double[] MineSwitchRate = new double[HowManyDatasets];
        double[] MineUnrelatedSwitchRate = new double [HowManyDatasets];
        boolean CheckWithCompetitor = true;

        int[] SNPNumTest = {30};
        for (int whichSNPNum = 0; whichSNPNum < SNPNumTest.length; whichSNPNum++) {
            ArrayList<ResultDatasetClass> ResultMat = new ArrayList<ResultDatasetClass>(); //use to store results and sort
            String ChromoAdd = "";
            // dwhichDataset runs from 1 to 100, while the files read are numbered whichDataset, 2
            // to 101. Results are stored at dwhichDataset, so slot 0 of the rate arrays is never
            // written.
            for (int dwhichDataset = 1; dwhichDataset < HowManyDatasets; dwhichDataset++) {
                int whichDataset = dwhichDataset + 1;
                System.out.println("This is dataset " + whichDataset);

                    int[][][] TheseSolutions = FileParser.loadPhasedHaplotypes("CNVStoch_" + ChromoAdd + SNPNumTest[whichSNPNum] + "_Dataset_Sols_" + whichDataset);
                    String DatasetFileName = "CNVStoch_" + ChromoAdd + SNPNumTest[whichSNPNum] + "_Dataset" + whichDataset;
                    String DatasetCopiesFileName = "CNVStoch_" + ChromoAdd + SNPNumTest[whichSNPNum] + "_Dataset_Copies_" + whichDataset;
                    ArrayList<CNV> CnvsIn = FileParser.loadRawCNVs(DatasetFileName, DatasetCopiesFileName);
                    CNVPhaser NewPhaser = new CNVPhaser(CnvsIn, 4, 50, CnvsIn.size(), 2);
                    NewPhaser.FileNamesForCompetitor[0] = DatasetFileName;
                    NewPhaser.FileNamesForCompetitor[1] = DatasetCopiesFileName;
                    // The phaser receives its reference solutions through this field rather than
                    // the constructor, and they are set before TrimInput and phaseAdvanced run.
                    NewPhaser.PhasedRealSolutions = TheseSolutions;
                    NewPhaser.CompetitorRun = CheckWithCompetitor;
                    NewPhaser.TrimInput(HowManyIndividuals);
                    NewPhaser.phaseAdvanced();
                    MineSwitchRate[dwhichDataset] = NewPhaser.MineProfile.getSwitchRate();
                    if (NewPhaser.CompetitorRun == true) {
                        CompSwitchRate[dwhichDataset] = NewPhaser.CompProfile.getSwitchRate();
                        // Here the difference is own minus competitor, the reverse of the small
                        // test. With the descending sort, the datasets where the own switch rate
                        // most exceeds the competitor's come first.
                        ResultMat.add(new ResultDatasetClass(whichDataset, MineSwitchRate[dwhichDataset], CompSwitchRate[dwhichDataset], MineSwitchRate[dwhichDataset] - CompSwitchRate[dwhichDataset]));
                    }
            }
            double[] MyResult = AverageCalculation(MyTransfMistakes);
            double MineSwitchRateMean = AverageCalculation(MineSwitchRate);
            // One result file is written per entry of SNPNumTest, named after that SNP count.
            outputTestResults("CNVStoch_" + ChromoAdd + SNPNumTest[whichSNPNum] + "_Results", ResultMat);
        }//whichSNPNums
    }

    // Recursively enumerates the haplotype pairs (base-6 codes) that fit the given CNV values and copy numbers
    private static int hapCNVHelper(int[][] haps, int index, int pos, int[] Copies, int[] values) {
        // pos walks the positions left to right, and reaching values.length completes one pair in
        // row index. That row is returned so the caller knows the last row filled. Rows from the
        // starting index on must already hold their prefix codes, zero when starting fresh. haps
        // needs 2^k rows, where k counts the positions that branch: copy number 2 with value 1, or
        // copy number 3 with value 1 or 2.
        if (pos != values.length) { //return index, in a recursive manner
            // With two copies, digit 1 is one allele on one chromosome. Value 1 therefore has two
            // placements, value 2 puts digit 1 on both chromosomes, and value 0 writes nothing.
            if (Copies[pos] == 2) {
                if (values[pos] == 1) { //not default
                    // The prefix is saved so that the second placement can start a fresh row from
                    // it after the first branch has filled rows of its own.
                    int h0 = haps[index][0];
                    int h1 = haps[index][1];
                    // The compound assignment narrows the double back to int. For example, Copies
                    // {2,2} and values {1,1}, starting with row 0 at (0,0), yield rows (0,7),
                    // (6,1), (1,6) and (7,0) and return 3.
                    haps[index][1] += 1.0 * Math.pow(6.0, pos);
                    index = hapCNVHelper(haps,index, pos + 1, Copies, values);

                    // Moves to the next unused row; the earlier rows keep the finished pairs of
                    // the first branch.
                    index++;
                    haps[index][0] = h0 + (int) (1.0 * Math.pow(6.0, pos));
                    haps[index][1] = h1;
                    index = hapCNVHelper(haps,index, pos + 1, Copies, values);
                } else if (values[pos] == 2) { //not default
                    haps[index][0] += (int) (1.0 * Math.pow(6.0, pos));
                    haps[index][1] += (int) (1.0 * Math.pow(6.0, pos));
                    index = hapCNVHelper(haps,index, pos + 1, Copies, values);
                } else {
                    index = hapCNVHelper(haps,index, pos + 1, Copies, values);
                }
            } else if (Copies[pos] == 3) {
                if (values[pos] == 1) { //not default
                    int h0 = haps[index][0];
                    int h1 = haps[index][1];
                    haps[index][0] += 1.0 * Math.pow(6.0, pos);
                    haps[index][1] += 2.0 * Math.pow(6.0, pos);
                    index = hapCNVHelper(haps,index, pos + 1, Copies, values);

                    index++;
                    haps[index][0] = h0;
                    haps[index][1] = h1 + (int) (3.0 * Math.pow(6.0, pos));
                    index = hapCNVHelper(haps,index, pos + 1, Copies, values);
                } else if (values[pos] == 2) { //not default
                    int h0 = haps[index][0];
                    int h1 = haps[index][1];
                    haps[index][0] += (int) (1.0 * Math.pow(6.0, pos));
                    haps[index][1] += (int)(3.0 * Math.pow(6.0, pos));
                    index = hapCNVHelper(haps,index, pos + 1, Copies, values);

                    index++;
                    haps[index][0] = h0;
                    haps[index][1] = h1 + (int) (4.0 * Math.pow(6.0, pos));
                    index = hapCNVHelper(haps,index, pos + 1, Copies, values);
                } else if (values[pos] == 0) {
                    haps[index][1] += (int) (2.0 * Math.pow(6.0, pos));
                    index = hapCNVHelper(haps,index, pos + 1, Copies, values);
                } else {
                    haps[index][0] += (int) (1.0 * Math.pow(6.0, pos));
                    haps[index][1] += (int) (4.0 * Math.pow(6.0, pos));
                    index = hapCNVHelper(haps,index, pos + 1, Copies, values);
                }
            } else if (Copies[pos] == 1) {
                // With copy number 1, the one allele values[pos] and no copy (5) are written; a copy
                // number other than 1, 2 or 3 adds nothing and also stops the recursion, leaving
                // later digits at 0.
                haps[index][0] += (int) (values[pos] * Math.pow(6.0, pos));
                haps[index][1] += (int) (5.0 * Math.pow(6.0, pos));
                index = hapCNVHelper(haps,index, pos + 1, Copies, values);
            }
        }
        return index;
    }


    public static int powseriesCalculation(int[] coeffs, int base) { //uses the formula sum(i*base^position(i)) to transform a haplotype in a CNV format to an index
        // For example, coeffs {1,3} in base 6 give 1 + 3*6 = 19. The += narrows each sum to int,
        // so base-6 codes stay exact for arrays of up to 11 digits between 0 and 5.
        int pSeriesSum = 0;
        for (int i = 0; i < coeffs.length; i++) {
            pSeriesSum += (coeffs[i] * Math.pow(base, i));
        }
        return pSeriesSum;
    }

    public static int[] decodeCNVHap(int code, int length) {
        //Turns a haplotype index into its haplotype form
        int[] hap = new int[length];
        // Digits are taken from the highest position down. For code 19 and length 2, 6 fits 3
        // times with 1 left over, so the result is {1,3}. A code of 6^length or more puts a digit
        // above 5 in the top slot.
        for(int i = length-1; i >= 0; i--) {
            int v = (int) Math.pow(6.0, i);
            if(code >= v) {
                hap[i] = code / v;
                code -= hap[i] * v;
            }
        }
        return hap;
    }

    /**
     * Both codes are decoded to the same length, so the two digit arrays line up position by
     * position before summing.
     */
    public static int[] cnvHaploToGenoNum(int hap1, int hap2, int length) {
        int[] Haps1 = decodeCNVHap(hap1, length);
        int[] Haps2 = decodeCNVHap(hap2, length);
        int[] CNVGenotype = cnvHaploToGeno(Haps1, Haps2);
        return CNVGenotype;
    }

    public static int[] cnvHaploToGeno(int[] hap1, int[] hap2) { // get 2 haplotypes encoded in the encoding specific for CNV and output the genotype of the individual
        int[] summedGeno = new int[hap1.length];
        // Digits 1 and 3 add one and 4 adds two, while any other digit (0, 2 or 5) adds none. hap2
        // must be at least as long as hap1. For example, {1,4} with {3,0} gives {2,2}.
        for(int i=0; i<hap1.length; i++) {
            switch(hap1[i]) {
                case 1:
                    summedGeno[i]++;
                    break; // A0
                case 3:
                    summedGeno[i]++;
                    break; // 0A
                case 4:
                    summedGeno[i] += 2;
                    break; // AA
            }
            switch(hap2[i]) {
                case 1:
                    summedGeno[i]++;
                    break; // A0
                case 3:
                    summedGeno[i]++;
                    break; // 0A
                case 4:
                    summedGeno[i] += 2;
                    break; // AA
            }
        }
        return summedGeno;
    }

    public static double[] AverageCalculation(double[][] Mistakes) {
        //if you say double m[][] = {{0,1},{1,2},{2,3}} it will calculate the averages (1, 2)
        double[] CalcAverages = new double[Mistakes[0].length];
        double FirstTerm = 0.0;
        double SecondTerm = 0.0;
        // The column count comes from the first row, so an empty outer array throws, and so does a
        // later row shorter than the first.
        for (int i = 0; i < Mistakes.length; i++) {
            for (int j = 0; j < Mistakes[0].length; j++) {
                CalcAverages[j] += Mistakes[i][j];
            }
        }
        for (int j = 0; j < Mistakes[0].length; j++) {
            CalcAverages[j] /= Mistakes.length;
        }
        return CalcAverages;
    }

    /**
     * An empty array gives NaN, because the double sum is divided by zero.
     */
    public static double AverageCalculation(double[] Mistakes) {
        double FirstTerm = 0.0;
        for (int i = 0; i < Mistakes.length; i++) {
            FirstTerm += Mistakes[i];
        }
        double CalcAverages = FirstTerm / Mistakes.length;
        return CalcAverages;
    }

    /**
     * Averages DifferenceSErr over all records; an empty list gives NaN.
     */
    public static double AverageCalculation(ArrayList<ResultDatasetClass> Res) {
        double FirstTerm = 0.0;
        for (int i = 0; i < Res.size(); i++) {
            FirstTerm += Res.get(i).DifferenceSErr;
        }
        double CalcAverages = FirstTerm / Res.size();
        return CalcAverages;
    }

    /**
     * Returns the mean own rate at index 0 and the mean competitor rate at index 1; an empty list
     * gives NaN in both.
     */
    public static double[] AverageCalculation(ArrayList<ResultDatasetClass> Res, int fl) {
        double FirstTerm = 0.0;
        double SecondTerm = 0.0;
        double[] RetRes = new double[2];
        for (int i = 0; i < Res.size(); i++) {
            FirstTerm += Res.get(i).MySwitchRate;
            SecondTerm += Res.get(i).CompSwitchRate;
        }
        double CalcAveragesMine = FirstTerm / Res.size();
        double CalcAveragesSecond = SecondTerm / Res.size();
        RetRes[0] = CalcAveragesMine;
        RetRes[1] = CalcAveragesSecond;
        return RetRes;
    }

    public static void outputResults(String file, double[] ResultCNV, double[] ResultPoly) throws IOException {
        PrintWriter out = new PrintWriter(new FileWriter(file));
        // n comes from ResultCNV, so ResultPoly must be at least as long; the averages below are
        // taken over each whole array, and the file is overwritten.
        int n = ResultCNV.length;
        out.println("The results per dataset for the CNV phasing are first and then the results for the polyhap");
        for (int i = 0; i < n; i++) {
            out.print(ResultCNV[i]);
            out.print(" ");
        }
        out.println("-----------------------------------");
        for (int i = 0; i < n; i++) {
            out.print(ResultPoly[i]);
            out.print(" ");
        }
        double MySwitchAverage = AverageCalculation(ResultCNV);
        double PolySwitchAverage = AverageCalculation(ResultPoly);
        out.print("Mine Average was " + MySwitchAverage + "and the polyhaps average was " + PolySwitchAverage);
        out.close();
    }

    public static void outputTestResults(String file, ArrayList<ResultDatasetClass> MyResMatr) throws IOException {
        PrintWriter out = new PrintWriter(new FileWriter(file));
        // Sorts the caller's list in place with the highest difference first, so MeanUntilNow on
        // row k is the mean of the k largest differences. For example, 0.3 then 0.1 give means of
        // 0.3 then 0.2.
        Collections.sort(MyResMatr);
        double CumSum = 0.0;
        out.println("Dataset Number  My Switch Rate  Comp Switch Rate Diff Switch Rate  MeanUntilNow");
        for (int i = 0; i < MyResMatr.size(); i++) {
            CumSum += MyResMatr.get(i).DifferenceSErr;
            double CurrMean = CumSum / (i + 1); //so as not to include 0
            out.print(MyResMatr.get(i).Dataset + "       " + MyResMatr.get(i).MySwitchRate + "   " + MyResMatr.get(i).CompSwitchRate + "   " + MyResMatr.get(i).DifferenceSErr +
                    "   " + CurrMean);
            out.println();
        }
        out.println("-----------------------------------");
        out.close();
    }
}
