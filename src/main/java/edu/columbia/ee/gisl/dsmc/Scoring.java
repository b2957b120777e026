/*
 * Contract for scoring a stream extension from its previous score, counts and new haplotypes.
 */
package edu.columbia.ee.gisl.dsmc;

import gnu.trove.TIntIntHashMap;

public interface Scoring
{
    public double computeScore(
            double previousScore,
            TIntIntHashMap previousCounts,
            int... haps);
}
