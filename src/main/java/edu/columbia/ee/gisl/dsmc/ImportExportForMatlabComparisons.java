/*
 * Writes phasing results to plain-text files for outside comparison, and decodes packed haplotypes
 * for that purpose. The entry point loads seventeen genotype files for one dataset and groups them
 * into families. It builds a single block, copies each family's candidate quads into the block's
 * phase table, checks each child against the quad's parent haplotypes and writes the quads out. A
 * packed value holds two 16-bit halves: the low half belongs to a block's first sub-block and the
 * high half to its second. The decode methods recurse through compound blocks on this rule,
 * placing each simple block's SNPs at its start index minus an offset.
 */
package edu.columbia.ee.gisl.dsmc;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All members are static and the class keeps no fields, so results depend only on the arguments
 * each method is given.
 */
public class ImportExportForMatlabComparisons {

    /**
     * @param args the command line arguments
     */
    
    public static void main(String[] args) throws Exception
    {
     
      // The dataset number is fixed; with k it forms the input name DatasetMissingTestNew_12_k and
      // the output name MyOutForMatlabMissing_12_k_0_1.
      int WhichDataset = 12;
      //now we compare each dataset
      for (int k = 1; k < 18; k++) {
      
             // Fifteen entries of 5 describe fifteen families of five members each, 75 genotypes
             // in all, handed to convertToTrios.
             int []numOfMemPerFam = {5,5,5,5,5, 5,5,5,5,5, 5,5,5,5,5};     
             //1) Load File  
             ArrayList<Genotype> gens1 = FileParser.loadRawGenotypes("DatasetMissingTestNew_" +WhichDataset + "_" + k);        
             
             //2) Create and solve new algorithm
             //create trios from genotypes
             ArrayList<Trio> Families1 =  FileParser.convertToTrios(gens1, numOfMemPerFam);
            
             //Second, create a simple block
             TSimpleBlock block1 = new TSimpleBlock(Families1, 1, 8);
     
             //Third, fill the phase table from the quad map
            HashMap<Trio, HapQuad[]> hapMap1 = block1.createQuadMap();
            // Every candidate quad from the map goes into the phase table under its family, so the
            // check and the write below run on the full candidate set.
            for (int i = 0; i < block1.getTrios().size(); i++) {
                                
              if (i==2) {int Stop =1;}   
              HapQuad []CurrQuads = hapMap1.get(block1.getTrios().get(i));
              for (int j = 0; j < CurrQuads.length; j++) {
                      
                 HapQuad CurrQuad = CurrQuads[j];
                 block1.getPhaseTable().add(block1.getTrios().get(i), CurrQuad);
              }           
            }
                
            //Test if correct start and end assignment
            TestIfCorrectStartEndAssignment(hapMap1, block1);
            
           // now write out the solutions here
            WriteSolutions(hapMap1, block1, WhichDataset, k, 0, 1,8);
            }
      
      int done = 1;
             
      
    }
    
