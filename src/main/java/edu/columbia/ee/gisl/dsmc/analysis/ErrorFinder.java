/*
 * Scores phased haplotypes against true ones and returns an ErrorProfile whose switch rate is the
 * mean, over individuals or families, of the fraction of checked positions without error. Genotype
 * or trio lists are first split into 0/1 haplotype rows by toHaps or toTrioHaps. The public find
 * methods then pass the int[][][] arrays to doErrors or doTrioErrors2. doErrors labels sites POS
 * or NEG, may narrow the labels with FilterHere or FilterSame, and counts switches with
 * countErrors. DoFiltering, From and To are shared static state read by doErrors, and
 * findAllErrors rewrites From and To between runs.
 */
package edu.columbia.ee.gisl.dsmc.analysis;

import edu.columbia.ee.gisl.dsmc.Genotype;
import edu.columbia.ee.gisl.dsmc.Trio;
import edu.columbia.ee.gisl.dsmc.Util;

import java.util.ArrayList;
import java.util.Stack;

public class ErrorFinder {
    
    /**
     * When true, doErrors passes each individual's strand through a filter chosen by From and To
     * and takes that filter's return value as the denominator; when false, From and To have no
     * effect.
     */
    public static boolean DoFiltering = false;
    /**
     * From and To name site classes: class 1 where both truth haplotypes are at most 1, class 2
     * otherwise. The pair 2→1 selects FilterHere, 1→2 selects FilterHere on the reversed row, and
     * any other pair selects FilterSame.
     */
    public static int From = 2;
    public static int To = 2;
    
    /**
     * Strand labels: POS when the phased first haplotype matches the truth, NEG when it does not,
     * ANY for sites countErrors skips, and CLEAR for breaks that make it forget the previous
     * label.
     */
    private final static int POS = 1;
    private final static int NEG = -1;
    private final static int ANY = 0;
    private final static int CLEAR = 2;
    
    /**
     * The low bit of each value goes to row 0 and the high bit to row 1, so 1 gives (1,0), 2 gives
     * (0,1) and 3 gives (1,1); other values leave both at 0. The site count comes from the first
     * genotype, so the list must be non-empty.
     */
    private static int[][][] toHaps(ArrayList<Genotype> gens) {
        int n = gens.size();
        int m = gens.get(0).getValues().length;
        
        int[][][] haps = new int[n][2][m];
        
        for (int i = 0; i < n; i++) {
            int[] g = gens.get(i).getValues();
            
            for (int j = 0; j < m; j++) {
                switch (g[j]) {
                    case 0:
                        haps[i][0][j] = 0;
                        haps[i][1][j] = 0;
                        break;  
                    case 1:
                        haps[i][0][j] = 1;
                        haps[i][1][j] = 0;
                        break;
                    case 2:
                        haps[i][0][j] = 0;
                        haps[i][1][j] = 1;
                        break;
                    case 3:
                        haps[i][0][j] = 1;
                        haps[i][1][j] = 1;
                        break;
                }
            }
        }
        
        return haps;
    }
    
    /**
     * Same bit split as toHaps per family: father values fill rows 0 and 1, mother values rows 2
     * and 3, with the site count taken from the first trio.
     */
    private static int[][][] toTrioHaps(ArrayList<Trio> trios) {
        
        int n = trios.size();
        int m = trios.get(0).getFValues().length;
        
        int[][][] haps = new int[n][4][m];
        
        for (int i = 0; i < n; i++) {
            int[] fv = trios.get(i).getFValues();
            int[] mv = trios.get(i).getMValues();
            
            for (int j = 0; j < m; j++) {
                switch (fv[j]) {
                    case 0:
                        haps[i][0][j] = 0;
                        haps[i][1][j] = 0;
                        break;  
                    case 1:
                        haps[i][0][j] = 1;
                        haps[i][1][j] = 0;
                        break;
                    case 2:
                        haps[i][0][j] = 0;
                        haps[i][1][j] = 1;
                        break;
                    case 3:
                        haps[i][0][j] = 1;
                        haps[i][1][j] = 1;
                        break;
                }
                
                switch (mv[j]) {
                    case 0:
                        haps[i][2][j] = 0;
                        haps[i][3][j] = 0;
                        break;  
                    case 1:
                        haps[i][2][j] = 1;
                        haps[i][3][j] = 0;
                        break;
                    case 2:
                        haps[i][2][j] = 0;
                        haps[i][3][j] = 1;
                        break;
                    case 3:
                        haps[i][2][j] = 1;
                        haps[i][3][j] = 1;
                        break;
                }
            }
        }
        
        return haps;
    }
    
