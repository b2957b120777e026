/*
 * Phases trio genotypes by splitting the sites into blocks and running a beam search of candidate
 * haplotype quads over each block and over each adjacent pair of blocks. For every trio it then
 * picks the heaviest chain of pair-block quads whose shared halves agree. phaseBlock fills each
 * block's phase table with summed stream weights, and cascade reads those tables. phaseAdvanced
 * must run before printResults, outputResults or getPhased, since they read the phased array it
 * creates. A compound block's haplotype code holds the first block's code in the low 16 bits and
 * the second block's code above them.
 */
package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.scoring.DirichletScoring;
import edu.columbia.ee.gisl.dsmc.scoring.WDirichletScoring;

import gnu.trove.TIntHashSet;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;

public class TrioPhaser3 {
	
	private ArrayList<Trio> data;
	/**
	 * Indexed [trio][haplotype 0-3][site]; printResults treats 0 and 1 as the father's pair and 2
	 * and 3 as the mother's.
	 */
	private int[][][] phased;
	private WDirichletScoring scoring;
	/**
	 * xStreams is the beam width kept per trio in phaseBlock; numStreams is only stored and
	 * returned by getNumStreams.
	 */
	private int numStreams, xStreams;
	private int maxBlockSize, numPasses;
	private boolean doExtendedSet = false;
	private double extendThreshold = 0;
	
	public TrioPhaser3(ArrayList<Trio> data, int numStreams, int xStreams, Scoring scoring, int maxBlockSize, int numPasses, double extendThreshold) {
		this.data = data;
		this.numStreams = numStreams;
		this.xStreams = xStreams;
		// The scoring argument is not kept; every instance scores with its own new
		// WDirichletScoring.
		this.scoring = new WDirichletScoring();
		this.maxBlockSize = maxBlockSize;
		this.numPasses = numPasses;
		// A positive threshold only turns on doExtendedSet; the extendThreshold field keeps its
		// default of 0.
		if (extendThreshold > 0) {
			doExtendedSet = true;
		}
	}
	
	public void phaseAdvanced() {
		
		System.out.println("Doing partioning...");
		TPartition partition = Partitioner.doTrioPartitioning(data, maxBlockSize);
		ArrayList<TSimpleBlock> blocks = partition.getBlocks();
		
		int k = blocks.size();
		System.out.println("  --> " + k + " blocks.");
		for (TSimpleBlock block : blocks) {
			System.out.println("    " + (block.getStartIndex() + 1) + "-" + block.getEndIndex());
		}
		
		
		TBlock oldBlock = null;
		int count = 0;
		ArrayList<TStream> streams = null;
		// One compound block per adjacent pair of simple blocks, so k blocks give k - 1 entries;
		// chain[count - 2] is the pair that ends at block number count. A single block is its own
		// chain.
		TBlock[] chain = new TBlock[Math.max(k - 1, 1)];
		// With one block there is no pair to merge, so the loop below never fills the chain and
		// the simple block itself is used.
		if (k == 1) chain[0] = blocks.get(0);
		for (TSimpleBlock block : blocks) {
			
			count++;
			System.out.println("Phasing Block #" + count + "...");
			streams = phaseBlock(block);
			System.out.println("Block: "+block+" haps: "+block.getPhaseTable().getAllHaps().size());
			
			if (oldBlock != null) {
				System.out.println("Phasing compound block " + (count - 1) + "/" + count + "...");
				TCompoundBlock c = TCompoundBlock.merge(oldBlock, block);
				streams = phaseBlock(c);
				c.setStreams(streams);
				chain[count - 2] = c;
			}
			oldBlock = block;
		}
		
		
		/*
		 * Goal: get list of haplotypes for each round
		 */
		
		int n = data.size();
		// The site count comes from the first trio's father genotype, so data must be non-empty
		// and every trio is taken to have this length.
		int m = data.get(0).getFValues().length;
		phased = new int[n][4][m];
		
		for (int i = 0; i < n; i++) {
			
			// Index 0 with all links at -1 leaves the first quad unconstrained, and a starting
			// weight of 1 leaves the product of quad weights unchanged.
			Solution sol = cascade(chain, i, 0, -1, -1, -1, -1, 1);
			if (sol == null) {
				System.out.println("Null path!?");
				continue;
			}
				
			HapQuad[] solution = sol.path.toArray(new HapQuad[chain.length]);

			
			if (solution[solution.length - 1] == null) {
				System.out.println("Null solution!");
			}
			
			for (int j = 0; j < solution.length; j++) {
				
				HapQuad quad = solution[j];
				// Example: h1 = 0x00030005 gives left code 5 for block j and right code 3 for
				// block j + 1.
				int[] a = new int[] {
						quad.h1 & 0xffff,
						quad.h2 & 0xffff,	
						quad.h3 & 0xffff,
						quad.h4 & 0xffff
						};
				int[] b = new int[] {
						quad.h1 >> 16,
						quad.h2 >> 16,
						quad.h3 >> 16,
						quad.h4 >> 16
				};
				
				// Pair j covers blocks j and j + 1. The shared block is written twice, first from
				// the right half of quad j and then from the left half of quad j + 1, and cascade
				// has forced these halves to be equal. With one block the sublist holds only block
				// 0, so only the low halves are used.
				List<TSimpleBlock> joined = blocks.subList(j, Math.min(j + 2, k));
				
				boolean first = true;
				for (TSimpleBlock block : joined) {
					int[] codes = (first ? a : b);
					first = false;
					
					int length = block.getLength();

					for (int x = 0; x < 4; x++) {
						int[] hap = Util.decodeHap(codes[x], length);
						for (int c = 0; c < length; c++) {
							phased[i][x][c + block.getStartIndex()] = hap[c];
						}
					}
				}
			}
		}
	}
	
