package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.scoring.EntropyScoring;

import gnu.trove.TIntHashSet;
import gnu.trove.TObjectDoubleHashMap;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.PriorityQueue;

/**
 * Phases unrelated genotypes block by block with a beam of streams, then joins the block phasings
 * into one phasing over all positions.
 */
public class UnrelatedPhaser {
	private ArrayList<Genotype> data;
	private int[][][] phased;
	private Scoring scoring;
	private int numStreams, maxBlockSize, numPasses;
	private boolean	doExtendedSet=false;		// Do extended set of haplotypes
	private double	extendThreshold=0;			// Threshold for cutting, if Hap Score is below threshold then we discard it
	
	// Sorts by uncertainty
	private static final Genotype.UncertaintyComparator UNCERTAINTY_COMPARATOR = new Genotype.UncertaintyComparator();
	
	/**
	 * A positive extendThreshold turns on the extended haplotype set; zero or below leaves it off.
	 */
	public UnrelatedPhaser(ArrayList<Genotype> data, int numStreams, Scoring scoring, int maxBlockSize, int numPasses, double extendThreshold) {
		this.data = data;
		this.numStreams = numStreams;
		this.scoring = scoring;
		this.maxBlockSize = maxBlockSize;
		this.numPasses = numPasses;
		this.extendThreshold=extendThreshold;
		if (extendThreshold>0)
			this.doExtendedSet=true;

	}
	
	// Do more advanced phasing
	public void phaseAdvanced() {
		// Do the partitioning
		System.out.println("Doing partioning...");
		Partition partition = Partitioner.doPartitioning(data, maxBlockSize);
		
		ArrayList<SimpleBlock> blocks = partition.getBlocks();
		int k = blocks.size();
		System.out.println("  --> " + k + " blocks.");
		
		for(SimpleBlock block : blocks) {
			System.out.println("    " + (block.getStartIndex() + 1) + "-" + block.getEndIndex());
		}
		
		// Begin phasing the blocks
		LigationTree lt = new LigationTree(blocks);
		
		Block oldBlock = null;
		int count = 0;
		ArrayList<Stream> streams = null;
		for(SimpleBlock block : blocks) {
			count++;
			System.out.println("Phasing Block #" + count + "...");
			
			// Phase the block
			streams = phaseBlock(block);
			
			System.out.println("Block: " + block + " haps: " + block.getPhaseTable().getAllHaps().size());
			
			// If this is not the first block (i.e. oldBlock is not null)
			if (oldBlock != null) {
				// Phase the compound block
				System.out.println("Phasing compound block " + (count - 1) + "/" + count + "...");
				CompoundBlock c = CompoundBlock.merge(oldBlock, block);
				streams = phaseBlock(c);
				c.setStreams(streams);
				lt.addInitialPhasing(c);
			}
			
			oldBlock = block;
		}
		
		// Do our ligations until only 1 phasing is left
		while(!lt.isDone()) {
			// Each ligation merges blocks index and index+1; their neighbours at index-1 and
			// index+2 are re-phased against the merged result so their joins can be scored.
			int index = lt.getBestPhasing();
			
			Block b1 = lt.getBlock(index);
			Block b2 = lt.getBlock(index + 1);
			Block c = lt.getPhasing(index);
			streams = c.getStreams();
			
			Block left = lt.getBlock(index - 1);
			Block right = lt.getBlock(index + 2);
			
			CompoundBlock cLeft = null;
			if(left != null) {
				cLeft = CompoundBlock.merge(left, c);
				ArrayList<Stream> leftPhasing = phaseBlock(cLeft);
				cLeft.setStreams(leftPhasing);
			}
			
			CompoundBlock cRight = null;
			if(right != null) {
				cRight = CompoundBlock.merge(c, right);
				ArrayList<Stream> rightPhasing = phaseBlock(cRight);
				cRight.setStreams(rightPhasing);
			}
			
			lt.merge(index, c, cLeft, cRight);
		}
		
		// Decode final phasing
		Stream best = streams.get(0);
		Block block = lt.getBlock(0);
		
		// Parse through our best streams and reconstruct our decoding
		int n = data.size();
		int[][] hapPairs = new int[n][];
		
		// The root stream has no parent and carries no genotype, so the walk stops before it;
		// every other stream writes the pair for the genotype index it holds.
		while(best.getParent() != null) {
			hapPairs[best.getGenotype()] = new int[] { block.encodeHap(best.getH0()), block.encodeHap(best.getH1()) };
			best = best.getParent();
		}

		// Build our final decoding
		int m = data.get(0).getValues().length;
		phased = new int[n][2][m];
		for(int i = 0; i < n; i++) {
			decodeHap(hapPairs[i], phased[i], block);
		}
	}

