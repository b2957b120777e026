package edu.columbia.ee.gisl.dsmc.scoring;

import edu.columbia.ee.gisl.dsmc.CNVHap;
import edu.columbia.ee.gisl.dsmc.HapQuad;
import edu.columbia.ee.gisl.dsmc.PolyHap;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntProcedure;

/**
 * @ClassName <WDirichletScoring><br/>
 * in scoring, we will use polymorphic alleles id and their counts to calculate scoring<br/>
 */
public class WDirichletScoring {

    /*
     * Pseudo-count added to each haplotype count (prior haplotype probability).
     */
    private static final double PRIOR = 0.5;

    /**
     * Mutable holder shared with the anonymous procedures.
     */
    private static final class Data {
        int total = 0;
        double score = 0;
    }

    /**
     * *******************************************************************
     * score each quad as it is, with counts
     * <p/>
     * @param parentScore the scoring of parent node <br/>
     *                    - in other words, haps in parentScore + extras = counts <br/>
     *                    <p/>
     * @param counts      counts of complete markov chain - hap id, hap count <br/>
     * @param quad        phased haplotype quad
     *                    <p/>
     * @return score(a part of) for the <node>
     */
    public double computeScore(double parentScore,
                               TIntIntHashMap counts, HapQuad quad) {

        final Data data = new Data();

        //for each distinct haplotype
        counts.forEach(new TIntProcedure() {
            public boolean execute(int hap) {
                // Sum of all counts, floored at 1 below. The returned score does not use it.
                data.total += counts.get(hap);
                return true;
            }
        });
        if (data.total == 0)
            data.total = 1;

        data.score = 1.0;

        //h1
        double v = counts.get(quad.h1);
        // Trove returns 0 for absent ids, so an unseen haplotype contributes PRIOR = 0.5.
        v += PRIOR;
        data.score *= v;

        //h2
        v = counts.get(quad.h2);
        v += PRIOR;
        data.score *= v;

        //h3
        v = counts.get(quad.h3);
        v += PRIOR;
        data.score *= v;

        //h4
        v = counts.get(quad.h4);
        v += PRIOR;
        data.score *= v;
        // A zero weight makes the returned score 0 whatever the counts are.
        if (quad.weight == 0) {
            int Stop = 1;
        }
        // Example: counts 1, 0, 2 and 1 with weight 2 give 1.5*0.5*2.5*1.5*2 = 5.625 times
        // parentScore.
        return data.score * parentScore * quad.weight;
    }

    /**
     * *******************************************************************
     * score each hap as it is, with counts
     * <p/>
     * @param parentScore the scoring of parent node <br/>
     *                    - in other word, haps in parentScore + extras = counts <br/>
     *                    <p/>
     * @param counts      counts of complete markov chain - hap id, hap count <br/>
     * @param quad        haplotype
     *                    <p/>
     * @return score(a part of) for the <node>
     */
    public double computeScore(double parentScore,
                               TIntIntHashMap counts, final PolyHap quad) {

        final Data data = new Data();

        //for each distinct haplotype
        counts.forEach(new TIntProcedure() {
            public boolean execute(int hap) {
                data.total += counts.get(hap);
                return true;
            }
        });
        if (data.total == 0)
            data.total = 1;

        data.score = 1.0;

        //h, each raised to the power of its category count
        for (int i = 0; i < quad.haps.length; i++) {
            // haps and Categories are indexed together, so Categories needs at least as many
            // entries as haps.
            double v = counts.get(quad.haps[i]);
            v += PRIOR;
            // Each factor is raised to its integer category count. A count of zero or less makes
            // the factor 1 and drops that haplotype.
            data.score *= power(v, quad.Categories[i]);
            if (quad.weight == 0) {
                int Stop = 1;
            }
        }

        // An empty haps array leaves the score at weight times parentScore.
        return data.score * parentScore * quad.weight;
    }

    /**
     * ************************************************************
     *
     * @param parentScore the scoring of parent node <br/>
     *                    - in other word, haps in parentScore + extras = counts <br/>
     *                    <p/>
     *                    <p/>
     * @param counts      counts of complete markov chain - hap id, hap count <br/>
     * @param quad        haplotype
     * @param Alpha       alpha for controlling the ratio of allelic and diploid representation
     *                    <p/>
     * @return score(a part of) for the <node>
     */
    public double computeScore(double parentScore,
                               TIntIntHashMap counts, final CNVHap quad, double Alpha) {

        final Data data = new Data();

        //for each distinct haplotype
        counts.forEach(new TIntProcedure() {
            public boolean execute(int hap) {
                data.total += counts.get(hap);
                return true;
            }
        });
        if (data.total == 0)
            data.total = 1;

        data.score = 1.0;

        //h1
        double v = counts.get(quad.h1);
        // h1 enters with exponent 1. h2 gets Alpha and the two diplotype ids get 1-Alpha.
        v += PRIOR;
        data.score *= v;

        //h2, weighted by Alpha
        v = counts.get(quad.h2);
        v += PRIOR;
        // The result of this call is discarded. Only the product on the next line changes the
        // score.
        Math.pow(v, Alpha);
        data.score *= (Math.pow(v, Alpha));

        //add the scoring of diplotype
        double OneAlpha = 1 - Alpha;
        // AssignDiplo needs at least two entries.
        v = counts.get(quad.AssignDiplo[0]);
        v += PRIOR;
        // Example: Alpha 0.5 and a diplotype count of 3.5 give a factor of sqrt(4) = 2. Alpha 1
        // removes the diplotype terms entirely.
        data.score *= (Math.pow(v, OneAlpha));

        v = counts.get(quad.AssignDiplo[1]);
        v += PRIOR;
        data.score *= (Math.pow(v, OneAlpha));

        if (quad.weight == 0) {
            int Stop = 1;
        }

        return data.score * parentScore * quad.weight;
    }

    /**
     * ************************************************************
     *
     * @param parentScore the scoring of parent node <br/>
     *                    - in other word, haps in parentScore + extras = counts <br/>
     *                    <p/>
     *                    <p/>
     * @param counts      counts of complete markov chain - hap id, hap count <br/>
     * @param quad        haplotype
     *                    <p/>
     * @return score(a part of) for the <node>
     */
    public double computeScore(double parentScore,
                               TIntIntHashMap counts, final CNVHap quad) {

        final Data data = new Data();

        //for each distinct haplotype
        counts.forEach(new TIntProcedure() {
            public boolean execute(int hap) {
                data.total += counts.get(hap);
                return true;
            }
        });
        if (data.total == 0)
            data.total = 1;

        data.score = 1.0;

        //h1
        double v = counts.get(quad.h1);
        v += PRIOR;
        data.score *= v;

        //h2
        v = counts.get(quad.h2);
        v += PRIOR;
        data.score *= v;
        if (quad.weight == 0) {
            int Stop = 1;
        }
        // Only h1 and h2 are scored here, each with exponent 1.
        return data.score * parentScore * quad.weight;
    }

    /**
     * Integer power by repeated multiplication. A non-positive exponent returns 1.0.
     */
    private double power(double base, int power) {
        double result = 1.0;
        for (; power > 0; power--) {
            result *= base;
        }
        return result;
    }
}