	private static class Solution {
		double weight;
		LinkedList<HapQuad> path;
		
		@SuppressWarnings("unused")
		private Solution(double weight) {
			this.weight = weight;
			path = new LinkedList<HapQuad>();
		}
	}
	
	/**
	 * Depth-first search over every quad sequence in which each quad's left halves equal the
	 * previous quad's right halves. It returns the sequence with the largest product of absolute
	 * quad weights, or null when no sequence has a positive product, and on a tie it keeps the
	 * first one found. The path is built with addFirst while the recursion unwinds, so it ends up
	 * in chain order.
	 */
	private Solution cascade(TBlock[] chain, int trio, int index, int link1, int link2, int link3, int link4, double weight) {
		
		if (index == chain.length) {
			return new Solution(weight);
		}
		
		TPhaseTable table = chain[index].getPhaseTable();
		HashSet<HapQuad> quads = table.getHaps(chain[index].getTrios().get(trio));
		
		double bestWeight = 0;
		Solution best = null;
		
		for (HapQuad quad : quads) {
			
			int left1 = quad.h1 & 0xffff;
			int left2 = quad.h2 & 0xffff;
			int left3 = quad.h3 & 0xffff;
			int left4 = quad.h4 & 0xffff;
			
			
			// link1 is -1 only on the first call, where all four links are -1 together.
			if (link1 == -1 || (
					  left1 == link1 && left2 == link2 &&
					  left3 == link3 && left4 == link4)) {
				
				int right1 = quad.h1 >> 16;
				int right2 = quad.h2 >> 16;
				int right3 = quad.h3 >> 16;
				int right4 = quad.h4 >> 16;
			
				double w = weight * Math.abs(quad.weight);
				Solution solution = cascade(chain, trio, index + 1, right1, right2, right3, right4, w);
				if (solution != null && solution.weight > bestWeight) {
					bestWeight = solution.weight;
					solution.path.addFirst(quad);
					best = solution;

				}
			}
		}
		if (best == null) {
			System.out.println( "Null solution!?");
		}

		return best;
	}
	
