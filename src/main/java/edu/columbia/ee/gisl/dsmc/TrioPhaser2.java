/*
 * Phases families of genotypes into four haplotypes each: two for the father and two for the
 * mother. phaseAdvanced cuts the markers into blocks and phases each block and each adjacent pair
 * with phaseBlock. It then keeps merging the lowest-entropy pair in a ligation tree, phasing it
 * against its neighbours, until one block remains. Finally it follows the winning stream's parent
 * chain and unpacks the haplotype codes into the phased array. phaseBlock is a beam search over
 * candidate quads per trio, and it fills each block's phase table with the quads whose weight
 * reaches SolThresh.
 */
package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.scoring.WDirichletScoring;

import gnu.trove.TIntHashSet;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;

public class TrioPhaser2 {
	
	private ArrayList<Trio> data;
	/**
	 * Indexed [family][haplotype 0..3][marker]; printResults pairs haplotypes 0 and 1 with the
	 * father and 2 and 3 with the mother. Only phaseAdvanced fills it, so getPhased and the
	 * print/output methods need that call first.
	 */
	private int[][][] phased;
	private WDirichletScoring scoring;
	/**
	 * xStreams caps how many streams survive each trio in phaseBlock; numStreams is only returned
	 * by getNumStreams.
	 */
	private int numStreams, xStreams;
	private int maxBlockSize;
	private int numPasses;             // number of repeated extract and merge passes
	private boolean doExtendedSet = false;
	private double extendThreshold = 0.0;
	private boolean fixedBlockSize = false;
	public int whichRun;
	
	/**
	 * Minimum stream weight a quad needs to enter a block's phase table. It is 0.01 while the
	 * initial blocks are phased, then 1 divided by the number of blocks left in the ligation tree.
	 */
	public double SolThresh;
	
        
	private static final Trio.UncertaintyComparator UNCERTAINTY_COMPARATOR =
	    new Trio.UncertaintyComparator();
	private static final Trio.SolutionComparator SOLUTION_COMPARATOR =
	    new Trio.SolutionComparator();
	
	public static class WeightSolutions implements Comparable<WeightSolutions>
	{
		// Pairs a quad with its weight so the solutions can be sorted by weight
		
		public HapQuad quad;
		public double Weights;
		public WeightSolutions(HapQuad ThisQuad, double Weight)
		{
			this.quad = ThisQuad;
			this.Weights = Weight;
		}
		/**
		 * Orders by weight ascending, so sorting with Collections.reverseOrder puts the heaviest
		 * quad first.
		 */
		public int compareTo(WeightSolutions o)
		{
			return Double.compare(this.Weights, o.Weights);
		}
	}
	
	public TrioPhaser2(ArrayList<Trio> data, int numStreams, int xStreams,
	    Scoring scoring, int maxBlockSize, boolean fixed, int numPasses,
	    double extendThreshold) {
		this.data = data;
		fixedBlockSize = fixed;
		this.numStreams = numStreams;
		this.xStreams = xStreams;
		this.scoring = new WDirichletScoring();
		this.maxBlockSize = maxBlockSize;
		this.numPasses = numPasses;
		if (extendThreshold > 0.0) {
			doExtendedSet = true;
		}
		
	}
	
