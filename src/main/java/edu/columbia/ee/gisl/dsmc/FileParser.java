/*
 * Reads whitespace-separated text files into genotype, polyploid, CNV, phased-haplotype,
 * family-size and frequency data, and groups loaded genotypes into families. Most loaders read the
 * file twice: a first pass counts lines or tokens to size the arrays, and a second pass parses
 * tokens split on a single space or tab. The column loaders (loadRawGenotypes, loadRawPolyploids,
 * loadRawPolyploidSolutions) treat each line as one SNP and each column as one sample. loadRawCNVs
 * and loadRawGenotypesColumns treat each line as one sample after a leading label column. The
 * convertTo* methods then cut the Genotype list, in file order, into consecutive father, mother
 * and child groups.
 */
package edu.columbia.ee.gisl.dsmc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class FileParser {
  /**
   * Maps an allele pair [a1][a2] to a genotype code; the table is symmetric, so (0,1) and (1,0)
   * both give 2, while (1,1) gives 1.
   */
  public static final int[][] GENOTYPES = {{0, 2},
                                           {2, 1}};
  /**
   * HAPLOTYPES[a1][a2] equals a1 + 2*a2, so order matters: (0,1) gives 2 and (1,0) gives 1.
   */
  public static final int[][] HAPLOTYPES = {{0, 2},
                                            {1, 3}};

  /**
   * Codes each allele pair with GENOTYPES and codes missing pairs as Constants.GEN_MISSING.
   */
  public static ArrayList<Genotype> loadGenotypes(String filename) throws Exception {
    return doLoad(filename, false);
  }

  /**
   * Codes each allele pair with HAPLOTYPES and codes missing pairs as 4.
   */
  public static ArrayList<Genotype> loadHaplotypes(String filename) throws Exception {
    return doLoad(filename, true);
}

  /**
   * The result is indexed [individual][haplotype 0 or 1][SNP].
   */
  public static int[][][] loadPhasedHaplotypes(String filename) throws Exception {return doLoadHaplotypes(filename, true);}




  /**
   * Returns one Genotype per column, with a 1-based string id and a 0-based index, so the third
   * column gets id "3" and index 2.
   */
  public static ArrayList<Genotype> loadRawGenotypes(String filename) throws Exception {
    int m = 0;


    // Prints the resolved path of a relative name, which reveals the working directory; the name
    // need not exist, and a failure only prints a message.
    File file = new File("MyTestingFindingDir");
    try {
      System.out.println("Current directory's canonical path: " + file.getCanonicalPath());
      System.out.println("Current directory's absolute  path: " + file.getAbsolutePath());
    } catch (Exception e) {
      System.out.println("Exceptione is =" + e.getMessage());
    }



    // The first pass only counts lines, so m is the number of SNPs.
    BufferedReader in = new BufferedReader(new FileReader(filename));
    {
      String line = in.readLine();
      while(line != null) {
        m++;
        line = in.readLine();
      }
    }
    in.close();
    BufferedReader in1 = new BufferedReader(new FileReader(filename));
    String line = in1.readLine();
    // The column count comes from the first line; an empty file makes line null here and throws
    // NullPointerException.
    int n = line.split(" |\t").length;
    // The data is stored transposed as data[column][line]. A line with more tokens than the first
    // throws ArrayIndexOutOfBoundsException, and a line with fewer leaves zeros. Runs of
    // separators produce empty tokens, which Integer.parseInt rejects.
    int[][] data = new int[n][m];
    int j=0;
    while(line != null) {
      String[] tokens = line.split(" |\t");
      for (int i=0; i<tokens.length; i++)  data[i][j] = Integer.parseInt(tokens[i]);
      j++;
      line = in1.readLine();
    }
    in1.close();
    ArrayList<Genotype> gens = new ArrayList<Genotype>();
    for (int i=0; i<n; i++) {
      Genotype g = new Genotype(""+(i+1),data[i],i);
      gens.add(g);
    }
    System.out.println(""+n+" genotypes with "+m+" snps each.");
    return gens;
  }


  /**
   * Uses the same layout as loadRawGenotypes, but wraps each column in a Polyploid and passes
   * NumIndividuals and IsFam through.
   */
  public static ArrayList<Polyploid> loadRawPolyploids(String filename,int NumIndividuals,boolean IsFam) throws Exception {
    int m = 0;
    BufferedReader in = new BufferedReader(new FileReader(filename));
    {
      String line = in.readLine();
      while(line != null) {
        m++;
        line = in.readLine();
      }
    }
    in.close();
    BufferedReader in1 = new BufferedReader(new FileReader(filename));
    String line = in1.readLine();
    int n = line.split(" |\t").length;
    int[][] data = new int[n][m];
    int j=0;
    while(line != null) {
      String[] tokens = line.split(" |\t");
      for (int i=0; i<tokens.length; i++)  data[i][j] = Integer.parseInt(tokens[i]);
      j++;
      line = in1.readLine();
    }
    in1.close();
    ArrayList<Polyploid> gens = new ArrayList<Polyploid>();
    for (int i=0; i<n; i++) {
      Polyploid g = new Polyploid(i,data[i], NumIndividuals, IsFam);
      gens.add(g);
    }
    System.out.println(""+n+" Polyploids with "+m+" snps each.");
    return gens;
  }


  /**
   * Each column is one haplotype, and each consecutive block of 2*NumIndividuals columns forms one
   * pool whose genotype is the per-SNP sum of its haplotypes.
   */
  public static ArrayList<Polyploid> loadRawPolyploidSolutions(String filename,int NumIndividuals) throws Exception {
    int m = 0;
    BufferedReader in = new BufferedReader(new FileReader(filename));
    {
      String line = in.readLine();
      while(line != null) {
        m++;
        line = in.readLine();
      }
    }
    in.close();
    BufferedReader in1 = new BufferedReader(new FileReader(filename));
    String line = in1.readLine();
    int n = line.split(" |\t").length;
    int[][] data = new int[n][m];
    int j=0;
    while(line != null) {
      String[] tokens = line.split(" |\t");
      for (int i=0; i<tokens.length; i++)  data[i][j] = Integer.parseInt(tokens[i]);
      j++;
      line = in1.readLine();
    }
    in1.close();
    ArrayList<Polyploid> gens = new ArrayList<Polyploid>();
    // Integer division drops trailing columns: with NumIndividuals=2 and n=9 there are 2 pools,
    // built from columns 0-3 and 4-7, and column 8 is unused.
    int NumberOfPools=n/(2*NumIndividuals);
    for (int i=0; i<NumberOfPools; i++) {
      System.out.println(i);
      int[][] TheseSolutions=new int[2*NumIndividuals][];
      for (int dj=0;dj<2*NumIndividuals;dj++)
      {
        // The pool's rows are the same arrays held in data; they are not copies.
        TheseSolutions[dj]=data[2*NumIndividuals*i+dj];

      }
      // Haplotype values 1, 0, 1, 1 at one SNP give a pool value of 3.
      int[] ThisGenotype=CreatePolyPloidGenotype(TheseSolutions);


      Polyploid g = new Polyploid(i,ThisGenotype,NumIndividuals);
      g.SetSolutions(TheseSolutions);

      gens.add(g);
    }
    System.out.println(""+n+" Polyploids with "+m+" snps each.");
    return gens;
  }




  /**
   * Each line of filename is an individual: a label followed by major-copy counts. filenameCopies
   * uses the same layout with total copy numbers. Both files are also written out in allele-string
   * form to genotypeInfo2.txt.
   */
  public static ArrayList<CNV> loadRawCNVs(String filename, String filenameCopies) throws Exception {
    int m = 0;
    BufferedReader in = new BufferedReader(new FileReader(filename));
    {
      String line = in.readLine();
      while(line != null) {
        m++;
        line = in.readLine();
      }
    }
    in.close();
    BufferedReader in1 = new BufferedReader(new FileReader(filename));
    String line = in1.readLine();
    int n = line.split(" |\t").length;
    // Skips the label column, so there are n-1 values per line.
    int[][] CNVData = new int[m][n-1];
    int j=0;
    while(line != null) {
      String[] tokens = line.split(" |\t");
      for (int i=1; i<tokens.length; i++)  CNVData[j][i-1] = Integer.parseInt(tokens[i]);
      j++;
      line = in1.readLine();
    }
    in1.close();
    // The copies file is parsed into rows sized by the first file, so it may have at most m lines.
    // Its rows have n slots, and the last slot stays 0 when a line has n tokens.
    BufferedReader incopies = new BufferedReader(new FileReader(filenameCopies));
    String copies_line = incopies.readLine();
    int copies_n = copies_line.split(" |\t").length;
    int[][] CNVCopies = new int[m][n];
    int k=0;
    while(copies_line != null) {
      String[] tokens = copies_line.split(" |\t");
      for (int i=1; i<tokens.length; i++)  CNVCopies[k][i-1] = Integer.parseInt(tokens[i]);
      k++;
      copies_line = incopies.readLine();
    }
    incopies.close();

    PrintWriter out = new PrintWriter(new FileWriter("genotypeInfo2.txt"));

    // With 5 tokens per line, CNVCopies rows have length 5 and HowManySnps is 4, which matches the
    // n-1 values per line.
    int HowManySnps=CNVCopies[0].length-1;
    int HowManyIndivs=CNVCopies.length;
    int DummyStartingPos=1000;
    int whataddPos=20;
    int[] DecodingList=new int[HowManySnps];
    for (int i=0;i<HowManySnps;i++)
    {
      // Positions are synthetic and evenly spaced: SNP1 is at 1000 and SNP2 is at 1020.
      int whatPos=DummyStartingPos+i*whataddPos;
      int dSNPNum=i+1;
      out.print("SNP"+dSNPNum+" "+whatPos+" ");
      for (int l=0;l<HowManyIndivs;l++)
      {
        int CopyNum=CNVCopies[l][i];
        int MajorCopies=CNVData[l][i];
        // Prints the minor copies as 0s, then the major copies as 1s: a total of 3 with 2 major
        // copies prints "011". If major exceeds the total, no 0s are printed.
        int MinorCopies=CopyNum-MajorCopies;
        for (int dd=0;dd<MinorCopies;dd++)
        {
          out.print(0);
        }
        for (int dd=0;dd<MajorCopies;dd++)
        {
          out.print(1);
        }
        out.print(" ");
        if (l==1) {
          if (MinorCopies>0) {DecodingList[i]=0;}
          else {DecodingList[i]=1;}
        }

      }
      out.println();

    }
    out.close();
    ArrayList<CNV> cnvs = new ArrayList<CNV>();
    for (int i=0; i<m; i++) {
      CNV g = new CNV(i,CNVData[i],CNVCopies[i]);
      cnvs.add(g);
    }

    System.out.println(""+m+" Individuals with "+n+" snps each.");
    return cnvs;
  }




  /**
   * Each line is one individual: a label column, then per-SNP codes in which 1 and 2 are swapped
   * and every other value is kept.
   */
  public static ArrayList<Genotype> loadRawGenotypesColumns(String filename) throws Exception {

    File file = new File("MyTestingFindingDir");
    try {
      System.out.println("Current directory's canonical path: " + file.getCanonicalPath());
      System.out.println("Current directory's absolute  path: " + file.getAbsolutePath());
    } catch (Exception e) {
      System.out.println("Exceptione is =" + e.getMessage());
    }


    int m = 0;
    BufferedReader in = new BufferedReader(new FileReader(filename));
    {
      String line = in.readLine();
      while(line != null) {
        m++;
        line = in.readLine();
      }
    }
    in.close();
    BufferedReader in1 = new BufferedReader(new FileReader(filename));
    String line = in1.readLine();
    int n = line.split(" |\t").length;
    int[][] CNVData = new int[m][n-1];
    int j=0;
    while(line != null) {
      String[] tokens = line.split(" |\t");
      for (int i=1; i<tokens.length; i++)  {
        CNVData[j][i-1] = Integer.parseInt(tokens[i]);
        // Tokens "x 0 1 2" become the values [0, 2, 1].
        if(CNVData[j][i-1] == 2){CNVData[j][i-1] = 1;}
        else if(CNVData[j][i-1] == 1){CNVData[j][i-1] = 2;}
      }

      j++;
      line = in1.readLine();
    }
    in1.close();

    ArrayList<Genotype> gens = new ArrayList<Genotype>();
    for (int i=0; i<m; i++) {
      Genotype g = new Genotype(""+(i+1),CNVData[i],i);
      gens.add(g);
    }

    return gens;
  }


  /**
   * The file has two header lines. From index 2 on, the first header's tokens come in pairs per
   * individual, and the first token of each pair is the name. Each data line holds two leading
   * tokens, then two allele tokens per individual.
   */
  private static ArrayList<Genotype> doLoad(String filename, boolean haps) throws IOException {
    int m = 0;
    BufferedReader in = new BufferedReader(new FileReader(filename));
    {
      String line = in.readLine();
      while(line != null) {
        m++;
        line = in.readLine();
      }
    }
    // Removes the two header lines from the SNP count.
    -- m;
    -- m;
    in.close();
    BufferedReader in1 = new BufferedReader(new FileReader(filename));
    String header = in1.readLine();
    String[] ids = header.split(" |\t");
    // Two leading tokens plus six more give n=3, with names taken from tokens 2, 4 and 6.
    int n = (ids.length-2)/2;
    ArrayList<String> names = new ArrayList<String>();
    for(int i = 2; i < ids.length; i += 2) {
      names.add(ids[i]);
    }
    int[][] data = new int[n][m];
    // second header line (type line) is skipped
    in1.readLine();
    String line = in1.readLine();
    int j=0;
    int a1, a2;
    while(line != null) {
      // Data lines are split on single spaces only, while the header also accepts tabs.
      String[] tokens = line.split(" ");
      for (int i=0; i<n; i++)  {
        // A '?' in either allele marks missing data: code 3 for genotypes, and 4 for haplotypes,
        // where 3 is the (1,1) pair.
        if (tokens[2*i+2].charAt(0) == '?' || tokens[2*i+3].charAt(0) == '?') {
          // missing value
          data[i][j] = haps ? 4 : Constants.GEN_MISSING;
          continue;
        }
        // Only the first character of each token is read; it must be 0 or 1 to index the tables,
        // and any other digit throws ArrayIndexOutOfBoundsException.
        a1 = (tokens[2*i+2].charAt(0) - '0');
        a2 = (tokens[2*i+3].charAt(0) - '0');
        data[i][j] = haps ? HAPLOTYPES[a1][a2] : GENOTYPES[a1][a2];
      }
      j++;
      line = in1.readLine();
    }
    in1.close();
    ArrayList<Genotype> gens = new ArrayList<Genotype>();
    for (int i=0; i<n; i++) {
      Genotype g = new Genotype(names.get(i),data[i],i);
      gens.add(g);
    }
    System.out.println(""+n+" genotypes with "+m+" snps each.");
    return gens;
  }


  /**
   * Flattens all integer tokens from all lines, in reading order, into one array, so line breaks
   * do not matter.
   */
  public static int[] loadFamSizes(String filename) throws Exception {
    int m = 0;
    BufferedReader in = new BufferedReader(new FileReader(filename));
    {
      String line = in.readLine();
      while(line != null) {
        int n = line.split(" |\t").length;
        m += n;
        line = in.readLine();
      }
    }
    in.close();
    int[] famSizes = new int[m];
    BufferedReader in1 = new BufferedReader(new FileReader(filename));
    String line = in1.readLine();
    int j=0;
    while(line != null) {
      String[] tokens = line.split(" |\t");
      for (int i=0; i<tokens.length; i++)  {
        famSizes[j] = Integer.parseInt(tokens[i]);
        j++;
      }
      line = in1.readLine();
    }
    in1.close();
    return famSizes;
  }
  /**
   * Same as loadFamSizes but parses doubles; the local array named famSizes holds the frequencies.
   */
  public static double[] loadFrequencies(String filename) throws Exception {
    int m = 0;
    BufferedReader in = new BufferedReader(new FileReader(filename));
    {
      String line = in.readLine();
      while(line != null) {
        int n = line.split(" |\t").length;
        m += n;
        line = in.readLine();
      }
    }
    in.close();
    double[] famSizes = new double[m];
    BufferedReader in1 = new BufferedReader(new FileReader(filename));
    String line = in1.readLine();
    int j=0;
    while(line != null) {
      String[] tokens = line.split(" |\t");
      for (int i=0; i<tokens.length; i++)  {
        famSizes[j] = Double.parseDouble(tokens[i]);
        j++;
      }
      line = in1.readLine();
    }
    in1.close();
    return famSizes;
  }

  /**
   * Takes whole families of numOfMemPerFam[i] members (father, mother, then the children) while
   * each still fits, and stops at the first that does not fit. The rest is grouped into trios by
   * integer division. Example: 11 genotypes with sizes {4,3} give n1=2, then (11-7)/3=1 trio, so
   * n=3, and genotype 10 is unused.
   */
  public static ArrayList<Trio> convertToTrios(ArrayList<Genotype> gens, int[] numOfMemPerFam) {
    int count = 0;
    int n1 = 0;
    for (int i=0; i<numOfMemPerFam.length && count+numOfMemPerFam[i]<=gens.size(); i++)  {
    count += numOfMemPerFam[i];
      n1++;
    }
    int n = n1+(int)Math.floor((gens.size() - count)/3);     
    ArrayList<Trio> trios = new ArrayList<Trio>(n); 
    int f[], m[], c[][];
    int idx= 0;
    for(int i = 0; i < n; i++) { 
      f = gens.get(idx).getValues(); 
      m = gens.get(idx+1).getValues(); 
      int k = 1;
      // Children are the family size minus the two parents; leftover groups have one child. A
      // family of size 3 therefore becomes a plain Trio.
      if (i<n1) k = numOfMemPerFam[i]-2;  
      c = new int[k][f.length];
      int cIds[] = new int[k];
      for (int j=0; j<k; j++) {
        c[j] = gens.get(idx+2+j).getValues(); 
        // Records each child's position in gens.
        cIds[j] = idx+2+j;
      }
      if (k == 1)  {
        // The family takes the father's id, and i is its running number.
        trios.add(new Trio(gens.get(idx).getId(), f, m, c[0], i)); 
      }
      else {
        trios.add(new MultiChildrenFam(gens.get(idx).getId(), f, m, c, i, cIds)); 
      }
      idx = idx+2+k;
    }
    return trios;
  } 

  /**
   * Every three consecutive genotypes form father, mother and child; one or two leftover genotypes
   * are dropped.
   */
  public static ArrayList<Trio> convertToTrios(ArrayList<Genotype> gens) {
    int n = gens.size()/3;  
    ArrayList<Trio> trios = new ArrayList<Trio>(n); 
    int f[], m[], c[];
    
    for(int i=0; i<n; i++) {
      Genotype g = gens.get(i*3); 
      f = g.getValues(); 
      m = gens.get(i*3+1).getValues(); 
      c = gens.get(i*3+2).getValues(); 
      trios.add(new Trio(g.getId(), f, m, c, i)); 
    }
    return trios;
  } 
  
  /**
   * Pairs consecutive genotypes as parents with a zero-filled child of the father's length; an odd
   * last genotype is dropped.
   */
  public static ArrayList<Trio> convertToPhasedTrios(ArrayList<Genotype> gens) {
    int n = gens.size()/2;  
    ArrayList<Trio> trios = new ArrayList<Trio>(n); 
    int f[], m[], c[];
    for(int i=0; i<n; i++) {
      Genotype g = gens.get(i*2); 
      f = g.getValues(); 
      m = gens.get(i*2+1).getValues(); 
      c = new int[f.length]; 
      trios.add(new Trio(g.getId(), f, m, c, i)); 
    }
    return trios;
  }


  /**
   * Column lengths come from the first row, so a shorter row throws and an empty outer array
   * throws.
   */
  public static int[] CreatePolyPloidGenotype(int[][] haplotypes)
  {
    int[] Polytype=new int[haplotypes[0].length];
    for (int i=0;i<haplotypes.length;i++)
    {
      for (int j=0;j<haplotypes[0].length;j++)
      {
        Polytype[j]+=haplotypes[i][j];
      }

    }

    return Polytype;
  }


  /**
   * The first line fixes the column count n from space-split tokens and is then skipped. m still
   * counts that line, so data gets one spare all-zero last row, and pairs come from rows 2i and
   * 2i+1 for i below m/2. For example, a header plus 4 lines gives m=5 and 2 individuals built
   * from rows 0-3.
   */
  private static int[][][] doLoadHaplotypes(String filename, boolean haps) throws IOException {
    File file = new File("MyTestingFindingDir");
    try {
      System.out.println("Current directory's canonical path: " + file.getCanonicalPath());
      System.out.println("Current directory's absolute  path: " + file.getAbsolutePath());
    } catch (Exception e) {
      System.out.println("Exceptione is =" + e.getMessage());
    }


    int m = 0;
    BufferedReader in = new BufferedReader(new FileReader(filename));
    String line =in.readLine();
    String  []ids=line.split(" ");
    int n=ids.length;
    while(line != null) {
      m++;
      line = in.readLine();
    }

    in.close();
    BufferedReader in1 = new BufferedReader(new FileReader(filename));
    int[][] data = new int[m][n];
    in1.readLine();
    String line1 = in1.readLine();
    int j=0;
    int a1;
    while(line1 != null) {
      String[] tokens = line1.split(" ");
      for (int i=0; i<n; i++)  {
        // Only the first character is used, so "1" becomes 1; a line with fewer than n tokens
        // throws.
        a1 = (tokens[i].charAt(0) - '0');
        data[j][i]=a1;

      }
      j++;
      line1 = in1.readLine();
    }
    in1.close();
    int HowManyIndiv=m/2;
    int PhasedSolutions[][][]=new int[HowManyIndiv][2][n];
    //now we need to create the solutions
    for (int i=0;i<PhasedSolutions.length;i++)
    {
      // Each row is shared with data; it is not copied.
      PhasedSolutions[i][0]=data[2*i];
      PhasedSolutions[i][1]=data[2*i+1];
    }


    return PhasedSolutions;
  }
}
