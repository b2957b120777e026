package edu.columbia.ee.gisl.dsmc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calls polyHap from Java: writes its input files, runs it with the
 * parameters in log.txt and reads back its phased output.
 * Be careful with spaces in the arguments.
 */
public class TryingToRunOtherProgrammsFromJava {
    
    /**
     * When true, only the first HowManyIndUse individuals are written for polyHap.
     */
    public static boolean ProvidedIndividuals = false;
    public static int HowManyIndUse;
    
    public static void main(String[] args) throws Exception {
        
        int[] FirstSNPDecoding = WriteToPolyHapFormat("CNVSmallTestDataset1","CNVSmallTestDataset_Copies_1"); //Data file  and Number of Copies File
        
        
        try {
            // The jar and log.txt are resolved against the working directory.
            Process p = new ProcessBuilder("java", "-jar", "polyHap2.jar", "--paramFile", "log.txt").redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
                System.out.println(line); // echo the program's output and error output
            }
            
        } catch (IOException ex) {
            Logger.getLogger(TryingToRunOtherProgrammsFromJava.class.getName()).log(Level.SEVERE, null, ex);
        }
       
        ReadPolyHapSolutions(FirstSNPDecoding);
        
        
    } 
    
    
    /**
     * Maps one polyHap output character back to an allele code, given which base was written first
     * for that SNP. When B came first, A/B and X/Z swap. An unknown character or a firstChar other
     * than 0 or 1 gives -1.
     */
    public static int PolyHapOutDecode(char c, int firstChar) {
				switch (firstChar) {
					case(0): // first base A
						switch (c) {
						case 'A':
							return 0;
						case 'B':
							return 1;
						case 'X':
							return 2;
						case 'Y':
							return 3;
						case 'Z':
							return 4;
						case '_':
							return 5;
						}
						break;
					case(1): // first base B
						switch (c) {
						case 'A':
							return 1;
						case 'B':
							return 0;
						case 'X':
							return 4;
						case 'Y':
							return 3;
						case 'Z':
							return 2;
						case '_':
							return 5;
						}
						break;
				}
				return -1;
	}
    
    
    
     public static int[] WriteToPolyHapFormat(String filename, String filenameCopies) throws Exception {

 // This directory is only used to print where relative paths resolve.
 File directory = new File ("MyTestingFindingDir"); 
         try {
             System.out.println(  "Current directory's canonical path: " +  directory.getCanonicalPath());
             System.out.println(  "Current directory's absolute  path: " +  directory.getAbsolutePath());
         }catch(Exception e) {
           System.out.println("Exceptione is ="+e.getMessage());
         }

         int m = 0; // # of individuals
        
        
        //reading major allele count.
        BufferedReader in = new BufferedReader(new FileReader(filename));
        // A first pass counts lines so the arrays can be sized before parsing.
        for(String line = in.readLine(); line != null; line = in.readLine()) { //Just a way to read all the data file
            ++m;
        }
        in.close();
        
        
        
        BufferedReader in1 = new BufferedReader(new FileReader(filename));
        String line = in1.readLine();

        
        // The first token of each line is an identifier, so n tokens leave n - 1 values per
        // individual.
        int n = line.split(" |\t").length; // # of snps : I am not sure if this is correct the number
        int[][] CNVData = new int[m][n-1];
        int j = 0;
        for(; line != null; line = in1.readLine(), ++j) { //Just a way to read all the data file
            String[] tokens = line.split(" |\t");
            
            for(int i = 1; i < tokens.length; ++i) {
                
                CNVData[j][i-1] = Integer.parseInt(tokens[i]);
            }
            
        }
        in1.close();
        
        
        //reading number of copies.
       BufferedReader  incopies = new BufferedReader(new FileReader(filenameCopies));
        String copies_line = incopies.readLine();

        
        int copies_n = copies_line.split(" |\t").length; // # of snps : I am not sure if this is correct the number
        // One column wider than the values read, so the last column stays 0. HowManySnps is n - 1,
        // so it is never written.
        int[][] CNVCopies = new int[m][n];
        int k = 0;
        for(; copies_line != null; copies_line = incopies.readLine(), ++k) { //Just a way to read all the data file
            String[] tokens = copies_line.split(" |\t");
            for(int i = 1; i < tokens.length; ++i) {
                
                CNVCopies[k][i-1] = Integer.parseInt(tokens[i]);
               

            }
            
        }
        
        incopies.close();
         PrintWriter out = new PrintWriter(new FileWriter("genotypeInfo2.txt")); //Creates file for PolyHap
        
        int HowManySnps = CNVCopies[0].length-1;
        int HowManyIndivs = CNVCopies.length; //m
        
        if (ProvidedIndividuals == true) {
        HowManyIndivs = HowManyIndUse;
        }
        
        // Dummy positions run 1000, 1020, 1040, ... one per SNP.
        int whatPos; // dummy SNP positions for PolyHap
        int DummyStartingPos = 1000;
        int whataddPos = 20;
        
       
        //now making the PolyHap file
        int dSNPNum, CopyNum, MajorCopies, MinorCopies;
        
        
        int[] DecodingList = new int[HowManySnps];
        for (int i=0; i<HowManySnps; i++ ) {
            whatPos = DummyStartingPos+i*whataddPos;
            dSNPNum = i + 1;
            out.print("SNP"+dSNPNum+" "+whatPos+" ");
            
            for (int l=0; l<HowManyIndivs; l++) {
                CopyNum = CNVCopies[l][i];
                MajorCopies = CNVData[l][i];
                MinorCopies = CopyNum-MajorCopies;
                // Minor copies are written as '0' before major copies as '1'; e.g. CopyNum 3 with
                // MajorCopies 1 gives "001". A single copy gets a trailing '_'.
                for (int dd=0; dd<MinorCopies; dd+=1) {
                    out.print(0);
                }
                for (int dd=0; dd<MajorCopies; dd+=1) {
                    out.print(1);
                }
                if (CopyNum == 1) {
                    out.print("_");
                }
                out.print(" ");
                
                // DecodingList[i] is 0 when the first individual's genotype starts with a '0' at
                // this SNP, else 1. PolyHapOutDecode uses it to undo the labelling.
                if (l==0) {
                    // the first individual decides which base is written first
                    if (MinorCopies>0) {
                        DecodingList[i] = 0;
                    }
                    else {
                        DecodingList[i] = 1;
                    }
                }
                
            }
            out.println();
        }
        out.close();
        

        PrintWriter outS = new PrintWriter(new FileWriter("sampleID2.txt"));
        // Sample ids are 1-based, matching the index read back from the solutions.
        for (int l=1; l<HowManyIndivs+1; l++) {
            outS.println(l);
        }
        outS.close();
        
        System.out.println("" + m + " Individuals with " + n + " snps each.");
        
              
       return DecodingList;   
     }
     
     
        /**
         * Skips the first line, then reads m and n. For each of m individuals it reads a line
         * whose third token is the 1-based sample index, followed by two haplotype lines with one
         * character per SNP.
         */
        public static int[][][] ReadPolyHapSolutions(int[] FirstSNPDecoding) throws Exception {

        //Reading the PolyHap output file.
        
        
        String filename = "phased2.txt_1";
        BufferedReader in = new BufferedReader(new FileReader(filename));
        String line = in.readLine(); 
        line = in.readLine(); //m <- that's what we get from PolyHap
        int m = Integer.parseInt(line);
        line = in.readLine(); //n <- that's what we get from PolyHap
        int n = Integer.parseInt(line);; 
        int[][][] data = new int[m][2][n];
        int HowMany = 0;
        // Lines after the first m individuals are read and discarded until end of file.
        while (!(line == null)) {
            if (HowMany<m) {
               HowMany++;
               line = in.readLine();
               String[] tokens = line.split(" |\t"); 
               int index = Integer.parseInt(tokens[2]);
               index--; //in java arrays start from 0 not from 1
               System.out.println(index); 
               
               String newline = in.readLine(); 
               char c;
               int j = -1;
               for(char cc : newline.toCharArray()) {
                    j++;
                    c = cc;
                    // Character position j is the SNP index, so each haplotype line may be no
                    // longer than FirstSNPDecoding.
                    data[index][0][j] = PolyHapOutDecode(c, FirstSNPDecoding[j]);

               }              
               j = -1;

               newline = in.readLine();
               for(char cc : newline.toCharArray()) {
                    j++;
                    c = cc;
                    data[index][1][j] = PolyHapOutDecode(c, FirstSNPDecoding[j]);

               }
                        
            } else {
               line = in.readLine();
            }
            
        }
        
        in.close();
        
        return data;
        
    }
    
}