	/**
	 * Ligation needs the initial single-block and pair phasings, so both stages must run in this
	 * order before the final decode.
	 */
	public void phaseAdvanced()
	{
		this.SolThresh=0.01;// initiate SolThresh
		
		System.out.println("Doing partioning...");
		
		TPartition partition;
		if (fixedBlockSize) {
			partition = Partitioner.doTrioSimplePartitioning(data,maxBlockSize);
		} else {
			partition = Partitioner.doTrioPartitioning(data, maxBlockSize);
		}
		ArrayList<TSimpleBlock> blocks = partition.getBlocks();
		int k = blocks.size();
		
		System.out.println("  --> " + k + " blocks.");
		// set up the ligation tree
		TLigationTree lt = new TLigationTree(blocks);
		
		/**
		 * Phase each block and the merge of each adjacent pair of blocks
		 */
		TBlock oldBlock = null;
		int count = 0;
		
		ArrayList<TStream> streams = null;
		// Every block is phased alone, which fills its phase table, and then merged with the
		// previous block. The pair's streams become the initial phasing that the ligation tree
		// picks from.
		for (TSimpleBlock block : blocks) {
			if (++count==30)
			{
				int dStop=1;
			}
			System.out.println("Phasing Block #" + count + "...");
			streams = phaseBlock(block);
			
			if (oldBlock != null) {
				TCompoundBlock c = TCompoundBlock.merge(oldBlock, block);
				streams = phaseBlock(c);
				c.setStreams(streams);
				lt.addInitialPhasing(c);
			}
			oldBlock = block;
			
		}
		int Stop=1;
		
        // do iterative ligation phasing
		int NewCount=0;
		int[] indexStorageForComparison=new int[count];
		
		while (!lt.isDone()) {

	        // With 4 blocks left the threshold is 0.25; it rises as blocks merge, so fewer quads
	        // pass it.
	        this.SolThresh = (double)1/lt.getHowManyBlocks();// update the SolThresh with the changing size of the block pool
	        
			if (++NewCount==11)
			{
				int dummyStop=1;
			}
			
			int index = lt.getMinEntropyPhasing();
			indexStorageForComparison[NewCount]=index;
			TBlock c = lt.getPhasing(index);// get phasing
			
			streams = c.getStreams();//get streams
			
			// The phasing at index covers blocks index and index+1, so its neighbours are index-1
			// and index+2; either may be null at the ends of the pool.
			TBlock left = lt.getBlock(index - 1);
			TBlock right = lt.getBlock(index + 2);

		    TCompoundBlock cLeft = null;
		    if (left != null) {
		      cLeft = TCompoundBlock.merge(left, c);
		      ArrayList<TStream> leftPhasing = phaseBlock(cLeft);
		      cLeft.setStreams(leftPhasing);
		    }

		    TCompoundBlock cRight = null;
		    if (right != null) {
		      cRight = TCompoundBlock.merge(c, right);

		      ArrayList<TStream> rightPhasing = phaseBlock(cRight);
		      cRight.setStreams(rightPhasing);
		    }
			lt.merge(index, c, cLeft, cRight);
			
		}
		// decode the solution
		TStream best = streams.get(0);
		TBlock block = lt.getBlock(0);
		int n = data.size();
		int[][] hapQuads = new int[n][];
		while (best.getParent() != null) {
			hapQuads[best.getGenotype()] = new int[] {
			    block.encodeHap(best.getH0()), block.encodeHap(best.getH1()),
			    block.encodeHap(best.getH2()), block.encodeHap(best.getH3())};
			best = best.getParent(); // move to the parent and repeat action
			
		}
		// Marker count comes from the first family's father, so every family is assumed to have
		// this length.
		int m = data.get(0).getFValues().length;
		// decode the solution and read back the phased values
		phased = new int[n][4][m];
		for (int i = 0; i < n; i++) {
			decodeHap(hapQuads[i], phased[i], block);
		}
		
	}
	
	/**
	 * Recursively unpacks one family's four haplotype codes into the marker arrays, down the
	 * compound-block tree to the simple blocks that own marker ranges.
	 */
	private void decodeHap(int[] hapQuad, int[][] haps, TBlock block) {
		if (block instanceof TSimpleBlock) {
			TSimpleBlock s = (TSimpleBlock) block;
			int length = s.getEndIndex() - s.getStartIndex();
			for (int j = 0; j < 4; j++) {
				int[] h = Util.decodeHap(hapQuad[j], length);
				System.arraycopy(h, 0, haps[j], s.getStartIndex(), length);
			}
		} else {
			TCompoundBlock c = (TCompoundBlock) block;
			int[] h1 = new int[4];
			int[] h2 = new int[4];
			for (int j = 0; j < 4; j++) {
				int code = c.decodeHap(hapQuad[j]);
				// A compound code packs the first block's code in the low 16 bits and the second's
				// above them: 0x00030005 gives 5 for block1 and 3 for block2.
				h1[j] = code & 0xffff;
				h2[j] = code >> 16;
			}

			decodeHap(h1, haps, c.getBlock1());
			decodeHap(h2, haps, c.getBlock2());
		}
	}

