/*
 * A possible extension of a trio stream by four haplotype codes, ranked by score. The score is set
 * only by one of the computeScore overloads, which start from the parent's score and counts: one
 * passes the four codes to a Scoring, the other passes a HapQuad to WDirichletScoring. setIdxs
 * takes the father and mother start/end index lists from a MultiChildrenHapQuad.
 */
package edu.columbia.ee.gisl.dsmc;

import edu.columbia.ee.gisl.dsmc.scoring.WDirichletScoring;

import java.util.ArrayList;

public class TCandidate implements Comparable<TCandidate>
{
    private TStream parent;

    private int h0;

    private int h1;

    private int h2;

    private int h3;

    /**
     * Stays 0 until computeScore is called.
     */
    private double score;

    private ArrayList<int[][]> FatherStartEndIdx;

    private ArrayList<int[][]> MotherStartEndIdx;

    public TCandidate(TStream parent, int h0, int h1, int h2, int h3)
    {
        this.parent = parent;
        this.h0 = h0;
        this.h1 = h1;
        this.h2 = h2;
        this.h3 = h3;
    }

    public void computeScore(Scoring scoring)
    {
        score = scoring.computeScore(parent.getScore(),
                parent.getCounts(), h0, h1, h2, h3);
    }

    public void computeScore(WDirichletScoring scoring, HapQuad quad)
    {
        score = scoring.computeScore(parent.getScore(),
                parent.getCounts(), quad);
    }


    /**
     * Ascending by score, so sorting puts the lowest score first; Double.compare places NaN after
     * every number.
     */
    public int compareTo(TCandidate other)
    {
        return Double.compare(score, other.score);
    }

    public TStream getParent()
    {
        return parent;
    }

    public int getH0()
    {
        return h0;
    }

    public int getH1()
    {
        return h1;
    }

    public int getH2()
    {
        return h2;
    }

    public int getH3()
    {
        return h3;
    }

    public double getScore()
    {
        return score;
    }

    public ArrayList<int[][]> getFatherIdx() {
        return FatherStartEndIdx;
    }

    public ArrayList<int[][]> getMotherIdx() {
        return MotherStartEndIdx;
    }

    /**
     * Keeps references to the quad's lists rather than copies, so changes to those lists show
     * through here.
     */
    public void setIdxs(MultiChildrenHapQuad thisQuad) {
        FatherStartEndIdx = thisQuad.fStartEndHapIdx;
        MotherStartEndIdx = thisQuad.mStartEndHapIdx;
    }
}
