/*
 * Abstract base for trio blocks covering startIndex to endIndex over a shared trio list, each
 * block with its own TPhaseTable and a stream list supplied from outside. Subclasses provide
 * haplotype encoding and decoding, code building from streams or from weighted quad maps, and maps
 * from each trio to its haplotype pairs or quads.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class TBlock
{

    /**
     * Stored by reference, so the trio list is shared with the caller and other blocks.
     */
    protected ArrayList<Trio> trios;

    protected TPhaseTable phaseTable;

    /**
     * Null until setStreams is called.
     */
    protected ArrayList<TStream> streams;

    protected int startIndex;

    protected int endIndex;

    public TBlock(
            ArrayList<Trio> trios,
            int startIndex,
            int endIndex)
    {
        this.trios = trios;
        phaseTable = new TPhaseTable();
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public ArrayList<Trio> getTrios()
    {
        return trios;
    }

    public TPhaseTable getPhaseTable()
    {
        return phaseTable;
    }

    public ArrayList<TStream> getStreams()
    {
        return streams;
    }

    public void setStreams(ArrayList<TStream> streams)
    {
        this.streams = streams;
    }

    public abstract HashMap<Trio, int[][]> createHapMap();


    public abstract HashMap<Trio, HapQuad[]> createQuadMap();


    public abstract int decodeHap(int code);

    public abstract int encodeHap(int hap);

    public abstract void buildCodes(ArrayList<TStream> streams);

    public abstract void buildCodesCodesFromWeights(HashMap<HapQuad, HapQuad>[] map);

    public abstract void buildCodesCodesFromWeightsMulti(HashMap<MultiChildrenHapQuad, MultiChildrenHapQuad>[] map);

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getEndIndex()
    {
        return endIndex;
    }

    /**
     * End minus start; for example, a block shown as [4 .. 12] has length 8.
     */
    public int getLength()
    {
        return getEndIndex() - getStartIndex();
    }

    @Override
    public String toString()
    {
        return "[" + startIndex + " .. " + endIndex + "]";
    }

}