	/**
	 * Beam search over trios: each trio extends every surviving stream with every candidate quad,
	 * and only the xStreams best are kept. The returned streams are the final beam; the block's
	 * phase table receives the quads kept per trio.
	 */
	public ArrayList<TStream> phaseBlock(TBlock block) {

		HashMap<Trio, HapQuad[]> hapMap = block.createQuadMap();
		
		SetSolutionNumsInTrios(block,hapMap);
		
		ArrayList<Trio> trios = new ArrayList<Trio>(block.getTrios());// get the trio from block 
		Collections.sort(trios, SOLUTION_COMPARATOR);
		
		PriorityQueue<TCandidate> candidates = new PriorityQueue<TCandidate>();// set up the candidate to store best stream for stream pool
		TStream root = new TStream();// create the root stream
   
		ArrayList<TStream> streams = new ArrayList<TStream>();// create a streams pool to store the stream
		streams.add(root);
		 
		// 3. Phase each family trio and form streams
		HashMap<MultiChildrenHapQuad, MultiChildrenHapQuad>[] weightsMatlab = new HashMap[trios.size()];

		
		// In later passes the final beam of the previous pass is made into roots, so it seeds a
		// new sweep over the trios.
		for (int p = 0; p < numPasses; p++) {
			if (p > 0) {
				//Set the streams to be unprocessed and their children to be null
			
				for (int j = 0; j < streams.size(); j++) 
				{
					streams.get(j).makeRoot();
				}
			
			}

	
			for (int i = 0; i < trios.size(); i++) {
				if (i==14)
				{
					int Stop=1;
				}
				// The queue holds only the current trio's candidates, so older trios cannot
				// re-enter the beam.
				candidates.clear();// only keep candidates of the new trio
				HapQuad[] haps1 = hapMap.get(trios.get(i));
    	
				for (int j = 0; j < haps1.length; j++) {
					HapQuad quad = haps1[j];
		
					// Candidates grow as quads times streams: 3 quads against 50 streams give 150
					// entries before pruning.
					for (int k = 0; k < streams.size(); k++) {// for each hap, try to combine them with the existed streams

						TCandidate c = new TCandidate(streams.get(k), quad.h1, quad.h2,
						    quad.h3, quad.h4);
						
						// 3.2 Compute the score of this transition

						if (quad instanceof MultiChildrenHapQuad)
						{
							c.setIdxs((MultiChildrenHapQuad)quad);
							int N=1;
						}
						c.computeScore(scoring,quad);
						
						// 3.3 Add this candidate to the queue
						candidates.offer(c);

					}
				}
				
				streams.clear();
				// If fewer candidates exist than xStreams, all of them survive.
				int m = Math.min(xStreams, candidates.size());
				

				double scoreSum = 0;
				// 4. Create max xStreams new streams from top candidates
				for (int j = 0; j < m; j++) 
				{
					TStream stream = new TStream(candidates.poll(), trios.get(i)
					    .getIndex(), j);// create the stream
					streams.add(stream);// streams limited by "xStreams"
					scoreSum += stream.getScore();
					
				}
				// Dividing by the absolute sum keeps each score's sign. Scores -2 and -6 sum to -8
				// and become -0.25 and -0.75, whose absolute values sum to 1.
				if (scoreSum < 0)
				{
					scoreSum = -scoreSum;
				}
				// normalize the stream scores by their sum
				for (int j = 0; j < m; j++) 
				{
					TStream stream = streams.get(j);
					stream.getParent().clearTable();
					
					streams.get(j).setScore(stream.getScore() / scoreSum);
				}
				
				// Stores this trio's beam weights under the genotype index of the first stream;
				// the later loop over block trios reads them by position.
				weightsMatlab[streams.get(0).getGenotype()] = computeWeightsMatlab(streams);// weights are computed here between steps

			}
			int Stop=1;
		}
		
		// Walks every surviving stream's ancestry and marks each visited stream processed.
		computeWeights(streams, trios.size());
		
		block.buildCodesCodesFromWeightsMulti(weightsMatlab);
		
		// keep the quads of each trio whose weight reaches SolThresh in the phase table
		for (int i = 0; i < block.getTrios().size(); i++) 
		{
		int HowManyKept=0;
		Collection<MultiChildrenHapQuad> quadCollection=weightsMatlab[i].values();
		
		Iterator<MultiChildrenHapQuad> quadIterator=quadCollection.iterator();
		while (quadIterator.hasNext())
		{// decode and store

			MultiChildrenHapQuad quad = quadIterator.next();
			// Weights are the absolute normalized scores summed over streams sharing a quad, so
			// they lie between 0 and 1 for a trio.
			if (quad.weight>=SolThresh)
			{
				HowManyKept++;
				if (quad instanceof MultiChildrenHapQuad)
				{
					block.getPhaseTable().add(block.getTrios().get(i),new MultiChildrenHapQuad(block.encodeHap(quad.h1),block.encodeHap(quad.h2),block.encodeHap(quad.h3),block.encodeHap(quad.h4), quad.weight, quad.fStartEndHapIdx, quad.mStartEndHapIdx ));
				}
				
				else
				{
					block.getPhaseTable().add(block.getTrios().get(i),new MultiChildrenHapQuad(block.encodeHap(quad.h1),block.encodeHap(quad.h2),block.encodeHap(quad.h3),block.encodeHap(quad.h4), quad.weight));
				}
			
			}
}

		// Fallback keeps the int of 1/SolThresh heaviest quads: a threshold of 0.01 keeps 100, and
		// 0.25 keeps 4.
		if ( HowManyKept==0 ){
		// If no quad reached the threshold, keep the ones with the highest weights
			
			int HowManyWillKeep=(int) (1 / SolThresh);
			WeightSolutions[] WeightSols=new WeightSolutions[quadCollection.size()];
			int dd=0;
			Iterator<MultiChildrenHapQuad> SolutionIterator=quadCollection.iterator();
			while (SolutionIterator.hasNext())
			{
				MultiChildrenHapQuad quad = SolutionIterator.next();
				WeightSols[dd]=new WeightSolutions(quad,quad.weight);
				dd++;
			}
			Arrays.sort(WeightSols, Collections.reverseOrder());
			double CurrThresh=WeightSols[dd-HowManyWillKeep].Weights;
			int HowManyUpNow=0;
			for (WeightSolutions ThisSol : WeightSols)
			{
				if (HowManyUpNow<HowManyWillKeep) 
				{
					MultiChildrenHapQuad MultiQuad=(MultiChildrenHapQuad)ThisSol.quad;
					block.getPhaseTable().add(block.getTrios().get(i),new MultiChildrenHapQuad(block.encodeHap(ThisSol.quad.h1),block.encodeHap(ThisSol.quad.h2),block.encodeHap(ThisSol.quad.h3),block.encodeHap(ThisSol.quad.h4), MultiQuad.weight, MultiQuad.fStartEndHapIdx, MultiQuad.mStartEndHapIdx ));
					
					HowManyUpNow++;
				}
					
			}
		}
		}	
		
		
			if (block instanceof TSimpleBlock)
			{
				System.out.println("HAP COUNT:\t" + block.getPhaseTable().size());
			}
		
		return streams;
	}

