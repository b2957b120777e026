package edu.columbia.ee.gisl.dsmc.scoring;

import edu.columbia.ee.gisl.dsmc.Scoring;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntProcedure;

/**
 * @ClassName DirichletScoring -- used for posterior score calculation
 */

public class DirichletScoring implements Scoring {

    /**
     * Pseudo-count added to each haplotype count (symmetric Dirichlet prior).
     * The score is the parent score times (count + PRIOR) for each extra haplotype.
     */
    private static final double PRIOR = 2.5;

    /**
     * Mutable holder so the anonymous procedure can accumulate the total.
     */
    private static final class Data {

        int total = 0;
        double score = 0;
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

        //for each distinct haplotype
        counts.forEach(new TIntProcedure() {
            public boolean execute(int hap) {
                // Sums the occurrences over all keys. The sum is floored at 1 below but does not
                // enter the returned score.
                data.total += counts.get(hap);
                return true;
            }
        });
        if (data.total == 0)
            data.total = 1;

        //only the extras affect the score
        data.score = 1.0;

        for (int extra : extras) {
            // Trove returns 0 for a missing key, so an unseen extra contributes PRIOR alone.
            double v = counts.get(extra);
            v += PRIOR;
            data.score *= v;
        }

        // Example: counts {5:3} and extras {5,7} give (3+2.5)*(0+2.5) = 13.75 times parentScore.
        // With no extras the parent score comes back unchanged.
        return data.score * parentScore;
    }

}
