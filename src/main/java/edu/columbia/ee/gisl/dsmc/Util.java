/*
 * Static helpers for haplotype phasing from genotype codes 0, 1, 2 and 3; createGenotype gives 0
 * for two 0 alleles, 1 for two 1s, 2 for one of each and 3 otherwise. Haplotypes are packed into
 * ints, one bit per position through encodeHap and decodeHap or one base-6 digit per position for
 * copy-number blocks, and two block codes are joined as left + (right << 16). Recursive
 * enumerators list the haplotype pairs, parental quads or category splits that fit the codes. The
 * family routines reached through getAllQuads(MultiChildrenFam) pick compatible quads or fall back
 * to minimizing recombinations, choosing the path by whether a parent or child holds code 3. The
 * static verbose flag is the only mutable field, and print and println read it.
 */
package edu.columbia.ee.gisl.dsmc;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntProcedure;
import gnu.trove.TLongIntHashMap;
import gnu.trove.TLongProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class Util {
    /**
     * Pairs a child index with a solution count so that ReorderGenoMissing can sort children by
     * count; compareTo orders by Solutions ascending and ignores idx.
     */
    public static class ChildrenSolutions implements Comparable<ChildrenSolutions> {
        public int idx;
        public int Solutions;

        public ChildrenSolutions(int newIdx, int newSols) {
            idx = newIdx;
            Solutions = newSols;
        }

        @Override
        public int compareTo( ChildrenSolutions o) {
            // Double.compare on the widened ints gives the same sign as an int comparison, since
            // every int is exact as a double.
            return Double.compare( Solutions, o.Solutions);
        }
    }

    /**
     * Static and unsynchronized, so one setVerbose call changes output for every caller in the
     * process; methods that write to System.out directly do not read it.
     */
    private static boolean verbose = false;

    public static boolean isVerbose() {
        return verbose;
    }

    public static void setVerbose(boolean verbose) {
        Util.verbose = verbose;
    }

    /**
     * Writes the text without a newline only while verbose is true; otherwise the text is dropped.
     */
    public static void print(String text) {
        if (verbose) System.out.print(text);
    }

    public static void println(String text) {
        if (verbose) System.out.println(text);
    }

    /**
     * Builds one genotype code per position from two allele arrays: (0,0) gives 0, (1,1) gives 1,
     * (1,0) or (0,1) gives 2, and any other pair, such as one holding a 3, gives 3. The length
     * comes from hap0, so hap1 must be at least as long; {0,1,1} and {0,0,1} give {0,2,1}.
     */
    public static int[] createGenotype(final int[] hap0, final int[] hap1) {
        int n = hap0.length;
        int[] gen = new int[n];
        for (int i = 0; i < n; i++) {
            if (hap0[i] == 0 && hap1[i] == 0)
                gen[i] = 0;
            else if (hap0[i] == 1 && hap1[i] == 1)
                gen[i] = 1;
            else if (hap0[i] == 1 && hap1[i] == 0)
                gen[i] = 2;
            else if (hap0[i] == 0 && hap1[i] == 1)
                gen[i] = 2;
            else
                gen[i] = 3;
        }
        return gen;
    }

    /**
     * Encode the alleles in the haplotype into a non-negative integer.
     * Allele i becomes bit i of the result.
     *
     * @param hap haplotype information
     * @return encoded haplotype
     */
    public static int encodeHap(final int[] hap) {
        int v = 0;
        for (int i = 0; i < hap.length; i++) {
            // Allele i is multiplied by 2^i, so {1,0,1} encodes to 1 + 4 = 5; an allele other than
            // 0 or 1 adds that multiple, and from 32 alleles on the shift count wraps because Java
            // masks int shift counts to five bits.
            v += (1 << i) * hap[i];
        }
        return v;
    }

    /**
     * Inverts encodeHap for 0/1 alleles by testing bits from the highest position down: allele i
     * is set when the remaining code is at least 2^i, which is then subtracted. Code 5 with length
     * 3 tests 4 (set, 1 left), 2 (clear) and 1 (set), giving {1,0,1}. The code has to be below
     * 2^length for the result to round-trip.
     */
    public static int[] decodeHap(int code, int length) {
        int[] hap = new int[length];
        for (int i = length - 1; i >= 0; i--) {
            int v = 1 << i;
            if (code >= v) {
                hap[i] = 1;
                code -= v;
            }
        }
        return hap;
    }

    /**
     * Reads code as base-6 digits, highest position first: digit i is code / 6^i whenever the
     * remainder is at least 6^i, otherwise 0. Code 17 with length 2 gives digit 1 = 2 (remainder
     * 5) and digit 0 = 5, so {5,2}, which encodeCNVHap turns back into 17.
     */
    public static int[] decodeCNVHap(int code, int length) {
        int[] hap = new int[length];

        for (int i = length - 1; i >= 0; i--) {
            int v = (int) (Math.pow(6, i));
            if (code >= v) {
                hap[i] = code / v;
                code -= hap[i] * v;
            }
        }
        return hap;
    }

    public static int encodeCNVHap(int[] hap) {
        int v = 0;
        for (int i = 0; i < hap.length; i++) {
            // Math.pow returns a double and the compound += narrows the sum back to int, so a
            // total above Integer.MAX_VALUE, which 12 positions of digit 5 already exceed,
            // saturates instead of wrapping.
            v += Math.pow(6, i) * hap[i];
        }
        return v;
    }

    public static int[][] getAllHapPairs(Genotype gen) {
        // The table needs one row for each pair the recursion produces; its size comes from
        // gen.getUncertainty(), and if that is too small hapPairsHelper throws
        // ArrayIndexOutOfBoundsException when it steps to a new row.
        int[][] haps = new int[gen.getUncertainty()][2];
        int[] g = gen.getValues();
        hapPairsHelper(haps, 0, 0, g);

        // With genotype {2,2} and four rows the recursion fills (0,3), (2,1), (1,2), (3,0): the
        // second half repeats the first with the two haplotypes swapped, so copying the first
        // haps.length / 2 rows keeps one ordering of each pair. A single row is returned as it is.
        if (haps.length > 1){
        int[][] result = new int[haps.length / 2][2];
        for (int i = 0; i < haps.length / 2; i++) {
            result[i][0] = haps[i][0];
            result[i][1] = haps[i][1];
        }
        	return result;
        }
        else
        	return haps;
    }

    /**
     * Depth-first builder for getAllHapPairs: index is the row being written and the return value
     * is the last row written, so a caller's index++ lands on an unused row. At a branching
     * position the pair built so far is saved in h0 and h1 so each later branch restarts from that
     * prefix; code 0 adds nothing and code 1 sets bit pos in both haplotypes before moving on.
     */
    private static int hapPairsHelper(int[][] haps, int index, int pos, int[] g) {
        if (pos == g.length)
            return index;

        if (g[pos] == 2) { // heterozygous
            int h0 = haps[index][0];
            int h1 = haps[index][1];
            // The first branch gives the bit to the second haplotype and the second branch gives
            // it to the first, so from (0,0) at pos 1 the two rows become (0,2) and (2,0).
            haps[index][1] += (1 << pos);
            index = hapPairsHelper(haps, index, pos + 1, g);
            index++;
            haps[index][0] = h0 + (1 << pos);
            haps[index][1] = h1;
            index = hapPairsHelper(haps, index, pos + 1, g);
        } else if (g[pos] == 3) { // missing
            int h0 = haps[index][0];
            int h1 = haps[index][1];
            index = hapPairsHelper(haps, index, pos + 1, g);
            index++;
            haps[index][0] = h0;
            haps[index][1] = h1 + (1 << pos);
            index = hapPairsHelper(haps, index, pos + 1, g);
            index++;
            haps[index][0] = h0 + (1 << pos);
            haps[index][1] = h1;
            index = hapPairsHelper(haps, index, pos + 1, g);
            index++;
            haps[index][0] = h0 + (1 << pos);
            haps[index][1] = h1 + (1 << pos);
            index = hapPairsHelper(haps, index, pos + 1, g);
        } else if (g[pos] == 0) { // homozygous 0
            index = hapPairsHelper(haps, index, pos + 1, g);
        } else if (g[pos] == 1) { // homozygous 1
            haps[index][0] += (1 << pos);
            haps[index][1] += (1 << pos);
            index = hapPairsHelper(haps, index, pos + 1, g);
        }

        return index;
    }

    public static void hapCNVPhase(ArrayList<CNVHap> SolutionList, CNV cnv) {
        // Rows are filled by hapCNVHelper from the per-position copy counts and values; the table
        // size comes from cnv.getUncertainty() and has to cover every row the recursion writes.
        int[][] haps = new int[cnv.getUncertainty()][2];
        hapCNVHelper(haps, 0, 0, cnv.getCopies(), cnv.getValues());
        int[][] copies = new int[2][2];

        // The split at the block's ends is computed once, and the same copies array is passed to
        // every CNVHap appended below.
        copies = CopieNumCreation(cnv);

        for (int i = 0; i < haps.length; i++) {
            SolutionList.add(new CNVHap(haps[i][0], haps[i][1], copies));
        }
    }

    /**
     * Splits each position's copy count into two rows: 1 gives (1,0), 2 gives (1,1), 3 gives (1,2)
     * and 4 gives (2,2), while any other count leaves both rows at 0. For copies {2,3} the rows
     * are {1,1} and {1,2}.
     */
    public static int[][] FullCopieNumCreation(CNV cnv){
        int howManySNPs = cnv.getCopies().length;
        int[][] copies = new int[2][howManySNPs];
        
        for(int i = 0; i < howManySNPs; i++){
            if(cnv.getCopies()[i] == 1){
                copies[0][i] = 1; copies[1][i] = 0;
            }
            else if (cnv.getCopies()[i] == 2){
                copies[0][i] = 1; copies[1][i] = 1;
            }
            else if(cnv.getCopies()[i] == 3){
                copies[0][i] = 1; copies[1][i] = 2;
            }
            else if (cnv.getCopies()[i] == 4){
                copies[0][i] = 2; copies[1][i] = 2;
            }
        }
        return copies;
    }
    
    /**
     * Same split as FullCopieNumCreation, but only for the block's first and last positions.
     */
    public static int[][] CopieNumCreation(CNV cnv) {
        int[][] copies = new int[2][2];
        // Column 0 takes position 0's split and column 1 the last position's, so a one-position
        // block fills both columns from the same count; an empty copies array throws on the first
        // lookup.
        int last = cnv.getCopies().length - 1;


        if (cnv.getCopies()[0] == 1) {
            copies[0][0] = 1;
            copies[1][0] = 0;
        } else if (cnv.getCopies()[0] == 2) {
            copies[0][0] = 1;
            copies[1][0] = 1;
        } else if (cnv.getCopies()[0] == 3) {
            copies[0][0] = 1;
            copies[1][0] = 2;
        } else if (cnv.getCopies()[0] == 4) {
            copies[0][0] = 2;
            copies[1][0] = 2;
        }
        if (cnv.getCopies()[last] == 1) {
            copies[0][1] = 1;
            copies[1][1] = 0;
        } else if (cnv.getCopies()[last] == 2) {
            copies[0][1] = 1;
            copies[1][1] = 1;
        } else if (cnv.getCopies()[last] == 3) {
            copies[0][1] = 1;
            copies[1][1] = 2;
        } else if (cnv.getCopies()[last] == 4) {
            copies[0][1] = 2;
            copies[1][1] = 2;
        }

        return copies;
    }

    /**
     * Same depth-first scheme as hapPairsHelper, but each position adds one base-6 digit to each
     * of the two codes, chosen from the copy count in Copies and the value in values; the return
     * value is the last row written, and the caller's index++ moves to a fresh row.
     */
    private static int hapCNVHelper(int[][] haps, int index, int pos, int[] Copies, int[] values) {
        if (pos == values.length)
            return index;

        // Copy count 2: value 1 branches into digit pairs (0,1) and (1,0), value 2 gives (1,1),
        // and any other value gives (0,0). For value 1 at pos 1 starting from (0,0) the rows
        // become (0,6) and (6,0).
        if (Copies[pos] == 2) {// Cross-Heterozygous
            if (values[pos] == 1) {
                int h0 = haps[index][0];
                int h1 = haps[index][1];
                // An int += double narrows the result back to int, so 6^pos is added as an exact
                // integer while it stays within int range.
                haps[index][1] += (1.0 * Math.pow(6, pos));
                index = hapCNVHelper(haps, index, pos + 1, Copies, values);
                index++;
                haps[index][0] = h0 + (int) (1.0 * Math.pow(6, pos));
                haps[index][1] = h1;
                index = hapCNVHelper(haps, index, pos + 1, Copies, values);
            } else if (values[pos] == 2) {// Homozygous deletion
                haps[index][0] += (1.0 * Math.pow(6, pos));
                haps[index][1] += (1.0 * Math.pow(6, pos));
                index = hapCNVHelper(haps, index, pos + 1, Copies, values);
            } else {// Normal
                index = hapCNVHelper(haps, index, pos + 1, Copies, values);

            }

        } else if (Copies[pos] == 3) {// Tri-allelic
            if (values[pos] == 1) {
                int h0 = haps[index][0];
                int h1 = haps[index][1];
                haps[index][0] += 1.0 * Math.pow(6, pos);
                haps[index][1] += 2.0 * Math.pow(6, pos);
                index = hapCNVHelper(haps, index, pos + 1, Copies, values);
                index++;
                haps[index][0] = h0;
                haps[index][1] = h1 + (int) (3.0 * Math.pow(6, pos));
                index = hapCNVHelper(haps, index, pos + 1, Copies, values);
            } else if (values[pos] == 2) {
                int h0 = haps[index][0];
                int h1 = haps[index][1];
                haps[index][0] += 1.0 * Math.pow(6, pos);
                haps[index][1] += 3.0 * Math.pow(6, pos);
                index = hapCNVHelper(haps, index, pos + 1, Copies, values);
                index++;
                haps[index][0] = h0;
                haps[index][1] = h1 + (int) (4.0 * Math.pow(6, pos));
                index = hapCNVHelper(haps, index, pos + 1, Copies, values);
            } else if (values[pos] == 0) {
                haps[index][1] += 2.0 * Math.pow(6, pos);
                index = hapCNVHelper(haps, index, pos + 1, Copies, values);
            } else {
                haps[index][0] += 1.0 * Math.pow(6, pos);
                haps[index][1] += 4.0 * Math.pow(6, pos);
                index = hapCNVHelper(haps, index, pos + 1, Copies, values);
            }
        } else if (Copies[pos] == 1) {// Normal
            haps[index][0] += values[pos] * Math.pow(6, pos);
            haps[index][1] += 5.0 * Math.pow(6, pos);
            index = hapCNVHelper(haps, index, pos + 1, Copies, values);
        }
        return index;
    }

    //First the creation of P(l) is required for new algorithm
    public static void hapPolyPhase(ArrayList<PolyHap> SolutionList, Polyploid CurrNums) {


        // Starts the category recursion: a category is a group of the 2 * NumIndividuals haplotype
        // slots that share the same packed value so far, with Categories holding group sizes and
        // CatValues the values. SNP 0 splits the slots into zeros and ones, and hapPolyhelper
        // refines the groups one SNP at a time from SNP 1.
        int[] NextSnps = CurrNums.getvalues();

        //Categories: first the zeros and then the ones
        int[] CatValues = {0, 1};
        int[] Categories = new int[2];
        // With NumIndividuals 3 and NextSnps[0] equal to 2 this gives 4 slots of value 0 and 2 of
        // value 1; a count of 0 or 6 leaves one category with no slots.
        Categories[0] = 2 * CurrNums.NumIndividuals - NextSnps[0];
        Categories[1] = NextSnps[0];

        hapPolyhelper(SolutionList, CurrNums, Categories, 1, NextSnps, CatValues);


    }


    /**
     * Handles one SNP per call, where NextSnps[whichSNP] is how many slots carry a 1. If that is 0
     * or every slot, each category value gets the same bit and nothing splits. Otherwise
     * hapPolyCreatingCombinations lists the ways to pick one side's slots from the categories,
     * FindingComplement gives the other side, and SNPIncreasingList renumbers both into new
     * categories whose values carry bit whichSNP. Reaching the end of NextSnps appends one PolyHap
     * with weight 1.0.
     */
    public static void hapPolyhelper(ArrayList<PolyHap> SolutionList, Polyploid CurrNums, int[] Categories, int whichSNP, int[] NextSnps, int[] CatValues) {
        if (whichSNP == NextSnps.length) {
            SolutionList.add(new PolyHap(1.0, CatValues, Categories));
        } else {
            int NextSpot = NextSnps[whichSNP];

            if ((NextSpot == 0) || (NextSpot == 2 * CurrNums.NumIndividuals)) {
                //There is no decision making here:
                int whatAdd;
                if (NextSpot == 0) {
                    whatAdd = 0;
                } else {
                    whatAdd = 1;

                }
                for (int i = 0; i < CatValues.length; i++) {
                    // Updates CatValues in place; each caller either built this array for this
                    // path alone or returns right after the call, so no other path sees the
                    // change.
                    CatValues[i] += (whatAdd << whichSNP);
                }
                hapPolyhelper(SolutionList, CurrNums, Categories, whichSNP + 1, NextSnps, CatValues);
                return;
            }
            int whatAddL = 0;
            int whatAddC = 1;
            int[] CurrSpot;
            // When NextSpot is at most NumIndividuals / 2 (integer division), the combinations
            // choose the slots that get 1 and the complement gets 0; otherwise they choose the 2 *
            // NumIndividuals - NextSpot slots that get 0. With NumIndividuals 4, NextSpot 2 picks
            // 2 slots for the ones and NextSpot 5 picks 3 slots for the zeros.
            if (NextSpot <= CurrNums.NumIndividuals / 2) {
                CurrSpot = new int[NextSpot];
                whatAddL = 1;
                whatAddC = 0;
            } else {
                CurrSpot = new int[2 * CurrNums.NumIndividuals - NextSpot];
            }


            int This_Ind = 0;
            ArrayList<int[]> List = new ArrayList<int[]>();
            // Each combination lists, in non-decreasing order, the old category of every picked
            // slot, which is the sorted order SNPIncreasingList needs.
            hapPolyCreatingCombinations(CurrSpot, List, This_Ind, Categories, CurrSpot.length, 2 * CurrNums.NumIndividuals);
            for (int whichElement = 0; whichElement < List.size(); whichElement++) {
                int[] ThisCompl = FindingComplement(Categories, List.get(whichElement), CurrNums.NumIndividuals);
                int StartCat = 0;
                int[][] NewValues = SNPIncreasingList(StartCat, Categories, List.get(whichElement), whatAddL, CatValues, whichSNP);
                // The complement's new categories are numbered right after the picked side's. For
                // NumIndividuals 2, Categories {2,2} with values {0,1} and the pick {0,1} for
                // zeros at SNP 1, the picked side becomes categories 0 and 1 (values 0 and 1) and
                // the complement becomes 2 and 3 (values 2 and 3).
                StartCat = NewValues[0][List.get(whichElement).length - 1] + 1;
                int[][] NewCompl = SNPIncreasingList(StartCat, Categories, ThisCompl, whatAddC, CatValues, whichSNP);
                //The rest are easy
                int[] NewCategories = new int[NewCompl[0][NewCompl[0].length - 1] + 1];//Only the amount of categories that you need
                int[] NewVals = new int[NewCategories.length];
                for (int i = 0; i < NewValues[0].length; i++) {
                    NewCategories[NewValues[0][i]]++;
                    NewVals[NewValues[0][i]] = NewValues[1][i];
                }

                for (int i = 0; i < NewCompl[0].length; i++) {
                    NewCategories[NewCompl[0][i]]++;
                    NewVals[NewCompl[0][i]] = NewCompl[1][i];


                }

                hapPolyhelper(SolutionList, CurrNums, NewCategories, whichSNP + 1, NextSnps, NewVals);
            }

        }
    }


    //Combinations method
    public static void hapPolyCreatingCombinations(int[] Curr_Spot, ArrayList<int[]> Combinations, int This_Ind, int[] Ind_HowMany, int This_NumEmptySpots, int Remain) {
//Curr_Spot: Number of Columns, Ind_HowMany: Will be passed without copies in iterative manner


        int Curr_Ind;

        // Adds to Combinations the ways to fill the empty tail of Curr_Spot with category indices,
        // using at most Ind_HowMany[c] slots of category c and taking categories in increasing
        // order from This_Ind. For two spots and counts {2,1} with Remain 3 it adds {0,0} and then
        // {0,1}; {1,1} cannot occur because category 1 has one slot.
        int NumEmptySpots;
        // Works on a copy, so the caller's counts stay unchanged while this level lowers and
        // decrements its own.
        int Subset_Ind_HowMany[] = new int[Ind_HowMany.length];
        System.arraycopy(Ind_HowMany, 0, Subset_Ind_HowMany, 0, Ind_HowMany.length);
        for (Curr_Ind = This_Ind; Curr_Ind < Ind_HowMany.length; Curr_Ind++) {
            NumEmptySpots = This_NumEmptySpots;
            int FirstEmpty = Curr_Spot.length - NumEmptySpots;
            // Remain is the number of slots in categories from Curr_Ind on; when it is below the
            // empty spots no fill can finish, so the category is passed over. After the
            // subtraction it holds what later categories can still supply, which is what the
            // recursion receives.
            if(Remain >= NumEmptySpots){
            	Remain -= Subset_Ind_HowMany[Curr_Ind];
            	
            	// A category with at least as many slots as empty spots can finish the array
            	// alone, and this is the one place a combination is added; its count is then
            	// lowered to NumEmptySpots - 1 so the loop below tries only partial fills that
            	// leave spots for later categories.
            	if(Subset_Ind_HowMany[Curr_Ind] >= NumEmptySpots){
            		//fill everything here
            		int[] D_Curr_Spot = new int[Curr_Spot.length];
            		System.arraycopy(Curr_Spot, 0, D_Curr_Spot, 0, Curr_Spot.length);
            		for(int ddummyj = FirstEmpty; ddummyj < Curr_Spot.length; ddummyj++){
            			D_Curr_Spot[ddummyj] = Curr_Ind;
            		}
            		Combinations.add(D_Curr_Spot);
            		Subset_Ind_HowMany[Curr_Ind] = NumEmptySpots-1;
            		//Why minus one, because it will be finished immediately in the code below since NumEmptySpots = 0
            	}
            	
            	
            // Tries each partial count k from the current count down to 1: k spots after
            // FirstEmpty get this category, and the recursion fills the rest from later categories
            // with its own copy of the counts, so sibling branches do not see each other's
            // changes.
            while (Subset_Ind_HowMany[Curr_Ind] > 0) {//Loops until there are no hits
            	NumEmptySpots = This_NumEmptySpots;
                int[] D_Curr_Spot = new int[Curr_Spot.length];
                System.arraycopy(Curr_Spot, 0, D_Curr_Spot, 0, Curr_Spot.length);

                        for (int ddummyj = FirstEmpty; ddummyj < FirstEmpty + Subset_Ind_HowMany[Curr_Ind]; ddummyj++) {
                            D_Curr_Spot[ddummyj] = Curr_Ind;
                        }
                NumEmptySpots -= Subset_Ind_HowMany[Curr_Ind];
                
                
                int[] D_Ind_HowMany = new int[Subset_Ind_HowMany.length];
                System.arraycopy(Subset_Ind_HowMany, 0, D_Ind_HowMany, 0, Ind_HowMany.length);
                
                hapPolyCreatingCombinations(D_Curr_Spot, Combinations, Curr_Ind + 1, D_Ind_HowMany, NumEmptySpots, Remain);
                Subset_Ind_HowMany[Curr_Ind]--;
            }
            }
            }
    }
    
        



    //Only for no-missing data
    public static void hapPolyPhaseFam(ArrayList<PolyHap> SolutionList, Polyploid CurrNums) {
        // Works like hapPolyPhase but starts from four fixed categories of sizes 2, 1, 2 and 1
        // (six slots), splits them already at SNP 0, and keeps the categories fixed afterwards:
        // category values gain bit whichSNP in place instead of being renumbered.
        int[] NextSnps = CurrNums.getvalues();
        
        int Categories[] = new int[4];
        Categories[0] = 2; Categories[1] = 1; Categories[2] = 2; Categories[3] = 1;
        
        int CatValues[] = new int[4];

        
        
        
        int NextSpot = NextSnps[0];
       // When every slot agrees at SNP 0, bit 0 of each category value is just whatAdd, and the
       // recursion continues from SNP 1 without splitting.
       if ((NextSpot == 0) || (NextSpot == 2 * CurrNums.NumIndividuals)) {
           //There is no decision making here:
           int whatAdd;
           if (NextSpot == 0) {
               whatAdd = 0;
           } else {
               whatAdd = 1;

           }
           for (int i = 0; i < CatValues.length; i++) {
               CatValues[i] = whatAdd;
           }
           hapPolyhelperFam(SolutionList, CurrNums, Categories, 1, NextSnps, CatValues);
           return;
       }
        
        int whatAddL = 0;
        int whatAddC = 1;
        int[] CurrSpot;

        // Here the threshold is NumIndividuals, not half of it: a count of at most NumIndividuals
        // picks the slots that get 1, otherwise the 2 * NumIndividuals - NextSpot slots that get
        // 0.
        if (NextSpot <= CurrNums.NumIndividuals) {
            CurrSpot = new int[NextSpot];
            whatAddL = 1;
            whatAddC = 0;
        } else {

            CurrSpot = new int[2 * CurrNums.NumIndividuals - NextSpot];
        }



        int This_Ind = 0;
        ArrayList<int[]> List = new ArrayList<int[]>();
        int This_Remain = 2 * CurrNums.NumIndividuals;

        
        // hapPolyCreatingCombinationsFam picks whole categories only, so a split at SNP 0 exists
        // only when some set of categories sums exactly to CurrSpot.length.
        hapPolyCreatingCombinationsFam(CurrSpot, List, This_Ind, Categories, CurrSpot.length, This_Remain);
        
        for (int whichElement = 0; whichElement < List.size(); whichElement++) {
       
            int[] ThisCompl = FindingComplement(Categories, List.get(whichElement), CurrNums.NumIndividuals);


            // Writes bit 0 as plain values: categories in the picked list get whatAddL and those
            // in the complement get whatAddC; the complement loop runs last, so a category listed
            // on both sides keeps whatAddC.
            for (int i = 0; i < List.get(whichElement).length; i++) {
                CatValues[List.get(whichElement)[i]] = whatAddL;
            }
            for (int i = 0; i < ThisCompl.length; i++) {
                CatValues[ThisCompl[i]] = whatAddC;
            }
            
            // CatValues is overwritten on the next iteration, so each path receives its own clone.
            hapPolyhelperFam(SolutionList, CurrNums, Categories, 1, NextSnps, CatValues.clone());
        }

    }

    /**
     * Recursive step for the fixed four-category form: a uniform SNP adds the same bit to each
     * value, and otherwise each whole-category pick from hapPolyCreatingCombinationsFam and its
     * complement add whatAddL or whatAddC at bit whichSNP, with Categories passed down unchanged.
     * Reaching the end of NextSnps appends a PolyHap with weight 1.0.
     */
    public static void hapPolyhelperFam(ArrayList<PolyHap> SolutionList, Polyploid CurrNums, int[] Categories, int whichSNP, int[] NextSnps, int[] CatValues) {
        if (whichSNP == NextSnps.length) {

            SolutionList.add(new PolyHap(1.0, CatValues, Categories));
        } else {
            int NextSpot = NextSnps[whichSNP];

            if ((NextSpot == 0) || (NextSpot == 2 * CurrNums.NumIndividuals)) {
                //There is no decision making here:
                int whatAdd;
                if (NextSpot == 0) {
                    whatAdd = 0;
                } else {
                    whatAdd = 1;

                }
                for (int i = 0; i < CatValues.length; i++) {
                    // Changes CatValues in place; each caller passes an array that belongs to this
                    // path alone.
                    CatValues[i] += (whatAdd << whichSNP);
                }
                hapPolyhelperFam(SolutionList, CurrNums, Categories, whichSNP + 1, NextSnps, CatValues);
                return;
            }
            int whatAddL = 0;
            int whatAddC = 1;

            int[] CurrSpot;

            if (NextSpot <= CurrNums.NumIndividuals) {
                CurrSpot = new int[NextSpot];
                whatAddL = 1;
                whatAddC = 0;
            } else {

                CurrSpot = new int[2 * CurrNums.NumIndividuals - NextSpot];
            }


            int This_Ind = 0;
            ArrayList<int[]> List = new ArrayList<int[]>();

            hapPolyCreatingCombinationsFam(CurrSpot, List, This_Ind, Categories, CurrSpot.length, 2 * CurrNums.NumIndividuals);
          
            for (int whichElement = 0; whichElement < List.size(); whichElement++) {
                
                int[] ThisCompl = FindingComplement(Categories, List.get(whichElement), CurrNums.NumIndividuals);
                
                // Each SNPIncreasingListFam pass returns a fresh copy and the second pass reads
                // the first pass's output, so a category in both lists receives both additions,
                // one of which is zero.
                int[] NewValues = new int[CatValues.length];
                System.arraycopy(CatValues, 0, NewValues, 0, CatValues.length);
                
                NewValues = SNPIncreasingListFam(Categories, List.get(whichElement), whatAddL, NewValues, whichSNP);
                NewValues = SNPIncreasingListFam(Categories, ThisCompl, whatAddC, NewValues, whichSNP);
                
                
                hapPolyhelperFam(SolutionList, CurrNums, Categories, whichSNP + 1, NextSnps, NewValues);


            }

        }


    }

    /**
     * Places whole categories only: for each category from This_Ind whose full size fits the empty
     * spots, all its slots are written after FirstEmpty, and the array is added once no spot is
     * left or extended with later categories otherwise. With three spots and counts {2,1,2,1} it
     * adds {0,0,1}, {0,0,3}, {1,2,2} and {2,2,3}.
     */
    public static void hapPolyCreatingCombinationsFam(int[] Curr_Spot, ArrayList<int[]> Combinations, int This_Ind, int[] Ind_HowMany, int This_NumEmptySpots, int This_Remain) {
//Curr_Spot: Number of Columns, Ind_HowMany: Will be passed without copies in iterative manner


        int Curr_Ind;
        int NumEmptySpots, Remain;
        int Subset_Ind_HowMany[] = new int[Ind_HowMany.length];
        System.arraycopy(Ind_HowMany, 0, Subset_Ind_HowMany, 0, Ind_HowMany.length);
        for (Curr_Ind = This_Ind; Curr_Ind < Ind_HowMany.length; Curr_Ind++) {

            NumEmptySpots = This_NumEmptySpots;
            // Remain is reset from This_Remain for each category, so the subtraction below only
            // changes what the recursion for this category receives.
            Remain = This_Remain;

            int FirstEmpty = Curr_Spot.length - NumEmptySpots;

            if (Remain >= NumEmptySpots) {

                if (Subset_Ind_HowMany[Curr_Ind] <= NumEmptySpots) {
                    //Place the whole category into the empty spots
                    int[] D_Curr_Spot = new int[Curr_Spot.length];
                    System.arraycopy(Curr_Spot, 0, D_Curr_Spot, 0, Curr_Spot.length);

                    for (int ddummyj = 0; ddummyj < Subset_Ind_HowMany[Curr_Ind]; ddummyj++) {
	                    D_Curr_Spot[FirstEmpty+ddummyj] = Curr_Ind;
                        NumEmptySpots--;
                    }
                    
                    Remain = Remain - Subset_Ind_HowMany[Curr_Ind];
                    if(NumEmptySpots == 0){
                        Combinations.add(D_Curr_Spot);
                    }
                    else{
                    hapPolyCreatingCombinationsFam(D_Curr_Spot, Combinations, Curr_Ind + 1, Subset_Ind_HowMany, NumEmptySpots, Remain);
                    }
                 

                } 

            } else {
              Remain = Remain - Subset_Ind_HowMany[Curr_Ind];

            }



        }//Ends for loop of index (Curr_Ind)

    }

    //Returns the categories of ThisList's complement, in increasing order.
        public static int[] FindingComplement(int[] DCategories, int[] ThisList, int NumIndiv) {
            // Copies the counts so the caller's array stays unchanged, then removes one slot for
            // each entry of ThisList. The result has 2 * NumIndiv - ThisList.length entries, which
            // assumes the counts total 2 * NumIndiv; otherwise the scan below can run past the
            // last category.
            int[] Categories = new int[DCategories.length];
            System.arraycopy(DCategories, 0, Categories, 0, DCategories.length);
        int[] ReturnList = new int[2 * NumIndiv - ThisList.length];
        for (int i = 0; i < ThisList.length; i++) {
            Categories[ThisList[i]]--;
        }
        int where = 0;
        // Lists the remaining slots category by category: counts {2,1,2,1} with ThisList {0,0,1}
        // leave {0,0,2,1} and give {2,2,3}.
        for (int i = 0; i < ReturnList.length;) {
            if(Categories[where] != 0){
                ReturnList[i] = where; //Filling the list with categories
                    Categories[where]--;
                    i++;
            }
            else{
                where++;//Otherwise we reached the end of this category
            }
        }

            return ReturnList;
    }
        
        //The Curr_List should be sorted
        public static int[][] SNPIncreasingList(int StartCat, int[] Categories, int[] Curr_List, int whatAddL, int[] CatValues, int pos) {
        // Gives consecutive new category numbers from StartCat to the runs of equal entries in
        // Curr_List, and gives each run the old value of its category plus whatAddL at bit pos.
        // For StartCat 0, Curr_List {0,0,2}, CatValues {5,6,7}, whatAddL 1 and pos 3 it returns
        // numbers {0,0,1} and values {13,13,15}. Equal entries must be adjacent, and an empty
        // Curr_List throws at index 0.
        int[] NewCat = new int[Curr_List.length];
        
        int[] NewCatValues = new int[Curr_List.length];
        int[][] RetValues = new int[3][Curr_List.length];
        
        NewCat[0] = StartCat;
        NewCatValues[0] = CatValues[Curr_List[0]] + (whatAddL << pos);
                //New Values means now together with the hit value
        for (int i = 1; i < Curr_List.length; i++) {//Loops through the list elements.
            if (Curr_List[i] == Curr_List[i - 1]) {
              NewCat[i] = NewCat[i - 1];
              NewCatValues[i] = NewCatValues[i-1];
            } else {
                NewCat[i] = NewCat[i - 1] + 1;
                NewCatValues[i] = CatValues[Curr_List[i]] + (whatAddL << pos);
            }
        }
        
        
        RetValues[0] = NewCat;
        RetValues[1] = NewCatValues;
        
        return RetValues;
    }
    
    
          public static int[] SNPIncreasingListFam(int[] Categories, int[] Curr_List, int whatAddL, int[] CatValues, int pos) {
        int[] NewCatValues = new int[CatValues.length];
        System.arraycopy(CatValues, 0, NewCatValues, 0, CatValues.length);
        
        for (int i = 0; i < Curr_List.length; i++) {//Loops throughout the list elements.
                // The right side reads the input array, so a repeated entry in Curr_List sets the
                // same value again instead of adding the bit twice; {1,1} with whatAddL 1 at pos 2
                // turns value 3 into 7.
                NewCatValues[Curr_List[i]] = CatValues[Curr_List[i]]+(whatAddL << pos);
           
        }
        
        return NewCatValues;
    }
    
    /**
     * Builds the mappings of the left side's slots onto right categories: left category WhereLeft
     * takes Ind_HowManyLeft[WhereLeft] slots from the right counts through
     * hapPolyCreatingCombinations, those slots are subtracted from a copy of the right counts, the
     * picks are appended to Inherited_List, and the next left category recurses. A finished list
     * is added to Combinations, so entry j is the right category of left slot j in left-category
     * order; with no left categories the null Inherited_List itself is added.
     */
    public static void CreatingPLCombinations(ArrayList<int[]> Combinations, int[] Inherited_List, int[] Ind_HowManyLeft, int[] Ind_HowManyRight, int WhereLeft, int Remain){
        
        if(WhereLeft < Ind_HowManyLeft.length){
    
        ArrayList<int[]> This_List = new ArrayList< int[] >();
        int[] Curr_Spot = new int[Ind_HowManyLeft[WhereLeft]];//How many spots correspond to One
      
        
        hapPolyCreatingCombinations(Curr_Spot, This_List, 0, Ind_HowManyRight, Curr_Spot.length, Remain);
        WhereLeft++;
        //This_List keeps saving the arraylist of all the spots that occupy 1 for this allele
        //We do not interchage between hits or whatsoever.
        for(int i = 0; i < This_List.size(); i++){
           
           int[] TogiveRight = new int[Ind_HowManyRight.length];
           System.arraycopy(Ind_HowManyRight, 0, TogiveRight, 0, Ind_HowManyRight.length);
           for(int j = 0; j < Curr_Spot.length; j++){
        	   TogiveRight[This_List.get(i)[j]]--;
           }

           
           //Extending the Inherited list by the left associated ones.
        	
           int[] NewInherited_List;
           
           if(Inherited_List != null){
	           NewInherited_List = new int[Inherited_List.length+This_List.get(i).length];
	           System.arraycopy(Inherited_List, 0, NewInherited_List, 0, Inherited_List.length);
	           System.arraycopy(This_List.get(i), 0, NewInherited_List, Inherited_List.length, This_List.get(i).length);
           }//Then you are adding on something you already have
           else{
        	   NewInherited_List = new int[This_List.get(i).length];
	           System.arraycopy(This_List.get(i), 0, NewInherited_List, 0, This_List.get(i).length);
                   
           }
	           // Remain drops by the slots just taken, so the next left category's search only
	           // sees the slots the right side still has.
	           CreatingPLCombinations(Combinations, NewInherited_List,Ind_HowManyLeft, TogiveRight, WhereLeft, Remain - This_List.get(i).length);
        }

        }
        else{
            Combinations.add(Inherited_List);
        }
    }
    
    /**
     * Returns the two ways to join two four-category PolyHaps of the fixed form: hpb's categories
     * in the same order, or with its first two and last two categories exchanged. Both results use
     * category sizes 2, 1, 2 and 1, which the exchange keeps because hpb's first pair and last
     * pair have equal sizes.
     */
    public static ArrayList<PolyHap> CreatingPLSolutionsFam(PolyHap hpa, PolyHap hpb, int NumIndividuals){
       int[] Categories = new int[4]; Categories[0] = 2; Categories[1] = 1; Categories[2] = 2; Categories[3] = 1;
       ArrayList<PolyHap> haps = new ArrayList<PolyHap>();
        int[] CombHaps = new int[4];
       int[] CombHaps1 = new int[4];
       
        // Each joined value keeps hpa's code in the low 16 bits and hpb's code above them, so 5
        // and 3 give 5 + (3 << 16) = 196613; hpa codes wider than 16 bits would overlap hpb's.
        CombHaps[0] = hpa.haps[0]+ (hpb.haps[0]<<16);
        CombHaps[1] = hpa.haps[1] + (hpb.haps[1]<<16);
        CombHaps[2] = hpa.haps[2] + (hpb.haps[2]<<16);
        CombHaps[3] = hpa.haps[3] + (hpb.haps[3]<<16);
        
       CombHaps1[0] = hpa.haps[0] + (hpb.haps[2]<<16);
       CombHaps1[1] = hpa.haps[1] + (hpb.haps[3]<<16);
       CombHaps1[2] = hpa.haps[2] + (hpb.haps[0]<<16);
       CombHaps1[3] = hpa.haps[3] + (hpb.haps[1]<<16);
        
       haps.add(new PolyHap(CombHaps, Categories));
       haps.add(new PolyHap(CombHaps1, Categories));
       
       return haps;
    }
    
    /**
     * Joins two CNV haplotype pairs across a block boundary. ExtendCNVLeftSide gives one or two
     * orders of hpa; when it gives two, hpb is used as given, and otherwise ExtendCNVRightSide may
     * give two orders of hpb. Each left order is combined with each right order by
     * LinearCombination, which calls back into this method when both sides have a non-null H1, or
     * both a non-null H2.
     */
    public static ArrayList<CNVHap> CreatingCNVSolutions(CNVHap hpa, CNVHap hpb){
        ArrayList<CNVHap> LeftHaps = ExtendCNVLeftSide(hpa);
        ArrayList<CNVHap> RightHaps = new ArrayList<CNVHap>();
        if(LeftHaps.size() == 2){
            RightHaps.add(hpb);
        }
        else{
            RightHaps = ExtendCNVRightSide(hpb);
        }
        ArrayList<CNVHap> MixedHaps = new ArrayList<CNVHap>();
        
        
        for(int i = 0; i < LeftHaps.size(); i++){
            for(int j = 0; j < RightHaps.size(); j++){
                MixedHaps.addAll(LinearCombination(LeftHaps.get(i), RightHaps.get(j)));
            }
        }
        
        
        return MixedHaps;
            
    }
        
    /**
     * Counts takes column 0 from the left pair's split at its first position and column 1 from the
     * right pair's split at its last position, h1 and h2 are joined as left + (right << 16), and
     * the weight is the product of the two weights.
     */
    public static ArrayList<CNVHap> LinearCombination(CNVHap hpLeft, CNVHap hpRight){
        

        
        int[][] Counts = new int[2][2];
        
        Counts[0][0] = hpLeft.copies[0][0];
        Counts[1][0] = hpLeft.copies[1][0];
        
        Counts[0][1] = hpRight.copies[0][1];
        Counts[1][1] = hpRight.copies[1][1];
        
        int h1 = hpLeft.h1 + (hpRight.h1 << 16);
        int h2 = hpLeft.h2 + (hpRight.h2 << 16); 
        
        
        
        double NewWeight = hpLeft.weight * hpRight.weight;
        
        // When both sides have a non-null H1 the two are joined recursively through
        // CreatingCNVSolutions, and the same is done for H2.
        ArrayList<CNVHap> FirstHapExpSols = new ArrayList<CNVHap>();
        if(hpLeft.H1 != null){
            if(hpRight.H1 != null){
                FirstHapExpSols = CreatingCNVSolutions(hpLeft.H1, hpRight.H1);
            }
        }
                
        ArrayList<CNVHap> SecondHapExpSols = new ArrayList<CNVHap>();
        if(hpLeft.H2 != null){
            if(hpRight.H2 != null){
                SecondHapExpSols = CreatingCNVSolutions(hpLeft.H2, hpRight.H2);
            }
        }
        
       CNVHap H1Hap;
        
          CNVHap H2Hap;

       
        CNVHap NewCNVHap;
        ArrayList<CNVHap> OutList = new ArrayList<CNVHap>();
        // One CNVHap is made for each H1 result paired with each H2 result; if either list is
        // empty the loop makes none and a single CNVHap without H1 or H2 is returned instead.
        for(int i = 0; i < FirstHapExpSols.size(); i++){
            H1Hap = FirstHapExpSols.get(i);
            for(int j = 0; j < SecondHapExpSols.size(); j++){
                H2Hap = SecondHapExpSols.get(j);
                NewCNVHap = new CNVHap(NewWeight, h1, h2, Counts);
                NewCNVHap.H1 = H1Hap; 
                NewCNVHap.H2 = H2Hap;
                OutList.add(NewCNVHap);
            }
        }
        if(OutList.isEmpty()){
            OutList.add(new CNVHap(NewWeight, h1, h2, Counts));
        }
        
        return OutList;
    }
    
    /**
     * Chooses the order from the split at the pair's last position (column 1): row 0 above row 1
     * gives only a switched copy, a tie gives the switched copy followed by hp itself, and
     * otherwise hp alone. The switched copy is a new CNVHap built from hp's fields, so
     * switchCNVHAP is never called on hp.
     */
    public static ArrayList<CNVHap> ExtendCNVLeftSide(CNVHap hp){
        ArrayList<CNVHap> LeftsArranged = new ArrayList<CNVHap>();
                
            if(hp.copies[0][1] > hp.copies[1][1]){
                CNVHap NewHap = new CNVHap(hp.weight, hp.h1, hp.h2, hp.copies, hp.H1, hp.H2);
                NewHap.switchCNVHAP();
                LeftsArranged.add(NewHap);
            }
            else if(hp.copies[0][1] == hp.copies[1][1]){
                CNVHap NewHap = new CNVHap(hp.weight, hp.h1, hp.h2, hp.copies, hp.H1, hp.H2);
                NewHap.switchCNVHAP();
               LeftsArranged.add(NewHap);
                 LeftsArranged.add(hp);
       }
        else{
            LeftsArranged.add(hp);
        }
        
        return LeftsArranged;
    }
    
    /**
     * Same decision as ExtendCNVLeftSide but read from the split at the pair's first position
     * (column 0).
     */
    public static ArrayList<CNVHap> ExtendCNVRightSide(CNVHap hp){
        ArrayList<CNVHap> RightsArranged= new ArrayList<CNVHap>();
                
            if(hp.copies[0][0] > hp.copies[1][0]){
                CNVHap NewHap = new CNVHap(hp.weight, hp.h1, hp.h2, hp.copies, hp.H1, hp.H2);
                NewHap.switchCNVHAP();
                RightsArranged.add(NewHap);
            }
            else if(hp.copies[0][0] == hp.copies[1][0]){
                CNVHap NewHap = new CNVHap(hp.weight, hp.h1, hp.h2, hp.copies, hp.H1, hp.H2);
                NewHap.switchCNVHAP();
               RightsArranged.add(NewHap);
                 RightsArranged.add(hp);
            }
       else{
            RightsArranged.add(hp);
        }
        
        return RightsArranged;
    }
    


    
    /**
     * Joins two PolyHaps by trying each mapping of hpa's slots onto hpb's categories from
     * CreatingPLCombinations. For one mapping, slot j pairs hpa category CategoriesLeft[j] with
     * hpb category ThisCombination[j]; neighbouring slots with the same pair merge into one new
     * category whose value is h1[left] + (h2[right] << 16). Every result is built with weight 1.0.
     */
    public static ArrayList<PolyHap> CreatingPLSolutions(PolyHap hpa, PolyHap hpb, int NumIndividuals){
        
        ArrayList< int[] > Combinations = new ArrayList< int[] >();
        int[] Inherited_List = null;
        
        
        int[] Ind_HowManyLeft = new int[hpa.Categories.length];
        int[] Ind_HowManyRight = new int[hpb.Categories.length];
        
        System.arraycopy(hpa.Categories, 0, Ind_HowManyLeft, 0, hpa.Categories.length);
        System.arraycopy(hpb.Categories, 0, Ind_HowManyRight, 0, hpb.Categories.length);
        
        
        
        CreatingPLCombinations(Combinations, Inherited_List, Ind_HowManyLeft, Ind_HowManyRight, 0, 2*NumIndividuals);

 
        
        int[] h1 = hpa.haps;
        int[] h2 = hpb.haps;
        
        
        int[] DCategoriesLeft = new int[hpa.Categories.length];
        int[] DCategoriesRight = new int[hpb.Categories.length];
        
        System.arraycopy(hpa.Categories, 0, DCategoriesLeft, 0, hpa.Categories.length);
        System.arraycopy(hpb.Categories, 0, DCategoriesRight, 0, hpb.Categories.length);
        
        // ExpandLeft consumes the counts it is given, so both calls work on the copies and leave
        // hpa.Categories and hpb.Categories intact.
        int[] CategoriesLeft = ExpandLeft(DCategoriesLeft, NumIndividuals);
        ExpandLeft(DCategoriesRight, NumIndividuals);
        
        double PairedWeight = 1.0;
        ArrayList<PolyHap> PairedHaplotypes = new ArrayList<PolyHap>();
        
        
        int[] CatNew, HapsNew;
     
        int[] FinalCategories, FinalHaplotypes, ThisCombination; 
        int CatCounter;
        
        // With NumIndividuals 1 and both category lists {1,1}, the mappings are {0,1} and {1,0};
        // for {0,1} slot 0 pairs (0,0) and slot 1 pairs (1,1), giving categories {1,1} with values
        // h1[0] + (h2[0] << 16) and h1[1] + (h2[1] << 16).
        for(int i = 0; i < Combinations.size(); i++){
            CatNew = new int[2*NumIndividuals];HapsNew = new int[2*NumIndividuals];
            ThisCombination = Combinations.get(i);
            CatNew[0] = 1;
            HapsNew[0] = h1[CategoriesLeft[0]] + (h2[ThisCombination[0]]<<16);
                    
            CatCounter = 0; 
            for(int j = 1; j <  2 * NumIndividuals;  j++){
               // Merging only neighbours is enough because slots are in left-category order and,
               // within one left category, the right categories are non-decreasing, so equal pairs
               // sit next to each other.
               if((CategoriesLeft[j] == CategoriesLeft[j-1]) && (ThisCombination[j] == ThisCombination[j-1])){
                   CatNew[CatCounter]++;
               }
               else{
                   CatCounter++;
                   CatNew[CatCounter] = 1; 
                   HapsNew[CatCounter] = h1[CategoriesLeft[j]] + (h2[ThisCombination[j]]<<16);
               }
            }
            FinalCategories = new int[CatCounter+1];
            FinalHaplotypes = new int[CatCounter+1];
            System.arraycopy(CatNew, 0, FinalCategories, 0, CatCounter+1);
            System.arraycopy(HapsNew, 0, FinalHaplotypes, 0, CatCounter+1);
            
            PairedHaplotypes.add(new PolyHap(PairedWeight, FinalHaplotypes, FinalCategories));
        }
        
        return PairedHaplotypes;
    }
    
    
    //This creates a list like this (for example for the first Cat: [0-3], for the second [4-6] etc
    public static int[] ExpandLeft(int[] Categories, int NumIndividuals){
        // Decrements the given counts to zero as it walks, which is why callers pass copies; the
        // counts must total 2 * NumIndividuals. Counts {3,1} with NumIndividuals 2 give {0,0,0,1}.
        int CatIndex = 0;
        int[] ReturnCats = new int[2*NumIndividuals];
        for(int i = 0; i < 2*NumIndividuals; i++){
            if(Categories[CatIndex] == 0){
                CatIndex++;
            }
            ReturnCats[i] = CatIndex;
            Categories[CatIndex]--;
        }
        return ReturnCats;
    }
    
    public static int[] ExpandHaps(int[] Haps, int[] Categories1, int NumIndividuals){
        
        // Like ExpandLeft but copies the counts first and emits each slot's haplotype code, so
        // Haps {7,9} with counts {3,1} and NumIndividuals 2 give {7,7,7,9}.
        int[] Categories = new int[Categories1.length];
        System.arraycopy(Categories1, 0, Categories, 0, Categories.length);
        int[] ReturnHaps = new int[2*NumIndividuals];
        int CatIndex = 0;
        for(int i = 0; i < 2*NumIndividuals; i++){
            if(Categories[CatIndex] == 0){
                CatIndex++;
            }
            ReturnHaps[i] = Haps[CatIndex];
            Categories[CatIndex]--;
        }
        return ReturnHaps;
    }
    
    
    /**
     * Returns the positions, in increasing order, where father, mother and child all hold code 2;
     * the scratch array is trimmed to the k hits, so {2,0,2}, {2,2,2} and {2,2,2} give {0,2}.
     */
    public static int[]  findTriHetIdx( int[] fValues, int[] mValues, int[] cValues ){
        
        
        int[] triHetIdx = new int[ fValues.length];
        
        int k = 0;
        for( int i = 0; i < fValues.length; i++ ){ // counting TriHet snps
            if( fValues[i] == 2 && mValues[i] == 2 && cValues[i]==2 ){
                triHetIdx[k] = i;
                k++;
            }
        }
        
        return Arrays.copyOf( triHetIdx, k );
    }
    
    
    /**
     * Wraps each row of getAllHapQuads2 in a HapQuad, passing the four codes in row order.
     */
    public static  HapQuad[] getAllQuads(Trio trio){

		int[][] haps = getAllHapQuads2(trio);

		HapQuad[] quads = new HapQuad[haps.length];


		for (int i = 0; i < haps.length; i++) {

			int[] q = haps[i];		
				quads[i] = new HapQuad(q[0], q[1], q[2], q[3]);
		}


		return quads;

	}
    
    //Links the trio quads to multi-children haplotype quads.
    //Only the first child will be linked.
    
    public static  HapQuad[] getAllQuads(Trio trio, int Opt){

		int[] what = new int[2]; what[0] = 0; what[1] = 0;
		int[][] fStartEndHapIdx1 = new int[1][2];
                
		int[][] mStartEndHapIdx1 = new int[1][2];
                
		int[] allCIds = new int[1];
                allCIds[0] = 0;
		
		int[][] haps = getAllHapQuads2(trio);

		HapQuad[] quads = new HapQuad[haps.length];
		MultiChildrenHapQuad[] quadsM = new MultiChildrenHapQuad[haps.length];


		for (int i = 0; i < haps.length; i++) {

			int[] q = haps[i];		
			// Every quad is built with the same fStartEndHapIdx1, mStartEndHapIdx1 and allCIds
			// arrays, each one row of zeros with child id 0, plus the constants 0 and 1.0; the
			// result is typed HapQuad[] but holds MultiChildrenHapQuad objects.
			quadsM[i] = new MultiChildrenHapQuad(q[0], q[1], q[2], q[3], 0, fStartEndHapIdx1, mStartEndHapIdx1, allCIds, 1.0); 
		}


		return quadsM;

	}
    
    /**
     * Seeds the list with one all-zero quad and lets hapQuadsHelper2 grow it in place, then copies
     * the rows into an array; a trio with no positions returns that single zero quad.
     */
    public static int[][] getAllHapQuads2(Trio trio) {
        ArrayList<int[]> haps = new ArrayList<int[]>();
        haps.add(new int[4]);

        int[] f = trio.getFValues();
        int[] m = trio.getMValues();
        int[] c = trio.getCValues();
        hapQuadsHelper2(haps, 0, f, m, c);

        int[][] result = new int[haps.size()][4];
        for (int i = 0; i < haps.size(); i++) {
            result[i][0] = haps.get(i)[0];
            result[i][1] = haps.get(i)[1];
            result[i][2] = haps.get(i)[2];
            result[i][3] = haps.get(i)[3];
        }
        return result;
    }
    
    
	/**
	 * Tells whether alleles h0 and h1 can produce genotype code g: code 3 accepts any pair, (0,0)
	 * needs 0, (1,1) needs 1 and a mixed pair needs 2.
	 */
	private static boolean hapsConsistent(int h0, int h1, int g) {
		
		if(g == 3) {
			
			return true;
		}
		
		else if(h0 == 0 && h1 == 0) {
			
			return g == 0;
		}
		
		else if(h0 == 1 && h1 == 1) {
			
			return g == 1;
			
		}
		
		else {
			
			return g == 2;
		}
	}
    
    
    /**
     * Extends the last row of haps by position pos and recurses. It tries all 16 allele choices
     * (ft, fu, mt, mu) and keeps those where the father's pair fits f, the mother's pair fits m
     * and the pair (ft, mt) fits c, so the child is taken to carry quad entries 0 and 2. The first
     * kept choice writes into the current last row; each later one appends a new row rebuilt from
     * the saved prefix h0 to h3.
     */
    private static void hapQuadsHelper2(ArrayList<int[]> haps, int pos, int[] f, int[] m, int[] c) {

        if (pos == f.length) {

            return;
        }
        
        // At entry the row being extended is the list's last row, since each deeper call finishes
        // its appends before this loop tries its next choice.
        int[] hap = haps.get(haps.size()-1);
		
        int h0 = hap[0];
        int h1 = hap[1];
        int h2 = hap[2];
        int h3 = hap[3];
        
        boolean first = true;
        
        for(int ft = 0; ft < 2; ft++) {
        	
        	for(int fu = 0; fu < 2; fu++) {
        		
        		for(int mt = 0; mt < 2; mt++) {
        			
        			for(int mu = 0; mu < 2; mu++) {
        				
        				// Example: f {2}, m {0} and c {2} admit only ft 1, fu 0, mt 0, mu 0,
        				// because the mother can give only 0 and the child then needs a 1 from the
        				// father, so the single quad is (1,0,0,0).
        				if(hapsConsistent(ft, fu, f[pos]) &&
        						hapsConsistent(mt, mu, m[pos]) &&
        						hapsConsistent(ft, mt, c[pos])) {
        					
        					if(!first) {
        						
        						hap = new int[4];
            					
            					haps.add(hap);
        					}
        					
        					hap[0] = h0 + (ft << pos);
        					hap[1] = h1 + (fu << pos);
        					hap[2] = h2 + (mt << pos);
        					hap[3] = h3 + (mu << pos);
        					
        					first = false;
        					
        					hapQuadsHelper2(haps, pos+1, f, m, c);
        				}
        			}
        		}
        	}
        }
        
        return;
    }
    
    
    /**
     * Table-driven variant: each listed (f, m, c) triple sets fixed bits in the current row, with
     * entries 0 and 2 as the child's pair; only the all-2 triple branches into two rows, and any
     * triple not listed, including every triple holding a 3, throws a RuntimeException naming the
     * position.
     */
    private static int hapQuadsHelper(int[][] haps, int index, int pos, int[] f, int[] m, int[] c) {
        if (pos == f.length)
            return index;

        // Both rows give all three a mixed pair: bits on entries 1 and 2 make the child (0,1), and
        // bits on entries 0 and 3 make it (1,0).
        if (f[pos] == 2 && m[pos] == 2 && c[pos] == 2) {
            int h0 = haps[index][0];
            int h1 = haps[index][1];
            int h2 = haps[index][2];
            int h3 = haps[index][3];


            haps[index][0] = h0;
            haps[index][1] = h1 + (1 << pos);
            haps[index][2] = h2 + (1 << pos);
            haps[index][3] = h3;
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
            index++;
            haps[index][0] = h0 + (1 << pos);
            haps[index][1] = h1;
            haps[index][2] = h2;
            haps[index][3] = h3 + (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 0 && m[pos] == 0 && c[pos] == 0) {
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 0 && m[pos] == 1 && c[pos] == 2) {
            haps[index][2] += (1 << pos);
            haps[index][3] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 0 && m[pos] == 2 && c[pos] == 0) {
            haps[index][3] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 0 && m[pos] == 2 && c[pos] == 2) {
            haps[index][2] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 1 && m[pos] == 0 && c[pos] == 2) {
            haps[index][0] += (1 << pos);
            haps[index][1] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 2 && m[pos] == 0 && c[pos] == 0) {
            haps[index][1] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 2 && m[pos] == 0 && c[pos] == 2) {
            haps[index][0] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 1 && m[pos] == 1 && c[pos] == 1) {
            haps[index][0] += (1 << pos);
            haps[index][1] += (1 << pos);
            haps[index][2] += (1 << pos);
            haps[index][3] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 1 && m[pos] == 2 && c[pos] == 1) {
            haps[index][0] += (1 << pos);
            haps[index][1] += (1 << pos);
            haps[index][2] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 1 && m[pos] == 2 && c[pos] == 2) {
            haps[index][0] += (1 << pos);
            haps[index][1] += (1 << pos);
            haps[index][3] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 2 && m[pos] == 1 && c[pos] == 1) {
            haps[index][0] += (1 << pos);
            haps[index][2] += (1 << pos);
            haps[index][3] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 2 && m[pos] == 1 && c[pos] == 2) {
            haps[index][1] += (1 << pos);
            haps[index][2] += (1 << pos);
            haps[index][3] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 2 && m[pos] == 2 && c[pos] == 0) {
            haps[index][1] += (1 << pos);
            haps[index][3] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else if (f[pos] == 2 && m[pos] == 2 && c[pos] == 1) {
            haps[index][0] += (1 << pos);
            haps[index][2] += (1 << pos);
            index = hapQuadsHelper(haps, index, pos + 1, f, m, c);
        } else {
            throw new RuntimeException("Mendelian error found at position " + pos + "!");
        }

        return index;
    }

    public static CharSequence printSequence(final int[] seq)
    {
        // Joins the values with no separator, so {1,0,2} becomes 102.
        return printSequence(seq, "");
    }

    public static CharSequence printSequence(final int[] seq, final String delim)
    {
        // Returns the StringBuilder itself as the CharSequence; the delimiter goes only between
        // values, so {1,0,2} with "," gives 1,0,2 and an empty array gives an empty sequence.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int i : seq)
        {
            if (first)
            {
                sb.append(i);
                first = false;
            }
            else
                sb.append(delim + i);
        }
        return sb;
    }

    /**
     * Reads exactly the first three codes, so fewer than three arguments throw
     * ArrayIndexOutOfBoundsException. With no 3 the result is 2 when all three are 2 and 1
     * otherwise; one 3 gives 2 with one 2, 4 with two 2s and 1 with none; two 3s give 4 when the
     * third code is 2 and 8 otherwise; three 3s give 16. So (2,3,0) gives 2 and (3,3,1) gives 8.
     */
    public static int computeUncertainty(final int ... g) {
        int num2 = 0;//(1,*,*)
        int num3 = 0;//(2,3,4)
        for (int i = 0; i < 3; i++) {
            if (g[i] == 2)
                num2++;
            else if (g[i] == 3)
                num3++;
        }
        switch (num3) {
            case 1: //(2,3,4)
                switch (num2) {
                    case 1: //(1,1,*)
                        return 2;
                    case 2: //(1,2)
                        return 4;
                    default:
                        return 1;
                }
            case 2: //(3,3,4)
                if (num2 == 1) //(1,3,3)
                    return 4;
                else
                    return 8;
            case 3: //(3,3,3)
                return 16;
            default:
                if (num2 < 3)
                    return 1;
                else
                    return 2;
        }
    }

    /**
     * Mutable holder for running totals: the anonymous procedures below may only capture final
     * locals, so they update fields of this object instead.
     */
    private static final class EntropyData {
        int total = 0;
        double entropy = 0.0;
    }

    /**
     * Counts distinct values rather than occurrences: total starts at the number of extras, each
     * key in counts adds 1, and each extra equal to a key takes 1 back. With no repeated extras
     * this is the number of distinct values among keys and extras; keys {1,2} with extras {2,5}
     * give 2 + 2 - 1 = 3.
     */
    public static double computeSimpleScore(final TIntIntHashMap counts, final int ... extras)
    {
        final EntropyData data = new EntropyData();
        data.total = extras.length;
        counts.forEach(new TIntProcedure() {
            public boolean execute(int hap) {
                data.total = data.total + 1;
                for (int extra : extras)
                    if (extra == hap)
                        data.total = data.total - 1;
                return true;
            }
        });
        return data.total;
    }

    /**
     * Entropy in bits of the genotype patterns over columns a to b - 1. Each row's window is
     * packed into a long key with two bits per code, which holds codes 0 to 3, and patterns are
     * counted; the result is the sum of x ln(total / x) over pattern counts x, divided by total
     * and by ln 2. Four rows showing two patterns twice each give 1.0.
     */
    public static double computeGenotypeEntropy(final int[][] gens, final int a, final int b)
    {
        TLongIntHashMap counts = new TLongIntHashMap();
        for (int[] gen : gens) {
            long key = 0;
            // Shifts of (i - a) * 2 stay distinct for windows of up to 32 positions; a longer
            // window reaches shift counts of 64 or more, which Java masks to six bits for long, so
            // keys may collide.
            for (int i = a; i < b; i++)
                key += (1L << ((i - a) * 2)) * gen[i];
            counts.put(key, counts.get(key) + 1);
        }

        final TLongIntHashMap counts2 = counts;
        final EntropyData data = new EntropyData();
        // An empty gens leaves total at 0, and the final division gives NaN.
        data.total = gens.length;
        counts2.forEach(new TLongProcedure() {
			public boolean execute(final long key) {
                double x = counts2.get(key);
                if (x > 0.0)
                    data.entropy += x * Math.log(data.total / x);
                return true;
            }
        });
        return data.entropy / data.total / Math.log(2.0);
    }

    /**
     * Entropy in bits of the counts with each extra added as one more observation: total is the
     * sum of counts plus the number of extras, an extra that is a key raises that key's count by
     * 1, and an extra missing from counts adds the term ln(total) for a count of 1. Counts {7:2}
     * with extra 9 give (2 ln 1.5 + ln 3) / 3 / ln 2, about 0.918; a zero total returns 0.0.
     */
    public static double computeEntropy(final TIntIntHashMap counts, final int ... extras) {
        final EntropyData data = new EntropyData();
        counts.forEach(new TIntProcedure() {
            public boolean execute(int hap) {
                data.total += counts.get(hap);
                return true;
            }
        });
        data.total += extras.length;
        if (data.total == 0)
            return 0.0;

        counts.forEach(new TIntProcedure() {
            public boolean execute(int hap) {
                double x = counts.get(hap);
                for (int extra : extras)
                    if (extra == hap)
                        x += 1.0;
                if (x > 0.0)
                    data.entropy += x * Math.log(data.total / x);
                return true;
            }
        });
        for (int extra : extras)
            if (counts.get(extra) == 0)
                data.entropy += Math.log(data.total);
        return data.entropy / data.total / Math.log(2.0);
    }

    /**
     * Getting all solution quads from the minimum recombination algorithm solution.
     * @param fam
     * @return
     */
    public static int[][] getAllHapQuads(MultiChildrenFam fam) {
        HapQuad[] hapQuads = getAllQuads(fam);//MINIMUM RECOMBINATION SOLUTION
        // Copies h1, h2, h3 and h4 of each quad into one row in that order; a null entry, which
        // getCompatibleQuadsMissing returns when no parental assignment passes its check, makes
        // the field access throw NullPointerException.
        int[][] haps = new int[hapQuads.length][4];
        for (int i = 0; i < hapQuads.length; i++) {
            haps[i][0] = hapQuads[i].h1;
            haps[i][1] = hapQuads[i].h2;
            haps[i][2] = hapQuads[i].h3;
            haps[i][3] = hapQuads[i].h4;
        }

        return haps;
    }

    public static  HapQuad[] getAllQuads(MultiChildrenFam fam) {
        if(fam.getIndex() == 6){
           int Stop = 1; 
        }
        HapQuad[] hapQuads;
        // More than one child row goes through the family routines; a single child goes through
        // the trio enumeration, and the cast needs fam to be a Trio at runtime.
        if(fam.getAllCValues().length > 1){
            // Missing parental codes take precedence and getCompatibleQuadsMissing tries the
            // parental assignments itself; if only children hold 3, getCompatibleFixedParents runs
            // with MinRecFound 100; with no 3 anywhere, getCompatibleQuads is tried and
            // getMinRecombQuads is used when it returns null.
            if((HasMissingSnpsParents(fam)) || (HasMissingSnpsChildren(fam))){
                if(HasMissingSnpsParents(fam)){
                 hapQuads = getCompatibleQuadsMissing(fam);

                }
                else{
                 hapQuads = getCompatibleFixedParents(fam, 100);
                }
            }
            else{
                hapQuads = getCompatibleQuads(fam);
            
            if(hapQuads == null){
                hapQuads = getMinRecombQuads(fam);
            }
        }
        }
        else{
           hapQuads = getAllQuads(((Trio)fam));
           
           
        }
        
        return hapQuads;
    }
    
   //Finds the same solution to the one above but with extra criterion
   
   //NumOfRecom means the minimization which we have obtained up to that point for some solutions
   //The inputs are always assumed that do not give Mendel inconsistency
   public static HapQuad[] getAllQuadsSpecial1(MultiChildrenFam fam, int NumOfRecom){
        if(fam.getIndex() == 6){
           int Stop = 1; 
        }
        HapQuad[] hapQuads;
        // Any code 3 in a parent or child makes this return null; otherwise getCompatibleQuads is
        // tried first.
        if(fam.getAllCValues().length > 1){
            if((HasMissingSnpsParents(fam)) || (HasMissingSnpsChildren(fam))){
                return null;
            }
            else{
                hapQuads = getCompatibleQuads(fam);
            
            if(hapQuads == null){
                 // With NumOfRecom 0 the recombination search is skipped and one all-zero quad
                 // with numOfRecomb 1000 is returned, so in getCompatibleQuadsMissing any later
                 // result with fewer recombinations replaces it.
                 if(NumOfRecom == 0){
                    MultiChildrenHapQuad[] dQuad1 = new MultiChildrenHapQuad[1];
                    dQuad1[0] = new MultiChildrenHapQuad(0,0,0,0,0.0);
                    dQuad1[0].numOfRecomb = 1000;
                    return dQuad1;
                }
                hapQuads = getMinRecombQuadsNew(fam);
            }
        }
        }
        else{
           hapQuads = getAllQuads(((Trio)fam));
           
           
        }
        
        return hapQuads;
    
   }
    

    
    /**
     * Handles missing parental codes by trying every assignment of 0, 1 or 2 to them: each try
     * builds a new family with the assigned codes, is dropped when CheckFamCompatibility fails, is
     * solved with getCompatibleFixedParents or getAllQuadsSpecial1, and the quads with the fewest
     * recombinations seen so far are kept. If no try passes the check, toArray writes into the
     * length-1 array and returns it holding null.
     */
    public static MultiChildrenHapQuad[] getCompatibleQuadsMissing(MultiChildrenFam fam){
        if(fam.getIndex() == 1){
           int Stop = 1; 
        }
        
        //Always double check for the compatibility
        ArrayList<MultiChildrenHapQuad> hapQuads = new ArrayList<MultiChildrenHapQuad>();

        // Each entry is {parent, position} with 1 for the father and 2 for the mother, so a code 3
        // at the same position in both parents gives two entries.
        ArrayList<int[]> MissingCoordinates = new ArrayList<int[]>();
        double HowManyMissingCombinations = 0;
        for(int i = 0; i < fam.fValues.length; i++){
         if(fam.fValues[i] == 3){
           int[] what = new int[2]; what[0] = 1; what[1] = i;
           MissingCoordinates.add(what);
         }
         if(fam.mValues[i] == 3){
           int[] what = new int[2]; what[0] = 2; what[1] = i;
           MissingCoordinates.add(what);
         }   
        }
        HowManyMissingCombinations = Math.pow(3, MissingCoordinates.size());
        int MinRecFound = 100; int[] DValueAssign;
        //Every assignment of the missing parental genotypes is tried, so many missing positions get infeasible

        for(int i = 0; i < HowManyMissingCombinations; i++){
          
            MultiChildrenFam ThisFam = new MultiChildrenFam(fam.id, fam.getFValues(), fam.getMValues(), fam.getAllCValues(), fam.getIndex(), fam.getAllCIds());
            
           // Try i is read as base-3 digits, one per missing entry: with two entries, i = 5 gives
           // {2,1}, so the first entry becomes code 2 and the second code 1, and 3^k tries cover
           // all combinations of k entries.
           DValueAssign = dec2tertitiary(i, MissingCoordinates.size());
           for(int dassign = 0; dassign < MissingCoordinates.size(); dassign++){
               if(MissingCoordinates.get(dassign)[0] == 1){
                   ThisFam.fValues[MissingCoordinates.get(dassign)[1]] = DValueAssign[dassign];
               }
               if(MissingCoordinates.get(dassign)[0] == 2){
                   ThisFam.mValues[MissingCoordinates.get(dassign)[1]] = DValueAssign[dassign];
               }
           }
            
            //Check the compatibility before looking for solutions between children
            MultiChildrenHapQuad[] TheseQuads;
            if(CheckFamCompatibility(ThisFam)){
                if(HasMissingSnpsChildren(fam)){
                    TheseQuads = getCompatibleFixedParents(ThisFam, MinRecFound);
                }
                else{
                    TheseQuads = (MultiChildrenHapQuad[]) getAllQuadsSpecial1(ThisFam, MinRecFound);
                }
                //Keep only the solutions with the fewest recombinations
                if(hapQuads.isEmpty()){
                    hapQuads.addAll(Arrays.asList(TheseQuads));
                    MinRecFound = TheseQuads[0].numOfRecomb;
                }
                else{
                    // A tie with the best count so far adds these quads, a lower count first
                    // clears the list, and MinRecFound follows the kept count and is passed to the
                    // later tries.
                    if(TheseQuads[0].numOfRecomb <= hapQuads.get(0).numOfRecomb){
                        if(TheseQuads[0].numOfRecomb < hapQuads.get(0).numOfRecomb){
                            hapQuads.clear();
                        }
                        
                        hapQuads.addAll(Arrays.asList(TheseQuads));
                        MinRecFound = TheseQuads[0].numOfRecomb;
                    }
                }
            }
            
        }
        
        return hapQuads.toArray(new MultiChildrenHapQuad[1]);
    }
    
    /**
     * Solves a family whose parents hold no code 3: the trio quads of the child with the fewest
     * possible solutions are enumerated, and a quad is kept when every child fits one of its four
     * child genotypes according to getCompatibleFromSolution. If none fits, MinRecFound 0 returns
     * the single zero quad with numOfRecomb 1000, and any other value falls back to
     * getMinRecombQuadsNew.
     */
    public static MultiChildrenHapQuad[] getCompatibleFixedParents(MultiChildrenFam fam, int MinRecFound){
        if(fam.getIndex() == 1){
           int Stop = 1; 
        }
        //Start from the child with the fewest possible solutions
        int[] SortedIndices = ReorderGenoMissing(fam);
        ArrayList<MultiChildrenHapQuad> AllQuads = new ArrayList<MultiChildrenHapQuad>();
        // The trio uses the first child after ReorderGenoMissing's ascending sort, and the quads
        // come from getAllQuads(Trio, int).
        HapQuad[] hapList = getAllQuads(new Trio(fam.getId(), fam.getFValues(), fam.getMValues(), fam.getAllCValues()[SortedIndices[0]], fam.getIndex()), 1);
        for(int whichQuad = 0; whichQuad < hapList.length; whichQuad++){
            MultiChildrenHapQuad NewQuad = getCompatibleFromSolution(fam, hapList, whichQuad);
            if(NewQuad != null){
                AllQuads.add(NewQuad);
            }
        }
        if(AllQuads.isEmpty()){
            if(MinRecFound == 0){
                MultiChildrenHapQuad[] dQuad1 = new MultiChildrenHapQuad[1];
                dQuad1[0] = new MultiChildrenHapQuad(0,0,0,0,0.0);
                dQuad1[0].numOfRecomb = 1000;
                return dQuad1;
            }
            MultiChildrenHapQuad[] hapQuads = getMinRecombQuadsNew(fam);
            return hapQuads;
        }
        MultiChildrenHapQuad[] dQuad = new MultiChildrenHapQuad[AllQuads.size()];
        dQuad = AllQuads.toArray(dQuad);
        return dQuad;
    }
    
    //Returns 1 if every old quad matches some new quad and vice versa
    public static int CompareQuadSols(MultiChildrenHapQuad[] OldQuads, MultiChildrenHapQuad[] NewQuads){
        // Fills the full old-by-new match matrix with the single-quad overload, then returns 0 if
        // some old quad or some new quad has no match; two empty arrays give 1, and an empty side
        // against a non-empty one gives 0.
        int[][] IsequalMatrix = new int[OldQuads.length][NewQuads.length];
        int[] OldQuadsRows = new int[OldQuads.length];
        int[] NewQuadsRows = new int[NewQuads.length];
        for(int i = 0; i < OldQuads.length; i++){
            for(int j = 0; j < NewQuads.length; j++){
                IsequalMatrix[i][j] = CompareQuadSols(OldQuads[i], NewQuads[j]);
                OldQuadsRows[i] += IsequalMatrix[i][j];
                NewQuadsRows[j] += IsequalMatrix[i][j];
            }
        }
        for(int i = 0; i < OldQuadsRows.length; i++){
            if(OldQuadsRows[i] == 0){
                return 0;
            }
        }
        for(int i = 0; i < NewQuadsRows.length; i++){
            if(NewQuadsRows[i] == 0){
                return 0;
            }
        }
        return 1;
    }
    
    /**
     * Matches when NewQuad.h1 equals either OldQuad.h1 or h2, and NewQuad.h3 equals either
     * OldQuad.h3 or h4; NewQuad.h2 and h4 are not compared.
     */
    public static int CompareQuadSols(MultiChildrenHapQuad OldQuad, MultiChildrenHapQuad NewQuad){
        int SameFirst = 0;
        int SameSecond = 0;
        if((NewQuad.h1 == OldQuad.h1) || (NewQuad.h1 == OldQuad.h2)){
            SameFirst = 1;
        }
        if((NewQuad.h3 == OldQuad.h3) || (NewQuad.h3 == OldQuad.h4)){
            SameSecond = 1;
        }
        if(SameSecond == 1 && SameFirst == 1){
            return 1;
        }
        return 0;
    }
    
    //Orders the children by the number of solutions their genotypes allow
    public static int[] ReorderGenoMissing(MultiChildrenFam fam){
        int[] HowManyTriHet = new int[fam.getAllCValues().length];
        int[] HowManyFromMiss = new int[fam.getAllCValues().length];
        int[] SortedIndices = new int[fam.getAllCValues().length];
        ChildrenSolutions[] ChildSols = new ChildrenSolutions[fam.getAllCValues().length];
        for(int whichChild = 0; whichChild < fam.getAllCValues().length; whichChild++){
            HowManyTriHet[whichChild] = findTriHetIdx(fam.fValues, fam.mValues, fam.getAllCValues()[whichChild]).length;
            HowManyFromMiss[whichChild] = findSolFromMiss(fam.fValues, fam.mValues, fam.getAllCValues()[whichChild]);
            // The count is findSolFromMiss times twice the number of positions where parents and
            // child all hold 2, or findSolFromMiss alone when there are none; a child with two
            // such positions and one missing position between two code-2 parents counts 3 * 2 * 2
            // = 12.
            if(HowManyTriHet[whichChild] > 0){
                int HowManySols = HowManyFromMiss[whichChild] * HowManyTriHet[whichChild] * 2;
                ChildSols[whichChild] = new ChildrenSolutions(whichChild, HowManySols);
            }
            else{
                int HowManySols = HowManyFromMiss[whichChild];
                ChildSols[whichChild] = new ChildrenSolutions(whichChild, HowManySols);
            }
        }
        // Arrays.sort on objects is stable, so children with equal counts stay in index order.
        Arrays.sort(ChildSols);
        for(int whichChild = 0; whichChild < ChildSols.length; whichChild++){
            SortedIndices[whichChild] = ChildSols[whichChild].idx;
        }
        return SortedIndices;
    }
    
    //Number of genotypes a child's missing SNPs can take given the parents
    public static int findSolFromMiss(int[] father, int[] mother, int[] Child){
        // Multiplies over the child's missing positions: 3 when both parents hold 2, 1 when
        // neither does, 2 when exactly one does. Father {2,0}, mother {2,2} and child {3,3} give 3
        // * 2 = 6, and a child without code 3 gives 1.
        int PossibleSolutions = 1;
        for(int whichSnp = 0; whichSnp < father.length; whichSnp++){
            if(Child[whichSnp] == 3){
                if((father[whichSnp] == 2) && (mother[whichSnp] == 2)){
                    PossibleSolutions *= 3;
                }
                else if((father[whichSnp] != 2) && (mother[whichSnp] != 2)){
                    PossibleSolutions *= 1;
                }
                else{
                    PossibleSolutions *= 2;
                }
            }
        }
        return PossibleSolutions;
    }
    
    //Checks whether every child fits one of the four genotypes made by the given quad
    public static MultiChildrenHapQuad getCompatibleFromSolution(MultiChildrenFam fam, HapQuad[] hapList, int whichQuad){
        int len = fam.fValues.length;
        int[][] cValues = fam.getAllCValues();
        int howManyChildren = cValues.length;
        int[][] genos = new int[4][len];
        // The four genotypes pair father entry h1 or h2 with mother entry h3 or h4, and a match is
        // recorded as (father index, mother index): genos[0] as (0,0), genos[1] as (1,1), genos[2]
        // as (0,1) and genos[3] as (1,0).
        genos[0] = createGenotype(hapList[whichQuad].h1, hapList[whichQuad].h3, len);
        genos[1] = createGenotype(hapList[whichQuad].h2, hapList[whichQuad].h4, len);
        genos[2] = createGenotype(hapList[whichQuad].h1, hapList[whichQuad].h4, len);
        genos[3] = createGenotype(hapList[whichQuad].h2, hapList[whichQuad].h3, len);
        // When the father's two codes are equal, genos[3] equals genos[0] and genos[1] equals
        // genos[2]; when the mother's are equal, genos[2] equals genos[0] and genos[1] equals
        // genos[3]. The Exclude flags skip those copies so the same child choice is not recorded
        // twice.
        boolean Exclude1 = (hapList[whichQuad].h1 == hapList[whichQuad].h2);
        boolean Exclude2 = (hapList[whichQuad].h3 == hapList[whichQuad].h4);
        ArrayList<int[][]> fIdx = new ArrayList<int[][]>();
        ArrayList<int[][]> mIdx = new ArrayList<int[][]>();
        fIdx.add(new int[howManyChildren][2]);
        mIdx.add(new int[howManyChildren][2]);
        // fIdx and mIdx hold parallel lists of options, one index table per option; a child's
        // first matching genotype is written into every option, and each further match doubles the
        // options through DuplicateIdxs. A child matching none rejects the whole quad with null.
        for(int whichChild = 0; whichChild < howManyChildren; whichChild++){
            boolean found = false;
            if(isEqual(cValues[whichChild], genos[0])){
                UpdateIdxs(fIdx, mIdx, 0, 0, whichChild);
                found = true;
            }
            if(isEqual(cValues[whichChild], genos[1]) && !Exclude1 && !Exclude2){
                if(!found){
                    UpdateIdxs(fIdx, mIdx, 1, 1, whichChild);
                    found = true;
                }
                else{
                    DuplicateIdxs(fIdx, mIdx, 1, 1, whichChild, howManyChildren);
                }
            }
            if(isEqual(cValues[whichChild], genos[2]) && !Exclude2){
                if(!found){
                    UpdateIdxs(fIdx, mIdx, 0, 1, whichChild);
                    found = true;
                }
                else{
                    DuplicateIdxs(fIdx, mIdx, 0, 1, whichChild, howManyChildren);
                }
            }
            if(isEqual(cValues[whichChild], genos[3]) && !Exclude1){
                if(!found){
                    UpdateIdxs(fIdx, mIdx, 1, 0, whichChild);
                    found = true;
                }
                else{
                    DuplicateIdxs(fIdx, mIdx, 1, 0, whichChild, howManyChildren);
                }
            }
            if(!found){
                return null;
            }
        }
        MultiChildrenHapQuad CurrQuad = new MultiChildrenHapQuad(hapList[whichQuad].h1, hapList[whichQuad].h2, hapList[whichQuad].h3, hapList[whichQuad].h4, 0, fIdx, mIdx, fam.getAllCIds(), 1.0);
        // One quad per option is built only to hand to
        // ImportExportForMatlabComparisons.TestIfCorrectStartEndAssignment; the returned CurrQuad
        // carries all options in its lists.
        MultiChildrenHapQuad[] ThisQuad = new MultiChildrenHapQuad[CurrQuad.fStartEndHapIdx.size()];
        for(int whichComb = 0; whichComb < CurrQuad.fStartEndHapIdx.size(); whichComb++){
            ThisQuad[whichComb] = new MultiChildrenHapQuad(CurrQuad.h1, CurrQuad.h2, CurrQuad.h3, CurrQuad.h4, 0, CurrQuad.fStartEndHapIdx.get(whichComb), CurrQuad.mStartEndHapIdx.get(whichComb), fam.getAllCIds(), 1.0);
        }
        ImportExportForMatlabComparisons.TestIfCorrectStartEndAssignment(ThisQuad, fam);
        return CurrQuad;
    }
    
    /**
     * Marks the family incompatible when some child code other than 3 clashes with a parent: a
     * parent code plus the child code equal to 1 means one holds 0 and the other 1, and parents
     * sharing a code other than 2 require the child to have that code. The scan does not stop
     * early and uses the first child's length for every child.
     */
    public static boolean CheckFamCompatibility(MultiChildrenFam ThisFam){
        boolean IsCompatible = true;
        for(int whichChild = 0; whichChild < ThisFam.getAllCValues().length; whichChild++){
            for(int whichSnp = 0; whichSnp < ThisFam.getAllCValues()[0].length; whichSnp++){
                if(ThisFam.getAllCValues()[whichChild][whichSnp] != 3){
                    if(ThisFam.fValues[whichSnp] + ThisFam.getAllCValues()[whichChild][whichSnp] == 1){
                        IsCompatible = false;
                    }
                    if(ThisFam.mValues[whichSnp] + ThisFam.getAllCValues()[whichChild][whichSnp] == 1){
                        IsCompatible = false;
                    }
                    if((ThisFam.mValues[whichSnp] == ThisFam.fValues[whichSnp]) && (ThisFam.mValues[whichSnp] != 2) && (ThisFam.mValues[whichSnp] != ThisFam.getAllCValues()[whichChild][whichSnp])){
                        IsCompatible = false;
                    }
                }
            }
        }
        return IsCompatible;
    }
    
    //Returns the base-3 digits used to assign the missing values
    public static int[] dec2tertitiary(int Num, int BitNum){
        // Fills digits from the highest down: Num 5 with BitNum 2 gives Res[1] = 1 from 5 / 3,
        // leaves 2, and then Res[0] = 2, so {2,1}; Num must be below 3^BitNum for the top digit to
        // stay within 0 to 2.
        int[] Res = new int[BitNum];
        while(BitNum  > 0){
            Res[BitNum - 1] = (int) (Num / Math.pow(3, BitNum - 1));
            Num = (int) (Num - Res[BitNum -1] * Math.pow(3, BitNum-1));
            BitNum--;
        }
        return Res;
    }
    
    /**
     * True when either parent holds code 3 at some position; the mother's array must be at least
     * as long as the father's.
     */
    public static boolean HasMissingSnpsParents(MultiChildrenFam fam){
        boolean HasMissSnp = false;
        
        for(int i = 0; i < fam.fValues.length; i++){
            if((fam.fValues[i] == 3) || (fam.mValues[i] == 3)){
                HasMissSnp = true;
            }
        }
        
        return HasMissSnp;
    }
    /**
     * True when any child holds code 3 at one of the father's positions.
     */
    public static boolean HasMissingSnpsChildren(MultiChildrenFam fam){
        boolean HasMissSnp = false;
        for(int whichChild = 0; whichChild < fam.getAllCValues().length; whichChild++){
        for(int i = 0; i < fam.fValues.length; i++){
            if(fam.getAllCValues()[whichChild][i] == 3){
                HasMissSnp = true;
            }
        }
        }
        return HasMissSnp;
    }

    /**
     * Finds parental quads that fit every child with equal start and end indices, or returns null.
     * Children with equal genotypes are merged, the trio quads of the first remaining child come
     * from getAllHapQuads2, and each later child is matched against genotypes built from those
     * quads, recording which father and mother entry it carries, with the first child at (0,0).
     * The tables are then expanded back to every original child, and MultiAssignment adds options
     * where two haplotype choices give the same child genotype.
     */
    public static MultiChildrenHapQuad[] getCompatibleQuads(MultiChildrenFam fam) {
    	
        int[] fValues = fam.getFValues();
        int[] mValues = fam.getMValues();
        int[][] cValues = fam.getOrderedAllCValues();
        int[] orderedIdx = fam.getOrderedIndices();

        ArrayList<int[]> cValList = new ArrayList<int[]>(Arrays.asList(cValues));


        
        //maps each child to the first child with an equal genotype
        int[] idxMap = new int[cValues.length];
        for (int i = 0; i < cValues.length; i++)
            idxMap[i] = i;
        for (int i = 0; i < cValues.length; i++) {
            for (int j = i + 1; j < cValues.length; j++) {
                // contains and remove work on array identity, so only the exact arrays from
                // cValues leave the list; isEqual treats 3 as matching anything and is not
                // transitive, so which children merge can depend on their order.
                if (cValList.contains(cValues[i]) && cValList.contains(cValues[j]) && isEqual(cValues[i], cValues[j])) {
                    cValList.remove(cValues[j]);
                    idxMap[j] = i;
                }
            }
        }
        // idxMap is rewritten to positions in the shortened list, so children A, B and A2, with A2
        // equal to A, map to {0,1,0}.
        for (int i = 0; i < cValues.length; i++)
            idxMap[i] = cValList.indexOf(cValues[idxMap[i]]);
        cValues = cValList.toArray(new int[1][1]);

        int[][] haps = getAllHapQuads2(new Trio(fam.getId(), fValues, mValues, cValues[0], fam.getIndex()));
        int len = fValues.length;

        int[][][] fStartEndHapIdx;
        int[][][] mStartEndHapIdx;
        
        if (cValues.length > 1) {
            // more than one children
        	
            if (haps.length == 1) {
                // one solution
                int[] g1 = createGenotype(haps[0][0], haps[0][2], len);
                // Child 0 stays at indices (0,0) by array default; each later child must equal a
                // genotype of the only quad built from entries (0,2), (0,3), (1,2) or (1,3),
                // recorded as (father, mother) indices (0,0), (0,1), (1,0) and (1,1).
                int[] g2 = createGenotype(haps[0][0], haps[0][3], len);
                int[] g3 = createGenotype(haps[0][1], haps[0][2], len);
                int[] g4 = createGenotype(haps[0][1], haps[0][3], len);
                fStartEndHapIdx = new int[1][cValues.length][2];
                mStartEndHapIdx = new int[1][cValues.length][2];
                
                
                for (int i = 1; i < cValues.length; i++) {
                    if (isEqual(cValues[i], g1)) {
                        fStartEndHapIdx[0][i][0] = 0;
                        fStartEndHapIdx[0][i][1] = 0;
                        mStartEndHapIdx[0][i][0] = 0;
                        mStartEndHapIdx[0][i][1] = 0;
                        
                    } else if (isEqual(cValues[i], g2)) {
                        fStartEndHapIdx[0][i][0] = 0;
                        fStartEndHapIdx[0][i][1] = 0;
                        mStartEndHapIdx[0][i][0] = 1;
                        mStartEndHapIdx[0][i][1] = 1;
                        
                    } else if (isEqual(cValues[i], g3)) {
                        fStartEndHapIdx[0][i][0] = 1;
                        fStartEndHapIdx[0][i][1] = 1;
                        mStartEndHapIdx[0][i][0] = 0;
                        mStartEndHapIdx[0][i][1] = 0;
                        
                    } else if (isEqual(cValues[i], g4)) {
                        fStartEndHapIdx[0][i][0] = 1;
                        fStartEndHapIdx[0][i][1] = 1;
                        mStartEndHapIdx[0][i][0] = 1;
                        mStartEndHapIdx[0][i][1] = 1;
                        
                    } else {
                        return null;
                    }
                }
            } else {
                ArrayList<int[]> hapList = new ArrayList<int[]>();
                hapList.addAll(Arrays.asList(haps));

                ArrayList<int[][]> fIdx = new ArrayList<int[][]>();
                ArrayList<int[][]> mIdx = new ArrayList<int[][]>();
                for (int i = 0; i < haps.length; i++) {
                    fIdx.add(new int[cValues.length][2]);
                    mIdx.add(new int[cValues.length][2]);
                }

                // The positions where father, mother and child 0 all hold 2 decide how each later
                // child is matched across several quads.
                int[] triHetIdx1 = findTriHetIdx(fValues, mValues,cValues[0]);

                for (int i = 1; i < cValues.length; i++) {
                    int[] triHetIdx2 = findTriHetIdx(fValues, mValues, cValues[i]);

                    // A later child with exactly the same such positions must equal the genotype
                    // from entries 1 and 3 of the first quad and then gets indices (1,1) in every
                    // option; otherwise the method returns null.
                    if (Arrays.equals(triHetIdx1, triHetIdx2)) {
                        if (!isEqual(cValues[i], createGenotype(haps[0][1], haps[0][3], fValues.length))) {
                     	   
                            return null;
                        }
                        for (int j = 0; j < fIdx.size(); j++) {
                            fIdx.get(j)[i][0] = 1;
                            fIdx.get(j)[i][1] = 1;
                            mIdx.get(j)[i][0] = 1;
                            mIdx.get(j)[i][1] = 1;
                            
                        }
                    } else {
                        // A later child that shares any such position with child 0 while the sets
                        // differ makes the method return null.
                        boolean flag = false;

                        //now these trihetidx should be compared
                        out:
                        for (int j = 0; j < triHetIdx1.length; j++) {
                            for (int k = 0; k < triHetIdx2.length; k++) {
                                if (triHetIdx1[j] == triHetIdx2[k]) {
                                    flag = true;

                                    break out;
                                }
                            }
                        }

                        if (flag) {
                            return null;
                        }


                        // Iterates a snapshot so a candidate can be removed from hapList, fIdx and
                        // mIdx together at its index in the current list; a kept quad records
                        // (0,1) when the child equals the genotype from entries (0,3) and (1,0)
                        // when it equals the one from entries (1,2).
                        int[][] h = hapList.toArray(new int[1][1]);
                        for (int j = 0; j < h.length; j++) {
                            int[] g1 = createGenotype(h[j][0], h[j][3], len);
                            int[] g2 = createGenotype(h[j][1], h[j][2], len);

                            int idx = hapList.indexOf(h[j]);
                            
                            if (isEqual(cValues[i], g1)) {
                                fIdx.get(idx)[i][0] = 0;
                                fIdx.get(idx)[i][1] = 0;
                                mIdx.get(idx)[i][0] = 1;
                                mIdx.get(idx)[i][1] = 1;
                               
                            } else if (isEqual(cValues[i], g2)) {
                                fIdx.get(idx)[i][0] = 1;
                                fIdx.get(idx)[i][1] = 1;
                                mIdx.get(idx)[i][0] = 0;
                                mIdx.get(idx)[i][1] = 0;
                                
                            } else {
                                hapList.remove(idx);
                                fIdx.remove(idx);
                                mIdx.remove(idx);
                                if (hapList.isEmpty()) {
                                    return null;
                                } 
                            }
                        }

                    }
                }
                haps = hapList.toArray(new int[1][1]);
                fStartEndHapIdx = fIdx.toArray(new int[1][1][1]);
                mStartEndHapIdx = mIdx.toArray(new int[1][1][1]);

            }
        } else {
            // one children
            fStartEndHapIdx = new int[haps.length][1][2];
            mStartEndHapIdx = new int[haps.length][1][2];
        }

        // map back to avoid equal children genotypes
        MultiChildrenHapQuad[] quads = new MultiChildrenHapQuad[haps.length];
        for (int i = 0; i < haps.length; i++) {
            int[] q = haps[i];
            int[][] fHapIdx;
            int[][] mHapIdx;
            // Rows are copied by reference, so merged children share one index row array, and
            // orderedIdx[j] puts each row back at child j's position in the family's own order.
            if (cValues.length < idxMap.length) { // some children are equal
                fHapIdx = new int[idxMap.length][2];
                mHapIdx = new int[idxMap.length][2];
                for (int j = 0; j < idxMap.length; j++) {
                    fHapIdx[orderedIdx[j]] = fStartEndHapIdx[i][idxMap[j]];
                    mHapIdx[orderedIdx[j]] = mStartEndHapIdx[i][idxMap[j]];
                }
                
                
            } else {
                fHapIdx = new int[idxMap.length][2];
                mHapIdx = new int[idxMap.length][2];
                for (int j = 0; j < idxMap.length; j++) {
                    fHapIdx[orderedIdx[j]] = fStartEndHapIdx[i][idxMap[j]];
                    mHapIdx[orderedIdx[j]] = mStartEndHapIdx[i][idxMap[j]];
                }
                
                
            }

            ArrayList<int[][]> fIdx = new ArrayList<int[][]>();
            ArrayList<int[][]> mIdx = new ArrayList<int[][]>();
            
            
            fIdx.add(fHapIdx);
            mIdx.add(mHapIdx);

            int[] g1 = createGenotype(q[0], q[2], len);
            int[] g2 = createGenotype(q[1], q[3], len);
            int[] g3 = createGenotype(q[0], q[3], len);
            int[] g4 = createGenotype(q[1], q[2], len);

            //Check for the case where different haplotype pairs give identical children genotypes
            if(q[0] != q[1]){
                if(q[2] != q[3]){
                    if(isEqual(g1, g2) || isEqual(g3, g4)){
                        int index1 = 0; int index2 = 0;
                        if(isEqual(g1, g2)){
                            index1 = 1;
                            
                        }
                        if(isEqual(g3, g4)){
                            index2 = 1;
                            
                        }
                        MultiAssignment(fIdx, mIdx, g1, g2, g3, g4, index1, index2, cValues);
                    }
                }
            } // here is the multiassignment case in which one child can get many solutions
            quads[i] = new MultiChildrenHapQuad(q[0], q[1], q[2], q[3], 0, fIdx, mIdx, fam.getAllCIds(), 1.0);
        }

        return quads;
    }

    //This method gives minimum
    /*
     * Hap Quads:
     * 0: Father
     * 1: Mother
     * 2: num Child * 2: Children
     * 
     * A list of possible streams
     */
    public static MultiChildrenHapQuad[] getMinRecombQuads(MultiChildrenFam fam){
        
    	// Tries every combination of the children's trio solutions, called streams here:
    	// streams[s][2i] and [2i+1] hold child i's decoded h1 and h3, and with missing parental
    	// codes cStreams holds h2 and h4. Each stream is scored by the per-parent
    	// getMinRecombQuads, and quads from the streams with the lowest count are returned,
    	// skipping quads already in the result.
    	int[] fValues = fam.getFValues();
	    int[] mValues = fam.getMValues();
    	int[][] cValues = fam.getAllCValues();
    
    	ArrayList< HapQuad[] > hapQuadPerChild = new ArrayList< HapQuad[] >();
    	int[] numOfSolnsPerChild = new int[cValues.length];
        int[] numOfStreams = new int[cValues.length];
    	for(int i = 0; i < cValues.length; i++){
    	    HapQuad[] solns = getAllQuads(new Trio(fam.getId(), fValues, mValues, cValues[i], fam.getIndex()));
    	    hapQuadPerChild.add(solns);
    	    numOfSolnsPerChild[i] = solns.length;
            if(i == 0){
                numOfStreams[i] = numOfSolnsPerChild[i];
            }else{
                // numOfStreams[i] is the product of the solution counts of children 0 to i, so 2
                // and 3 solutions give 6 streams, and the stream arrays below grow with that
                // product.
                numOfStreams[i] = numOfStreams[i-1]*numOfSolnsPerChild[i];
            }
    	}
    	
        boolean hasMissValue = false;
        for(int i = 0; i < fValues.length; i++){
            if(fValues[i] == 3 || mValues[i] == 3){
                hasMissValue = true;
                break;
            }
        }
    	
    	    int numOfSnps = fValues.length;	
    	    int[][][] streams = new int[numOfStreams[numOfStreams.length-1] ][2*cValues.length][numOfSnps];
    	    int[][][] cStreams = new int[numOfStreams[numOfStreams.length-1] ][2*cValues.length][numOfSnps];
    	    HapQuad[] solns = hapQuadPerChild.get(0);
    	    for(int i = 0; i < numOfSolnsPerChild[0]; i++){
                System.arraycopy(decodeHap(solns[i].h1, numOfSnps), 0, streams[i][0], 0, numOfSnps);
                System.arraycopy(decodeHap(solns[i].h3, numOfSnps), 0, streams[i][1], 0, numOfSnps);
    	        if(hasMissValue){
                    System.arraycopy(decodeHap(solns[i].h2, numOfSnps), 0, cStreams[i][0], 0, numOfSnps);
                    System.arraycopy(decodeHap(solns[i].h4, numOfSnps), 0, cStreams[i][1], 0, numOfSnps);
    	        }
    	    }

    	    for(int i = 1; i < cValues.length; i++){
    	        solns = hapQuadPerChild.get(i);
    	        for(int j = 0; j < numOfSolnsPerChild[i]; j++){
    	            for(int k = 0; k < numOfStreams[i-1]; k++){
    	                // Stream numbers are mixed-radix with child 0 as the fastest digit: with 2
    	                // solutions for child 0, stream 4 = 2 * 2 + 0 takes child 1's solution 2
    	                // and child 0's solution 0, after copying the earlier children's rows from
    	                // stream k.
    	                int streamIdx = numOfStreams[i-1]*j+k;
    	                int childIdx = 2*i;
    	                for(int l = 0; l < childIdx; l++){
                            System.arraycopy(streams[k][l], 0, streams[streamIdx][l], 0, numOfSnps);
    	                }
                        System.arraycopy(decodeHap(solns[j].h1, numOfSnps), 0, streams[streamIdx][childIdx], 0, numOfSnps);
                        System.arraycopy(decodeHap(solns[j].h3, numOfSnps), 0, streams[streamIdx][childIdx+1], 0, numOfSnps);
    	                if(hasMissValue){
    	                    for(int l = 0; l < childIdx; l++){
                                System.arraycopy(cStreams[k][l], 0, cStreams[streamIdx][l], 0, numOfSnps);
    	                    }
                            System.arraycopy(decodeHap(solns[j].h2, numOfSnps), 0, cStreams[streamIdx][childIdx], 0, numOfSnps);
                            System.arraycopy(decodeHap(solns[j].h4, numOfSnps), 0, cStreams[streamIdx][childIdx+1], 0, numOfSnps);
    	                }
    	            }
    	        }
    	    }
    	    

    	    int[][] childHap = new int[2*cValues.length][numOfSnps];
    	    int[][] cChildHap = new int[2*cValues.length][numOfSnps];
    	    int[] numOfRecomb = new int[numOfStreams[numOfStreams.length-1] ];
    	    ArrayList<MultiChildrenHapQuad[]> hapQuadsArray = new ArrayList<MultiChildrenHapQuad[]>();
    	    for(int i = 0; i < numOfStreams[numOfStreams.length-1]; i++){
                for(int j = 0; j < 2*cValues.length; j++){
                    System.arraycopy(streams[i][j], 0, childHap[j], 0, numOfSnps);
                }

    	        if(hasMissValue){
                    for(int j = 0; j < 2*cValues.length; j++){
                        System.arraycopy(cStreams[i][j], 0, cChildHap[j], 0, numOfSnps);
                    }
                    // With missing parental codes the parent genotypes are rebuilt from the first
                    // child's transmitted and untransmitted rows; a stream that fails isCompatible
                    // is scored 10000 and adds no quads.
                    if(isCompatible(fValues, mValues, cValues, childHap, cChildHap)){
                        MultiChildrenHapQuad[] hapQuads = getMinRecombQuads( createGenotype(childHap[0], cChildHap[0]), createGenotype(childHap[1], cChildHap[1]), childHap, fam.getAllCIds() );
                        hapQuadsArray.add(hapQuads);
                        numOfRecomb[i] = hapQuads[0].numOfRecomb;
                    }
                    else{
                        numOfRecomb[i] = 10000;
                    }
    	        }
    	        else{
                    MultiChildrenHapQuad[] hapQuads = getMinRecombQuads(fValues, mValues, childHap, fam.getAllCIds());
                    hapQuadsArray.add(hapQuads);
                    numOfRecomb[i] = hapQuads[0].numOfRecomb;
    	        }
    	    }
            ArrayList<MultiChildrenHapQuad> hapQuadArray = new ArrayList<MultiChildrenHapQuad>();
            // After sorting, numOfRecomb[0] is the lowest count over all streams; arrays whose
            // first quad exceeds it are dropped, and quads that contains, relying on
            // MultiChildrenHapQuad's equals, already finds are skipped. An empty result comes back
            // as a length-1 array holding null.
            Arrays.sort(numOfRecomb);
            Iterator<MultiChildrenHapQuad[]> hapQuadsIterator = hapQuadsArray.iterator();
            while(hapQuadsIterator.hasNext()){
                MultiChildrenHapQuad[] hapQuads = hapQuadsIterator.next();
                if(hapQuads[0].numOfRecomb > numOfRecomb[0]){
                    hapQuadsIterator.remove();
                    continue;
                }
                for(int i = 0; i < hapQuads.length; i++){
                    if(!hapQuadArray.contains(hapQuads[i])){
                        hapQuadArray.add(hapQuads[i]);
                    }
                }
            }
            return hapQuadArray.toArray(new MultiChildrenHapQuad[1]);
    }
    
    //Walks through every combination of the children's trio solutions and keeps those with the fewest recombinations
    public static MultiChildrenHapQuad[] getMinRecombQuadsNew(MultiChildrenFam fam){
        int[] fValues = fam.getFValues();
        int[] mValues = fam.getMValues();
        int[][] cValues = fam.getAllCValues();
        
        ArrayList< HapQuad[] > hapQuadPerChild = new ArrayList< HapQuad[] >();
        int[] numOfSolnsPerChild = new int[cValues.length];
        int[] numOfStreams = new int[cValues.length];
        for(int i = 0; i < cValues.length; i++){
            HapQuad[] solns = getAllQuads(new Trio(fam.getId(), fValues, mValues, cValues[i], fam.getIndex()));
            hapQuadPerChild.add(solns);
            numOfSolnsPerChild[i] = solns.length;
            if(i == 0){
                numOfStreams[i] = numOfSolnsPerChild[i];
            }else{
                numOfStreams[i] = numOfStreams[i-1]*numOfSolnsPerChild[i];
            }
        }
        
        int numOfSnps = fValues.length;
        int[][] ThisStream = new int[2*cValues.length][numOfSnps];
        int[][] ThiscStream = new int[2*cValues.length][numOfSnps];
        HapQuad[] solns = hapQuadPerChild.get(0);
        for(int i = 0; i < numOfStreams.length; i++){
            if(i == 0){
                numOfStreams[i] = numOfSolnsPerChild[i];
            }else{
                numOfStreams[i] = numOfStreams[i-1]*numOfSolnsPerChild[i];
            }
        }
        
        // CurrIndices works as an odometer over the children's solution lists with child 0 as the
        // fastest digit, so 2 and 3 solutions visit (0,0), (1,0), (0,1), (1,1), (0,2), (1,2), the
        // same order as getMinRecombQuads, while only one stream is held in memory.
        int ThisIndex = 0;
        int StopIn = 0;
        int[] CurrIndices = new int[numOfSolnsPerChild.length];
        ArrayList<MultiChildrenHapQuad> hapQuadsArray = new ArrayList<MultiChildrenHapQuad>();
        // The running minimum starts at 100, so a stream scoring 100 or more is never kept; a
        // strictly lower count replaces the list and an equal one extends it.
        int HowManyRecomb = 100;
        for(int i = 0; i < numOfStreams[numOfSolnsPerChild.length-1]; i++){
            // Progress is printed to standard output every 100 streams whatever the verbose flag
            // says.
            if(i % 100 == 0){
                System.out.println(i);
            }
            //Advance the per-child solution indices like a counter
            if(i > 0){
                ThisIndex = 0;
                StopIn = 0;
                while(StopIn == 0){
                    CurrIndices[ThisIndex]++;
                    if(CurrIndices[ThisIndex] == numOfSolnsPerChild[ThisIndex]){
                        CurrIndices[ThisIndex] = 0;
                        StopIn = 0;
                    }
                    else{
                        StopIn = 1;
                    }
                    ThisIndex++;
                }
            }
            // Only h1 and h3 of each trio quad are decoded, and the parent genotypes are passed on
            // unchanged.
            for(int whichChild = 0; whichChild < cValues.length; whichChild++){
                solns = hapQuadPerChild.get(whichChild);
                int childIdx = 2*whichChild;
                int IndexThisChild = CurrIndices[whichChild];
                System.arraycopy(decodeHap(solns[IndexThisChild].h1, numOfSnps), 0, ThisStream[childIdx], 0, numOfSnps);
                System.arraycopy(decodeHap(solns[IndexThisChild].h3, numOfSnps), 0, ThisStream[childIdx+1], 0, numOfSnps);
            }
            MultiChildrenHapQuad[] TheseQuads = getMinRecombQuads(fValues, mValues, ThisStream, fam.getAllCIds());
            ArrayList<MultiChildrenHapQuad> dTheseQuads = new ArrayList<MultiChildrenHapQuad>();
            for(int dd = 0; dd < TheseQuads.length; dd++){
                dTheseQuads.add(TheseQuads[dd]);
            }
            if(TheseQuads[0].numOfRecomb < HowManyRecomb){
                hapQuadsArray.clear();
                hapQuadsArray.addAll(dTheseQuads);
                HowManyRecomb = TheseQuads[0].numOfRecomb;
            }
            else if(TheseQuads[0].numOfRecomb == HowManyRecomb){
                hapQuadsArray.addAll(dTheseQuads);
            }
            dTheseQuads.clear();
        }
        MultiChildrenHapQuad[] dummyArray = new MultiChildrenHapQuad[hapQuadsArray.size()];
        dummyArray = hapQuadsArray.toArray(dummyArray);
        int StopS = 1;
        return dummyArray;
    }
    
    /**
     * Rebuilds father, mother and child genotypes from each child's transmitted and untransmitted
     * haplotypes and checks them against the given genotypes. The rebuilt parent genotypes are
     * then compared across children, with the first child as the reference. isEqual lets a 3 on either
     * side match anything.
     */
    public static boolean isCompatible(int[] fGen, int[] mGen, int[][] childGens, int[][] childHaps, int[][] cChildHaps){
        int numOfSnps = fGen.length;
        int[][] fGenFrChild = new int[childGens.length][numOfSnps];
        int[][] mGenFrChild = new int[childGens.length][numOfSnps];
        int[] cGenFrChild = new int[numOfSnps];
        boolean isCompatible = true;
        for(int i = 0; i < childGens.length; i++){
            fGenFrChild[i] = createGenotype(childHaps[i*2], cChildHaps[i*2]);
            mGenFrChild[i] = createGenotype(childHaps[i*2+1], cChildHaps[i*2+1]);
            cGenFrChild = createGenotype(childHaps[i*2], childHaps[i*2+1]);
            // Stops at the first child whose rebuilt genotypes disagree, printing a message to
            // standard output whatever the verbose flag says.
            if((!isEqual(fGen, fGenFrChild[i])) || (!isEqual(mGen, mGenFrChild[i])) || (!isEqual(childGens[i],cGenFrChild))){
                System.out.println("Incompatible child haplotypes.");
                return false;
            }
        }
        for(int i = 1; i < childGens.length; i++){
            if(!isEqual(fGenFrChild[0], fGenFrChild[i]) || !isEqual(mGenFrChild[0], mGenFrChild[i])){
                isCompatible = false;
                break;
            }
        }

        return isCompatible;
    }

    /**
     * Splits the children's rows into even rows, phased against the father, and odd rows, phased
     * against the mother, runs getMinRecombParent and getRecombPoints for each parent, and returns
     * one quad per father phasing paired with each mother phasing at index i * mHaps.size() + j.
     * Every quad is built with the summed count, so 2 father phasings and 1 mother phasing give 2
     * quads with the same count.
     */
    public static MultiChildrenHapQuad[] getMinRecombQuads(int[] fGen, int[] mGen, int[][] cHaps, int[] allCIds){
        int numOfSnps = fGen.length;
        int[][] cHaps1 = new int[cHaps.length/2][numOfSnps];
        int[][] cHaps2 = new int[cHaps.length/2][numOfSnps];
    	for(int i = 0; i < cHaps.length/2; i++){
            System.arraycopy(cHaps[i*2], 0, cHaps1[i], 0, numOfSnps);
            System.arraycopy(cHaps[i*2+1], 0, cHaps2[i], 0, numOfSnps);
    	}
    	ArrayList<int[][]> fHaps = new ArrayList<int[][]>();
        int numOfRecomb1 = getMinRecombParent(fGen, cHaps1, fHaps);
        int[][][] startEndHapIdx1 = getRecombPoints(fHaps, cHaps1);
        ArrayList<int[][]> mHaps = new ArrayList<int[][]>();
        int numOfRecomb2 = getMinRecombParent(mGen, cHaps2, mHaps);
        int[][][] startEndHapIdx2 = getRecombPoints(mHaps, cHaps2);
        int numOfRecomb = numOfRecomb1 + numOfRecomb2;
        MultiChildrenHapQuad[] mcHapQuad = new MultiChildrenHapQuad[fHaps.size()*mHaps.size()];
        for(int i = 0; i < fHaps.size(); i++){
            for(int j = 0; j < mHaps.size(); j++){
                int[][] h1 = fHaps.get(i);
                int[][] h2 = mHaps.get(j);
                mcHapQuad[i*mHaps.size()+j] = new MultiChildrenHapQuad(h1[0], h1[1], h2[0], h2[1], numOfRecomb, 
                        startEndHapIdx1[i], startEndHapIdx2[j], allCIds);
            }
        }
    	
    	return mcHapQuad;
    		
    }
    
    /**
     * Phases one parent greedily along its code-2 positions and returns the recombinations this
     * implies for the given child haplotypes. Both haplotypes start as copies of the genotype, so
     * other positions keep their code, and the first code-2 position gets 1 on haplotype 0. With
     * no code-2 position the single pair is the genotype copied twice and the count is 0.
     */
    public static int getMinRecombParent(int[] parentGen, int[][] childHaps, ArrayList<int[][]> parentHaps){
        int numOfRecomb = 0;
        int numOfSnps = parentGen.length;
        int[] idx = new int[numOfSnps];
    	int count = 0;
    	for(int i = 0; i < parentGen.length; i++){
            if(parentGen[i] == 2){
                idx[count] = i;
                count++;
            }
    	}
        int[] hetIdx = new int[count];
        System.arraycopy(idx, 0, hetIdx, 0, count);
        int[] flipIdx = new int[count];
        int[][] haps = new int[2][numOfSnps];
        System.arraycopy(parentGen, 0, haps[0], 0, numOfSnps);
        System.arraycopy(parentGen, 0, haps[1], 0, numOfSnps);

    	if(count == 0){
                parentHaps.add(haps);
    	}
    	else{
            haps[0][hetIdx[0]] = 1;
            haps[1][hetIdx[0]] = 0;

            count = 0;

            for(int i = 1; i < hetIdx.length; i++){
                int nr = 0;
                int nr_alt = 0;
	    	for(int j = 0; j < childHaps.length; j++){
                   // A child that matched haplotype 0 at the previous code-2 position stays on it
                   // only if its allele here is 1, taking haplotype 0 to get 1 here; a child on
                   // haplotype 1 stays only with 0. nr counts the children that would switch, and
                   // nr_alt = children - nr is the count for the opposite phase.
                   if(childHaps[j][hetIdx[i-1]] == haps[0][hetIdx[i-1]]){
                      if(childHaps[j][hetIdx[i]] != 1){
                         nr = nr + 1;
                      }
                   }
                   else{
                       if(childHaps[j][hetIdx[i]] != 0){
                         nr = nr + 1;
                       }
                   }
                }
                nr_alt = childHaps.length - nr;

                // The phase with fewer switches wins: with 4 children and nr 1, haplotype 0 gets 1
                // here and the count grows by 1, while nr 3 gives it 0 and the count grows by
                // nr_alt, which is 1.
                if(nr < nr_alt){
                    haps[0][hetIdx[i]] = 1;
                    haps[1][hetIdx[i]] = 0;
                    numOfRecomb = numOfRecomb + nr;
                }
                else if(nr > nr_alt){
                    haps[0][hetIdx[i]] = 0;
                    haps[1][hetIdx[i]] = 1;
                    numOfRecomb = numOfRecomb + nr_alt;
                }
                else{
                    // On a tie haplotype 0 takes 1 and the position is recorded, since the other
                    // phase gives the same count.
                    haps[0][hetIdx[i]] = 1;
                    haps[1][hetIdx[i]] = 0;
                    numOfRecomb = numOfRecomb + nr;
                    flipIdx[count] = hetIdx[i];
                    count = count + 1;
                }
            }
            parentHaps.add(haps);
            // Each recorded tie doubles the list: every pair present so far is copied with its
            // haplotypes exchanged from that position to the end. Exchanging a whole tail changes
            // only the relative phase across the tied boundary, so the count stays the same and k
            // ties give 2^k phasings.
            for(int i = 0; i < count; i++){
                int numOfHapPairs = parentHaps.size();
                for(int j = 0; j < numOfHapPairs; j++){
                    int[][] h1 = parentHaps.get(j);
                    int len = numOfSnps-flipIdx[i];
                    int[][] h2 = new int[2][numOfSnps];
                    System.arraycopy(h1[0], 0, h2[0], 0, numOfSnps);
                    System.arraycopy(h1[1], 0, h2[1], 0, numOfSnps);
                    System.arraycopy(h1[1], flipIdx[i], h2[0], flipIdx[i], len);
                    System.arraycopy(h1[0], flipIdx[i], h2[1], flipIdx[i], len);
                    parentHaps.add(h2);		  
                }
            }
    	}
        return numOfRecomb;
    }
    
    /**
     * For each phasing and child, records which parent haplotype the child carries at the first
     * code-2 position (0 when it equals haplotype 0 there, else 1) and at the last one; with a
     * single such position the end copies the start, and with none both stay 0. Haplotypes {1,0,0}
     * and {0,1,1} with child {1,1,1} give start 0 and end 1.
     */
    public static int[][][] getRecombPoints(ArrayList<int[][]> parentHaps, int[][] childHaps){
        int[][][] startEndHapIdx = new int[parentHaps.size()][childHaps.length][2];
        for(int i = 0; i < parentHaps.size(); i++){
            int[][] pHaps = parentHaps.get(i);
            int[] parentGen = createGenotype(pHaps[0], pHaps[1]);
            int count = 0;
            int[] hetIdx = new int[parentGen.length];
        	for(int j = 0; j < parentGen.length; j++){
                    if(parentGen[j] == 2){
                        hetIdx[count] = j;
                        count++;
                    }
        	}
            if(count>0){
                for(int j = 0; j < childHaps.length; j++){
                    if(childHaps[j][hetIdx[0]] == pHaps[0][hetIdx[0]]){
                        startEndHapIdx[i][j][0] = 0;
                    }
                    else{
                        startEndHapIdx[i][j][0] = 1;
                    }
                    if(count == 1){
                        startEndHapIdx[i][j][1] = startEndHapIdx[i][j][0];
                    }
                    else if(childHaps[j][hetIdx[count-1]] == pHaps[0][hetIdx[count-1]]){
                        startEndHapIdx[i][j][1] = 0;
                    }
                    else{
                        startEndHapIdx[i][j][1] = 1;
                    }
                }
            }
        }
        return startEndHapIdx;
    }
    
    /**
     * Decodes both codes to len alleles and builds the genotype, so codes 5 and 3 with len 3
     * decode to {1,0,1} and {1,1,0}, giving {1,2,2}.
     */
    public static int[] createGenotype(int hap0, int hap1, int len){
        int[] h0 = decodeHap(hap0, len);
        int[] h1 = decodeHap(hap1, len);
        return createGenotype(h0, h1);
    }
    
// This function averages the chosen layer of the matrix over its rows
    public static double[] AverageColumnCalculation(double[][][] Result1, int which){
       // Copies layer which of the third index into a 2-D array first; the row length comes from
       // Result1[0], so every row needs at least that many entries, and an empty Result1 throws at
       // Result1[0]. Rows {1,2} and {3,6} give {2,4}.
       double[][] Result = new double[Result1.length][Result1[0].length]; 
       for(int i = 0; i < Result.length ; i++){
            for(int j = 0; j < Result[0].length; j++){
                Result[i][j] = Result1[i][j][which]; 
            }
       }
       double[] OutVector = new double[Result[0].length];
        for(int i = 0; i < Result.length; i++){
            for(int j = 0; j < Result[0].length; j++){
                OutVector[j] += Result[i][j];
            }
        }
            for(int i = 0; i < OutVector.length; i++){
                OutVector[i] = OutVector[i] / Result.length;
            }
        return OutVector;
   }
    
    /**
     * Compares element by element with 3 on either side matching anything, so {0,3,2} equals
     * {0,1,2}; arrays of different length are unequal. The relation is not transitive, since {0,3}
     * matches both {0,1} and {0,0}.
     */
    public static boolean isEqual(final int[] h0, final int[] h1) {
        if (h0.length == h1.length) {
            for (int i = 0; i < h0.length; i++) {
                if (h0[i] == 3 || h1[i] == 3)
                    continue;
                if (h0[i] != h1[i])
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Exact element-by-element comparison, so a 3 matches only another 3.
     */
    public static boolean isEqualAll(final int[] h0, final int[] h1) {
        if (h0.length == h1.length) {
            for (int i = 0; i < h0.length; i++) {
                if (h0[i] != h1[i])
                    return false;
            }
            return true;
        }
        return false;
    }


    /**
     * Row-by-row isEqual, so code 3 still matches anything; different row counts give false, and
     * two empty tables give true.
     */
    public static boolean isEqualFM(final int[][] fatherOne, final int[][] fatherTwo){
    	if(fatherOne.length == fatherTwo.length){
            int CurrLen = fatherOne.length;
            
    		for(int i = 0; i < CurrLen; i++){
    			if(!isEqual(fatherOne[i], fatherTwo[i])){
    				return false;
    			}
    		}
    	}
    	else{
    		return false;
    	}
    	return true;
    }
    
    /**
     * Applies isEqualFM to the tables at the same position in both lists; lists of different size
     * give false.
     */
    public static boolean isEqualFMArrayList(final ArrayList<int[][]> fStartOne, final ArrayList<int[][]> fStartTwo){
    	if(fStartOne.size() == fStartTwo.size()){
    	int CurrLen = fStartOne.size();
    		for(int i = 0; i < CurrLen; i++){
    			if(!isEqualFM(fStartOne.get(i), fStartTwo.get(i))){
    				return false;
    			}
    		}
    	}
    	else{
    		return false;
    	}
    	return true;
    }
    
    
    /**
     * Orders values by their keys through a TreeMap, so keys need a natural ordering and equal
     * keys keep the input order of their values. toArray writes the result back into the values
     * array itself when it is long enough; keys {3,1,3} with values {a,b,c} give {b,a,c}.
     */
    public static <T1, T2> T2[] sort(T1[] keys, T2[] values)
    {
        TreeMap<T1, List<T2>> map = new TreeMap<T1, List<T2>>();

        for (int i = 0; i < keys.length; i++) {
            List<T2> val = map.get(keys[i]);
            if (val == null) {
                val = new ArrayList<T2>();
                map.put(keys[i], val);
            }
            val.add(values[i]);
        }

        List<T2> sortedValues = new ArrayList<T2>();
        for (List<T2> val : map.values())
            sortedValues.addAll(val);
        return sortedValues.toArray(values);
    }


    /**
     * Sets the child's row to start equal to end in every option, so all options agree on this
     * child.
     */
    public static void UpdateIdxs(final ArrayList<int[][]> fIdx, final ArrayList<int[][]> mIdx, int fStart, int mStart, int whichChild){
         for(int i = 0; i < fIdx.size(); i++){
             fIdx.get(i)[whichChild][0] = fStart;
             fIdx.get(i)[whichChild][1] = fStart;
             mIdx.get(i)[whichChild][0] = mStart;
             mIdx.get(i)[whichChild][1] = mStart;
         }
    }
    //A method that just duplicates Idxs
    public static void DuplicateIdxs(final ArrayList<int[][]> fIdx, final ArrayList<int[][]> mIdx, int fStart, int mStart, int whichChild, int howManyChildren){
        // The option count is read once, so only the options present on entry are copied; each
        // copy gets a new row for whichChild, so every option becomes two that differ only in that
        // child.
        int CurrSize = fIdx.size();
        for(int whichPossib = 0; whichPossib < CurrSize; whichPossib++){
            
           int[][] dummyElemF = new int[howManyChildren][2];
           int[][] dummyElemM = new int[howManyChildren][2];
           
           int howmany = fIdx.get(whichPossib).length;
           for(int i = 0; i < howmany; i++){
              System.arraycopy(fIdx.get(whichPossib)[i], 0, dummyElemF[i], 0, 2);
           }
           dummyElemF[whichChild][0] = fStart;
           dummyElemF[whichChild][1] = fStart;
           fIdx.add(dummyElemF);
           
           for(int i = 0; i < howmany; i++){
               System.arraycopy(mIdx.get(whichPossib)[i], 0, dummyElemM[i], 0, 2);
           }
           dummyElemM[whichChild][0] = mStart;
           dummyElemM[whichChild][1] = mStart;
           mIdx.add(dummyElemM);
        }
    }


    public static void MultiAssignment(final ArrayList<int[][]> fIdx, final ArrayList<int[][]> mIdx, int[] g1, int[] g2, int[] g3, int[] g4, int index1, int index2, final int[][] cValues){
        
        // Looks only at option 0's end indices for each child: a child at (0,0) or (1,1) gets the
        // other of those two when index1 is 1, and a child at (0,1) or (1,0) gets the other of
        // those two when index2 is 1. Each DuplicateIdxs call doubles the options present, so two
        // such children give four options.
        int howManyChildren = fIdx.get(0).length;
            for(int whichChild = 0; whichChild < fIdx.get(0).length; whichChild++){
                if((fIdx.get(0)[whichChild][1] == 0) && (mIdx.get(0)[whichChild][1] == 0) && index1 == 1){
                   DuplicateIdxs(fIdx, mIdx, 1, 1, whichChild, howManyChildren); 
               }
                else if((fIdx.get(0)[whichChild][1] == 1) && (mIdx.get(0)[whichChild][1] == 1) && index1 == 1){
                  DuplicateIdxs(fIdx, mIdx, 0, 0, whichChild, howManyChildren) ; 
                }
                else if((fIdx.get(0)[whichChild][1] == 0) && (mIdx.get(0)[whichChild][1] == 1) && index2 == 1){
                  DuplicateIdxs(fIdx, mIdx, 1, 0, whichChild, howManyChildren) ; 
                }
                else if((fIdx.get(0)[whichChild][1] == 1) && (mIdx.get(0)[whichChild][1] == 0) && index2 == 1){
                   DuplicateIdxs(fIdx, mIdx, 0, 1, whichChild, howManyChildren) ; 
                }
            }
    }
//Takes two Multi quads & makes one MultiQuad out of them, merging each parent separately.
    public static MultiChildrenHapQuad MergeOneParent(MultiChildrenHapQuad NewQuad1, MultiChildrenHapQuad NewQuad2, int whichSol1, int whichSol2){
        
        // howManyChildren comes from option whichSol1 of the first quad, and both quads must have
        // index tables of that size.
        int howManyChildren = NewQuad1.fStartEndHapIdx.get(whichSol1).length;
        if(howManyChildren != 2){
            int Stop = 1;
        }
        int[][] NewFStartEndIndex = new int[howManyChildren][2];
        int[][] NewMStartEndIndex = new int[howManyChildren][2];
        int[][] dummyStartEnd = new int[howManyChildren][2];
        int[][] dummyStartEnd1 = new int[howManyChildren][2];
        int RecomPar1 = 0;
        int RecomPar2 = 0;
        
        int MergedHaplo1 = 0;
        int MergedHaplo2 = 0;
        int MergedHaplo3 = 0;
        int MergedHaplo4 = 0;
        double weight = NewQuad1.weight * NewQuad2.weight;
        // When both blocks have two different father codes, a child whose father index at the end
        // of block 1 differs from its start in block 2 counts as a recombination.
        if((NewQuad1.h1 != NewQuad1.h2) && (NewQuad2.h1 != NewQuad2.h2)){
         for(int whichChild = 0; whichChild < howManyChildren; whichChild++){
              if(!(NewQuad1.fStartEndHapIdx.get(whichSol1)[whichChild][1] == NewQuad2.fStartEndHapIdx.get(whichSol2)[whichChild][0])){
                  RecomPar1 = RecomPar1 + 1;
              }
              
          }
          //If more than half the children would recombine, swap the second block's haplotypes instead
          if(RecomPar1 > (howManyChildren/2)){
              // Swapping block 2's father haplotypes flips every child's indices there, turning r
              // mismatches into n - r; with 3 children and 2 mismatches the swap leaves 1. The
              // joined codes then put block 2's h2 after block 1's h1 and its h1 after block 1's
              // h2.
              RecomPar1 = howManyChildren - RecomPar1;
              for(int whichChild = 0; whichChild < howManyChildren; whichChild++){
                  if(NewQuad2.fStartEndHapIdx.get(whichSol2)[whichChild][0 ] == 0){
                      dummyStartEnd[whichChild][0] = 1;
                  }
                  else{
                      dummyStartEnd[whichChild][0] = 0;
                  }
                  if(NewQuad2.fStartEndHapIdx.get(whichSol2)[whichChild][1 ] == 0){
                      dummyStartEnd[whichChild][1] = 1;
                  }
                  else{
                      dummyStartEnd[whichChild][1] = 0;
                  }
                  MergedHaplo1 = NewQuad1.h1 + (NewQuad2.h2<<16);
                  MergedHaplo2 = NewQuad1.h2 + (NewQuad2.h1<<16);
              }
              
          } 
          else{
              MergedHaplo1 = NewQuad1.h1 + (NewQuad2.h1<<16);
                  MergedHaplo2 = NewQuad1.h2 + (NewQuad2.h2<<16);
                  dummyStartEnd = NewQuad2.fStartEndHapIdx.get(whichSol2);
          }
          
        // The merged table keeps each child's start from block 1 and its end from block 2, after
        // any swap.
        for(int whichChild = 0; whichChild < howManyChildren; whichChild++){
         NewFStartEndIndex[whichChild][0] = NewQuad1.fStartEndHapIdx.get(whichSol1)[whichChild][0];
         NewFStartEndIndex[whichChild][1] = dummyStartEnd[whichChild][1];
        }
        
        }
        else{
            // If either block has equal father codes the haplotypes are joined as given and no
            // recombination is counted; the table comes from block 2 when block 1's father codes
            // are equal and from block 1 otherwise, and it is shared with that block rather than
            // copied.
            MergedHaplo1 = NewQuad1.h1 + (NewQuad2.h1<<16);
                  MergedHaplo2 = NewQuad1.h2 + (NewQuad2.h2<<16);
                  if(NewQuad1.h1 == NewQuad1.h2){
                  NewFStartEndIndex = NewQuad2.fStartEndHapIdx.get(whichSol2);
                  }
                  else{
                      NewFStartEndIndex = NewQuad1.fStartEndHapIdx.get(whichSol1);
                  }
        }
        
         // The mother's part follows the same rules with h3, h4 and the m tables, counting into
         // RecomPar2.
         if((NewQuad1.h3 != NewQuad1.h4) && (NewQuad2.h3 != NewQuad2.h4)){
           for(int whichChild = 0; whichChild < howManyChildren; whichChild++){
              if(!(NewQuad1.mStartEndHapIdx.get(whichSol1)[whichChild][1] == NewQuad2.mStartEndHapIdx.get(whichSol2)[whichChild][0])){
                  RecomPar2 = RecomPar2 + 1;
              }
              
          }
          //If more than half the children would recombine, swap the second block's haplotypes instead
          if(RecomPar2 > (howManyChildren/2)){
              RecomPar2 = howManyChildren - RecomPar2;
              for(int whichChild = 0; whichChild < howManyChildren; whichChild++){
                  if(NewQuad2.mStartEndHapIdx.get(whichSol2)[whichChild][0 ] == 0){
                      dummyStartEnd1[whichChild][0] = 1;
                  }
                  else{
                      dummyStartEnd1[whichChild][0] = 0;
                  }
                  if(NewQuad2.mStartEndHapIdx.get(whichSol2)[whichChild][1 ] == 0){
                      dummyStartEnd1[whichChild][1] = 1;
                  }
                  else{
                      dummyStartEnd1[whichChild][1] = 0;
                  }
                  MergedHaplo3 = NewQuad1.h3 + (NewQuad2.h4<<16);
                  MergedHaplo4 = NewQuad1.h4 + (NewQuad2.h3<<16);
              }
              
          } 
          else{
              MergedHaplo3 = NewQuad1.h3 + (NewQuad2.h3<<16);
                  MergedHaplo4 = NewQuad1.h4 + (NewQuad2.h4<<16);
                  dummyStartEnd1 = NewQuad2.mStartEndHapIdx.get(whichSol2);
          }
          
        for(int whichChild = 0; whichChild < howManyChildren; whichChild++){
         NewMStartEndIndex[whichChild][0] = NewQuad1.mStartEndHapIdx.get(whichSol1)[whichChild][0];
         NewMStartEndIndex[whichChild][1] = dummyStartEnd1[whichChild][1];
        }
         }
         else{
             MergedHaplo3 = NewQuad1.h3 + (NewQuad2.h3<<16); 
             MergedHaplo4 = NewQuad1.h4 + (NewQuad2.h4<<16);
             if(NewQuad1.h3 == NewQuad1.h4){
                 NewMStartEndIndex = NewQuad2.mStartEndHapIdx.get(whichSol2);
             }
             else{
                 NewMStartEndIndex = NewQuad1.mStartEndHapIdx.get(whichSol1);
             }
         }
        
        // The merged quad is built from the joined codes, the sum RecomPar1 + RecomPar2, the two
        // merged tables, child ids 0 to howManyChildren - 1 and the product of the two weights.
        int[] what1 = new int[howManyChildren]; for(int i = 0; i < howManyChildren; i++) what1[i] = i;
        MultiChildrenHapQuad what = new MultiChildrenHapQuad(MergedHaplo1, MergedHaplo2, MergedHaplo3, MergedHaplo4, RecomPar1+RecomPar2, NewFStartEndIndex, NewMStartEndIndex, what1, weight);
        
        return what;
       
    }
   
    
    /**
     * Merges each option of NewQuad1 with each option of NewQuad2 through MergeOneParent and keeps
     * the results with the lowest numOfRecomb; 2 and 3 options give 6 candidates, and if either
     * quad has no options, reading the minimum throws ArrayIndexOutOfBoundsException.
     */
    public static ArrayList<MultiChildrenHapQuad> PairingLigRec(MultiChildrenHapQuad NewQuad1, MultiChildrenHapQuad NewQuad2){
        int howManySolutions1 = NewQuad1.fStartEndHapIdx.size();
        int howManySolutions2 = NewQuad2.fStartEndHapIdx.size();
        
        MultiChildrenHapQuad[] CurrQuads = new MultiChildrenHapQuad[howManySolutions1*howManySolutions2];
        
        int counter = 0;
        for(int whichSolution1 = 0; whichSolution1 < howManySolutions1; whichSolution1++){
            for(int whichSolution2 = 0; whichSolution2 < howManySolutions2; whichSolution2++){
                CurrQuads[counter] = MergeOneParent(NewQuad1, NewQuad2, whichSolution1, whichSolution2);
                counter++;
            }  
        }
        
        
        //Now we keep the ones with the minimum number of recombinations
        int[] NumRecomList = new int[CurrQuads.length];
        for(int whichComb = 0; whichComb < CurrQuads.length; whichComb++){
            NumRecomList[whichComb] = CurrQuads[whichComb].numOfRecomb;
        }
        
        Arrays.sort(NumRecomList);
        int MinValue = NumRecomList[0];
        
        ArrayList<MultiChildrenHapQuad> hapQuadArray = new ArrayList<MultiChildrenHapQuad>();
        for(int whichComb = 0; whichComb < CurrQuads.length; whichComb++){
            if(CurrQuads[whichComb].numOfRecomb == MinValue){
                hapQuadArray.add(CurrQuads[whichComb]);
            }
        }

        return hapQuadArray; 
    }
    
    
    
    /**
     * Runs getCompatibleQuads on two three-child blocks with the same parents and merges the first
     * quad of each with PairingLigRec; nothing is printed.
     */
    public static void main(String[] args) {
        int[][] haps = {
                {0, 0, 1, 0, 1},
                {0, 0, 0, 1, 0},
                {1, 1, 1, 0, 1},
                {1, 1, 0, 1, 0}
        };
        int[] fValues = {0,0,2,2,2};
        int[] mValues = {1,1,2,2,2};
        int[][] cValues1 = {
        	{2,2,2,2,2},
                {2,2,2,2,2},
                {2,2,1,0,1}
        };
        int[][] cValues2 = {
        	{2,2,0,0,0},
                {2,2,1,1,1},
                {2,2,0,0,0}
        };

        MultiChildrenFam Block1Fam = new MultiChildrenFam(Integer.toString(1), fValues, mValues, cValues1, 1);
        MultiChildrenHapQuad[] Quad1 = getCompatibleQuads(Block1Fam);
        MultiChildrenFam Block2Fam = new MultiChildrenFam(Integer.toString(1), fValues, mValues, cValues2, 1);
        MultiChildrenHapQuad[] Quad2 = getCompatibleQuads(Block2Fam);
        MultiChildrenHapQuad NewQuad1 = Quad1[0];
        MultiChildrenHapQuad NewQuad2 = Quad2[0];
        PairingLigRec(NewQuad1, NewQuad2); 
        int Stop = 1;
    }
}
