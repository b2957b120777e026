/*
 * Phases trio genotypes (father, mother, child) into four haplotypes per trio: father's two, then
 * mother's two. The data is split into blocks, each block is phased by a beam search over
 * candidate haplotype quads, and each adjacent pair of blocks is phased again as a compound block.
 * A ligation tree then repeatedly takes its best compound phasing, rephases it together with its
 * left and right neighbours, and merges them, until one block remains. The best final stream's
 * parent chain yields one code quad per trio, which is decoded recursively through the compound
 * blocks into per-site alleles.
 */
package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.scoring.DirichletScoring;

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
import java.util.Random;

public class TrioPhaser {
    private ArrayList<Trio> data;

    /**
     * Per trio, four allele arrays with one entry per site; filled only by phaseAdvanced, so
     * printResults, outputResults and getPhased need that call first.
     */
    private int[][][] phased;

    private Scoring scoring;

    /**
     * How many of the best streams phaseBlock keeps and returns once all passes end.
     */
    private int numStreams;

    /**
     * Beam width: how many of the best candidates survive after each trio is added.
     */
    private int xStreams;

    private int maxBlockSize;

    private int numPasses;

    /**
     * Turned on by the constructor only when extendThreshold is above zero; a threshold of zero or
     * below leaves it off.
     */
    private boolean doExtendedSet = false;

    private double extendThreshold = 0;

    private static final Trio.UncertaintyComparator UNCERTAINTY_COMPARATOR = new Trio.UncertaintyComparator();

    public TrioPhaser(ArrayList<Trio> data, int numStreams, int xStreams, Scoring scoring, int maxBlockSize, int numPasses,
                      double extendThreshold) {
        this.data = data;
        this.numStreams = numStreams;
        this.xStreams = xStreams;
        this.scoring = scoring;
        this.maxBlockSize = maxBlockSize;
        this.numPasses = numPasses;
        this.extendThreshold = extendThreshold;
        if (extendThreshold > 0) {
            doExtendedSet = true;
        }
    }

    /**
     * Every block is phased once on its own, and every adjacent pair again as a compound block
     * that seeds the ligation tree. Results come back through the streams returned by the last
     * phaseBlock call.
     */
    public void phaseAdvanced() {
        System.out.println("Doing partioning...");
        TPartition partition = Partitioner.doTrioPartitioning(data, maxBlockSize);
        ArrayList<TSimpleBlock> blocks = partition.getBlocks();
        final int k = blocks.size();
        System.out.println("  --> " + k + " blocks.");
        for (TSimpleBlock block : blocks) {
            // Prints a one-based inclusive range from the start and end indices; for example,
            // start 0 and end 3 print "1-3".
            System.out.println("    " + (block.getStartIndex() + 1) + "-"
                    + block.getEndIndex());
        }

        TLigationTree lt = new TLigationTree(blocks);

        TBlock oldBlock = null;

        int count = 0;

        ArrayList<TStream> streams = null;

        for (TSimpleBlock block : blocks) {
            count++;
            System.out.println("Phasing Block #" + count + "...");
            streams = phaseBlock(block);
            System.out.println("Block: " + block + " haps: "
                    + block.getPhaseTable().getAllHaps().size());
            {/// Add One and Merge
                // The first block has no left neighbour, so compound phasings begin with the
                // second block.
                if (oldBlock != null) {
                    System.out.println("Phasing compound block " + (count - 1) + "/" + count + "...");
                    TCompoundBlock c = TCompoundBlock.merge(oldBlock, block);
                    streams = phaseBlock(c);
                    c.setStreams(streams);
                    lt.addInitialPhasing(c);
                }
            }
            oldBlock = block;
        }

        // Each round merges the chosen compound phasing with its neighbours. The loop leaves
        // streams holding the phasing from the last round, or from the last block when there is
        // only one block.
        while (!lt.isDone()) {
            int index = lt.getBestPhasing();

            TBlock c = lt.getPhasing(index);

            streams = c.getStreams();

            // The compound phasing at index is extended with the block returned for index-1 on its
            // left and the one for index+2 on its right; a side that returns null leaves its
            // compound null.
            TBlock left = lt.getBlock(index - 1);
            TBlock right = lt.getBlock(index + 2);

            TCompoundBlock cLeft = null;

            if (left != null) {
                cLeft = TCompoundBlock.merge(left, c);
                final ArrayList<TStream> leftPhasing = phaseBlock(cLeft);
                cLeft.setStreams(leftPhasing);
            }

            TCompoundBlock cRight = null;
            if (right != null) {
                cRight = TCompoundBlock.merge(c, right);
                final ArrayList<TStream> rightPhasing = phaseBlock(cRight);
                cRight.setStreams(rightPhasing);
            }

            lt.merge(index, c, cLeft, cRight);
        }


        // The first stream in the list is the one the final phasing is read from.
        TStream best = streams.get(0);

        TBlock block = lt.getBlock(0);

        // collect haps

        int n = data.size();
        int[][] hapQuads = new int[n][];

        // The loop stops at the stream whose parent is null, so that root stream records nothing.
        // Every other stream stores its encoded quad under its genotype index, which is the trio
        // index given when the stream was built.
        while (best.getParent() != null) {
            hapQuads[best.getGenotype()] = new int[]{block.encodeHap(best.getH0()), block.encodeHap(best.getH1()),
                    block.encodeHap(best.getH2()), block.encodeHap(best.getH3())};
            best = best.getParent();
        }

        // The site count comes from the father's genotype of the first trio.
        int m = data.get(0).getFValues().length;
        phased = new int[n][4][m];

        for (int i = 0; i < n; i++) {
            decodeHap(hapQuads[i], phased[i], block);
        }
    }

