package edu.columbia.ee.gisl.dsmc.split;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * @ClassName <InputSplitter>
 * <p/>
 * this class splits a long input file into several small input files,<br/>
 * and merge several input files into one input file<br/>
 */
public class InputSplitter {

    public static final String TEMP_DIR = "tdstmp";

    /**
     * ************************************************************
     * this method splits a long input file into several small input files,<br/>
     *
     * @param inputfile the input file we want to split
     * @param size      size of each small file <br/>
     *                  <p/>
     * @return a string array of small input files<br/>
     * @throws Exception all kinds of exception
     */
    public static String[] split(String inputfile, int size) throws Exception {
        //count the lines of the long input file
        BufferedReader in = new BufferedReader(new FileReader(inputfile));

        // The first two lines are headers: they are skipped for counting and copied into every
        // piece.
        in.readLine(); //! part
        in.readLine(); //0 part

        int n = 0;  //number of quads in this long input file;
        String line = in.readLine();
        while (line != null) {
            n++;
            line = in.readLine();
        }
        System.out.println("N: " + n);

        in.close();

        // Example: n=250 and size=100 give k=3. The first piece gets 100 lines and the last two
        // get (250-100)/2 = 75 each.
        int k = (int) Math.ceil((double) n / size);
        // With one piece or none, the original path is returned and no directory is touched.
        if (k <= 1) //if file too short, just return itself
            return new String[]{inputfile};

        //make the split file
        File dir = new File(TEMP_DIR); //create a directory
        // The return value is ignored, so an existing directory is reused and its pieces are
        // overwritten.
        dir.mkdir();

        //write data
        int i = 0;
        in = new BufferedReader(new FileReader(inputfile));

        // These reads advance past the headers so that the body lines follow.
        String h1 = in.readLine();
        String h2 = in.readLine();

        String[] files = new String[k];
        for (int j = 0; j < k; j++) {
            String filename = new File(dir, "input" + j + ".txt").getPath();

            PrintWriter out = new PrintWriter(new FileWriter(filename));
            out.println(h1);
            out.println(h2);

            files[j] = filename;

            //the last two files share the remaining lines, the last one taking an odd line
            int m = j < k - 2 ? size : (n - (k - 2) * size + j - (k - 2)) / 2;
            System.out.println("M: " + m);

            for (int q = 0; q < m; q++) {
                out.println(in.readLine());
            }

            out.close();
        }
        in.close();

        return files;
    }//end of <split>


    //merge input files line by line, joining the lines with a space
    public static void merge(String[] files, String out) throws Exception {
        // The readers are paired with files by index, so output columns follow the array order.
        int n = files.length;
        BufferedReader[] in = new BufferedReader[n];

        for (int i = 0; i < n; i++) {
            in[i] = new BufferedReader(new FileReader(files[i]));
        }

        PrintWriter o = new PrintWriter(out);

        // The first file drives the line count. Lines read from the other files are appended as
        // they come, even when they are null.
        String line = in[0].readLine();
        while (line != null) {
            StringBuilder sb = new StringBuilder(line);
            //for each file
            for (int i = 1; i < n; i++) {
                // Pieces are joined with a single space into one output line.
                sb.append(" " + in[i].readLine());
            }

            //write the line
            o.println(sb);

            line = in[0].readLine();
        }//end of each line reading

        o.close();

        //close files
        for (int i = 0; i < n; i++) {
            in[i].close();
        }
    }


    public static void main(String[] args) throws Exception {
        // Splits testLong.txt in the working directory into pieces of 100 body lines.
        split("testLong.txt", 100);
    }
}