    /**
     * writes out solution when there is no trick
     * @param HapSol
     * @param CurrBlock
     * @param WhichDataset
     * @param whichBlock 
     * @throws java.lang.Exception 
     */
    public static void WriteSolutions(HashMap<Trio,HapQuad []> HapSol, TBlock CurrBlock, int WhichDataset, int whichBlock, int BlockMer, int whichPart, int len ) throws Exception
    {
                // The output name joins dataset, block, BlockMer and whichPart with underscores;
                // PrintWriter replaces an existing file of that name and throws
                // FileNotFoundException if it cannot be created.
                PrintWriter out = new PrintWriter("MyOutForMatlabMissing_" + WhichDataset  + "_" + whichBlock  + "_" + BlockMer + "_" + whichPart);
                
            // Trios are walked in the block's order, and HapSol must hold an entry for each of
            // them.
            for (Trio CurrTrio : CurrBlock.trios) {
                HapQuad [] haps = HapSol.get(CurrTrio); 
                                
                for (int j = 0; j < haps.length; j++) {
                    HapQuad quad = haps[j];
                    
                    int [][]HaplotypeToWrite = new int[4][len];
                    
                    // With len 8 each packed value decodes directly into one 8-SNP row.
                    if(len == 8) {
                        HaplotypeToWrite[0] = Util.decodeHap(quad.h1, 8);
                        HaplotypeToWrite[1] = Util.decodeHap(quad.h2, 8);
                        HaplotypeToWrite[2] = Util.decodeHap(quad.h3, 8);
                        HaplotypeToWrite[3] = Util.decodeHap(quad.h4, 8);
                    }
                    else {
                        
                        // Otherwise each value is split into two 16-bit halves, each decoded to 8
                        // SNPs and placed side by side; e.g. 0x00030005 gives low half 5 for
                        // columns 0-7 and high half 3 for columns 8-15, so len must be at least 16
                        // here.
                        int [][]h = new int [4][2];
                        h[0][0] =  quad.h1 & (0xFFFF);
                        h[0][1] =  (quad.h1>>16 );
                        
                        h[1][0] =  quad.h2 & (0xFFFF);
                        h[1][1] =  (quad.h2>>16 );
                        
                        h[2][0] =  quad.h3 &(0xFFFF);
                        h[2][1] =  (quad.h3>>16 );
                        
                         h[3][0] = quad.h4 & (0xFFFF);
                        h[3][1] =  (quad.h4>>16 );
                        
                        
                        for (int  k = 0; k < 4; k++) {
                             
                            int []dummyFirst = Util.decodeHap(h[k][0], 8);
                            int []dummySecond = Util.decodeHap(h[k][1], 8);
                            
                            System.arraycopy(dummyFirst, 0, HaplotypeToWrite[k], 0, 8);
                            System.arraycopy(dummySecond, 0, HaplotypeToWrite[k], 8, 8);
                         
                         }
                        
                        
                    }
                    
                    
                    
                    // Each quad becomes four lines of digits, one per haplotype, with no separator
                    // between SNPs.
                    for (int  WhichHaplotype = 0; WhichHaplotype < 4 ; WhichHaplotype++) {
                        
                      for (int WhichSnp = 0; WhichSnp < HaplotypeToWrite[0].length; WhichSnp++) {
                            out.print(HaplotypeToWrite[WhichHaplotype][WhichSnp]);
                      }
                      
                      out.println();   
                    }
                    
                   
                }
                
                // A line of three dashes closes each trio's group of quads.
                out.print('-');
                out.print('-');
                out.print('-');out.println();
                
            }
            out.close();
    }
    
    
     /**
      * Writes every quad the block's phase table holds for each trio, as four haplotype rows
      * followed by a Weight line, with a --- line after each trio.
      */
     public static void WriteSolutionsBlock( TBlock CurrBlock, int WhichDataset, int whichBlock, int len ) throws Exception
    {
        String singleBlockPrefix = "SingleBlockNewPhaseTable";
        String ligationBlockPrefix = "LigationByLigationComparisonFirst";
        String prefix;
        
        // Simple blocks get one file prefix and every other block kind the other; the prefix is
        // joined to the dataset number with no separator.
        if (CurrBlock instanceof TSimpleBlock)
            prefix = singleBlockPrefix;
         else prefix = ligationBlockPrefix;   
                   
                PrintWriter out = new PrintWriter(prefix + WhichDataset + "_" + whichBlock);
                
                TPhaseTable phaseTable1 = CurrBlock.getPhaseTable();
                
            for (Trio CurrTrio : CurrBlock.trios) {
                 ArrayList<HapQuad> haps1 = new ArrayList<>(phaseTable1.getHaps(CurrTrio));
                 HapQuad [] haps = new HapQuad[haps1.size()]; 
                 haps = haps1.toArray(haps);
                                
                 for (int j = 0; j < haps.length; j++) {
                    HapQuad quad = haps[j];
                    int []ThisQuad = new int[4];
                    ThisQuad[0] = quad.h1;
                    ThisQuad[1] = quad.h2;
                    ThisQuad[2] = quad.h3;
                    ThisQuad[3] = quad.h4;
                    int [][]HaplotypeToWrite = new int[4][len];
                    // Passing the block's own startIndex as the offset puts its first SNP in
                    // column 0; len must cover the block's full span or the copy runs past the end
                    // of the row.
                    decodeHap(ThisQuad, HaplotypeToWrite, CurrBlock,CurrBlock.startIndex);
                    for (int  WhichHaplotype = 0; WhichHaplotype < 4 ; WhichHaplotype++) {
                        
                      for (int WhichSnp = 0; WhichSnp < HaplotypeToWrite[0].length; WhichSnp++) {
                            out.print(HaplotypeToWrite[WhichHaplotype][WhichSnp]);
                      }
                      
                      out.println();   
                    }
                    out.println("Weight=" + quad.weight);
                   
                }
                
                out.print('-');
                out.print('-');
                out.print('-');out.println();
                
            }
            out.close();
    }
    
