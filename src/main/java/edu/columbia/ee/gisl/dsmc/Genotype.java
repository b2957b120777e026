/*
 * Holds one individual's coded SNP values with an id and an index. Equality and hashing use only
 * the values array, natural order uses the index, and UncertaintyComparator orders by a score
 * computed once in the constructor.
 */
package edu.columbia.ee.gisl.dsmc;

import java.util.Arrays;
import java.util.Comparator;

public class Genotype implements Comparable<Genotype> {
  private int index,uncertainty;
  private String id;
  private int[] values;
  /**
   * Computed once from values, so the array, which getValues returns directly, must not change
   * while the object sits in a hash collection.
   */
  private int hash;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Genotype genotype = (Genotype) o;

    // Ignores id and index, so two genotypes with the same values are equal.
    if (!Arrays.equals(values, genotype.values)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return hash;
  }

  public int compareTo(Genotype genotype) {
    return Double.compare(index,genotype.index);
  }

  public static class UncertaintyComparator implements Comparator<Genotype> {
    public int compare(Genotype g1, Genotype g2) {
      return Double.compare(g1.uncertainty, g2.uncertainty);
    }
  }

  /**
   * Uncertainty is 2 per heterozygous entry times 4 per missing entry: two heterozygous and one
   * missing give 16. It is an int, so 32 heterozygous entries wrap to 0.
   */
  public Genotype(String id, int values[], int index) {
    this.id = id;
    this.values = values;
    this.index = index;
    uncertainty = 1;
    for(int gen : values) {
      if(gen == Constants.GEN_HETEROZYGOUS) {
        uncertainty *= 2;
      } else if(gen == Constants.GEN_MISSING) {
        uncertainty *= 4;
      }
    }
    hash = Arrays.hashCode(values) ;
  }

  public int getIndex() {
    return index;
  }

  public String getId() {
    return id;
  }

  public int[] getValues() {
    return values;
  }

  public int getUncertainty() {
    return uncertainty;
  }
}
