package edu.columbia.ee.gisl.dsmc.scoring;

import edu.columbia.ee.gisl.dsmc.Scoring;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntProcedure;

/**
 * @ClassName EntropyScoring
 */
public class EntropyScoring implements Scoring {

    /**
     * Mutable holder shared with the anonymous procedures.
     */
    private static final class Data {

        int total = 0;
        double entropy = 0;
    }

    public double computeScore(double parentScore,
                               TIntIntHashMap counts, int... extras) {
        final Data data = new Data();

        counts.forEach(new TIntProcedure() {
            public boolean execute(int hap) {
                data.total += counts.get(hap);
                return true;
            }
        });
        // Each extra adds one observation to the total.
        data.total += extras.length;
        // Returning here avoids dividing by zero and taking log(0) when there are no counts and no
        // extras.
        if (data.total == 0)
            return 0.0;

        counts.forEach(new TIntProcedure() {

            public boolean execute(int hap) {
                double x = counts.get(hap);
                for (int extra : extras)
                    if (extra == hap)
                        x++;
                // Keys whose count and extra matches add up to zero are skipped, avoiding
                // log(total/0).
                if (x > 0) //if h doesn't appear, it contributes nothing
                {
                    data.entropy += x * Math.log(data.total / x);
                }
                return true;
            }
        });
        ////////////////    special handling for extras
        for (int extra : extras) {
            // An extra that is not a key acts as a new haplotype with count x, the copies of it
            // among the extras; each copy adds log(total/x), so together x*log(total/x).
            if (counts.get(extra) == 0)
            {
                double x = 0;
                for (int other : extras) if (other == extra) x++;
                data.entropy += Math.log(data.total / x);
            }
        }

        // Entropy in bits per observation. Example: counts {1:2} and extras {3} give total 3 and
        // (2ln1.5 + ln3)/3/ln2 ≈ 0.918.
        return data.entropy / data.total / Math.log(2.0);
    }

}