    /**
     * Prints each family index and quad index to standard output. For each of the first three
     * children it rebuilds a genotype from one father haplotype and one mother haplotype of the
     * quad and compares it with that child's stored values.
     */
    public static void TestIfCorrectStartEndAssignment (HashMap<Trio, HapQuad[]> hapMap1, TSimpleBlock block1) {
    for (int i = 0; i < block1.getTrios().size(); i++) { 
                                
              if (i==3) {int Stop =1;}   
              System.out.println(i);
              HapQuad []CurrQuads = hapMap1.get(block1.getTrios().get(i));
              // Every trio in the block must be a MultiChildrenFam with at least three children,
              // or the cast or the child lookup fails.
              MultiChildrenFam CurrFam = (MultiChildrenFam) block1.getTrios().get(i);
              for (int j = 0; j < CurrQuads.length; j++) {
                 System.out.println(j);     
                 HapQuad CurrQuad = CurrQuads[j];
                 
                 for (int whichChild = 0; whichChild < 3; whichChild++) {
                 
                   int []CurrList = new int [] {CurrQuad.h1, CurrQuad.h2, CurrQuad.h3, CurrQuad.h4};
            
                   int [][]HaplotypeToWrite = new int[4][8];
                   HaplotypeToWrite[0] = Util.decodeHap(CurrList[0], 8);
                   HaplotypeToWrite[1] = Util.decodeHap(CurrList[1], 8);
                   HaplotypeToWrite[2] = Util.decodeHap(CurrList[2], 8);
                   HaplotypeToWrite[3] = Util.decodeHap(CurrList[3], 8);
                   
                   // Only MultiChildrenHapQuad entries carry the start and end indices, so other
                   // quads are not checked.
                   if (CurrQuad instanceof MultiChildrenHapQuad) {
                       
                       MultiChildrenHapQuad CurrQuad1 = (MultiChildrenHapQuad)CurrQuad;
                   
                         // The father haplotype is the CurrList entry at the index stored for this
                         // child; the mother's stored index is offset by 2 into the last two
                         // entries, so stored indices 1 and 0 build the genotype from h2 and h3.
                         int[] CurrGeno = Util.createGenotype(CurrList[CurrQuad1.fStartEndHapIdx.get(0)[whichChild][0]], CurrList[2 + CurrQuad1.mStartEndHapIdx.get(0)[whichChild][0]], 8 ); 
                        
                         if (!Util.isEqual(CurrGeno, CurrFam.getAllCValues()[whichChild])) {

                             int www = 1;

                             
                         } 
                   }
                 
                 }
               
                   
              }
    }
    
    
}
    
    
     /**
      * Performs the same check over an array of quads for one family, but covers every child the
      * family has instead of a fixed three, and prints nothing.
      */
     public static void TestIfCorrectStartEndAssignment (MultiChildrenHapQuad []CurrQuads, MultiChildrenFam CurrFam) {
    
              for (int j = 0; j < CurrQuads.length; j++) {
                     
                 MultiChildrenHapQuad CurrQuad = CurrQuads[j];
                 
                 for (int whichChild = 0; whichChild < CurrFam.getAllCValues().length; whichChild++) {
                 
                   int []CurrList = new int [] {CurrQuad.h1, CurrQuad.h2, CurrQuad.h3, CurrQuad.h4};
            
                   int [][]HaplotypeToWrite = new int[4][8];
                   HaplotypeToWrite[0] = Util.decodeHap(CurrList[0], 8);
                   HaplotypeToWrite[1] = Util.decodeHap(CurrList[1], 8);
                   HaplotypeToWrite[2] = Util.decodeHap(CurrList[2], 8);
                   HaplotypeToWrite[3] = Util.decodeHap(CurrList[3], 8);
                   
                         int[] CurrGeno = Util.createGenotype(CurrList[CurrQuad.fStartEndHapIdx.get(0)[whichChild][0]], CurrList[2 + CurrQuad.mStartEndHapIdx.get(0)[whichChild][0]], 8 ); 
                        
                         if (!Util.isEqual(CurrGeno, CurrFam.getAllCValues()[whichChild])) {

                             int www = 1;

                             
                         } 
                   
                 }
               
                   
              }
    
    
    }
    