    /**
     * Counts each place where a POS label follows a NEG or a NEG follows a POS, skipping ANY sites
     * in between. For POS, ANY, NEG, NEG, CLEAR, NEG, POS the count is 2: one at the third site,
     * and one at the last, since CLEAR dropped the earlier label. When a profile is given, each
     * switch also adds a one-site interval for this genotype.
     */
    private static int countErrors(int[] strand, int genotype, 
            ErrorProfile profile, boolean pos) {
        
        int errors = 0;
        int mode = ANY;
        for (int i = 0; i < strand.length; i++) {
            if (strand[i] == (pos ? NEG : POS)) {
                if (mode == (pos ? POS : NEG)) {
                    errors++;
                    if (profile != null)
                        profile.addError(genotype, 0, 0);
                }
                
                mode = pos ? NEG : POS;
            } else if (strand[i] == (pos ? POS : NEG)) {                
                if (mode == (pos ? NEG : POS)) {
                    errors++;
                    if (profile != null)
                        profile.addError(genotype, 0, 0);
                }
                
                mode = pos ? POS : NEG;
            } else if (strand[i] == CLEAR) {
                mode = ANY;
            }
        }
        
        return errors;
    }
    
    /**
     * Only the truth list is converted; phased must already hold two rows per individual, in the
     * same order and with at least as many sites.
     */
    public static ErrorProfile findErrors(int[][][] phased, ArrayList<Genotype> truthGens) {
        int[][][] truth = toHaps(truthGens);
        
        return doErrors(phased, truth);
    }
    
    public static ErrorProfile findErrors(int[][][] phased, int[][][] truth) {
                
        return doErrors(phased, truth);
    }
    
    public static ErrorProfile findErrors(ArrayList<Genotype> phasedGens, 
            ArrayList<Genotype> truthGens) {
        
        int[][][] truth = toHaps(truthGens);
        int[][][] phased = toHaps(phasedGens);
        
        return doErrors(phased, truth);
    }
    
    /**
     * Results land in a fixed slot for each From/To pair. The statics are left at 1→2
     * afterwards.
     */
    public static ErrorProfile[] findAllErrors(int[][][] phased, int[][][] truth) {    
        // From and To are read only inside the filtering branch of doErrors, so with DoFiltering
        // false the four profiles are computed the same way.
        ErrorProfile[]ThisProfile=new ErrorProfile[4];
        ErrorFinder.From = 1;
        ErrorFinder.To = 1;
        ThisProfile[0] = doErrors(phased,truth);
        ErrorFinder.From = 2;
        ErrorFinder.To = 1;
        ThisProfile[2] = doErrors(phased,truth);
        ErrorFinder.From = 2;
        ErrorFinder.To = 2;
        ThisProfile[3] = doErrors(phased,truth);
        ErrorFinder.From = 1;
        ErrorFinder.To = 2;
        ThisProfile[1] = doErrors(phased,truth);
        return ThisProfile;
    }
    
    /**
     * Only slot 1 (1→2) is filled; the other three entries stay null.
     */
    public static ErrorProfile[] findAllErrors(ArrayList<Genotype> phasedGens, 
            ArrayList<Genotype> truthGens) { 
        int[][][] truth = toHaps(truthGens);
        int[][][] phased = toHaps(phasedGens);
        ErrorProfile[]ThisProfile=new ErrorProfile[4];
        ErrorFinder.From = 1;
        ErrorFinder.To = 2;
        ThisProfile[1] = doErrors(phased,truth);
        return ThisProfile;
    }
    
    /**
     * input supplies the unphased father, mother and child values that doTrioErrors2 uses to
     * choose which sites count; all three lists must share the same family order.
     */
    public static ErrorProfile findTrioErrors(ArrayList<Trio> input, ArrayList<Trio> phasedGens, 
            ArrayList<Trio> truthGens) {
        int[][][] truth = toTrioHaps(truthGens);
        int[][][] phased = toTrioHaps(phasedGens);
        
        return doTrioErrors2(input, phased, truth);
    }
    