	// Phase given the streaming algorithm
	public void phase() {
		// Do the partitioning
		System.out.println("Doing partioning...");
		Partition partition = Partitioner.doPartitioning(data, maxBlockSize);
		
		ArrayList<SimpleBlock> blocks = partition.getBlocks();
		int k = blocks.size();
		System.out.println("  --> " + k + " blocks.");
		
		for(SimpleBlock block : blocks) {
			System.out.println("    " + (block.getStartIndex() + 1) + "-" + block.getEndIndex());
		}
		
		// Begin phasing the blocks
		System.out.println("Phasing Block #" + 1 + "...");
		Block block = blocks.get(0);
		ArrayList<Stream> streams = phaseBlock(block);
		block.populatePhaseTable(streams);
		
		// Grows one compound block left to right: each new block is merged with everything phased
		// so far and the result re-phased, so the final block covers all positions.
		for(int i = 1; i < k; i++) {
			System.out.println("Phasing Block #" + (i+1) + "...");
			SimpleBlock block2 = blocks.get(i);
			streams = phaseBlock(block2);
			block2.populatePhaseTable(streams);
			
			System.out.println("  ligating...");
			CompoundBlock c = CompoundBlock.merge(block, block2);
			streams = phaseBlock(c);
			c.buildCodes(streams);
			block = c;
			block.populatePhaseTable(streams);
		}
		
		// Decode final phasing
		System.out.println("Decode results:");
		Stream best = streams.get(0);
		
		// Parse through our best streams and reconstruct our decoding
		int[][] hapPairs = new int[data.size()][];
		// A negative H0 marks the root, which holds no haplotypes. Each stream writes its pair,
		// coded by populatePhaseTable, for the genotype index it holds.
		while(best != null && best.getH0() >= 0) {
			hapPairs[best.getGenotype()] = new int[] { best.getH0(), best.getH1() };
			best = best.getParent();
		}
		
		// Build our final decoding
		int n = data.size();
		int m = data.get(0).getValues().length;
		phased = new int[n][2][m];
		for(int i = 0; i < n; i++) {
			decodeHap(hapPairs[i], phased[i], block);
		}
	}
	
	// Decodes a vector of single values
	private void decodeHap(int[] hapPair, int[][] haps, Block block) {
		if(block instanceof SimpleBlock) {
			SimpleBlock s = (SimpleBlock) block;
			// End index is exclusive, so a block starting at 3 and ending at 7 decodes 4
			// positions.
			int length = s.getEndIndex() - s.getStartIndex();
			
			for(int j = 0; j < 2; j++) {
				int[] h = Util.decodeHap(hapPair[j], length);
				for(int i = 0; i < length; i++) {
					haps[j][i + s.getStartIndex()] = h[i];
				}
			}
		} else {
			// Decode the hap pair
			CompoundBlock c = (CompoundBlock) block;
			int[] h1 = new int[2];
			int[] h2 = new int[2];
			
			for(int j = 0; j < 2; j++) {
				int code = c.decodeHap(hapPair[j]);
				// A compound code packs block1's code in the low 16 bits and block2's above them,
				// e.g. 0x00030005 gives 5 for block1 and 3 for block2.
				h1[j] = code & 0xFFFF;
				h2[j] = code >> 16;
			}
			
			// Decode each hap pair
			decodeHap(h1, haps, c.getBlock1());
			decodeHap(h2, haps, c.getBlock2());
		}
	}
	