      /**
       * Decodes four packed haplotypes of block into rows of haps. A simple block writes its
       * end-minus-start SNPs starting at column start minus WhatDecrease. A compound block decodes
       * the combined value with its own decodeHap, then recurses with the low 16 bits for its
       * first sub-block and the high 16 bits for its second. Example: a compound block over simple
       * blocks 3-11 and 11-19, with WhatDecrease 3, fills columns 0-7 and then 8-15.
       */
      public static void decodeHap(int[] hapQuad, int[][] haps, TBlock block, int WhatDecrease) {
        if(block instanceof TSimpleBlock) {
            TSimpleBlock b = (TSimpleBlock) block;
            int length = b.getEndIndex() - b.getStartIndex();
            
            for (int j = 0; j < 4; j++) {
                int[] dummy = Util.decodeHap(hapQuad[j], length);
                
                System.arraycopy(dummy, 0, haps[j], b.getStartIndex() - WhatDecrease, length);
            }
            
        } else {
            TCompoundBlock b = (TCompoundBlock) block;
            int[] h1 = new int[4];
            int[] h2 = new int[4];
            int dummy;
            for (int j = 0; j < 4; j++) {
                dummy = b.decodeHap(hapQuad[j]);
                h1[j] = dummy & 0xFFFF;
                h2[j] = (dummy >> 16);
            }
            decodeHap(h1, haps, b.getBlock1(), WhatDecrease);
            decodeHap(h2, haps, b.getBlock2(), WhatDecrease);
        }
    }

