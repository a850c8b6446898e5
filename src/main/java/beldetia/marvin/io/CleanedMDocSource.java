package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;

import java.io.EOFException;
import java.io.IOException;

/**
 * A {@link MDocSource} that cleans the molecules read from
 * wrapped document source and returns them.
 */

public class CleanedMDocSource extends MDocSource {
	private MDocSource docSource;
	private int cleanDim;
	private String cleanOpts;
		
	/**
	 *  Creates Molecule Source which returns cleaned molecules read from source.
	 *  @param source source for molecules
	 *  @param dim dimension to convert molecule
	 *  @param opts cleaning options
	 */

    public CleanedMDocSource(MDocSource source, int dim, String opts) {
    	// The wrapped source is owned from here on: close() closes it, and all positioning and
    	// counting go to it.
    	docSource = source;
    	cleanDim = dim;
    	cleanOpts = opts;
    }
    
    /**
     * Gets the next document from the wrapped source and cleans
     * its main molecule graph.
     * 
     * @return next document.
     */

	public MDocument nextDoc() throws IOException {
		MDocument doc;
    	
		// Cleaning happens in place on the document the wrapped source returned, so that source
		// sees the change in the shared molecule. Only the main molecule graph is cleaned.
		if ((doc = docSource.nextDoc()) != null) {
			MoleculeGraph mol = doc.getMainMoleculeGraph();
			
		    // This throws NullPointerException for a document that has no main molecule graph.
		    mol.clean(cleanDim, cleanOpts);
		}
		return doc;		
	}

	/**
	 * Closes the source reader.
	 */
	public void close() throws IOException {
		docSource.close();
	}	

	/**
	 * A convenience method, calls {@link MDocSource#getDocLabel(int, MDocument)} 
	 * of {@link #docSource wrapped source}.
	 * 
	 * @param index an index of document
	 * @param doc source document
	 * 
	 * @return the label returned by the wrapped source
	 */
	public String getDocLabel(int index, MDocument doc) {
		return docSource.getDocLabel(index, doc);
	}
        
	/**
	 * A convenience method, calls {@link MDocSource#skipRecord()} 
	 * of {@link #docSource wrapped source}.
	 */
	public boolean skipRecord() throws IOException {
		// A skipped record is never cleaned.
		return docSource.skipRecord();
	}
	
	/**
	 * Returns whether the document source is rewindable.
	 * @return true if the document source is rewindable.
	 */
	public boolean isRewindable() {
		return docSource.isRewindable();
	}

	/**
	 * Resets the next record index to <code>recordIndex</code>
	 * by calling {@link MDocSource#seekRecord(int, MProgressMonitor)}
	 * of {@link #docSource wrapped source}.
	 * 
	 * @param recordIndex the index of the next record to read
	 * @param pmon progress monitor 
	 * @throws EOFException if thrown by the wrapped source
	 * @exception IOException if an I/O error occurs
	 */
	public void seekRecord(int recordIndex, MProgressMonitor pmon) throws EOFException, IOException {
		// After a seek, the next document is cleaned again when read, even if it was cleaned
		// before.
		docSource.seekRecord(recordIndex, pmon);
	}	 

    /**
	 * Resets the next record index to <code>recordIndex</code>
	 * by calling <code>seekVisitedRecord(int)</code>
	 * of {@link #docSource wrapped source}.
	 * 
	 * @param recordIndex the index of the next record to read
     * @exception java.io.IOException if an I/O error occurs
	 **/
    protected void seekVisitedRecord(int recordIndex) throws IOException {
        // This works only because both classes are in the same package, where the protected method
        // can be called on the wrapped source.
        docSource.seekVisitedRecord(recordIndex);
    }

	/**
	 * A convenience method, calls {@link MDocSource#isEndReached()} 
	 * of {@link #docSource wrapped source}.
	 * 
	 * @return <code>true</code>, if {@link #docSource wrapped} {@link MDocSource} 
	 *         has reached end of input and false otherwise.
	 */
    public boolean isEndReached() {
		return docSource.isEndReached();
	}

	/**
	 * A convenience method, calls {@link MDocSource#getRecordCount()} 
	 * of {@link #docSource wrapped source}.
	 * 
	 * @return the number of the records read from the input so far.
	 */
    public int getRecordCount() {
		return docSource.getRecordCount();
	}

	/**
	 * A convenience method, calls {@link MDocSource#getRecordCountMax()} 
	 * of {@link #docSource wrapped source}.
	 * 
	 * @return an upper bound of the total number of records in the input
	 */
    public int getRecordCountMax() {
		return docSource.getRecordCountMax();
	}

	/**
	 * A convenience method, calls {@link MDocSource#estimateNumRecords()} 
	 * of {@link #docSource wrapped source}.
	 * 
	 * @return the estimated(or actual) number of document records in the input
	 */
    public int estimateNumRecords() {
		return docSource.estimateNumRecords();
	}
	
}
