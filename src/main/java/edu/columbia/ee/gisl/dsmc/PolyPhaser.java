/*
 * Phases polyploid genotype data in windows and returns per-individual haplotypes, optionally
 * scoring them against known haplotype frequencies. phaseAdvanced cuts the data into fixed-size
 * blocks and phases each block, and each adjacent pair, with phaseBlock. phaseBlock is a beam
 * search that extends up to xStreams PolyStream paths one polyploid at a time and fills the
 * block's phase table from the summed stream weights. A PolyLigationTree then merges the
 * lowest-entropy pair of neighbouring blocks until one block remains. The parent chain of the
 * final best stream fills phased, and the highest-weight phase-table entries fill MostProbable.
 * phaseAdvanced must run before the output, frequency and getter methods, and a
 * FrequencyCalculation method must run before outputFreqResults.
 */
package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.scoring.WDirichletScoring;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.PriorityQueue;

public class PolyPhaser
{
	private ArrayList<Polyploid> data;
	public PolyBlock TestingBlock;
	/**
	 * Indexed [polyploid][haplotype, 2*NumIndividuals of them][SNP], filled from the best stream's
	 * parent chain.
	 */
	private int[][][] phased;
	/**
	 * Same shape as phased, but built from each polyploid's highest-weight entry in the final
	 * block's phase table.
	 */
	private int[][][] MostProbable;
   private ArrayList<int[]>FinalHaplotypes;
   private double[] FinalFrequencies;
   /**
    * Known haplotypes, for synthetic data; the first constructor leaves this empty, which turns
    * off the mistake figures in phaseAdvanced.
    */
   ArrayList<Genotype>GenotypeSolutions;
   double[] FrequencySolutions;
   /**
    * Set only when known solutions exist: [0] is the chi-square error of phased, [1] that of
    * MostProbable.
    */
   public double[] Mistakes;

	private WDirichletScoring scoring;
	
	private int numStreams;
	private int xStreams;
	private int maxBlockSize;
	private int numPasses;
	private boolean doExtendedSet = false;
	private double extendThreshold = 0.0;
	/**
	 * Minimum weight a solution needs to enter a block's phase table; phaseAdvanced overwrites it
	 * before and during ligation.
	 */
	public double SolThresh=0.05;
   
	private boolean fixedBlockSize;
	public int NumIndividuals;
	
	private static final Polyploid.SolutionComparator SOLUTION_COMPARATOR = new Polyploid.SolutionComparator();

	/**
	 * Pairs a solution with its weight so that solutions can be sorted; natural order is ascending
	 * weight.
	 */
	public static class WeightSolutions implements Comparable<WeightSolutions>
	{
		public PolyHap quad;
      public double Weights;
		
      public WeightSolutions(PolyHap ThisQuad, double Weight)
		{
			quad = ThisQuad;
         Weights=Weight;
		}
		
		public int compareTo(WeightSolutions o)
		{
			return Double.compare(Weights, o.Weights);
		}
	}
    
	/**
	 * Parallel arrays of distinct haplotypes and their summed true frequencies within one SNP
	 * window.
	 */
	public static class BlockHaploFrequencies 
   {

		public int[][] Haplotypes;
      public double[] Frequencies;
		
      public BlockHaploFrequencies(int[][] TheseHaplotypes, double[]TheseFrequencies)
		{
			Haplotypes = TheseHaplotypes;
         Frequencies=TheseFrequencies;
		}
  
		
	}

	public PolyPhaser(ArrayList<Polyploid> Thesedata, int maxiBlockSize, int xStreamsNum, int ThisNumIndividuals, int ThisNumPasses)
	{
		data = Thesedata;
		scoring = new WDirichletScoring();
		fixedBlockSize = true;
		maxBlockSize = maxiBlockSize;
      xStreams = xStreamsNum;
		NumIndividuals = ThisNumIndividuals;
      numPasses = ThisNumPasses;
      GenotypeSolutions = new ArrayList<Genotype>();
      
	}

