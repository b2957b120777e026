/*
 * Holds four haplotype codes in their given order with a weight. The array constructors encode
 * each haplotype through Util.encodeHap, and equality and hashing use the four codes only.
 */
package edu.columbia.ee.gisl.dsmc;

public class HapQuad {
  public int h1, h2, h3, h4; 
  /**
   * Defaults to 1 and is ignored by equals and hashCode.
   */
  public double weight = 1; 

  public HapQuad(int h1, int h2, int h3, int h4) {
    this.h1 = h1;
    this.h2 = h2; 
    this.h3 = h3;
    this.h4 = h4;
  }
  public HapQuad(int[] h1, int[] h2, int[] h3, int[] h4) {
    this.h1 = Util.encodeHap(h1);
    this.h2 = Util.encodeHap(h2);
    this.h3 = Util.encodeHap(h3);
    this.h4 = Util.encodeHap(h4);
  }
  public HapQuad(int[] h1, int[] h2, int[] h3, int[] h4, double weight) {
    this.h1 = Util.encodeHap(h1);
    this.h2 = Util.encodeHap(h2);
    this.h3 = Util.encodeHap(h3);
    this.h4 = Util.encodeHap(h4);
    this.weight = weight;
  }
  public HapQuad(int h1, int h2, int h3, int h4, double weight) {
    this.h1 = h1;
    this.h2 = h2;
    this.h3 = h3; 
    this.h4 = h4;
    this.weight = weight;
   }
  /**
   * Order matters: (1,2,3,4) does not equal (2,1,3,4), unlike HapPair, which sorts its two codes.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    HapQuad hapQuad = (HapQuad) o;

    if (h1 != hapQuad.h1) return false;
    if (h2 != hapQuad.h2) return false;
    if (h3 != hapQuad.h3) return false;
    if (h4 != hapQuad.h4) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the codes as ((h1*31+h2)*31+h3)*31+h4 with int wrap-around, consistent with equals.
    int result = h1;
    result = 31 * result + h2;
    result = 31 * result + h3;
    result = 31 * result + h4;
    return result;
  }

}