	/**
	 * Builds one quad-to-weight map per genotype index from the ancestries of all given streams.
	 */
	private HashMap<HapQuad, HapQuad>[] computeWeights(ArrayList<TStream> streams,
	    int numGenotypes) 
	{
		HashMap<HapQuad, HapQuad>[] weights = new HashMap[numGenotypes];// one map per genotype
		for (int i = 0; i < numGenotypes; i++)
		{
			weights[i] = new HashMap<HapQuad, HapQuad>();
		}
		for (TStream stream : streams)
		{
			computeWeightsHelper(stream, weights);// computes the weights for each stream
		}
		return weights;
	}


	/**
	 * Recursion stops at the root or at a stream already processed, so an ancestor shared by
	 * several streams adds its weight only once. Equal quads merge into one map entry, and their
	 * weights add.
	 */
	private void computeWeightsHelper(TStream stream,
	    HashMap<HapQuad, HapQuad>[] weights) {
		if (stream.getParent() != null && !stream.isProcessed()) {
			int index = stream.getGenotype();
			MultiChildrenHapQuad newQuad = new MultiChildrenHapQuad(stream.getH0(), stream.getH1(),
					stream.getH2(), stream.getH3(),
					Math.abs(stream.getScore()), stream.getFatherIndex(), stream.getMotherIndex());
			HapQuad  quad = weights[index].get(newQuad);
			
			if (quad == null) {
				weights[index].put(newQuad, newQuad);
			} else {
				quad.weight += newQuad.weight;
			}
			stream.setProcessed(true);
			
			computeWeightsHelper(stream.getParent(), weights);
		}
	}
	

