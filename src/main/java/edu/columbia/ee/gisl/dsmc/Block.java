package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract class defining a block of genotypes. A block is an ordered group of
 * consecutive genotypes in the input file which are grouped into a block, based
 * on sharing a number of previously discovered fixed haplotype assignments.
 * 
 * Blocks are the main unit of phasing within the algorithm, and all haplotype
 * assignment candidates and conversions of haplotype pairs to 'haplotype pair
 * codes' are localized to a single block.
 * 
 */
public abstract class Block {

	// The genotypes included in the block
	protected ArrayList<Genotype> genotypes;

	// The fixed phase table
	protected PhaseTable phaseTable;

	// The streams in the block
	protected ArrayList<Stream> streams;

	// The start index
	protected int startIndex;

	// The end index, exclusive
	protected int endIndex;

	/**
	 * Base constructor.
	 */
	public Block(ArrayList<Genotype> genotypes, int startIndex, int endIndex) {
		// The list is shared, not copied, and holds every genotype; startIndex and endIndex select
		// this block's part of it.
		this.genotypes = genotypes;
		this.phaseTable = new PhaseTable();
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	/**
	 * Returns the genotypes in the block.
	 */
	public ArrayList<Genotype> getGenotypes() {
		return genotypes;
	}

	/**
	 * Returns the phase table.
	 */
	public PhaseTable getPhaseTable() {
		return phaseTable;
	}

	/**
	 * Returns the list of streams.
	 */
	public ArrayList<Stream> getStreams() {
		return streams;
	}

	/**
	 * Sets the list of streams.
	 */
	public void setStreams(ArrayList<Stream> streams) {
		this.streams = streams;
	}

	/**
	 * Constructs a map from each genotype to its legal haplotype pairs (in
	 * their various subclass-specific legal representations).
	 */
	public abstract HashMap<Genotype, int[][]> createHapMap();

	/**
	 * Decodes a haplotype using the appropriate subclass-specific algorithm.
	 */
	public abstract int decodeHap(int hap);

	/**
	 * Encodes a haplotype using the appropriate subclass-specific algorithm.
	 */
	public abstract int encodeHap(int hap);

	/**
	 * Builds codes using the appropriate subclass-specific algorithm.
	 */
	public abstract void buildCodes(ArrayList<Stream> streams);

	/**
	 * Returns the start index.
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Returns the end index (exclusive).
	 */
	public int getEndIndex() {
		return endIndex;
	}

	/**
	 * Populates the phase table and set haplotypes in streams after phasing.
	 */
	public void populatePhaseTable(ArrayList<Stream> streams) {

		// Only the first stream's backpointer chain is walked; the other streams add nothing to
		// the phase table.
		populatePhaseTableHelper(streams.get(0));

	}

	/**
	 * Helper for populating the phase table and set haplotypes in streams after
	 * phasing. Called recursively on stream backpointers.
	 */
	private void populatePhaseTableHelper(Stream stream) {

		// Stops the walk at a stream already recorded, so a chain shared with an earlier walk is
		// not added twice.
		if (stream.isProcessed())
			return;

		// The root stream has no parent and carries no haplotype pair, so it is never encoded or
		// added.
		if (stream.getParent() == null)
			return;

		int h0 = encodeHap(stream.getH0());
		int h1 = encodeHap(stream.getH1());
		stream.setHaps(h0, h1);

		// getGenotype() is an index into the full genotype list, not an offset within the block.
		phaseTable.add(genotypes.get(stream.getGenotype()), new HapPair(h0, h1));

		// Marked before recursing, so a later walk that reaches this stream stops here.
		stream.setProcessed(true);

		// Recursion depth equals the chain length, about one frame per genotype in the block.
		populatePhaseTableHelper(stream.getParent());

	}

	@Override
	public String toString() {
		return "[" + startIndex + " .. " + endIndex + "]";
	}

}
