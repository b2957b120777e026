/*
 * Collects one scoring result: a list of error intervals with running counts of errors and covered
 * sites, plus a switch rate set by the caller.
 */
package edu.columbia.ee.gisl.dsmc.analysis;

import java.util.ArrayList;

public class ErrorProfile {
    private ArrayList<Interval> errors;
    private int numErrors = 0;
    private int numSNPs = 0;
    
    private double switchRate; // Switch rate
    
    public ErrorProfile() {
        errors = new ArrayList<Interval>();
    }
    
    public void addError(int index, int start, int stop) {
        errors.add(new Interval(index, start, stop));
        numErrors++;
        // Intervals are inclusive, so each (0,0) entry from ErrorFinder adds one site.
        numSNPs += stop - start + 1;
    }

    public double getSwitchRate() {
        return switchRate;
    }
    
    public void setSwitchRate(double switchRate) {
        this.switchRate = switchRate;
    }
    
    /**
     * Returns the live list held by this profile.
     */
    public ArrayList<Interval> getErrors() {
        return errors;
    }
    
    public int getNumErrors() {
        return numErrors;
    }
    
    public int getNumSNPs() {
        return numSNPs;
    }
    
    @Override
    public String toString() {
        return "" + numErrors + " switches";
    }
}
