/*
 * Block whose haplotype codes are the haplotypes themselves: encoding and decoding return their
 * argument and building codes does nothing. Its hap map links each distinct genotype to every
 * haplotype pair from Util.getAllHapPairs.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleBlock extends Block
{

    public SimpleBlock(
            ArrayList<Genotype> genotypes,
            int startIndex,
            int endIndex)
    {
        super(genotypes, startIndex, endIndex);
    }

    @Override
    public int decodeHap(int code)
    {
        return code;
    }

    @Override
    public int encodeHap(int hap)
    {
        return hap;
    }

    @Override
    public void buildCodes(ArrayList<Stream> streams)
    {
        // do nothing
    }

    @Override
    public HashMap<Genotype, int[][]> createHapMap()
    {
        HashMap<Genotype, int[][]> hapMap = new HashMap<Genotype, int[][]>();
        int[][] haps;
        for (Genotype gen : genotypes)
        {
            // Equal genotypes share one map entry, so their pairs are computed once; this relies
            // on Genotype's equals and hashCode.
            if (hapMap.get(gen) == null)
            {
                haps = Util.getAllHapPairs(gen);
                hapMap.put(gen, haps);
            }
        }
        return hapMap;
    }
}