	public PolyPhaser(ArrayList<Polyploid> Thesedata, int maxiBlockSize, int xStreamsNum, int ThisNumIndividuals, int ThisNumPasses, ArrayList<Genotype>HapSolutions, double[] FreqSolutions)
	{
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
	/******************************************************************************/
	// ADVANCED PHASING METHOD 
	/******************************************************************************/
	
	public void phaseAdvanced()
	{
    
      // Threshold used while the initial single blocks and pairs are phased.
      SolThresh=0.01;
		System.out.println("Doing partioning...");






		/******************************************************************************/
		/*			Partition the data into windows of defined max size							*
		/******************************************************************************/
		PolyPartition partition = Partitioner.doPolySimplePartitioning(data, maxBlockSize);
		ArrayList<PolySimpleBlock> blocks = partition.getBlocks();
		int k = blocks.size();
		System.out.println("  --> " + k + " blocks.");

		// Ligation tree over the initial blocks; it receives a phased compound block for each
		// adjacent pair below.
		PolyLigationTree lt = new PolyLigationTree(blocks);

		/******************************************************************************/
		/*			Phase each block separately and apply ligation							*
		/******************************************************************************/
		PolyBlock oldBlock = null;
		int count = 0;
      
		ArrayList<PolyStream> streams = null;

		for(PolySimpleBlock block:blocks)
		{
			if(++count==3)
			{
				int dStop=1;
			}
			System.out.println("Phasing Block #" + count + "...");

			// Phasing a block also fills that block's own phase table, which the later merge with
			// its neighbour draws on.
			streams = phaseBlock(block);
        
			if(oldBlock!=null)
			{


				// Each block after the first is joined with its predecessor, phased as one window,
				// and registered as a candidate ligation.
				PolyCompoundBlock c = PolyCompoundBlock.merge(oldBlock, block);
				streams = phaseBlock(c);
            
				c.setStreams(streams);
				lt.addInitialPhasing(c);
			}
			
			oldBlock = block; 
		}
       
      
		int Stop=1;


		int NewCount=0;
		
      int[] indexStorageForComparison=new int[count];
      
      while(!lt.isDone())
		{

         // Threshold is the reciprocal of the number of blocks left, e.g. 4 blocks give 0.25, so
         // it rises as blocks are merged.
         SolThresh=1./lt.getHowManyBlocks();
			if(++NewCount==11)
			{
				int dummyStop=1;
			}

			// Picks the candidate pair with the lowest entropy; the neighbours one before index
			// and two after it are merged onto either side of it.
			int index = lt.getMinEntropyPhasing();
			indexStorageForComparison[NewCount]=index;
			PolyBlock c = lt.getPhasing(index);
            
			streams = c.getStreams();
          
			PolyBlock left = lt.getBlock(index - 1);
			PolyBlock right = lt.getBlock(index + 2);
            
			PolyCompoundBlock cLeft = null;
			if(left!=null)
			{
            
				cLeft = PolyCompoundBlock.merge(left, c);
				// recompute phasing for new window
				ArrayList<PolyStream> leftPhasing = phaseBlock(cLeft);
				cLeft.setStreams(leftPhasing);
            
			}
			PolyCompoundBlock cRight = null;
			if(right!=null)
			{
            
				// The new windows on each side are re-phased so the tree holds current candidates
				// for the next round.
				cRight = PolyCompoundBlock.merge(c, right);
				// recompute phasing for new window
				ArrayList<PolyStream> rightPhasing = phaseBlock(cRight);
				cRight.setStreams(rightPhasing);
            
			}

			// merge and update
 
			lt.merge(index, c, cLeft, cRight);
		}
		
		// streams holds the last phaseBlock result, and its first element is the first candidate
		// polled from the queue.
		PolyStream best = streams.get(0);
        
		// After the loop the tree holds a single block covering every SNP.
		PolyBlock block = lt.getBlock(0);

		int n = data.size();
		int[][] hapQuads = new int[n][];
		
		// Each stream node carries one polyploid's haplotypes, and the root has no parent, so this
		// walk visits one node per processed polyploid. The haplotypes are expanded by category to
		// 2*NumIndividuals and re-encoded with the final block's code table.
		while(best.getParent()!=null)
		{
			int[] TheseHaps=new int[2*NumIndividuals];
         int[] StreamHaps=best.getHaps();
			int[] StreamCategories=best.getCategories();
         int[] DummyHaps=Util.ExpandHaps(StreamHaps, StreamCategories, NumIndividuals);
         
			for(int i=0;i<TheseHaps.length;i++)
			{
				TheseHaps[i] = block.encodeHap(DummyHaps[i]);
			}
			
			hapQuads[best.getPolyploid()] = TheseHaps;
			best = best.getParent();
		}


     
          
		// SNP count is taken from the first polyploid; every polyploid is assumed to have the same
		// length.
		int m = data.get(0).getvalues().length;
		phased = new int[n][2*NumIndividuals][m];

		for(int i = 0;i < n;i++)
		{
			decodeHap(hapQuads[i], phased[i], block);
		}
      

		
		
		int Stop1=1;

		//make one for most probable solutions

		int[][][] MostProbablePhased=GetFinalMostProbableHaplotypes(block);
		MostProbable=MostProbablePhased;
		
      //calculate the mistake figures for synthetic data only
		if(GenotypeSolutions.size()>0)
		{

			// True frequencies over the whole final window, starting at SNP 0.
			BlockHaploFrequencies FinalBlockStats= GetThisBlockFrequencies(GenotypeSolutions, FrequencySolutions, block.getEndIndex()-block.getStartIndex(), 0);
         
			double[] BestSolutionMistake= CalculatePartialFrequencyMistake(FinalBlockStats, MostProbablePhased);
			double[] BestStreamMistake= CalculatePartialFrequencyMistake(FinalBlockStats, phased);
			double[] TMistakes= new double[2];
			// Only the chi-square figure, index 1 of each result, is kept.
			TMistakes[0]=BestStreamMistake[1];
			TMistakes[1]=BestSolutionMistake[1];
			Mistakes=TMistakes;
			TestingBlock=block;
	
   
      }

		
	}
	
	/**
	 * Recursively turns block-level codes into SNP values written into haps at each simple block's
	 * own start index.
	 */
	private void decodeHap(int[] hapQuad, int[][] haps, PolyBlock block)
	{
		if(block instanceof PolySimpleBlock)
		{
			PolySimpleBlock s = (PolySimpleBlock)block;
			int length = s.getEndIndex()-s.getStartIndex();
			for(int j = 0;j < 2*NumIndividuals;j++)
			{
				// In a simple block a code unpacks directly to length SNP values.
				int[] h = Util.decodeHap(hapQuad[j], length);
				System.arraycopy(h, 0, haps[j],s.getStartIndex(), length);
			}
		}
		else
		{
			PolyCompoundBlock c = (PolyCompoundBlock)block;
			
			int[] h1 = new int[2*NumIndividuals];
			int[] h2 = new int[2*NumIndividuals];
			for(int j = 0;j < 2*NumIndividuals;j++)
			{
				
				// A compound code packs the code for block1 in the low 16 bits and the code for
				// block2 above them, e.g. 0x00030005 gives h1 = 5 and h2 = 3.
				int code = c.decodeHap(hapQuad[j]);
				h1[j] = code & 0xFFFF;
				h2[j] = code >> 16;
			}
			
			decodeHap(h1, haps, c.getBlock1());
			decodeHap(h2, haps, c.getBlock2());
		}

	}
 
	
	/**
	 * Beam search over the block's polyploids; compound blocks use 2 passes and simple blocks use
	 * numPasses. It returns the final streams and, as a side effect, fills the block's code tables
	 * and phase table.
	 */
	public ArrayList<PolyStream> phaseBlock(PolyBlock block)

	{
		int DebugPasses=numPasses;
		if(block instanceof PolyCompoundBlock){DebugPasses=2;}
		// Candidate solutions for each polyploid in this block.
		HashMap<Polyploid,PolyHap[]> hapMap = block.createPolyMap();

      // Each polyploid records its candidate count for this block before the sort below.
      SetSolutionNumsInPolyploids(block,hapMap);
	
    
		ArrayList<Polyploid> polyploids = new ArrayList<Polyploid>(block.getPolyploids());


		Collections.sort(polyploids, SOLUTION_COMPARATOR);
      
      
		int[] ProcessedOrder=new int[polyploids.size()];

		for(int i=0;i<polyploids.size();i++)
		{
			ProcessedOrder[i]=polyploids.get(i).getIndex();
		}


      PriorityQueue<PolyCandidate> candidates = new PriorityQueue<PolyCandidate>();
		
		// seed
      PolyStream root = new PolyStream(NumIndividuals);

		ArrayList<PolyStream> streams = new ArrayList<PolyStream>();
		streams.add(root);
		
      // Indexed by polyploid index: weightsMatlab keeps the last pass, and weightsMatlab1 the
      // latest earlier pass.
      HashMap<PolyHap,PolyHap>[]weightsMatlab=new HashMap[polyploids.size()];
		HashMap<PolyHap,PolyHap>[]weightsMatlab1=new HashMap[polyploids.size()];
		
		for(int pass = 0;pass < DebugPasses;pass++)
		{

			// Later passes keep the surviving streams but reset them to roots, so each pass
			// restarts from the previous beam rather than from a single root.
			if(pass > 0)
			{

				// clear stream buffers
				for(int j = 0;j < streams.size();j++)
				{

					streams.get(j).makeRoot();
				}


			}


			for(int i = 0;i < polyploids.size();i++)
			{
				if(i==3)
				{
					int Stop=1;
				}
				candidates.clear();
				
            
				PolyHap[] haps = hapMap.get(polyploids.get(i));

				// Every candidate solution is tried on every current stream, e.g. 5 solutions and
				// 10 streams give 50 scored candidates.
				for(int j = 0;j < haps.length;j++)
				{
					PolyHap quad = haps[j];

					// add blocks to sub-streams

					// compute score and add streams to queue
					for(int k = 0;k < streams.size();k++)
					{

						PolyCandidate c = new PolyCandidate(streams.get(k), quad.haps,quad.Categories);
						c.computeScore(scoring,quad);
                  
						candidates.offer(c);
					}
				}

				// -- add new data to existing streams (clear old streams)
				streams.clear();

				// Keeps at most xStreams candidates, taken in queue order.
				int m = Math.min(xStreams, candidates.size());

				double scoreSum = 0;
				for(int j = 0;j < m;j++)
				{

					PolyStream stream = new PolyStream(candidates.poll(), polyploids.get(i).getIndex());
					streams.add(stream);
	
					scoreSum += stream.getScore();
				}
            
				// normalize the stream scores by the absolute value of their sum
				if(scoreSum < 0){scoreSum = -scoreSum;}

				for(int j = 0;j < m;j++)
				{
					PolyStream stream = streams.get(j);


					stream.getParent().clearTable();
					streams.get(j).setScore(stream.getScore() / scoreSum);

				}
				if(pass == DebugPasses-1)
				{
					weightsMatlab[streams.get(0).getPolyploid()]= computeWeightsMatlab(streams);
				}
				else
				{
					weightsMatlab1[streams.get(0).getPolyploid()]= computeWeightsMatlab(streams);	
				}
            
				
            
				
			}
			
			int Stop=1;

		}
		
		// Code tables are built only from the final pass's weights.
		block.buildCodesCodesFromWeightsMulti(weightsMatlab);
     
		// weightsMatlab[i] is paired with the i-th polyploid of the block, so stream polyploid
		// indices must match positions in that list.
		for(int i = 0;i < block.getPolyploids().size();i++)
		{

			Collection<PolyHap> quadCollection = weightsMatlab[i].values();
			//determine how many solutions will be kept
			int HowManyKept=0;
         for(PolyHap quad : quadCollection)
			{
				if (quad.weight>=SolThresh)
            {
					HowManyKept++;
            
					int[] newquad=new int[quad.haps.length];
					for(int ddElement=0;ddElement<quad.haps.length;ddElement++)
					{
						// Haplotypes are stored in the phase table as this block's codes.
						newquad[ddElement]=block.encodeHap(quad.haps[ddElement]);   
					}
					block.getPhaseTable().add(block.getPolyploids().get(i), new PolyHap(quad.weight,newquad,quad.Categories));
				}
				
			}
			// When no solution reaches the threshold, the top floor(1/SolThresh) solutions are
			// kept instead, e.g. 100 for 0.01.
			if(HowManyKept==0)
			{
				
				int HowManyWillKeep=(int)(1./SolThresh);
				
				WeightSolutions[] WeightSols=new WeightSolutions[quadCollection.size()];
				int dd=0;
				for(PolyHap quad : quadCollection)
				{
					WeightSols[dd]=new WeightSolutions(quad,quad.weight);
					dd++;
				}
            
				// The reversed natural order sorts by descending weight, so the loop below takes
				// the heaviest solutions first.
				Arrays.sort(WeightSols,Collections.reverseOrder());
				double CurrThresh=WeightSols[dd-HowManyWillKeep].Weights;
				
				int HowManyUpNow=0;
				for(WeightSolutions ThisSol : WeightSols)
				{
					if (HowManyUpNow<HowManyWillKeep)
					{
						int[] newquad=new int[ThisSol.quad.haps.length];
						for(int ddElement=0;ddElement<ThisSol.quad.haps.length;ddElement++)
						{
							newquad[ddElement]=block.encodeHap(ThisSol.quad.haps[ddElement]);   
						}
						block.getPhaseTable().add(block.getPolyploids().get(i) , new PolyHap(ThisSol.quad.weight,newquad,ThisSol.quad.Categories));
						HowManyUpNow++;
					}
				}
         }
			
		}
		
		
     
		return streams;  
	}



   /**
    * Stores on each polyploid in the block the number of candidate solutions hapMap holds for it.
    */
   public void SetSolutionNumsInPolyploids(PolyBlock block, HashMap<Polyploid,PolyHap[]> hapMap)
	{
		for(Polyploid CurrPoly:block.polyploids)
		{
			
			PolyHap[]haps1= hapMap.get(CurrPoly);
			CurrPoly.SetSolutionNum(haps1.length);

		}
	}
   /** Calculate the weight of all solutions */
	private HashMap<PolyHap,PolyHap> computeWeightsMatlab(ArrayList<PolyStream> streams)
	{
		HashMap<PolyHap,PolyHap> weights = new HashMap<PolyHap,PolyHap>();
		for(PolyStream stream : streams)
		{
			computeWeightsMatlabHelper(stream, weights);
		}
		return weights;
	}

	/** Adds the stream's weight to the weight table */
	private void computeWeightsMatlabHelper(PolyStream stream, HashMap<PolyHap,PolyHap> Currweight)
	{
     
		// The weight is the absolute normalized score, so equal PolyHap keys add up, e.g. two
		// streams at -0.25 and -0.75 with the same haplotypes give 1.0.
		PolyHap newhap=new PolyHap(Math.abs(stream.getScore()),stream.getHaps(),stream.getCategories());
		PolyHap quad = Currweight.get(newhap);

		if(quad == null)
		{
         
			Currweight.put(newhap, newhap);
		}
		else
		{

			quad.weight += newhap.weight;
		}
		
		
	}
	


	/******************************************************************************/
	
	public void outputResults(String file) throws IOException
	{
		// Writes every haplotype of each polyploid on its own line, with a dashed line after each
		// polyploid.
		PrintWriter out = new PrintWriter(new FileWriter(file));

		int n = data.size();
		for(int i = 0;i < n;i++)
		{
			for(int j = 0;j < (2*NumIndividuals);j++)
			{
				out.println(Util.printSequence(phased[i][j], " "));
			}
			out.println("-----------------------------------");
		}

		out.close();
	}
   
   /**
    * Writes each pooled haplotype without separators, then four spaces and its frequency.
    */
   public  void outputFreqResults(String file)throws IOException
	{
		PrintWriter out = new PrintWriter(new FileWriter(file));
		
		for(int j = 0;j < FinalHaplotypes.size();j++)
		{
      	out.print(Util.printSequence(FinalHaplotypes.get(j), ""));
         out.print("    ");
         out.println(FinalFrequencies[j]);
		}
      
		out.close();
      
	}
   
	/**
	 * Writes one vector element per line.
	 */
	public void outputVector(String file, int[] ThisVector)throws IOException
	{
		PrintWriter out = new PrintWriter(new FileWriter(file));
		for(int j = 0;j < ThisVector.length;j++)
		{
			out.println(ThisVector[j]);
		}
		out.close();
	}
	
   
	/**
	 * Pools all haplotypes from phased and finds each distinct one by a linear search. It then
	 * writes the frequencies to "Pooling_output".
	 */
	public void FrequencyCalculation() throws IOException
	{
		int n = data.size();


		ArrayList<int[]>AllHaplotypes=new ArrayList<int[]>();
      // Sized for the worst case, in which every haplotype is distinct.
      double[] HaploFrequencies=new double[n*2*NumIndividuals];

		for(int i = 0;i < n;i++)
		{
			for(int j = 0;j < (2*NumIndividuals);j++)
			{
        
				int found=0;
				int count;
				for(count=0;count < AllHaplotypes.size() && found==0;count++)
				{
					if(Util.isEqual(phased[i][j],AllHaplotypes.get(count)))
					{
						found=1;
					}

				}
				if(found==0)
				{
					// The list holds references to the rows of phased, not copies.
					AllHaplotypes.add(phased[i][j]);
					HaploFrequencies[AllHaplotypes.size()-1]=1;
             
				}
				else
				{
					// A match at position 2 sets found while count is 2, and the for step then
					// raises count to 3, hence count-1.
					HaploFrequencies[count-1]+=1;
				}
				
			}
		}

       
		FinalFrequencies=new double[AllHaplotypes.size()];
		System.arraycopy(HaploFrequencies, 0, FinalFrequencies, 0, AllHaplotypes.size());
      
		// E.g. 3 polyploids and NumIndividuals 2 give 12 haplotypes, so one seen 6 times has
		// frequency 0.5.
		int Num=NumIndividuals*2*n;

       
		for(int i=0;i<FinalFrequencies.length;i++)
		{
			FinalFrequencies[i]=FinalFrequencies[i]/Num;
		}
       
       
		FinalHaplotypes=AllHaplotypes;
		int Stop=1;
		outputFreqResults("Pooling_output"); 


	}
	
	/**
	 * Same pooling as FrequencyCalculation, but over MostProbable and written to
	 * "Pooling_output_probable".
	 */
	public void FrequencyCalculationProbable() throws IOException
	{
		int n = data.size();


		ArrayList<int[]>AllHaplotypes=new ArrayList<int[]>();
      double[] HaploFrequencies=new double[n*2*NumIndividuals];

		for(int i = 0;i < n;i++)
		{
			for(int j = 0;j < (2*NumIndividuals);j++)
			{
        

				int found=0;
				int count;
				for(count=0;count < AllHaplotypes.size() && found==0;count++)
				{
					if(Util.isEqual(MostProbable[i][j],AllHaplotypes.get(count)))
					{
						found=1;
					}

				}
				if(found==0)
				{
					AllHaplotypes.add(MostProbable[i][j]);
					HaploFrequencies[AllHaplotypes.size()-1]=1;
             
				}
				else
				{
					HaploFrequencies[count-1]+=1;
				}
				
			}
		}

       
		FinalFrequencies=new double[AllHaplotypes.size()];
		System.arraycopy(HaploFrequencies, 0, FinalFrequencies, 0, AllHaplotypes.size());
      
		int Num=NumIndividuals*2*n;

       
		for(int i=0;i<FinalFrequencies.length;i++)
		{
			FinalFrequencies[i]=FinalFrequencies[i]/Num;
		}
       
		FinalHaplotypes=AllHaplotypes;
		int Stop=1;
		outputFreqResults("Pooling_output_probable"); 


	}
   
   /**
    * Counts how often each known haplotype occurs in phased and returns {L1 distance, chi-square}
    * against FreqSolutions. A phased haplotype with no match is left out of every count but still
    * counted in the denominator.
    */
   public double[] MistakeCalculation(ArrayList<Genotype>HapSolutions, double[] FreqSolutions)
	{
		double ChiSquareError=0;
		double L1Distance=0;
		double[] FiguresOfMeritCalc=new double[2];
		double[] TDSCounts= new double [FreqSolutions.length];
		double[] TDSFrequencies= new double[TDSCounts.length];
		System.out.println(phased.length);
		for(int i=0;i<phased.length;i++)
		{
			for(int j=0;j<(2*NumIndividuals);j++)
			{
				int found=0;
				int dcount=0;
				while (found==0 && dcount<FreqSolutions.length)
				{
					if (Util.isEqual(HapSolutions.get(dcount).getValues(), phased[i][j]))
					{
						TDSCounts[dcount]+=1;
						found=1;
					}
					else{dcount++;}
				}
            
			}
      
		}
      
		int HowMany=phased.length*2*NumIndividuals;
		for(int i=0;i<TDSCounts.length;i++)
		{
			System.out.println(TDSCounts[i]/HowMany);
			TDSFrequencies[i]=TDSCounts[i]/HowMany;
			int Stop=1;
		}
      
      
		for (int i=0;i<TDSCounts.length;i++)
		{
			L1Distance += Math.abs(TDSFrequencies[i]-FreqSolutions[i]);
			// A true frequency of 0 makes this term infinite or NaN.
			ChiSquareError += ((TDSFrequencies[i]-FreqSolutions[i])*(TDSFrequencies[i]-FreqSolutions[i]))/FreqSolutions[i];
		}
		FiguresOfMeritCalc[0]=L1Distance;
		FiguresOfMeritCalc[1]=ChiSquareError;
		return FiguresOfMeritCalc;
      
	}
   
	/**
	 * Compares the most probable haplotypes from one window's weights with the true frequencies
	 * trimmed to the same window.
	 */
	public double[] MistakeCalculationPartial(int WhereStart, int HowManySnps, HashMap<PolyHap,PolyHap>[] weightsMatlab, PolyBlock block)
	{
		
		
		BlockHaploFrequencies ThisBlockStats= GetThisBlockFrequencies(GenotypeSolutions, FrequencySolutions, HowManySnps, WhereStart);
		int[][][] ThisPhased=GetPhasedMostProbableHaplotypes(block, weightsMatlab, HowManySnps);
		
      return CalculatePartialFrequencyMistake(ThisBlockStats, ThisPhased);

	}
   
	/**
	 * Same figures as MistakeCalculation, with truth taken from distinct window haplotypes;
	 * ThisPhased rows must have the window's length.
	 */
	public double[] CalculatePartialFrequencyMistake(BlockHaploFrequencies ThisBlockStats, int[][][] ThisPhased)
	{
		double ChiSquareError=0;
		double L1Distance=0;
		double[] FreqSolutions=ThisBlockStats.Frequencies;
		int[][] HapSolutions=ThisBlockStats.Haplotypes;
     
      
		double[] FiguresOfMeritCalc=new double[2];
		double[] TDSCounts= new double [FreqSolutions.length];
		double[] TDSFrequencies= new double[TDSCounts.length];  
		System.out.println(ThisPhased.length);
		for(int i=0;i<ThisPhased.length;i++)
		{
			for(int j=0;j<(2*NumIndividuals);j++)
			{
				int found=0;
				int dcount=0;
				while (found==0 && dcount<FreqSolutions.length)
				{
					if (Util.isEqual(HapSolutions[dcount], ThisPhased[i][j]))
					{
						TDSCounts[dcount]+=1;
						found=1;
					}
					else{dcount++;}
				}
            
			}
      
		}
      
		int HowMany=ThisPhased.length*2*NumIndividuals;
		for(int i=0;i<TDSCounts.length;i++)
		{
			System.out.println(TDSCounts[i]/HowMany);
			TDSFrequencies[i]=TDSCounts[i]/HowMany;
			int Stop=1;
		}
		for (int i=0;i<TDSCounts.length;i++)
		{
			L1Distance+=Math.abs(TDSFrequencies[i]-FreqSolutions[i]);
			ChiSquareError += ((TDSFrequencies[i]-FreqSolutions[i])*(TDSFrequencies[i]-FreqSolutions[i]))/FreqSolutions[i];
		}
		FiguresOfMeritCalc[0]=L1Distance;
		FiguresOfMeritCalc[1]=ChiSquareError;
		return FiguresOfMeritCalc;
	}
   
	/**
	 * Picks each polyploid's highest-weight solution from weightsMatlab and decodes it into arrays
	 * HowManySnps wide.
	 */
	public int[][][]GetPhasedMostProbableHaplotypes(PolyBlock block, HashMap<PolyHap,PolyHap>[]weightsMatlab, int HowManySnps)
	{
		
		int[][][] Thisphased=new int[weightsMatlab.length][2*NumIndividuals][HowManySnps];
		
		
		int[][]hapQuads=new int[weightsMatlab.length][2*NumIndividuals];
		for(int i=0;i<weightsMatlab.length;i++)
		{
			Collection<PolyHap> quadCollection= weightsMatlab[i].values();
         
			double ThisMax=0;
			PolyHap ThisMaxPolyHap=null;
			for (PolyHap quad :quadCollection)
			{
				// Weights are absolute values, so with >= from 0 any entry qualifies, and ties go
				// to the later one. An empty map leaves the result null.
				if (quad.weight>=ThisMax)
            {
					ThisMax=quad.weight;
					ThisMaxPolyHap=quad;
				}
				
			}
			hapQuads[i]=Util.ExpandHaps(ThisMaxPolyHap.haps, ThisMaxPolyHap.Categories, NumIndividuals);
         
		}
      
		
		// The block's indices are switched for decoding and restored afterwards from the returned
		// value.
		int keepIndex=block.setStartEndIndices();
		for(int which = 0;which < weightsMatlab.length;which++)
		{
			decodeHap(hapQuads[which], Thisphased[which], block);
		}
      
		
		block.setStartEndIndicesBack(keepIndex);
		
		return Thisphased;
	}
	
	/* Gets the most probable haplotypes from the final block */
	public int[][][]GetFinalMostProbableHaplotypes(PolyBlock block)
	{
		
		int HowManySnps=block.getEndIndex()-block.getStartIndex();
		PolyPhaseTable ThisPhaseTable=block.getPhaseTable();
		
		int[][][] Thisphased=new int[data.size()][2*NumIndividuals][HowManySnps];
		
		
		int[][]hapQuads=new int[data.size()][2*NumIndividuals];
		for(int whichPolyPloid=0;whichPolyPloid<data.size();whichPolyPloid++)
		{
         Polyploid t1=block.getPolyploids().get(whichPolyPloid);
			ArrayList<PolyHap> haps1= new ArrayList<PolyHap>(ThisPhaseTable.getHaps(t1));
         
			double ThisMax=0;
			PolyHap ThisMaxPolyHap=null;
			for (int i=0;i<haps1.size();i++ )
			{
				PolyHap quad=haps1.get(i);
				if (quad.weight>=ThisMax)
            {
					ThisMax=quad.weight;
					ThisMaxPolyHap=quad;
				}
				
			}
			hapQuads[whichPolyPloid]=Util.ExpandHaps(ThisMaxPolyHap.haps, ThisMaxPolyHap.Categories, NumIndividuals);
         
			
		}
		for(int which = 0;which < hapQuads.length;which++)
		{
			decodeHap(hapQuads[which], Thisphased[which], block);
		}
      

		
		return Thisphased;
	}
	
   
	/**
	 * Trims each known haplotype to [WhereStart, WhereStart+HowManySnps), merges duplicates and
	 * sums their frequencies. E.g. A, B, A with 0.5, 0.3, 0.2 gives [A, B] with [0.7, 0.3].
	 */
	public BlockHaploFrequencies GetThisBlockFrequencies(ArrayList<Genotype>HapSolutions, double[]FreqSolutions, int HowManySnps, int WhereStart)
	{
		
		int[][]TemporaryHaplotypes=new int[HapSolutions.size()][HowManySnps];
		//trim haplotypes
		for(int i=0;i<HapSolutions.size();i++)
		{
			System.arraycopy(HapSolutions.get(i).getValues(), WhereStart, TemporaryHaplotypes[i], 0, HowManySnps);
		}
		
		int[] HowManyDifferent= new int[TemporaryHaplotypes.length];
      for(int i=1;i<TemporaryHaplotypes.length;i++)
		{
			for(int j=0;j<i;j++)
			{
				if(Util.isEqual(TemporaryHaplotypes[i],TemporaryHaplotypes[j]))
				{
					// Marks a haplotype equal to any earlier one, so that only the first copy is
					// kept below.
					HowManyDifferent[i]=1;
				}
			}
		}
		
		int ssum=HowManyDifferent.length;
		for(int i=0;i<HowManyDifferent.length;i++)
		{
			ssum-=HowManyDifferent[i];
		}
		int[][]TheseHaplotypes= new int[ssum][HowManySnps];
		double[]TheseFrequencies= new double[ssum];
		int where=0;
		for(int i=0;i<TemporaryHaplotypes.length;i++)
		{
			if (HowManyDifferent[i]==0)
			{
				System.arraycopy(TemporaryHaplotypes[i], 0, TheseHaplotypes[where], 0, HowManySnps);
				where+=1;
			}
			
		}
		for(int i=0;i<TemporaryHaplotypes.length;i++)
		{
			for(int j=0;j<TheseHaplotypes.length;j++)
			{
				if(Util.isEqual(TemporaryHaplotypes[i], TheseHaplotypes[j]))
				{
					TheseFrequencies[j]+=FreqSolutions[i];
				}
			}
		}
		
		BlockHaploFrequencies ThisBlockStats=new BlockHaploFrequencies(TheseHaplotypes, TheseFrequencies);
		return ThisBlockStats; 
	
	
	}
	/**
	 * Per polyploid, the distinct solution count of the last pass minus that of the earlier pass.
	 */
	public int[]  DebugNumSolutionsAfterPath(HashMap<PolyHap,PolyHap>[] weightsMatlab, HashMap<PolyHap,PolyHap>[] weightsMatlab1)
	{
		int[][]HowManySolutions= new int[weightsMatlab.length][2];
      for(int i=0;i<HowManySolutions.length;i++)
		{
			HowManySolutions[i][0]=weightsMatlab[i].size();
			HowManySolutions[i][1]=weightsMatlab1[i].size();
		}
		int[]SolutionsDif=new int[HowManySolutions.length];
		for (int i=0;i<HowManySolutions.length;i++)
		{
			SolutionsDif[i]=HowManySolutions[i][0]-HowManySolutions[i][1];
		}
		return SolutionsDif;
	}
   
   /**
    * Per polyploid, how many more solutions meet SolThresh in the last pass than in the earlier
    * pass.
    */
   public int[] DebugNumSolutionsKeepAfterPath(HashMap<PolyHap,PolyHap>[] weightsMatlab, HashMap<PolyHap,PolyHap>[] weightsMatlab1)
	{
		int[]ReturnDifferences= new int[weightsMatlab.length];
		
		for(int i=0;i<weightsMatlab.length;i++)
		{
		
			Collection<PolyHap> quadCollection = weightsMatlab[i].values();
			//determine how many solutions will be kept
			int HowManyKept=0;
         for(PolyHap quad : quadCollection)
			{
				if (quad.weight>=SolThresh)
				{
					HowManyKept++;
				}
			}
			
			Collection<PolyHap> quadCollection1 = weightsMatlab1[i].values();
			//determine how many solutions will be kept
			int HowManyKept1=0;
         for(PolyHap quad : quadCollection1)
			{
				if (quad.weight>=SolThresh)
				{
					HowManyKept1++;
				}
			}
			ReturnDifferences[i]=HowManyKept-HowManyKept1;
		}
		return ReturnDifferences;
	}
   
	/**
	 * Null until phaseAdvanced has run.
	 */
	public int[][][] getPhased()
	{
		return phased;
	}
	public int[][][] getMostProbablePhased()
	{
		return MostProbable;
	}
}
