/*
 * Cuts per-individual marker arrays into contiguous column blocks for genotypes, trios, polyploids
 * and CNV data. The simple variants step through fixed windows of maxSize columns. doPartitioning
 * and doTrioPartitioning instead run a dynamic program over cut points, minimizing the sum of
 * Util.computeGenotypeEntropy over the blocks, then backtrack through parent links. Every block
 * gets newly allocated arrays holding its column slice, and each individual's list position is
 * passed as its index. The code reads the marker count from the first element, so an empty list
 * throws on get(0), and it assumes all rows have that length.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class Partitioner {

	/**
	 * One DP cell: score is the lowest total cost of cutting columns [0, i), and parent is the
	 * previous cut point; parent -1 only marks the origin cell 0.
	 */
	private static class Part {
		int parent;
		double score;
		
		private Part(int parent, double score) {
			this.parent = parent;
			this.score = score;
		}
	}
	
	/**
	 * Cuts fixed windows, with the last one shorter; for example, m = 10 and maxSize = 4 give
	 * [0,4), [4,8) and [8,10). maxSize must be at least 1 for i to advance.
	 */
	public static Partition doSimplePartitioning(ArrayList<Genotype> gens, int maxSize) {
		int n = gens.size();
		int m = gens.get(0).getValues().length;
		Partition partition = new Partition();
		for(int i = 0; i < m;) {
			ArrayList<Genotype> blockGens = new ArrayList<Genotype>();
			int end = i + maxSize;
			if(end > m)
				end = m;
			int k = end - i;
			int[][] g = new int[n][k];
			for(int a = 0; a < n; a++) {
				for(int b = 0; b < k; b++)
					g[a][b] = gens.get(a).getValues()[b+i];
				// The Genotype keeps the source id, the copied slice and its position a in the
				// list.
				blockGens.add(new Genotype(gens.get(a).getId(), g[a], a));
			}
			partition.addBlock(new SimpleBlock(blockGens, i, end));
			i = end;
		}
		return partition;
	}
	
	public static Partition doPartitioning(ArrayList<Genotype> gens, int maxSize) {
		int n = gens.size();
		int[][] v = new int[n][];
		for(int i = 0; i < n; i++)
			v[i] = gens.get(i).getValues();
		int m = v[0].length;
		
		Part [] parts = new Part[m + 1];
		parts[0] = new Part(-1, 0);
		for(int i = 1; i <= m; i++) {
			int best = -1;
			double bestScore = Double.MAX_VALUE;
			// Tries every block length from 1 to maxSize ending at column i, adding the best
			// prefix cost parts[j].score to the entropy of columns [j, i).
			for(int j = Math.max(0, i - maxSize); j < i; j++) {
				double score = Util.computeGenotypeEntropy(v, j, i) + parts[j].score;
				// Strict less-than keeps the earliest j (the longest block) when scores tie.
				if(score < bestScore) {
					bestScore = score;
					best = j;
				}
			}
			parts[i] = new Part(best, bestScore);
		}
		
		// Walks parent links back from m until reaching the -1 of parts[0], collecting every cut
		// point; for example, parents 6→3→0 give [6, 3, 0], which after reversal becomes [0, 3,
		// 6], i.e. blocks [0,3) and [3,6).
		ArrayList<Integer> indices = new ArrayList<Integer>();
		int index = parts[m].parent;
		indices.add(m);
		while(index!=-1) {
			indices.add(index);
			index = parts[index].parent;
		}
		
		Collections.reverse(indices);
		
		Partition partition = new Partition();
		
		int lastIndex = 0;
		for(int i: indices) {
			// Cut point 0 opens no block; the loop only uses it as the starting lastIndex.
			if(i>0) {			
				ArrayList<Genotype> blockGens = new ArrayList<Genotype>();
				int k = i-lastIndex;
				int[][] g = new int[n][k];
				for(int a = 0; a < n; a++) {
					for(int b = 0; b < k; b++)
						g[a][b] = v[a][b+lastIndex];
					blockGens.add(new Genotype(gens.get(a).getId(), g[a], a));
				}
				partition.addBlock(new SimpleBlock(blockGens, lastIndex, i));
				lastIndex = i;
			}
		}
		return partition;
	}
	
	/**
	 * Same fixed windows as doSimplePartitioning, applied to the father, mother and child rows
	 * together.
	 */
	public static TPartition doTrioSimplePartitioning(ArrayList<Trio> trios, int maxSize) {
		int n = trios.size();
		int m = trios.get(0).getFValues().length;
		TPartition partition = new TPartition();
		for(int i = 0; i < m;) {
			ArrayList<Trio> blockTrios = new ArrayList<Trio>();
			int end = i + maxSize;
			if(end > m)
				end = m;
			int k = end - i;
			int[][] fv = new int[n][k];
			int[][] mv = new int[n][k];
			int[][] cv = new int[n][k];
			for(int a = 0; a < n; a++) {
				for(int b = 0; b < k; b++) {
					fv[a][b] = trios.get(a).getFValues()[b+i];
					mv[a][b] = trios.get(a).getMValues()[b+i];
					cv[a][b] = trios.get(a).getCValues()[b+i];
				}
				// A MultiChildrenFam gets the same window copied from every child's row with
				// System.arraycopy, and its children ids are carried over; other trios get the
				// single child slice.
				if(trios.get(a) instanceof MultiChildrenFam){
					MultiChildrenFam fam = (MultiChildrenFam)trios.get(a);
					int[][] all_cv = fam.getAllCValues();
					int[][] acv = new int[all_cv.length][k];
					for(int b = 0; b < all_cv.length; b++)
						System.arraycopy(all_cv[b],i,acv[b],0,k);
					blockTrios.add(new MultiChildrenFam(fam.getId(), fv[a], mv[a], acv, a, fam.getAllCIds()));
				}else {
					blockTrios.add(new Trio(trios.get(a).getId(), fv[a], mv[a], cv[a], a));
				}
			}
			partition.addBlock(new TSimpleBlock(blockTrios, i, end));
			i = end;
		}
		return partition;
	}
	
	/**
	 * Runs the entropy-minimizing cut for every maximum block size from 2 to maxSize (at least 2,
	 * as the score is normalized by log(k)) and keeps the one with lowest normalized score.
	 * Each trio contributes three rows (father, mother, child) to the entropy.
	 */
	public static TPartition doTrioPartitioning(ArrayList<Trio> trios, int maxSize) {
		int n = trios.size();
		// Interleaved layout: row 3i is the father of trio i, 3i+1 the mother and 3i+2 the child,
		// which the block-building loop below reads back.
		int[][] v = new int[3 * n][];
		for(int i = 0; i < n; i++) {
			v[i*3] = trios.get(i).getFValues();
			v[i*3+1] = trios.get(i).getMValues();
			v[i*3+2] = trios.get(i).getCValues();
		}
		int m = v[0].length;
		
		ArrayList<Integer> indices = null;
		ArrayList<Integer> bestIndices = null;
		double bestEnt = Double.MAX_VALUE;
		int bestIndex = 0;
		
		for (int k = 2; k <= Math.max(2, maxSize); k++) {

			Part [] parts = new Part[m + 1];
			parts[0] = new Part(-1, 0);
			for(int i = 1; i <= m; i++) {
				int best = -1;
				double bestScore = Double.MAX_VALUE;
				
				for(int j = Math.max(0, i - k); j < i; j++) {
					double score = Util.computeGenotypeEntropy(v, j, i) + parts[j].score;
					if(score < bestScore) {
						bestScore = score;
						best = j;
					}
				}
				parts[i] = new Part(best, bestScore);
			}
			
			indices = new ArrayList<Integer>();
			int index = parts[m].parent;
			indices.add(m);
			while(index!=-1) {
				indices.add(index);
				index = parts[index].parent;
			}
			
			// Divides the total entropy by the number of cut points (blocks + 1) and by ln k; for
			// example, score 12 with 3 blocks at k = 4 gives 12 / 4 / 1.386 ≈ 2.16. Strict
			// less-than keeps the smallest k on ties.
			double ent = parts[m].score / indices.size() / Math.log(k);
			if (ent < bestEnt ) {
				bestIndex = k;
				bestIndices = indices;
				bestEnt = ent;
			}
		}
		
		indices = bestIndices;
		// Prints the chosen maximum block size k, not an actual block length.
		Util.println("Block Size: " + bestIndex);
		
		Collections.reverse(indices);
		
		TPartition partition = new TPartition();
		
		int lastIndex = 0;
		for(int i: indices) {
			if(i>0) {
				ArrayList<Trio> blockGens = new ArrayList<Trio>();
				int k = i - lastIndex;
				int[][] fv = new int[n][k];
				int[][] mv = new int[n][k];
				int[][] cv = new int[n][k];
				for(int a = 0; a < n; a++) {
					for(int b = 0; b < k; b++) {
						// Reads the father, mother and child rows back from the interleaved
						// matrix, using the same offsets as when it was built.
						fv[a][b] = v[a * 3][b+lastIndex];
						mv[a][b] = v[a * 3 + 1][b+lastIndex];
						cv[a][b] = v[a * 3 + 2][b+lastIndex];
					}
					if(trios.get(a) instanceof MultiChildrenFam){
						MultiChildrenFam fam = (MultiChildrenFam)trios.get(a);
						int[][] all_cv = fam.getAllCValues();
						int[][] acv = new int[all_cv.length][k];
						for(int b = 0; b < all_cv.length; b++)
							System.arraycopy(all_cv[b],lastIndex,acv[b],0,k);
						blockGens.add(new MultiChildrenFam(fam.getId(), fv[a], mv[a], acv, a, fam.getAllCIds()));
					}else{
						blockGens.add(new Trio(trios.get(a).getId(), fv[a], mv[a], cv[a], a));
					}
				}
				partition.addBlock(new TSimpleBlock(blockGens, lastIndex, i));
				lastIndex = i;
			}
		}
		return partition;		
	}
	
	/**
	 * NumIndividuals is read from the first polyploid and reused for every block element.
	 */
	public static PolyPartition doPolySimplePartitioning(ArrayList<Polyploid> polyploids, int maxSize) {
		int NumberIndividuals = polyploids.get(0).NumIndividuals;
		int n = polyploids.size();
		int m = polyploids.get(0).getvalues().length;
		PolyPartition partition = new PolyPartition();
		for(int i = 0; i < m;) {
			ArrayList<Polyploid> blockPolys = new ArrayList<Polyploid>();
			int end = i + maxSize;
			if(end > m)
				end = m;
			int k = end - i;
			int[][] g = new int[n][k];
			for(int a = 0; a < n; a++) {
				for(int b = 0; b < k; b++)
					g[a][b] = polyploids.get(a).getvalues()[b+i];
				// When the source polyploid carries solutions, each solution row is sliced to the
				// same window and attached to the new block element.
				if(polyploids.get(a).GetSolutions()!=null)
				{
					Polyploid ddummy = new Polyploid(a,g[a],NumberIndividuals);
					int[][] dd = polyploids.get(a).GetSolutions();
					int[][] ThisSol = new int[dd.length][k];
					for(int dSolCounter = 0;dSolCounter < ThisSol.length;dSolCounter++)
					{
						System.arraycopy(dd[dSolCounter], i, ThisSol[dSolCounter], 0, k);
					}
					ddummy.SetSolutions(ThisSol);
					blockPolys.add(ddummy);
				}
				else
				{
					// Without solutions, the IsFamily flag of the source is passed on.
					blockPolys.add(new Polyploid(a, g[a], NumberIndividuals,polyploids.get(a).IsFamily));
				}
			}
			partition.addBlock(new PolySimpleBlock(blockPolys, i, end));
			i = end;
		}
		return partition;
	}

	/**
	 * The value and copy arrays of each CNV are sliced at the same columns, so both stay aligned
	 * within a block.
	 */
	public static CNVPartition doCNVSimplePartitioning(ArrayList<CNV> cnvs, int maxSize) {
		int NumberIndividuals = cnvs.size();
		int n = NumberIndividuals;
		int m = cnvs.get(0).getValues().length;
		CNVPartition partition = new CNVPartition();
		for(int i = 0; i < m;) {
			ArrayList<CNV> blockCNVs = new ArrayList<CNV>();
			int end = i + maxSize;
			if(end > m)
				end = m;
			int k = end - i;
			int[][] g = new int[n][k];
			int[][] c = new int[n][k];
			for(int a = 0; a < n; a++) {
				for(int b = 0; b < k; b++) {
                    g[a][b] = cnvs.get(a).getValues()[b + i];
                    c[a][b] = cnvs.get(a).getCopies()[b + i];
                }
				blockCNVs.add(new CNV(a, g[a],c[a]));
			}
			partition.addBlock(new CNVSimpleBlock(blockCNVs, i, end));
			i = end;
		}
		return partition;
	}
	
	/**
	 * Builds 100 six-column genotypes, each joining one row of A and one row of B drawn
	 * independently, then prints the entropy-based partition with maxSize 4.
	 */
	public static void main(String[] args) {
		// A fixed seed of 0 makes every run draw the same rows.
		Random random = new Random(0);
		
		int[] a1 = new int[] {0, 0, 0};
		int[] a2 = new int[] {1, 1, 1};
		int[] a3 = new int[] {1, 2, 1};
		int[] b1 = new int[] {2, 2, 1};
		int[] b2 = new int[] {1, 1, 0};
		int[] b3 = new int[] {0, 0, 2};
		
		int[][] A = new int[][] { a1, a2, a3 };
		int[][] B = new int[][] { b1, b2, b3 };
		
		int m = a1.length;
		
		int n = 100;
		int[][] g = new int[n][m * 2];
		for(int i = 0; i < n; i++) {
			// m is 3, which matches the row count of A and B, so nextInt(m) yields a valid row
			// index from 0 to 2.
			int a = random.nextInt(m);
			int b = random.nextInt(m);
			
			for(int j = 0; j < m; j++) {
				g[i][j] = A[a][j];
				g[i][j+m] = B[b][j];
			}
		}
		
		ArrayList<Genotype> gens = new ArrayList<Genotype>();
		for(int i = 0; i < n; i++)
			gens.add(new Genotype("" + (i + 1), g[i], i));
		
		Partition partition = doPartitioning(gens, 4);
		
		System.out.println("Partition: " + partition);		
	}
}