	/**
	 * Writes the four haplotypes of a quad into haps at the block's sites, treating the end index
	 * as exclusive. A compound block first unpacks each code with its own decodeHap into a low
	 * 16-bit code for the first sub-block and a high part for the second, then recurses, so nested
	 * compounds are handled too.
	 */
	private void decodeHap(int[] hapQuad, int[][] haps, TBlock block) {
		
		if (block instanceof TSimpleBlock) {
			
			TSimpleBlock s = (TSimpleBlock) block;

			int length = s.getEndIndex() - s.getStartIndex();
			for (int j = 0; j < 4; j++) {
				int[] h = Util.decodeHap(hapQuad[j], length);
				for (int i = 0; i < length; i++) {
					haps[j][i + s.getStartIndex()] = h[i];
				}
			}
		} else {
			
			TCompoundBlock c = (TCompoundBlock) block;
			
			int[] h1 = new int[4];
			int[] h2 = new int[4];
			for (int j = 0; j < 4; j++) {
				int code = c.decodeHap(hapQuad[j]);
				h1[j] = code & 0xffff;
				h2[j] = code >> 16;
			}
			
			decodeHap(h1, haps, c.getBlock1());
			decodeHap(h2, haps, c.getBlock2());
		} 
	}
	
	/**
	 * Beam search: trios are visited in uncertainty order, and every current stream is extended
	 * with every candidate quad of that trio. Only the first xStreams candidates in the queue's
	 * TCandidate order survive as new streams. After each pass the survivors become roots again,
	 * so the next pass starts from the previous pass's best. At the end, the scores along all
	 * surviving lineages are summed per trio and quad and stored in the block's phase table.
	 */
	public ArrayList<TStream> phaseBlock(TBlock block) {
		
		ArrayList<Trio> trios = new ArrayList<Trio>(block.getTrios());
		HashMap<Trio, HapQuad[]> hapMap = block.createQuadMap();
		
		
		Collections.sort(trios, UNCERTAINTY_COMPARATOR);
		PriorityQueue<TCandidate> candidates = new PriorityQueue<TCandidate>();
		
		TStream root = new TStream();
		ArrayList<TStream> streams = new ArrayList<TStream>();
		streams.add(root);
		
		for (int pass = 0; pass < numPasses; pass++) {
			
			// reset the root stream
			if (pass > 0) {
				for (int j = 0; j < streams.size(); j++) {
					streams.get(j).makeRoot();
				}
			}
			
			for (int i = 0; i < trios.size(); i++) {
				candidates.clear();
				
				HapQuad[] haps = hapMap.get(trios.get(i));
				
				for (int j = 0 ; j < haps.length; j++) {
					HapQuad quad = haps[j];
					
					for (int k = 0; k < streams.size(); k++) {
						TCandidate c = new TCandidate(streams.get(k), quad.h1, quad.h2, quad.h3, quad.h4);
						c.computeScore(scoring, quad);
						candidates.offer(c);
					}
				}
				
				streams.clear();
				
				
				// don't try to take more paths than there are in the priority queue
				int m = Math.min(xStreams, candidates.size());
				
				// TODO: this may be better moved to the logarithm domain, with a 
				// log-sum-exp trick
				double scoreSum = 0;
				for (int j = 0; j < m; j++) {
					TStream stream = new TStream(candidates.poll(), trios.get(i).getIndex());
					streams.add(stream);
					scoreSum += stream.getScore();
				}
				
				// Flipping a negative sum keeps the sign of each score after normalisation.
				if (scoreSum < 0.0) {
					scoreSum = -scoreSum;
				}
				
				// Example: two survivors scoring 3 and 1 give a sum of 4 and normalised scores of
				// 0.75 and 0.25.
				for (int j = 0; j < m; j++) {
					TStream stream = streams.get(j);
					stream.getParent().clearTable();
					streams.get(j).setScore(stream.getScore() / scoreSum);
				}
			}
		}
		
		HashMap<HapQuad, HapQuad>[] weights = computeWeights(streams, trios.size());
		for (int i = 0; i < block.getTrios().size(); i++) {
			
			Collection<HapQuad> quadCollection = weights[i].values();
			for (HapQuad quad : quadCollection) {
				// Only entries with a non-negative summed weight go into the phase table, and each
				// goes in as a fresh HapQuad copy.
				if (quad.weight >= 0) 
					block.getPhaseTable().add(block.getTrios().get(i), new HapQuad(quad.h1, quad.h2, quad.h3, quad.h4, quad.weight));
			}
		}
		
		return streams;
	}
	
	
	/**
	 * One map per trio, keyed by quad, so equal quads reached by different streams share a single
	 * entry whose weight is the running sum.
	 */
	private HashMap<HapQuad, HapQuad>[] computeWeights(ArrayList<TStream> streams, int n) {
		
		@SuppressWarnings("unchecked")
		HashMap<HapQuad, HapQuad>[] weights = new HashMap[n];
		for (int i = 0; i < n; i++) {
			weights[i] = new HashMap<HapQuad, HapQuad>();
		}
		
		for (TStream stream : streams) {
			computeWeightsHelper(stream, weights);
		}
		
		return weights;
	}
	
