/*
 * Runs a batch experiment: for each version number it builds 99 synthetic copy-number datasets by
 * sampling haplotype pairs by frequency, writes them as value and copy-count files, reloads them,
 * phases each with CNVPhaser and ranks the datasets by how far the competitor's first error
 * measure exceeds this method's. CNVGenoSolCreation has to run before loading, because it writes
 * the files under the same names main then reads. outputTestResults writes a table that
 * UploadingPreviousResultsPartial parses back, and TakingDatasets and PositiveUpload build on that
 * reader.
 */
package edu.columbia.ee.gisl.dsmc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class VersionCreation {
	/**
	 * One dataset's result row; DifferenceSErr is the competitor's value minus this method's, so a
	 * positive value means the competitor's figure was higher.
	 */
	public static class ResultDatasetClassS implements Comparable<ResultDatasetClassS> {
        int		Dataset;
        double	MySwitchRate;
        double	CompSwitchRate;
        double  DifferenceSErr;
        
        
        ResultDatasetClassS(int TDataset,double MSR,double CSR, double DSR){
        	Dataset				= TDataset;
            MySwitchRate		= MSR;
            CompSwitchRate		= CSR;
            DifferenceSErr		= DSR;
            
    	      
        }
        
        /**
         * The arguments are swapped, so sorting gives descending order by difference, e.g. 0.4,
         * 0.1, -0.2.
         */
        public int compareTo(ResultDatasetClassS t) {
    		return Double.compare(t.DifferenceSErr,DifferenceSErr);
    	}
	}
	
	public static void main(String[] args) throws Exception {
		
		// Covers versions 25 to 35, eleven runs, each writing its own files and results table.
		for (int version = 25; version < 36; version++){
			// Randomizing a bit more
			
			for (int i = 0; i< 2*version +23; i++){
				// Draws and discards 2*version+23 values from the shared generator before
				// sampling, e.g. 73 draws for version 25.
				Math.random();
			}
	        
			int HowManyDatasets = 100;
			double [][] CompetitorMistakes		= new double[HowManyDatasets][2];
	 		double [][] AllAlphaScores 			= new double[11][2];
			double [][] MyMistakes				= new double[HowManyDatasets][2];
			double [][] MyTransfMistakes 		= new double[HowManyDatasets][4];
			boolean CheckWithCompetitor			= true;
			
			ArrayList<VersionCreation.ResultDatasetClassS> ResultMat	= new ArrayList<VersionCreation.ResultDatasetClassS>();
			
			// Starts at 1, so row 0 of the mistake tables stays zero and is left out of the
			// averages below.
			for (int whichDataset = 1;whichDataset< HowManyDatasets;whichDataset++){
				ArrayList<Genotype> CNVHaps				= FileParser.loadRawGenotypes("CNVSmallTestDataset"+whichDataset+"_Haplotypes");
				double[] CNVFrequencies					= FileParser.loadFrequencies("CNVSmallTestDataset"+whichDataset+"_Frequncies");
				
				// Writes the two files that are loaded just below, so the names built here must
				// match those in CNVGenoSolCreation.
				CNVGenoSolCreation(CNVFrequencies, CNVHaps, whichDataset, version);
	
				// Ok so I have two types of files: The one presents the CNVs: x1, x2 (alleles) n. Then there is a copy number file
				// that contains for each position the respective number of copies
				String DatasetName_CNVs		=	"TestChiDataset_"+version+"_"+whichDataset; 
				String DatasetName_Copies	= 	"TestChiDataset_"+version+"_"+whichDataset+"_Copies";
				ArrayList<CNV> CnvsIn 		= 	FileParser.loadRawCNVs(DatasetName_CNVs,DatasetName_Copies);
				
				// Calling our initial algorithm
				CNVPhaser NewPhaser = new CNVPhaser(CnvsIn, 4, 50,CnvsIn.size(),2, CNVHaps, CNVFrequencies);
				NewPhaser.FileNamesForCompetitor[0]	= DatasetName_CNVs;
				NewPhaser.FileNamesForCompetitor[1]	= DatasetName_Copies;
				NewPhaser.CompetitorRun				= CheckWithCompetitor;
				
				NewPhaser.phaseAdvanced();
	
				// Uploading Results
				MyMistakes[whichDataset]		= NewPhaser.Mistakes;	
				if (CheckWithCompetitor){
					 CompetitorMistakes[whichDataset]= NewPhaser.CompMistakes;
					 // The row stores column 0 of both mistake arrays and their difference,
					 // competitor minus this method.
					 ResultMat.add(new ResultDatasetClassS(whichDataset, MyMistakes[whichDataset][0],CompetitorMistakes[whichDataset][0],CompetitorMistakes[whichDataset][0]-MyMistakes[whichDataset][0]));
				}
				
			}
	
			String StrName = "Subsets_Partial_SmallTest_"+version;
			outputTestResults(StrName, ResultMat);
				
			int stop = 1;
			// This below is only for one set
			double[] MyAverage = AverageCalculation(Arrays.copyOfRange(MyMistakes, 1, HowManyDatasets));
			double[] CompAverage = AverageCalculation(Arrays.copyOfRange(CompetitorMistakes, 1, HowManyDatasets));
			System.out.println("My method had an average L1="+MyAverage[0]+" and chi square ="+MyAverage[1]);
			System.out.println("polyHap had an average L1="+CompAverage[0]+" and chi square ="+CompAverage[1]);
		}
	}
	
	
	public static void CNVGenoSolCreation(double[] CNVFrequencies, ArrayList<Genotype> CNVHaps,int whichDataset,int version) throws Exception {

		ArrayList<int[]> DatasetValues		= new ArrayList<int[]>();
		ArrayList<int[]> DatasetCopies		= new ArrayList<int[]>();
		
		double[] FreqSum		= new double[CNVFrequencies.length];
		FreqSum[0]				= CNVFrequencies[0];
		// Running sums for FreqSelection; frequencies 0.2, 0.5, 0.3 give 0.2, 0.7, 1.0.
		for (int j = 1; j< CNVFrequencies.length ;j++){
			FreqSum[j]			= FreqSum[j-1]+CNVFrequencies[j];
		}
		// Choosing how many copies
		int NumCopies	=2;
		
		int[] CopNum			= GetCopiesNum(CNVHaps);
		// A rejected pair decrements j and retries, so exactly 88 individuals are written; at
		// least one haplotype must have a copy number other than 2 for the loop to end.
		for (int j = 0; j< 88 ;j++){
			int NumSelection1		= FreqSelection(FreqSum);
			int NumSelection2		= FreqSelection(FreqSum);
		
			// I ONLY WANT CNVS!!
			if (CopNum[NumSelection1]==2 && CopNum[NumSelection2]==2){
				j--;
				continue;
			}
			Genotype G1				= CNVHaps.get(NumSelection1);
			Genotype G2				= CNVHaps.get(NumSelection2);
			int[] values1			= G1.getValues();
			int[] values2			= G2.getValues();
			
	
			int[] AllValues			= TestingCNVStuff.cnvHaploToGeno(values1, values2);
			
			DatasetValues.add(AllValues);
			// The total copy number is the sum of both haplotypes' counts and is written unchanged
			// at every position.
			int HowManyCopies 	= CopNum[NumSelection1]+CopNum[NumSelection2];
			int[] CopiesHaplo	= new int[values1.length];
			for (int k = 0;k<CopiesHaplo.length;k++){
				CopiesHaplo[k]	= HowManyCopies;
			}
			DatasetCopies.add(CopiesHaplo);
		}
		
		String DatasetName_CNVs		=	"TestChiDataset_"+version+"_"+whichDataset;
		outputVector(DatasetName_CNVs, DatasetValues);

		String DatasetName_Copies	= 	"TestChiDataset_"+version+"_"+whichDataset+"_Copies";
		outputVector(DatasetName_Copies, DatasetCopies);
		
	}
	public static int[] GetCopiesNum(ArrayList<Genotype> CNVHaps){
		int[] OutNums	= new int[CNVHaps.size()];
		int counter		= -1;
		for (Genotype g : CNVHaps){
			counter++;
			int[] TheseValues				= g.getValues();
			// Only the first value decides: a first value of 3 gives 2 copies, while 0 or 1 gives
			// 1 copy.
			if (TheseValues[0]>1){
				OutNums[counter]	= 2;
			}
			else{
				OutNums[counter]	= 1;
			}
		}
		return OutNums;
	}
	
	
	public static int FreqSelection(double[] FreqSum){
		
		double ThisR		= Math.random();
		int i				= 0;
		// Returns the first index whose running sum is at least the draw; with sums 0.2, 0.7, 1.0
		// a draw of 0.45 gives index 1. The last sum must reach the draw for the loop to stop
		// inside the array.
		while (FreqSum[i]< ThisR){
			i++;
		}
		return i;
	}
	
	public static void outputVector(String file, ArrayList<int[]> ThisVector) throws Exception {
		PrintWriter out = new PrintWriter(new FileWriter(file));
		for (int j = 0; j< ThisVector.size();j++){
			int [] CurrIndiv	= ThisVector.get(j);
			// Each line is the label Individual_j followed by the values, each value followed by a
			// space.
			out.print("Individual_"+j+" ");
			for (int k = 0; k< CurrIndiv.length;k++){
				out.print(CurrIndiv[k]);
				out.print(" ");
			}
			out.println();
		}
		out.close();
	}

	public static double[] AverageCalculation(double [][] Mistakes){
		double [] CalcAverages	= new double[2];
		double FirstTerm		= 0;
		double SecondTerm		= 0;
		for (int i = 0; i< Mistakes.length;i++){
			FirstTerm			= FirstTerm+Mistakes[i][0];
			SecondTerm			= SecondTerm+Mistakes[i][1];
		}
		// Empty input gives NaN, because double division 0/0 is not an error.
		CalcAverages[0]			= FirstTerm/Mistakes.length;
		CalcAverages[1]			= SecondTerm/Mistakes.length;
		return CalcAverages;
	}
	
	public static double AverageCalculation(double [] Mistakes){
		double FirstTerm		= 0;
		for (int i = 0; i< Mistakes.length;i++){
			FirstTerm			= FirstTerm+Mistakes[i];
		}
		double CalcAverages			= FirstTerm/Mistakes.length;
		return CalcAverages;
	}

	public static double[] AverageCalculation(ArrayList<double[]> Mistakes){
		double [] CalcAverages	= new double[2];
		double FirstTerm		= 0;
		double SecondTerm		= 0;
		for (int i = 0; i< Mistakes.size();i++){
			FirstTerm			= FirstTerm+Mistakes.get(i)[0];
			SecondTerm			= SecondTerm+Mistakes.get(i)[1];
		}
		CalcAverages[0]			= FirstTerm/Mistakes.size();
		CalcAverages[1]			= SecondTerm/Mistakes.size();
		return CalcAverages;
	}
	
	
	public static void outputTestResults(String file, ArrayList<VersionCreation.ResultDatasetClassS> MyResMatr) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(file));
		
		Collections.sort(MyResMatr);
		double CumSum =0;
		
		// Heading
		out.println("Dataset Number  My L1  Comp L1 Diff L1  MeanUntilNow");
		for (int i = 0; i< MyResMatr.size();i++){
			CumSum =CumSum +MyResMatr.get(i).DifferenceSErr;
			// Mean of the differences over the rows so far in sorted order; differences 0.3 then
			// 0.1 give 0.3 then 0.2.
			double CurrMean = CumSum /(i+1);
			out.print(MyResMatr.get(i).Dataset+"       "+MyResMatr.get(i).MySwitchRate+"   "+MyResMatr.get(i).CompSwitchRate+"   "+MyResMatr.get(i).DifferenceSErr+"   "+CurrMean);
			
			out.println();
		}
		out.println("-----------------------------------");
		out.close();
	}
	
	public static ArrayList<ResultDatasetClassS> UploadingPreviousResultsPartial(String filename) throws Exception {
		double MinCumSum 	= 0.0001;
		BufferedReader in = new BufferedReader(new FileReader(filename));
		// Skip the heading line
		in.readLine();
		String line = in.readLine();
		int n=5;
		String[] ids;
		ArrayList<ResultDatasetClassS> ResultMat	=	new ArrayList<ResultDatasetClassS>();
		
		// Lines are in the format written by outputTestResults, ending with a dashed line
		boolean GoneNegative	= false;
		int HowManyDatasets		= 0;
		double FinalDifference	= 0;
		// Reading ends at the dashed line written by outputTestResults, whose second character is
		// '-'.
		while (line.charAt(1)!='-'){
			HowManyDatasets++;
			ids 				= line.split(" ");
			System.out.println(line);
			// Splitting on single spaces keeps empty tokens between the padding spaces: seven
			// spaces after the dataset number put the first value at index 7, and each three-space
			// gap adds three, giving 10, 13 and 16.
			ResultMat.add(new ResultDatasetClassS(Integer.parseInt(ids[0]), Double.parseDouble(ids[7]),Double.parseDouble(ids[10]),Double.parseDouble(ids[13])));
			FinalDifference	= Double.parseDouble(ids[16]);
			line 	= in.readLine();
		}
		in.close();
		System.out.println("I have a total of "+HowManyDatasets+" datasets");
		return ResultMat;
	}
	
	public static ArrayList<Integer> TakingDatasets(String InString) throws Exception {
		// Dataset numbers come back in file order, which is descending by difference when the file
		// was written by outputTestResults.
		ArrayList<ResultDatasetClassS> ResultMat	=	UploadingPreviousResultsPartial(InString);
		ArrayList<Integer> DatasetList	= new ArrayList<Integer>();
		for (ResultDatasetClassS Current:ResultMat){
			DatasetList.add(Current.Dataset);
		}
		return DatasetList;
	}
	
	public static void PositiveUpload(int version,ArrayList<ResultDatasetClassS> Final_50,ArrayList<ResultDatasetClassS> Final_30) throws Exception{
		int HowManyIndividuals = 50;
		String StrName = "ALL_Partial_SmallTest_"+version+"_"+HowManyIndividuals;
		ArrayList<ResultDatasetClassS> Part_2_50	= UploadingPreviousResultsPartial(StrName);

		HowManyIndividuals = 30;
		StrName = "ALL_Partial_SmallTest_"+version+"_"+HowManyIndividuals;
		ArrayList<ResultDatasetClassS> Part_2_30	= UploadingPreviousResultsPartial(StrName);

		// Both lists are sorted descending and then paired by rank, not by dataset number.
		Collections.sort(Part_2_30);
		Collections.sort(Part_2_50);
		// The bound comes from the 50-individual list, so the 30-individual list must be at least
		// as long; a pair is kept only if both differences are positive.
		for (int HowMany=0;HowMany<Part_2_50.size();HowMany++){
			
			if (Part_2_30.get(HowMany).DifferenceSErr>0 && Part_2_50.get(HowMany).DifferenceSErr>0){
				Final_50.add(Part_2_50.get(HowMany));
				Final_30.add(Part_2_30.get(HowMany));
			}
		}
	}
}
