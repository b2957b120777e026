package edu.columbia.ee.gisl.dsmc;

/**
 * A pair of haplotype codes, with an optional weight, copy matrix and nested pairs H1 and H2.
 */
public class CNVHap {  //TODO: I think we are confusing here the concept of a haplotype and a diplotype



    /**
     * Filled by the list-extension routines of simple blocks. Other constructors leave the zeros.
     */
    public int[] AssignDiplo = new int[2];
    public int[][] AssignInternalD = new int[2][2];

    public int h1; // first haplotype
    public int h2;
    public double weight = 1.0; // weight associated with this solution (diplotype); defaults to 1.0 unless a constructor sets it
    public int [][] copies;
    public CNVHap H1 = null;
    public CNVHap H2 = null;

    // FIXME: this function does not take into account what is the CNV like. Just ignored here

    public CNVHap(int [] Matrh1, int [] Matrh2){
        this.h1 = Util.encodeHap(Matrh1);
        this.h2 = Util.encodeHap(Matrh2);
    }

    public CNVHap(int h1, int h2) {
		this.h1 = h1;
		this.h2 = h2;
	}

	public CNVHap(int h1, int h2, int [][] Incopies) {
		this.h1 = h1;
		this.h2 = h2;
		copies = Incopies;
	}

    public CNVHap(double Inweight, int h1, int h2, int [][] Incopies) {
		this.weight = Inweight;
        this.h1 = h1;
		this.h2 = h2;
		copies = Incopies;
	}

	// Building CNVHaps with the haplotypes
	public CNVHap(double Inweight, int h1, int h2, int [][] Incopies, CNVHap H1Hap, CNVHap H2Hap){
		this.weight = Inweight;
		this.h1 = h1;
		this.h2 = h2;
		this.copies = Incopies;
		this.H1 = H1Hap;
		this.H2 = H2Hap;
	}

    public CNVHap(double Inweight, int [] Nh, int [][] Incopies) {
	    this.weight = Inweight;
        this.h1 = Nh[0];
        this.h2 = Nh[1];
        this.copies = Incopies;
    }


    public CNVHap(double Inweight, int [] Nh, int [][] Incopies, CNVHap H1Hap, CNVHap H2Hap) {
	    this.weight = Inweight;
        this.h1 = Nh[0];
        this.h2 = Nh[1];
        this.copies = Incopies;
	    this.H1 = H1Hap;
	    this.H2 = H2Hap;
    }


    public void SetCNVHaps(CNVHap h1Hap, CNVHap h2Hap){
	    this.H1 = h1Hap;
	    this.H2 = h2Hap;
    }

	public  void switchCNVHAP() {
		// Swaps the two copy rows together with h1/h2 and H1/H2 so that all three stay aligned.
		// copies is shared by every solution of a genotype, so it gets a new array, not new rows.
		this.copies = new int[][] {this.copies[1], this.copies[0]};
		int d = this.h2;
		this.h2 = this.h1;
		this.h1 = d;

		CNVHap dHap1 = this.H2;
		this.H2 = this.H1;
		this.H1 = dHap1;



	}
	
	/**
	 * Identity depends only on h1 and h2. Weight, copies and nested pairs are ignored, and the
	 * pair is ordered, so (a,b) differs from (b,a). Hash sets therefore keep one of any pairs that
	 * differ only in those ignored fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CNVHap cnvHap = (CNVHap) o;

		if (h1 != cnvHap.h1) return false;
		if (h2 != cnvHap.h2) return false;

		return true;
	}
	
	@Override
	public int hashCode() {
		int result = h1;
		result = 31 * result + h2;
		return result;
	}

    public int[] gethaps() {
        int[] haps = new int[2];
        haps[0] = this.h1;
        haps[1] = this.h2;
        return haps;
    }

}