    public static ErrorProfile findTrioErrors(ArrayList<Trio> input, int[][][] phased, ArrayList<Trio> truthGens) {
        int[][][] truth = toTrioHaps(truthGens);
        
        return doTrioErrors2(input, phased, truth);
    }
    
    
    /**
     * A site is POS when rows 0 and 2 of phase and truth both agree, NEG otherwise. The
     * denominator counts sites where rows 0 and 2 sum to 1 and rows 1 and 3 sum to 1, while the
     * numerator counts label changes at every site.
     */
    private static ErrorProfile doTrioErrors(int[][][] phased, int[][][] truth) {
        
        int n = truth.length;
        int m = truth[0][0].length;
        double rate = 0;
        
        ErrorProfile errorProfile = new ErrorProfile();
        
        for (int i = 0; i < n; i++) {
            int[] strand = new int[m];
            
            int denom = 0;
            int numer = 0;
            
            // Starting at POS means a NEG first site already counts as one change.
            int lastStrand = POS;
            
            for (int j = 0; j < m; j++) {
                
                if (truth[i][0][j]+truth[i][2][j] == 1 &&
                        truth[i][1][j]+truth[i][3][j] == 1)
                    denom++;
                
                if (truth[i][0][j] == phased[i][0][j] && 
                        truth[i][2][j] == phased[i][2][j]) {
                    strand[j] = POS;
                    
                    if (lastStrand == NEG)
                        numer++;
                } else {
                    strand[j] = NEG;
                    
                    if (lastStrand == POS)
                        numer++;
                }
                
                lastStrand = strand[j];
            }
            
            if (denom > 0)
                rate += (double) (denom - numer) / denom;
            else
                rate += 1.0;  // No het sites, we override to 1.0
        }
        
        errorProfile.setSwitchRate(rate / n);
        return errorProfile;
    }
    
    /**
     * Homozygous truth sites become ANY, and both rows equal to 5 become CLEAR. For four
     * heterozygous sites labelled POS, POS, NEG, NEG with no break, denom is 3 and the switch
     * count 1, so the individual adds 2/3 to the total, which is then divided by the individual
     * count.
     */
    private static ErrorProfile doErrors(int[][][] phased, int[][][] truth) {
        
        int n = truth.length;
        int m = truth[0][0].length;
        double rate = 0;
        
        ErrorProfile errorProfile = new ErrorProfile();
        
        for (int i = 0; i < n; i++) {
            int denom = 0;
            int num = 0;
            // The first heterozygous site after the start or a break has nothing to switch
            // against, so denom ends as heterozygous sites minus one per segment.
            boolean firstHet = true;
            
            int[] strand = new int[m];
            
            for (int j = 0; j < m; j++) {
                // Homozygous sites carry no phase; a value of 5 marks a break
                if (truth[i][0][j] == truth[i][1][j]) {
                    if (truth[i][0][j] == 5) {
                        strand[j] = CLEAR;
                        firstHet = true;
                    } else
                        strand[j] = ANY;
                } else {
                    if (firstHet)
                        firstHet = false;
                    else
                        denom++;
                    if (truth[i][0][j] == phased[i][0][j]) {
                        strand[j] = POS;
                    } else {
                        strand[j] = NEG;
                    }
                }
            }
            int posErrors;
            int negErrors;
            
            // The filters replace denom and rewrite strand: FilterHere turns unmarked sites to
            // ANY, and FilterSame turns sites outside the From class to CLEAR.
            if (DoFiltering){
                if (From == 2 &&  To == 1){
                    denom = FilterHere(strand,truth,i);
                }
                else if (From == 1 && To == 2){
                    // Filters the reversed strand and truth rows as 2→1, then turns both and the
                    // statics back.
                    ErrorFinder.From = 2;
                    ErrorFinder.To = 1;
                    ReverseO(strand,truth,i);
                    denom = FilterHere(strand,truth,i);
                    ReverseO(strand,truth,i);
                    ErrorFinder.From = 1;
                    ErrorFinder.To = 2;
                }
                else{
                    denom = FilterSame(strand,truth,i); 
                }
            }
            posErrors = countErrors(strand, i, null, true);
            negErrors = countErrors(strand, i, null, false);
            
            // Assume the higher error count belongs to the inverse solution
            // and record the errors of the lower one.
            if (posErrors > negErrors) {
                countErrors(strand, i, errorProfile, false);
                num = negErrors;
            } else {
                countErrors(strand, i, errorProfile, true);
                num = posErrors;
            }
            
            if (denom > 0)
                rate += (double) (denom - num) / denom;
            else
                rate += 1.0;  // No het sites, we override to 1.0
        }
        
        errorProfile.setSwitchRate(rate / n);
        return errorProfile;
    }
    