	public ArrayList<Stream> phaseBlock(Block block) {
		// Create our genotype and hapmaps
		ArrayList<Genotype> gens = new ArrayList<Genotype>(block.getGenotypes());
		// Genotypes are added to the streams in order of uncertainty, which sets which candidates
		// survive the beam.
		Collections.sort(gens, UNCERTAINTY_COMPARATOR);
		HashMap<Genotype, int[][]> hapMap = block.createHapMap();
		
		// Create our streams and candidates
		PriorityQueue<Candidate> candidates = new PriorityQueue<Candidate>();
		Stream root = new Stream();
		ArrayList<Stream> streams = new ArrayList<Stream>();
		streams.add(root);
		boolean lastPass=false;
		
		TIntHashSet	hapSet=new TIntHashSet();
		TObjectDoubleHashMap<HapPair>	pairScores=new TObjectDoubleHashMap<HapPair>();
		
		for(int pass = 0; pass < numPasses; pass++) {
			// Pair scores for the extended set are only gathered in the last pass.
			if (pass+1==numPasses)
				lastPass=true;
			if (pass>0) {
				// Later passes restart each surviving stream as a new root while keeping its
				// current haplotype choice.
				for (int j=0;j<streams.size();j++)
					streams.get(j).makeRoot();
			}
			
			for(int i = 0; i < gens.size(); i++) {
				// Clear our candidates list
				candidates.clear();
				
				// Generate our possible candidates
				int[][] haps = hapMap.get(gens.get(i));
				for(int j = 0; j < haps.length; j++) {
					for(int k = 0; k < streams.size(); k++) {
						Candidate c = new Candidate(streams.get(k), haps[j][0], haps[j][1]);
						c.computeScore(scoring);
						candidates.offer(c);
					}
				}
				
				// Use the best stated number of candidates
				streams.clear();
				// Keeps at most numStreams candidates; fewer when there are fewer streams times
				// haplotype pairs.
				int m = Math.min(numStreams, candidates.size());
				double	scoreSum=0;
				for(int j = 0; j < m; j++) {
					Stream stream = new Stream(candidates.poll(), gens.get(i).getIndex());
					streams.add(stream);
					scoreSum+=stream.getScore();
				}
				
				// Dividing by the score sum normalises the kept streams; a negative sum is flipped
				// so the sign of each score stays as it was.
				if (scoreSum<0)	// This shouldn't happen
					scoreSum=-scoreSum;
				
				for(int j = 0; j < m; j++) {
					// The parent's table is cleared once its child has been built.
					streams.get(j).getParent().clearTable();
					
					// Scale haplotype score
					streams.get(j).setScore(streams.get(j).getScore()/scoreSum);
					
					// Accumulate pair scores for the extended haplotype set
					if (doExtendedSet && lastPass) {
						HapPair		pair=new HapPair(streams.get(j).getH0(), streams.get(j).getH1());
						// A missing key reads as 0, so the first time a pair is seen its score
						// starts from zero.
						pairScores.put(pair, pairScores.get(pair)+streams.get(j).getScore());
					}
				}
				
				// Keep haplotypes of pairs whose score passes the threshold
				if (doExtendedSet && lastPass) {
					HapPair	pairs[]=pairScores.keys(new HapPair[pairScores.size()]);
					for (HapPair pair: pairs) {
						double	score=pairScores.get(pair);
						// Pairs are tested on every genotype step of the last pass, so one that
						// passes early stays in the set even if its score is not recomputed.
						if (Math.abs(score)>extendThreshold) {
							hapSet.add(pair.h1);
							hapSet.add(pair.h2);
						}
					}
				}
			}
		}
		
		// Collect all haplotypes used by the final streams
		for (Stream stream:streams) {
			// Haplotypes on the final streams' ancestry are always kept, whatever the threshold.
			collectHaps(hapSet, stream);
		}

		block.buildCodes(streams);
		
			for(int i = 0; i < gens.size(); i++) {	
				int[][] haps = hapMap.get(gens.get(i));
			for (int j=0;j<haps.length;j++) {
				// A pair enters the phase table only if both its haplotypes are in the kept set.
				if (hapSet.contains(haps[j][0])&&hapSet.contains(haps[j][1]))
					block.getPhaseTable().add(gens.get(i), new HapPair(block.encodeHap(haps[j][0]),block.encodeHap(haps[j][1])));
			}
		}
		
		// Return the phasing
		return streams;
	}
	
	// Adds the haplotypes of a stream and all its ancestors to the set
	private void collectHaps(TIntHashSet hapSet, Stream stream) {
		hapSet.add(stream.getH0());
		hapSet.add(stream.getH1());
		if (stream.getParent()!=null)
			collectHaps(hapSet, stream.getParent());
	}

	
	public int getNumStreams() {
		return numStreams;
	}
	
	public void printResults(PrintStream out) {
		int n = data.size();
		
		for(int i = 0; i < n; i++) {
			out.println("" + Util.printSequence(data.get(i).getValues()) + " -> " + Util.printSequence(phased[i][0]) + ", " + Util.printSequence(phased[i][1]));
		}
	}
	
	public void outputResults(String file) throws IOException {
		// One line per haplotype, two lines per genotype, space separated.
		PrintWriter out = new PrintWriter(new FileWriter(file));
		
		int n = data.size();
		for(int i = 0; i < n; i++) {
			out.println(Util.printSequence(phased[i][0], " "));
			out.println(Util.printSequence(phased[i][1], " "));
		}
		
		out.close();
	}
	
	public int[][][] getPhased() {
		return phased;
	}
	
	public static void main(String[] args) throws Exception {
		ArrayList<Genotype> gens1 = FileParser.loadRawGenotypes("JavaPackage");
		
		// Using the population simulator data with a specific number of families
		int[] numOfMemPerFam={5,5,5,5,5,5,5,5,5,5};
		FileParser.convertToTrios(gens1, numOfMemPerFam);
		
		UnrelatedPhaser unrelatedPhaser = new UnrelatedPhaser(gens1, 50, new EntropyScoring(), 8, 1,0);

		unrelatedPhaser.phaseAdvanced();
		System.out.println("---");
		
		unrelatedPhaser.outputResults("ResultsUnrelatedPhaser");
	}
	
}
