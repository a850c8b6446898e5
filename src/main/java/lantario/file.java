/*
 * Opens molecule importers, line readers and line writers on file paths. A path ending in .gz gets
 * a gzip stream, and any other path gets plain file access. The readers and writers share one
 * buffer size, which is fixed for each instance when it is constructed.
 */
package lantario;

import beldetia.formats.MolImporter;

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

public class file {
	/**
	 * Taken once per instance from the free heap at construction; heaps above the int range are
	 * capped at Integer.MAX_VALUE.
	 */
	private int mem=(int)Math.min(Runtime.getRuntime().freeMemory(), Integer.MAX_VALUE);
	protected file(){
	   // The buffer is one twentieth of the free heap seen at field initialization; for example,
	   // 200,000,000 free bytes give a 10,000,000-char buffer.
	   mem=mem/20;
	}
	protected MolImporter openmolreader(String input)throws IOException{
	    MolImporter  mi = new MolImporter();
	    // The .gz check is case-sensitive, so a name ending in .GZ is opened as a plain file.
	    if( input.endsWith(".gz") ){
	            mi = new MolImporter(new GZIPInputStream(new FileInputStream(input)));
	    }else{
	    	mi = new MolImporter(input);
	    }
	  return mi;
	}
	protected BufferedReader  openreader(String input)throws IOException{
		 BufferedReader  br=null;
		 if( input.endsWith(".gz") ){
			GZIPInputStream gzin = new GZIPInputStream(new FileInputStream(input));
			// Both branches decode with the platform default charset, because no charset is given.
			br = new BufferedReader(new InputStreamReader(gzin),mem);
		} else  br = new BufferedReader(new FileReader(input),mem);
		return br;
	}
	protected BufferedWriter openwriter(String output)throws IOException {
		BufferedWriter bw=null;
		if( output.endsWith(".gz") ){
			GZIPOutputStream gzout = new GZIPOutputStream(new FileOutputStream(output));
			// The writer encodes with the platform default charset, and the gzip trailer is
			// written only when the returned writer is closed.
			bw=new BufferedWriter(new OutputStreamWriter(gzout),mem);
		} else bw=new BufferedWriter(new FileWriter(output),mem);
		return bw;
	}
}