    /**
     * Polyploid counterpart of WriteSolutionsBlock. Each stored PolyHap is expanded by
     * Util.ExpandHaps with its categories into 2*NumIndividuals packed haplotypes, decoded into
     * that many rows of width len and printed with its weight; each polyploid's entries end with a
     * --- line.
     */
    public static void WritePolySolutionsBlock(PolyBlock CurrBlock, int WhichDataset, int whichBlock, int len, int NumIndividuals) throws Exception {
      String singleBlockPrefix = "SingleBlockNewPhaseTable";
        String ligationBlockPrefix = "LigationByLigationComparisonFirst";
        String prefix;
        
        if (CurrBlock instanceof PolySimpleBlock)
            prefix = singleBlockPrefix;
         else prefix = ligationBlockPrefix;   
                   
                PrintWriter out = new PrintWriter(prefix + WhichDataset + "_" + whichBlock);
                
                PolyPhaseTable phaseTable1 = CurrBlock.getPhaseTable();
                
            for (Polyploid CurrTrio : CurrBlock.polyploids)
            {
                 ArrayList<PolyHap> haps1 = new ArrayList<>(phaseTable1.getHaps(CurrTrio));
                 PolyHap [] haps = new PolyHap[haps1.size()]; 
                 haps = haps1.toArray(haps);
                                
                 for (int j = 0; j < haps.length; j++)
                 {
                    PolyHap quad = haps[j];
                     int[] ThisQuad = quad.haps;
                     int[] ThisCategories = new int[quad.Categories.length];
                     // The categories are passed to ExpandHaps as a fresh copy, not as the array
                     // the PolyHap holds.
                     System.arraycopy(quad.Categories, 0, ThisCategories, 0, ThisCategories.length);
                     int[] FThisHaps = Util.ExpandHaps(ThisQuad, ThisCategories, NumIndividuals);
                    int [][]HaplotypeToWrite = new int[2*NumIndividuals][len];
                    decodeHapP(FThisHaps, HaplotypeToWrite, CurrBlock,CurrBlock.startIndex);
                     // Prints the row count, 2*NumIndividuals, to standard output for each entry.
                     System.out.println(HaplotypeToWrite.length);
                    for (int  WhichHaplotype = 0; WhichHaplotype < HaplotypeToWrite.length ; WhichHaplotype++)
                    {
                        
                      for (int WhichSnp = 0; WhichSnp < HaplotypeToWrite[0].length; WhichSnp++)
                      {
                            out.print(HaplotypeToWrite[WhichHaplotype][WhichSnp]);
                      }
                      out.println();   
                    }
                    
                    out.println("Weight=" + quad.weight);
                   
                }
                
                out.print('-');
                out.print('-');
                out.print('-');out.println();
                
            }
            out.close();
    }

    
    /**
     * Tests whether each candidate, decoded across two adjacent blocks, sums column by column to
     * the polyploid's observed values.
     */
    public static boolean decodeTestCompatibility(ArrayList<PolyHap> TheseHaps, PolyBlock block1, PolyBlock block2, Polyploid t) {
       boolean Ok = true;
       int len = t.getvalues().length;
       // NumIndividuals is read from block1's first polyploid and used for every candidate.
       int NumIndividuals = block1.getPolyploids().get(0).NumIndividuals;
       int WhatDecrease = block1.getStartIndex();
       
       for (int i = 0; i < TheseHaps.size(); i++) {
             
           int [][]HaplotypeToWrite;
           HaplotypeToWrite = new int[2*NumIndividuals][len];
           PolyHap ThisHap = TheseHaps.get(i);
            int []ThisCat = new int[ThisHap.Categories.length];
            System.arraycopy(ThisHap.Categories, 0, ThisCat, 0, ThisCat.length);
            int[] FullHaps = Util.ExpandHaps(ThisHap.haps, ThisCat,NumIndividuals);
                      
            int h1[] = new int[2*NumIndividuals]; 
            int h2[] = new int[2*NumIndividuals];
            // The low 16 bits belong to block1 and the high 16 bits to block2.
            for (int j =0; j < 2*NumIndividuals; j++) {
                 h1[j] = FullHaps[j] &( 0xFFFF);
        
                 h2[j] = (FullHaps[j]>> 16 );
            }
 
           // Both halves use block1's start as the offset, so block1 begins at column 0 and block2
           // follows it; together they must fit within len, which is the length of t's values.
           decodeHapP(h1, HaplotypeToWrite, block1,WhatDecrease);
            
           decodeHapP(h2, HaplotypeToWrite, block2,WhatDecrease);
           
           int[] ResultOut = new int[len];
           
           // Sums every haplotype row per column; e.g. with three individuals, six rows holding
           // 1,0,1,1,0,0 in a column give 3, which must equal t's value there.
           for (int index = 0; index < len; index++) {
              
               for (int WhichHap = 0; WhichHap < 2*NumIndividuals; WhichHap++) {
                   
                   ResultOut[index] = ResultOut[index] + HaplotypeToWrite[WhichHap][index]; 
               }
           }
            
            
            // A mismatch clears Ok but the loop continues, so the result is true only if every
            // candidate matches; an empty list gives true.
            if (!Util.isEqual(ResultOut, t.getvalues())) {
                
                Ok = false;
               
            }
            
         
       }
    return Ok;
  }

