/*
 * Extends Trio so it can hold several children. The multi-child constructors rank the children
 * with sort and make the first ranked child the trio's cValues. Only then do they compute
 * uncertainty and hash, so both depend on that choice. The ordered views map back to the input
 * order through orderedIndices.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.ArrayList;

public class MultiChildrenFam extends Trio {
    
    private int[][] allCValues;
    private int[] allCIds;
    private int[] orderedIndices;
    private ArrayList<int []> orderedAllCValues;
    
    /**
     * constructs a trio from its ID and caracteristics
     * @param id
     * @param fValues
     * @param mValues
     * @param cValues
     * @param index 
     */
    public MultiChildrenFam(String id, int[] fValues, int[] mValues, int[] cValues, int index) {
        //initialize common values
        super(id, fValues, mValues, cValues, index);
    }
    
    public MultiChildrenFam(String id, int[] fValues, int[] mValues, int[][] allCValues, int index) {
        //initialize common values
        super(id, fValues, mValues, allCValues[0], index);
        
        //initialize other singularities of this class
        this.allCValues = allCValues;
       
        //sort children
        sort();
        // Replaces allCValues[0], which super received, with the first child in sorted order;
        // computeUncertainty and computeHash run after this so they see the chosen child.
        cValues = orderedAllCValues.get(0);
        
        //compute uncertainty
        computeUncertainty();
        
        //compute hash code
        computeHash();
    }   
    
    public MultiChildrenFam(String id, int[] fValues, int[] mValues, int[][] allCValues, int index, int [] cIds) {
        //initialize common values
        super(id, fValues, mValues, allCValues[0], index);
        
        //initialize other singularities of this class
        this.allCValues = allCValues;
        
        // Child ids stay in input order; getOrderedAllCIds reorders them on request.
        allCIds = cIds;
        
        //sort children
        sort();
        cValues = orderedAllCValues.get(0);
        
        //compute uncertainty
        computeUncertainty();
        
        //compute hash code
        computeHash();
    }    

    public int[][] getAllCValues() {
        return allCValues;
    }

    public int[] getAllCIds() {
        return allCIds;
    }
    
    
    public int[][] getOrderedAllCValues() {
        // Passing a 1x1 seed to toArray yields a new array sized to the list when there is more
        // than one child; each row refers to the same child array that allCValues holds.
        return orderedAllCValues.toArray(new int[1][1]);
    }

    public int[] getOrderedIndices() {
        return orderedIndices;
    }

    /**
     * Requires allCIds, which only the constructor taking cIds sets, and reads ids in the order
     * given by orderedIndices.
     */
    public int[] getOrderedAllCIds() {
        int []OutIds = new int[allCIds.length]; 
        for (int i = 0; i < allCIds.length; i++) {
            OutIds[i] = allCIds[orderedIndices[i]];
        }
        return OutIds;
    }    
    
    /**
     * For each child, counts the SNPs where father, mother and child are all 2, or where the child
     * is 3. For example, father 2,2,0, mother 2,1,0 and child 2,3,3 give a count of 3. Util.sort
     * orders the child indices by these counts, and that order fills both orderedAllCValues and
     * orderedIndices.
     */
    public final void sort() {
        Integer []count = new Integer[allCValues.length];
        Integer []indices = new Integer[allCValues.length];
        for (int i = 0; i < allCValues.length; i++) {
            if(allCValues[i] != null) {
                int c = 0;
                for (int j = 0; j < allCValues[i].length; j++) {
                    if((getFValues()[j] == 2 && getMValues()[j] == 2 && allCValues[i][j] == 2) || (allCValues[i][j] == 3)) {
                        c++;
                    }
                }
                count[i] = new Integer(c);
                indices[i] = new Integer(i);
            }
        }
        indices = Util.sort(count, indices);
        orderedAllCValues = new ArrayList<>();
        orderedIndices = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            int idx = indices[i];
            orderedAllCValues.add(allCValues[idx]);
            orderedIndices[i] = idx;
        }
    }
    
}