	private void computeWeightsHelper(TStream stream, HashMap<HapQuad, HapQuad>[] weights) {
		
		// A processed node stops the walk, so an ancestor shared by several surviving streams adds
		// its score only once.
		if (stream.getParent() == null || stream.isProcessed()) { // Root
			return;
		}
		
		int index = stream.getGenotype();

		HapQuad newQuad = new HapQuad(stream.getH0(),
				stream.getH1(),
				stream.getH2(),
				stream.getH3(),
				Math.abs(stream.getScore()));
			
		// Example: two lineages with the same quad at this trio and scores -0.2 and 0.3 leave a
		// weight of 0.5 in one entry.
		HapQuad quad = weights[index].get(newQuad);
		if (quad == null) {
			weights[index].put(newQuad, newQuad);
		} else {
			quad.weight += newQuad.weight;
		}
		
		stream.setProcessed(true);
		computeWeightsHelper(stream.getParent(), weights);
	}
	
	/**
	 * Gathers the four haplotype codes of a stream and of every ancestor up to the root into
	 * hapSet.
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
	 * Three lines per trio: the father genotype with haplotypes 0 and 1, the mother genotype with
	 * haplotypes 2 and 3, and the child genotype alone.
	 */
	public void printResults(PrintStream out) {
		
		int n = data.size();
		for (int i = 0; i < n; i++) {
			out.println(Util.printSequence(data.get(i).getFValues())  + " -> " +
					Util.printSequence(phased[i][0]) + ", " + Util.printSequence(phased[i][1]));
			out.println(Util.printSequence(data.get(i).getMValues())  + " -> " +
					Util.printSequence(phased[i][2]) + ", " + Util.printSequence(phased[i][3]));
			out.println(Util.printSequence(data.get(i).getCValues())  + " -> ");
		}
	}
	
	/**
	 * Four space-separated lines per trio, haplotypes 0 to 3 in order.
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
	
	public int[][][] getPhased() {
		return phased;
	}
	
	private static final Trio.UncertaintyComparator UNCERTAINTY_COMPARATOR = new Trio.UncertaintyComparator();

	
	/**
	 * Builds 30 synthetic trios from three five-site haplotypes with a seeded Random, so runs
	 * repeat; each child takes the father's first haplotype and the mother's first haplotype.
	 */
	public static void main(String[] args) {
		
		int[] hap1 = new int[] { 0, 0, 0, 0, 0 };
		int[] hap2 = new int[] { 1, 1, 1, 1, 1 };
		int[] hap3 = new int[] { 0, 0, 0, 1, 1 };	
		
		int[][] haps = new int[][] {
				hap1,
				hap2,
				hap3
		};
		int m = haps.length;
		
		int N = 30;
		Random random = new Random(0);
		ArrayList<Trio> trios = new ArrayList<Trio>();
		for (int i = 0; i < N; i++) {
			
			int h0 = random.nextInt(m);
			int h1 = random.nextInt(m);
			int h2 = random.nextInt(m);
			int h3 = random.nextInt(m);
			
			int[] fGen = Util.createGenotype(haps[h0], haps[h1]);
			int[] mGen = Util.createGenotype(haps[h2], haps[h3]);
			int[] cGen = Util.createGenotype(haps[h0], haps[h2]);

			String id = "T" + i;
			Trio t = new Trio(id, fGen, mGen, cGen, i);
			trios.add(t);
		}
		// Beam width 50, blocks of at most 3 sites, one pass, and threshold 0, so the extended set
		// stays off.
		TrioPhaser3 phaser = new TrioPhaser3(trios, 50, 50, new DirichletScoring(), 3, 1, 0);
		phaser.phaseAdvanced();	
		System.out.println("---");
		phaser.printResults(System.out);
	}

}
