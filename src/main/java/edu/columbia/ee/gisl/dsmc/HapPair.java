/*
 * Holds an unordered pair of haplotype codes with a weight; equality and hashing ignore the
 * weight.
 */
package edu.columbia.ee.gisl.dsmc;

public class HapPair { 
  public int h1, h2; 
  public double weight = 1;  

  public HapPair(int h1, int h2) {
    // Sorting the pair makes HapPair(5,3) equal HapPair(3,5).
    if(h1 < h2) {
      this.h1 = h1; 
      this.h2 = h2; 
    }
    else {
      this.h1 = h2;
      this.h2 = h1;
    }
  } 
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    HapPair hapPair = (HapPair) o;

    if (h1 != hapPair.h1) return false;
    if (h2 != hapPair.h2) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = h1;
    result = 31 * result + h2;
    return result;
  }
}
