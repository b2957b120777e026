/*
 * Gives a block with no internal recoding of haplotypes: codes pass through unchanged and the
 * hooks that build codes from streams or weight maps do nothing. Its main work is createPolyMap,
 * which pairs each distinct polyploid in the block with an array of its candidate haplotype
 * assignments. The candidates come from Util.hapPolyPhaseFam or Util.hapPolyPhase, depending on
 * each polyploid's family flag.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;
import java.util.HashMap;

public class PolySimpleBlock extends PolyBlock{

    public PolySimpleBlock(ArrayList<Polyploid> polyploids, int startIndex, int endIndex){
        super(polyploids, startIndex, endIndex);
    }



    @Override
    public HashMap<Polyploid, PolyHap[]> createPolyMap(){
        //generate the polyploid map
        HashMap<Polyploid, PolyHap[]> hapMap = new HashMap<>();
        for(Polyploid poly : polyploids){
            // Polyploid equality and hash depend only on the values array, so polyploids with
            // identical values share one entry and their candidates are built once.
            if(hapMap.get(poly) == null){
                if(poly.getIndex() == 0)
                {
                    int Stop = 1;
                }
                ArrayList<PolyHap> haps = new ArrayList<>();
                // Family polyploids need the family-aware candidate generator; all others use the
                // plain one.
                if(poly.IsFamily)
                {
                    Util.hapPolyPhaseFam(haps, poly);
                }
                else {
                    Util.hapPolyPhase(haps, poly);
                }
                PolyHap[] TheseHaps = haps.toArray(new PolyHap[haps.size()]);
                hapMap.put(poly, TheseHaps);
            }
        }
        return hapMap;

    }
    @Override
    public int decodeHap(int code) {
        // Codes in a simple block are the haplotypes themselves, so decode and encode are both
        // identity mappings.
        return code;
    }

    @Override
    public int encodeHap(int hap) {
        return hap;
    }



    @Override
    public void buildCodes(ArrayList<PolyStream> streams) {
        //for small blocks, we do not want to do anything here
    }
    @Override
    public void buildCodesCodesFromWeights(HashMap<PolyHap, PolyHap>[] weightsMatlab)
    {
//no need to update the buildCodesFromWeights
    }
    @Override
    public void buildCodesCodesFromWeightsMulti(HashMap<PolyHap, PolyHap>[] weightsMatlab) {
        //no need to update the buildCodesFromWeights
    }
}