    /**
     * For a simple block, four codes are written into the block's own sites. For a compound block,
     * each code is split in two and the method recurses into both sub-blocks, down to simple
     * blocks.
     */
    private void decodeHap(int[] hapQuad, int[][] haps, TBlock block) {
        if (block instanceof TSimpleBlock) {
            TSimpleBlock s = (TSimpleBlock) block;
            // The end index is exclusive, so sites from start to end-1 are filled.
            int length = s.getEndIndex() - s.getStartIndex();
            for (int j = 0; j < 4; j++) {
                int[] h = Util.decodeHap(hapQuad[j], length);
                for (int i = 0; i < length; i++) {
                    haps[j][i + s.getStartIndex()] = h[i];
                }
            }
        } else {
            TCompoundBlock c = (TCompoundBlock) block;

            // split each compound code into the codes of its two sub-blocks
            int[] h1 = new int[4];
            int[] h2 = new int[4];
            for (int j = 0; j < 4; j++) {
                int code = c.decodeHap(hapQuad[j]);
                // The low 16 bits hold the first sub-block's code and the bits above hold the
                // second's; for example, code 0x00030002 gives 2 and 3.
                h1[j] = code & 0xffff;
                h2[j] = code >> 16;
            }
            decodeHap(h1, haps, c.getBlock1());
            decodeHap(h2, haps, c.getBlock2());
        }
    }

