/*
 * Base for readers that take molecules one record at a time from plain or gzip-compressed files.
 * getReader and getWriter open streams with a buffer sized from the free heap. readNextMolecule
 * takes one record from a reader and stores its first line as the name, which getName returns
 * until the next read.
 */
package lantario;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class molreader {

	private int mem=4000;// BUFFER SIZE for reading and writing
	public molreader(){
		// Both constructors overwrite the 4000 default with one tenth of the free heap.
		this.mem=(int)Math.min(Runtime.getRuntime().freeMemory(),Integer.MAX_VALUE);
		mem=mem/10;
	}
	protected String format="sdf";
	public molreader(String format){
		this.mem=(int)Math.min(Runtime.getRuntime().freeMemory(),Integer.MAX_VALUE);
		mem=mem/10;
		this.format=format;
	}
	public void setFormat(String format){
		this.format=format;
	}
	public BufferedReader  getReader(String input)throws IOException{
		 BufferedReader  br=null;
		 if( input.endsWith(".gz") ){
			GZIPInputStream gzin = new GZIPInputStream(new FileInputStream(input));
			br = new BufferedReader(new InputStreamReader(gzin),mem);
		} else  br = new BufferedReader(new FileReader(input),mem);
		return br;
	}

	protected BufferedWriter getWriter(String output)throws IOException {
		BufferedWriter bw=null;
		if( output.endsWith(".gz") ){
			GZIPOutputStream gzout = new GZIPOutputStream(new FileOutputStream(output));
			bw=new BufferedWriter(new OutputStreamWriter(gzout),mem);
		} else bw=new BufferedWriter(new FileWriter(output),mem);
		return bw;
	}

	/**
	 * Returns an empty string once the reader is exhausted; a last record without $$$$ is returned
	 * as far as it was read.
	 */
	protected String readNextMolecule(BufferedReader br)throws IOException{
		String molecule="",srcline="";
		int line=0;
		while( (srcline=br.readLine())!=null ){
			line++;
			// The name changes only when a record has at least one line, so at end of input it
			// keeps the previous record's name.
			if( line==1 )name=srcline;
			molecule+=srcline+"\n";
			// In "sdf" the $$$$ line stays in the result, "smi" stops after one line, and any
			// other format reads to the end of input.
			if( (format.equals("sdf") && srcline.startsWith("$$$$")) ||
					(format.equals("smi")) )break;
		}
		return molecule;
	}
	private String name="";
	protected String getName(){
		return name;
	}
}