	/**
	 * Unlike computeWeights, only the given streams count, not their parents, so the map reflects
	 * one trio's current beam.
	 */
	private HashMap<MultiChildrenHapQuad, MultiChildrenHapQuad> computeWeightsMatlab(ArrayList<TStream> streams) 
	{
		HashMap<MultiChildrenHapQuad, MultiChildrenHapQuad> weights = new HashMap<MultiChildrenHapQuad, MultiChildrenHapQuad>();

		for (TStream stream : streams)
		{
			computeWeightsMatlabHelper(stream, weights);// computes the weights for each stream
		}
		return weights;
	}
	
	private void computeWeightsMatlabHelper(TStream stream,
			HashMap<MultiChildrenHapQuad, MultiChildrenHapQuad> Currweight)
	{
			MultiChildrenHapQuad newQuad = new MultiChildrenHapQuad(stream.getH0(), stream.getH1(),
			stream.getH2(), stream.getH3(),
			Math.abs(stream.getScore()),stream.getFatherIndex(), stream.getMotherIndex() );
			MultiChildrenHapQuad quad = Currweight.get(newQuad);
			
			if (quad == null) {
				Currweight.put(newQuad, newQuad);
			} else {
				quad.weight += newQuad.weight;
			}
	

	}

	/**
	 * Adds the four haplotype codes of the stream and of every ancestor up to the root; the set
	 * drops repeats.
	 */
	private void collectHaps(TIntHashSet hapSet, TStream stream) {
		hapSet.add(stream.getH0());
		hapSet.add(stream.getH1());
		hapSet.add(stream.getH2());
		hapSet.add(stream.getH3());
		if (stream.getParent() != null) {
			collectHaps(hapSet, stream.getParent());
		}
	}

	public int getNumStreams() {
		return numStreams;
	}

	/**
	 * Per family, prints the father's genotype with haplotypes 0 and 1, the mother's with 2 and 3,
	 * then each child's genotype with nothing after the arrow.
	 */
	public void printResults(PrintStream out) throws Exception {
		int n = data.size();
		for (int i = 0; i < n; i++) {
			out.println("" + Util.printSequence(data.get(i).getFValues()) + " -> "
			    + Util.printSequence(phased[i][0]) +", "+ Util.printSequence(phased[i][1]) );
			out.println("" + Util.printSequence(data.get(i).getMValues()) + " -> "
					+ Util.printSequence(phased[i][2]) +", "+ Util.printSequence(phased[i][3]) );
			if (data.get(i) instanceof MultiChildrenFam)
			{
				MultiChildrenFam fam=(MultiChildrenFam)data.get(i);
				for (int j = 0; j<fam.getAllCValues().length;j++)
				{
					out.println("" + Util.printSequence(fam.getAllCValues()[j]) + " -> ");
				}
			}
			else
			{
				out.println("" + Util.printSequence(data.get(i).getCValues()) + " -> ");
			}
		}
	}