    /**
     * A beam search: trios are added one at a time in uncertainty order, each kept stream is
     * extended by every candidate quad of that trio, and only the best xStreams candidates
     * survive. This is repeated numPasses times. Afterwards the surviving haplotypes fill the
     * block's codes and phase table, and the first numStreams streams are returned.
     */
    public ArrayList<TStream> phaseBlock(TBlock block) {
        // the list of trios that includes all of the trios present in the block
        ArrayList<Trio> trios = new ArrayList<Trio>(block.getTrios());

        // order the trios by their uncertainty
        Collections.sort(trios, UNCERTAINTY_COMPARATOR);

        // a map of a trio to a list of haplotype quads
        // each quad holds 4 haplotype codes
        HashMap<Trio, int[][]> hapMap = block.createHapMap();


        PriorityQueue<TCandidate> candidates = new PriorityQueue<TCandidate>();

        TStream root = new TStream();
        ArrayList<TStream> streams = new ArrayList<TStream>();
        streams.add(root);

        TIntHashSet hapSet = new TIntHashSet();
        TObjectDoubleHashMap<HapQuad> pairScores = new TObjectDoubleHashMap();

        boolean lastPass = false;

        for (int pass = 0; pass < numPasses; pass++) {

            // Only the final pass collects quad scores for the extended haplotype set.
            if ((pass + 1) == numPasses) {
                lastPass = true;
            }

            // Streams from the previous pass stay as starting points, but their ancestry is cut,
            // so collectHaps later walks only the final pass's chain.
            if (pass > 0) {
                for (int j = 0; j < streams.size(); j++) {
                    streams.get(j).makeRoot(); // cut off all of the parents
                }
            }

            for (int i = 0; i < trios.size(); i++) {
                candidates.clear();
                int[][] haps = hapMap.get(trios.get(i));

                // One candidate is built for each pair of quad and stream, so the queue holds
                // haps.length times streams.size() entries.
                for (int j = 0; j < haps.length; j++) {
                    for (int k = 0; k < streams.size(); k++) {
                        TCandidate c = new TCandidate(streams.get(k),
                                haps[j][0],
                                haps[j][1],
                                haps[j][2],
                                haps[j][3]);

                        c.computeScore(scoring); // add the score

                        candidates.offer(c);
                    }
                }

                streams.clear(); // clear out the old streams

                // Fewer candidates than xStreams keeps them all; poll returns them in TCandidate's
                // queue order.
                int m = Math.min(xStreams, candidates.size());

                // get the top X candidate streams
                double scoreSum = 0;
                for (int j = 0; j < m; j++) {
                    TStream stream = new TStream(candidates.poll(), trios.get(i).getIndex());
                    streams.add(stream);
                    scoreSum += stream.getScore();
                }
                // rescale the scores by the magnitude of their total ...
                if (scoreSum < 0) {
                    scoreSum = -scoreSum;
                }
                for (int j = 0; j < m; j++) {
                    TStream stream = streams.get(j);
                    stream.getParent().clearTable(); // clear the table ref
                    streams.get(j).setScore(stream.getScore() / scoreSum);
                    if (doExtendedSet && lastPass) {
                        HapQuad pair = new HapQuad(stream.getH0(),
                                stream.getH1(), stream.getH2(), stream.getH3());
                        // Trove's map reads an absent quad as zero, so the first sighting stores
                        // the stream's score and later sightings add to it.
                        pairScores.put(pair,
                                pairScores.get(pair) + stream.getScore());
                    }
                }
                if (doExtendedSet && lastPass) {
                    HapQuad[] pairs = pairScores.keys(new HapQuad[pairScores.size()]);
                    for (HapQuad pair : pairs) {
                        // Any quad whose summed score magnitude is above the threshold puts all
                        // four of its haplotypes into the set. The map is cleared after each trio,
                        // so the sums are per trio.
                        if (Math.abs(pairScores.get(pair)) > extendThreshold) {
                            hapSet.add(pair.h1);
                            hapSet.add(pair.h2);
                            hapSet.add(pair.h3);
                            hapSet.add(pair.h4);
                        }
                    }
                    pairScores.clear();
                }
            }
        }
        // we have our streams .. construct the block
        streams = new ArrayList<TStream>(streams.subList(0, Math
                .min(numStreams, streams.size())));

        // The returned list holds at most numStreams streams, and every haplotype on each one's
        // parent chain joins the set.
        for (TStream stream : streams) {
            collectHaps(hapSet, stream);
        }

        // The codes are built here, before encodeHap is called on this block below.
        block.buildCodes(streams);

        // for each trio add the current haps
        for (int i = 0; i < trios.size(); i++) {
            int[][] haps = hapMap.get(trios.get(i));
            for (int j = 0; j < haps.length; j++) {
                // A trio's quad enters the phase table only when all four of its raw haplotypes
                // are in the set; it is stored in the block's encoded form.
                if (hapSet.contains(haps[j][0]) && hapSet.contains(haps[j][1])
                        && hapSet.contains(haps[j][2])
                        && hapSet.contains(haps[j][3])) {

                    block.getPhaseTable().add(
                            trios.get(i),
                            new HapQuad(block.encodeHap(haps[j][0]), block
                                    .encodeHap(haps[j][1]), block
                                    .encodeHap(haps[j][2]), block
                                    .encodeHap(haps[j][3])));

                }
            }
        }

        return streams;
    }

    /**
     * Adds the stream's four haplotypes, then recurses through its parents, up to and including
     * the one whose parent is null.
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
     * For each trio, prints the father's genotype with haplotypes 0 and 1, then the mother's with
     * 2 and 3, then the child's genotype with nothing after the arrow.
     */
    public void printResults(PrintStream out) {
        int n = data.size();
        for (int i = 0; i < n; i++) {
            out.println("" + Util.printSequence(data.get(i).getFValues()) + " -> "
                    + Util.printSequence(phased[i][0])
                    + ", "
                    + Util.printSequence(phased[i][1]));

            out.println("" + Util.printSequence(data.get(i).getMValues()) + " -> "
                    + Util.printSequence(phased[i][2])
                    + ", "
                    + Util.printSequence(phased[i][3]));
            out.println("" + Util.printSequence(data.get(i).getCValues()) + " -> ");
        }
    }

    /**
     * Writes four space-separated lines per trio, in the order of haplotypes 0 to 3.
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

    /**
     * Builds 30 synthetic trios from three five-site haplotypes with a fixed seed, so every run
     * gives the same data.
     */
    public static void main(String[] args) {
        int[] hap1 = new int[]{0, 0, 0, 0, 0};
        int[] hap2 = new int[]{1, 1, 1, 1, 1};
        int[] hap3 = new int[]{0, 0, 0, 1, 1};

        int[][] haps = new int[][]{hap1, hap2, hap3};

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
            // The child takes the father's first haplotype and the mother's first haplotype.
            int[] cGen = Util.createGenotype(haps[h0], haps[h2]);
            String id = "T" + i;
            Trio t = new Trio(id, fGen, mGen, cGen, i);
            trios.add(t);
        }

        // Keeps 50 streams with a beam of 50, blocks of at most 3 sites and one pass; threshold 0
        // leaves the extended set off.
        TrioPhaser phaser = new TrioPhaser(trios, 50, 50, new DirichletScoring(), 3, 1, 0);

        phaser.phaseAdvanced();

        System.out.println("---");

        phaser.printResults(System.out);
    }

}