    /**
     * Do the phase and truth agree on the father, mother and child allele
     * sums at the given position?
     */
    private static boolean isConsistent(int[][]phase, int[][]truth, int pos) {
        // Each argument is one family's four rows; the child sum pairs row 0 of the father with
        // row 2 of the mother.
        int fTruth = truth[0][pos] + truth[1][pos];
        int fPhase = phase[0][pos] + phase[1][pos];
        
        int mTruth = truth[2][pos] + truth[3][pos];
        int mPhase = phase[2][pos] + phase[3][pos];
        
        int cTruth = truth[0][pos] + truth[2][pos];
        int cPhase = phase[0][pos] + phase[2][pos];
        
        return (fTruth == fPhase && mTruth == mPhase && cTruth == cPhase);
    }
    
    /**
     * Mendelian error rate definition
     * 
     * We take the definition of Mendelian consistency, and take the proportion
     * of consistent sites that were correctly phased.
     */
    private static ErrorProfile doTrioErrors2(ArrayList<Trio> input,
            int[][][] phased, int[][][] truth) {
        int n = truth.length;
        int m = truth[0][0].length;
        double rate = 0;
        
        ErrorProfile errorProfile = new ErrorProfile();
        
        // input, phased and truth are read by the same index; the family count comes from truth.
        for (int i = 0; i < n; i++) {
            Trio in = input.get(i);
            
            int denom = 0;
            int num = 0;
            
            int[] strand = new int[m];
            
            for (int j = 0; j < m; j++) {
                boolean possible = false;
                
                // A site counts in the denominator when Util.computeUncertainty on the unphased
                // father, mother and child values exceeds 1.
                if (Util.computeUncertainty(in.getFValues()[j], 
                        in.getMValues()[j], in.getCValues()[j]) > 1) {
                    denom++;
                    possible = true;
                }
                
                // Every site where any of the four rows differs adds to num, including sites
                // outside the denominator, which are also reported on standard output.
                if (truth[i][0][j] != phased[i][0][j] ||
                        truth[i][1][j] != phased[i][1][j] ||
                        truth[i][2][j] != phased[i][2][j] ||
                        truth[i][3][j] != phased[i][3][j]) {
                    if (!possible)
                        System.out.println("Mendelian error!");
                    num++;
                }
            }
            
            if (denom > 0)
                rate += (double) (denom - num) / denom;
            else
                rate += 1.0;  // No ambiguous sites, we override to 1.0
        }
        
        errorProfile.setSwitchRate(rate / n);
        return errorProfile;
    }
    
