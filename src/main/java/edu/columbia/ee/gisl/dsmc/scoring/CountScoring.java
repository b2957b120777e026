package edu.columbia.ee.gisl.dsmc.scoring;

import edu.columbia.ee.gisl.dsmc.Scoring;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntProcedure;

/**
 * @ClassName CountScoring -- scores a node by the number of distinct haplotypes,
 * counting the extras as new ones unless they already occur in the counts
 */
public class CountScoring implements Scoring {

    /**
     * Mutable holder so the anonymous procedure can update the running total.
     */
    private static final class Data {
        int total = 0;
    }

    /**
     * ************************************************************
     *
     * @param parentScore  the scoring of parent node <br/>
     *                     - in other word, haps in parentScore + extras = counts <br/>
     *                     <p/>
     * @param counts       counts of complete markov chain - [h, c]* <br/>
     * @param extras       haps we want to seperate
     *                     <p/>
     * @return score
     */
    public double computeScore(double parentScore,
                               TIntIntHashMap counts, int... extras) {

        final Data data = new Data();

        // Every extra starts as a new haplotype, and a repeat of a new one is taken back. Example:
        // counts {1,2} and extras {2,3} give 2 + 2 - 1 = 3.
        data.total = extras.length;
        for (int e = 1; e < extras.length; e++)
            for (int f = 0; f < e; f++)
                if (extras[f] == extras[e] && !counts.containsKey(extras[e])) { data.total--; break; }

        //for each distinct haplotype
        counts.forEach(new TIntProcedure() {
            // Adds one per distinct key, then takes one back for each extra equal to it. An extra
            // that is already a key therefore adds nothing overall.
            public boolean execute(int hap) {
                data.total++;

                //if it also belongs to extra, don't count it twice
                for (int extra : extras)
                    if (extra == hap)
                        data.total--;
                return true;
            }
        });
        // The parent score plays no part in this count.
        return data.total;
    }

}