	/**
	 * Writes four space-separated lines per family in haplotype order 0 to 3.
	 */
	public void outputResults(String file) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(file));
		int n = data.size();
		for (int i = 0; i < n; i++) {
			out.println(Util.printSequence(phased[i][0], " "));
			out.println(Util.printSequence(phased[i][1], " "));
			out.println(Util.printSequence(phased[i][2], " "));
			out.println(Util.printSequence(phased[i][3], " "));
		}
		out.close();
	}

	/**
	 * With tped false it delegates to outputResults(file); otherwise the body writes the same four
	 * lines per family.
	 */
	public void outputResults(String file, boolean tped) throws IOException {
		if (!tped) {
			outputResults(file);
			return;
		}
		PrintWriter out = new PrintWriter(new FileWriter(file));
		int n = data.size();
		for (int i = 0; i < n; i++) {
			out.println(Util.printSequence(phased[i][0], " "));
			out.println(Util.printSequence(phased[i][1], " "));
			out.println(Util.printSequence(phased[i][2], " "));
			out.println(Util.printSequence(phased[i][3], " "));
		}
		out.close();
	}


	public int[][][] getPhased() {
		return phased;
	}
	
	/**
	 * Loads raw genotypes, groups them with 15 families of 5 members each, and sets the beam and
	 * block parameters on this instance.
	 */
	public void main(String[] args) throws Exception
	{
		int[] numOfMemPerFam = { 5,5,5,5,5,5,5,5,5,5,5,5,5,5,5 };
	    int k = 4;
		ArrayList<Genotype> gens1 = FileParser
				.loadRawGenotypes("JavaPackage" 		); // raw file
		FileParser.convertToTrios(gens1,numOfMemPerFam);
		
		this.numStreams=50;
		this.xStreams=50;
		
		this.maxBlockSize= 8;
		this.numPasses=1;
		this.extendThreshold = 0.0;
	}
	
	/**
	 * For each of three children, builds a genotype from one father haplotype (index 0 or 1) and
	 * one mother haplotype (offset by 2 into h3/h4). The choice comes from the first start/end
	 * index entries, and the result is compared with that child's genotype.
	 */
	public void CheckCompatibility(MultiChildrenHapQuad CurrQuad, MultiChildrenFam CurrFam, int length)
	{
		int[] CurrList= {CurrQuad.h1,CurrQuad.h2,CurrQuad.h3,CurrQuad.h4};
		for (int whichChild=0; whichChild<3;whichChild++)
		{
					int[] CurrGeno;
					CurrGeno=Util.createGenotype(CurrList[CurrQuad.fStartEndHapIdx.get(0)[whichChild][0]],CurrList[2+CurrQuad.mStartEndHapIdx.get(0)[whichChild][0]],length);
					if (!Util.isEqual(CurrGeno,CurrFam.getAllCValues()[whichChild]))
					{
						int www=1;
					}
								}
	
	}
	/**
	 * phaseBlock calls this before sorting trios with SOLUTION_COMPARATOR, so each trio already
	 * holds its count of candidate quads from hapMap.
	 */
	public void SetSolutionNumsInTrios(TBlock block, HashMap<Trio, HapQuad[]> hapMap) 
	{
		for (Trio CurrTrio : block.trios)
		{
			HapQuad[] haps1 = hapMap.get(CurrTrio);
			CurrTrio.SetSolutionNum(haps1.length);// how many possible solutions the trio has

		}
	}
	
}