    public static void main(String[] args) {
        // Scores one individual of 16 sites with filtering off; the returned profile is discarded.
        int[][][] truth = new int[][][] {
            {
                {0, 1, 1, 2, 3, 4, 1, 0, 1, 1, 2, 2, 2, 0, 1, 0},
                {0, 1, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1, 1, 1},
            }
        };
        
        int[][][] phased = new int[][][] {
            {
                {0, 1, 1, 3, 2, 3, 0, 0, 1, 0, 2, 2, 2, 0, 1, 0},
                {0, 1, 0, 0, 1, 1, 1, 0, 1, 1, 1, 0, 0, 1, 1, 1},
            }
        };
        
        doErrors(phased, truth);
    }
    
    
    /**
     * Marks regions that open at a From-class site followed by a To-class site and close at the
     * next heterozygous To-class site, turns unmarked labels to ANY, and returns the number of
     * marked runs. With From=2, To=1, classes 2,2,1,1,1 and only site 3 heterozygous, a region
     * opens at 1 and closes at 3, so sites 0 and 4 become ANY and the result is 1.
     */
    public static int FilterHere(int[] strand,int truth[][][],int i){
        Stack<Integer> Cand = new Stack<Integer>();
        // Same class rule as FilterSame: 1 when both truth haplotypes are at most 1, else 2.
        int[] copies = new int[strand.length];
        for (int j = 0; j < copies.length; j++){
            if (truth[i][0][j] <= 1 && truth[i][1][j] <= 1){
                copies[j] = 1;
            }
            else{
                copies[j] = 2;
            }
        }
        boolean M[] = new boolean[copies.length];
        boolean flag = false;
        int dStart, dEnd;
        // Only one candidate is open at a time; a later From-class site moves its start forward.
        // The scan stops before the last site, so a region cannot close there, and one still open
        // at the end stays unmarked.
        for (int j = 0; j < copies.length-1; j++){
            if (flag == false){
                if (copies[j] == ErrorFinder.From && copies[j+1] == ErrorFinder.To){
                    Cand.push(j);
                    flag = true;
                }
            }
            else{
                if (copies[j] == ErrorFinder.To && truth[i][0][j] != truth[i][1][j]){
                    dStart = Cand.pop();
                    dEnd = j;
                    fix(M,dStart,dEnd);
                    flag = false;
                }
                if (copies[j] == ErrorFinder.From){
                    Cand.pop();
                    Cand.push(j);
                }
            }
        }
        int denom = 0;
        for (int k=0; k < M.length; k++){
            if (M[k] == false){
                strand[k] = 0;
            }
        }
        for (int k = 0; k < M.length; k++){
            if (M[k] == true && (k == 0 || M[k-1] == false)){
                denom++;
            }
        }
        return denom;
    }

    /**
     * Sets every site whose class is not From to CLEAR, then counts heterozygous sites minus one
     * per CLEAR-separated run.
     */
    public static int FilterSame(int[] strand, int truth[][][], int i){
        int[] copies = new int[strand.length];
        for (int j = 0; j < copies.length; j++){
            if (truth[i][0][j] <= 1 && truth[i][1][j] <= 1){
                copies[j] = 1;
            }
            else{
                copies[j] = 2;
            }
        }
        // Sites already CLEAR from a break stay CLEAR, so runs split at both breaks and class
        // changes.
        for (int j = 0; j < strand.length; j++){
            if (copies[j] != ErrorFinder.From){
                strand[j] = 2; 
            }
        }
        boolean firstHet = true;
        int denom = 0;
        for (int j = 0; j < strand.length; j++){
            if (strand[j] == CLEAR) {
                firstHet = true;
            }
            else if (truth[i][0][j] != truth[i][1][j]){
                if (firstHet){
                    firstHet = false;
                }
                else{
                    denom++;
                }
            }
        }
        return denom;
    }
    
    /**
     * Marks M from i through j inclusive, so j must be below M.length.
     */
    public static void fix(boolean[] M,int i, int j){
        for (int k=i; k<j+1;k++){
            M[k] = true;
        }
    }
    
    /**
     * Reverses strand and rows 0 and 1 of truth[i] in place; a second call restores the order,
     * which doErrors relies on after filtering.
     */
    public static void ReverseO(int[] strand, int[][][] truth, int i){
        int HowMany = strand.length;
        // Each row is copied first, since writing in place would overwrite entries still to be
        // read.
        int[] newStrand = new int[HowMany];
        System.arraycopy(strand,0,newStrand, 0, HowMany);
        for (int j = 0; j < strand.length; j++){
            strand[j] = newStrand[HowMany-1-j];
        }
        int[] newDummy = new int[HowMany];
        System.arraycopy(truth[i][0],0,newDummy,0,HowMany);
        for (int j = 0; j < HowMany; j++){
            truth[i][0][j] = newDummy[HowMany-1-j];
        }
        System.arraycopy(truth[i][1],0,newDummy,0,HowMany);
        for (int j = 0; j < HowMany; j++){
            truth[i][1][j] = newDummy[HowMany-1-j];
        }
    }
}