    /**
     * Uses the same recursion as decodeHap but over 2*NumIndividuals packed values; each call
     * reads NumIndividuals again from its own block's first polyploid.
     */
    private static void decodeHapP(int[] hapQuad, int[][] haps, PolyBlock block, int WhatDecrease) {
        int NumIndividuals = block.getPolyploids().get(0).NumIndividuals;
        if(block instanceof PolySimpleBlock) {
            PolySimpleBlock b = (PolySimpleBlock) block;
            int length = b.getEndIndex() - b.getStartIndex();

            for (int j = 0; j < 2*NumIndividuals; j++) {
                int[] dummy = Util.decodeHap(hapQuad[j], length);
                
                System.arraycopy(dummy, 0, haps[j], b.getStartIndex() - WhatDecrease, length);
            }

        } else {
            PolyCompoundBlock b = (PolyCompoundBlock) block;
            int[] h1 = new int[2*NumIndividuals];
            int[] h2 = new int[2*NumIndividuals];
            int dummy;
            for (int j = 0; j < 2*NumIndividuals; j++) {
                dummy = b.decodeHap(hapQuad[j]);
                h1[j] = dummy & 0xFFFF;
                h2[j] = (dummy >> 16);
            }
            decodeHapP(h1, haps, b.getBlock1(), WhatDecrease);
            decodeHapP(h2, haps, b.getBlock2(), WhatDecrease);
        }
    
    }

    /**
     * Expands one PolyHap for exactly three individuals and decodes its six packed haplotypes into
     * rows of the given length, starting at column 0 with no block offset.
     */
    public static int[][] decodeTestSimpleSolution(PolyHap ThisHap, int length) {
       
        int NumIndividuals = 3;
      
        int [][]haps;
        haps = new int[2*NumIndividuals][length];
        
            int []NewHaps = new int[ThisHap.Categories.length];
        System.arraycopy(ThisHap.Categories, 0, NewHaps, 0, ThisHap.Categories.length);
            int[]hapQuad = Util.ExpandHaps(ThisHap.haps, NewHaps,NumIndividuals);

            for (int j = 0; j<2*NumIndividuals; j++) {
                int[] decoded = Util.decodeHap(hapQuad[j], length);
                System.arraycopy(decoded, 0, haps[j], 0, length);
            }


        return haps;
    }

    /**
     * Handles a value packed from two blocks: each of the six expanded haplotypes is split, its
     * low 16 bits decoded into the first matrix and its high 16 bits into the second. The returned
     * list holds the low-half matrix first, then the high-half one.
     */
    public static ArrayList<int [][]> decodeTestPLSolution(PolyHap ThisHap, int length)
    {
       int NumIndividuals = 3;
      
        int [][]haps1, haps2;
        haps1 = new int[2*NumIndividuals][length];
        haps2 = new int[2*NumIndividuals][length];
        
        int dummyFirst, dummySecond;
             
            int []NewHaps = new int[ThisHap.Categories.length];
                    System.arraycopy(ThisHap.Categories, 0, NewHaps, 0, ThisHap.Categories.length);
                    int[]hapQuad = Util.ExpandHaps(ThisHap.haps, NewHaps,NumIndividuals);

            for (int j = 0; j<2*NumIndividuals; j++) {
                dummyFirst = (hapQuad[j] & (0xFFFF));
                dummySecond = (hapQuad[j] >> 16 );
    
                int[] h1a = Util.decodeHap(dummyFirst, length);
                System.arraycopy(h1a, 0, haps1[j], 0, length);
                int[] h2a = Util.decodeHap(dummySecond, length); 
                System.arraycopy(h2a, 0, haps2[j], 0, length);
            }
        
        ArrayList<int [][]> OutHaps = new ArrayList<>();
        				
        OutHaps.add(haps1);
        OutHaps.add(haps2);
        
        return OutHaps;
    }
    
    /**
     * Writes the order one number per line to JavaOrderNew_ plus the dataset number. A file that
     * cannot be opened is logged at SEVERE and the method returns normally; the finally block
     * closes the writer only if it was created.
     */
    public static void PrintLigationOrder(int[] Order, int whichDataset) {
          PrintWriter out = null;
        try {
            out = new PrintWriter("JavaOrderNew_" + whichDataset);
              for (int WhichLig =0; WhichLig < Order.length; WhichLig++) {
      
                out.println(Order[WhichLig]);
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ImportExportForMatlabComparisons.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            if (out != null) {
                out.close();
            }
        }
      
    }
    
}
