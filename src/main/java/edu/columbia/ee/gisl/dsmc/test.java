/*
 * Phases chromosome 22 trio data once and writes the results, then repeats phasing to produce
 * numbered output sets. Each run loads genotypes and family sizes with FileParser, groups them
 * into trios, and builds a TrioPhaser2 with 300 streams, block size 8, two passes and Dirichlet
 * scoring. Each run calls phaseAdvanced before outputResults.
 */
package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.scoring.DirichletScoring;

import java.util.ArrayList;

public class test {
    
    public static void main(String[] args) throws Exception {
	    int[] numOfMemPerFam = FileParser.loadFamSizes("FamilySizes1.txt");
	    ArrayList<Genotype> gens1 = FileParser.loadRawGenotypes("Chr22SingleSNPs.txt");
	    ArrayList<Trio> Families1 = FileParser.convertToTrios(gens1, numOfMemPerFam);
		int numStreams = 300, xStreams = 300, maxBlockSize = 8, numPasses = 2;
		double extendThreshold = 0.0;
		TrioPhaser2 phaser = new TrioPhaser2(Families1, numStreams, xStreams, new DirichletScoring(), maxBlockSize, 
                true, numPasses, extendThreshold);
		// whichRun is set before phasing: 10000 here, and the run number k inside the loop.
		phaser.whichRun = 10000;
		phaser.phaseAdvanced();
		phaser.outputResults("Chromosome22Results");
        int[] HowManyFamilies1 = {10, 15, 20};
        int Separate = 0;
        // 3 family counts, 3 child counts, 2 datasets and 20 runs give 360 phasings in all.
        for (int whichFam = 0; whichFam < HowManyFamilies1.length; whichFam++){
            int HowManyFamilies = HowManyFamilies1[whichFam];
            for (int HowManyChildren = 1; HowManyChildren < 4; HowManyChildren++){
                for (int whichDataset = 2; whichDataset < 4; whichDataset++){
                    for (int k = 1; k < 21; k++){
                        // The input file names use none of the loop variables, which only change
                        // whichRun and the output name.
                        ArrayList<Genotype> gens11 = FileParser.loadRawGenotypes("JavaPackage");
                        int[] numOfMemPerFam1 = FileParser.loadFamSizes("JavaPackageFamMem_");
                        ArrayList<Trio> Families11 = FileParser.convertToTrios(gens11, numOfMemPerFam1);
                        int numStreams1 = 300, xStreams1 = 300, maxBlockSize1 = 8, numPasses1 = 2;
                        double extendThreshold1 = 0.0;
                        TrioPhaser2 phaser1 = new TrioPhaser2(Families11, numStreams1, xStreams1, new DirichletScoring(), maxBlockSize1, 
                                true, numPasses1, extendThreshold1);
                        phaser1.whichRun = k;
                        phaser1.phaseAdvanced();
                        System.out.println("---");
                        // Separate is fixed at 0, so the AllChild name is the one written.
                        if (Separate == 1){
		                    phaser1.outputResults("TestMarchiniDatasetJava_" + HowManyFamilies + "_Families_" + whichDataset + "_File_SeparateChild_" + HowManyChildren + "_" + k);
                        }
                        else{
		                    phaser1.outputResults("TestMarchiniDatasetJava_" + HowManyFamilies + "_Families_" + whichDataset + "_File_AllChild_" + HowManyChildren + "_" + k);
                        }
                    }
                }
	        }
        }
    }
    
    
}
