package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Document Source reading documents from a list or an array of MDocument or Molecule objects.
 *
 */
public class ArrayMDocSource extends MDocSource {
    private int index;
    private MDocument [] documents;

    /**
     * The element type is decided by the first element only; if it is neither an MDocument nor a
     * Molecule, every slot stays null and nextDoc() returns null at once. A later element of
     * another type throws ClassCastException.
     */
    public ArrayMDocSource(List<?> list) {
        int n = list.size();
        documents = new MDocument [n];
        if (n > 0) {
            Object first = list.get(0);
            if (first instanceof MDocument) {
                for (int i = 0; i < n; i++) {
                    documents[i] = (MDocument) list.get(i);
                }
            } else if (first instanceof Molecule) {
               for (int i = 0; i < n; i++) {
                    Molecule mol = (Molecule) list.get(i);
                    // A molecule that already belongs to a document is returned through that
                    // document, so the document may carry more than this molecule.
                    MDocument doc = mol.getDocument();
                    if (doc == null) {
                        doc = new MDocument(mol);
                    }
                    documents[i] = doc;
                }
            }
        }
        index = 0;
    }

    /**
     * Creates a new <code>ArrayMDocSource</code> object.
     *
     * @param docs an array of MDocuments
     */
    public ArrayMDocSource(MDocument [] docs) {
        // The array is copied, so later changes to the caller's array do not affect this source;
        // the documents themselves are shared.
        documents = new MDocument [docs.length];
        System.arraycopy(docs, 0, documents, 0, docs.length);
        index = 0;
    }

    /**
     * Creates a new <code>ArrayMDocSource</code> object.
     *
     * @param mols an array of molecules
     */
    public ArrayMDocSource(Molecule [] mols) {
        documents = new MDocument [mols.length];
        for (int i = 0; i < documents.length; i++) {
            MDocument doc = mols[i].getDocument();
            if (doc == null) {
                doc = new MDocument(mols[i]);
            }
            documents[i] = doc;
        }
    }

    public MDocument nextDoc() {
        // Returns null when exhausted and also after a seek to an index at or past the end.
        return index < documents.length ? documents[index++] : null;
    }
    
	/**
     * Skips the next document.
     * @return true if there are more documents after the skipped one
     */
	public boolean skipRecord() {
		if (index < documents.length)
			index++;
		// Once at the end, the index is not moved further, so repeated calls keep returning false.
		return index < documents.length;	
	}
	
	/**
     * returns true
     */
	public boolean isRewindable() {
		return true;
	}

	/**
     * Resets the next record index to <CODE>recordIndex</CODE>.
     * If <CODE>recordIndex</CODE> is not less than the number of documents,
     * the subsequent call to <CODE>nextDoc()</CODE> returns null.
     * 
     * @param recordIndex the index of the next record to read
     * @param pmon progress monitor 
     */
    public void seekRecord(int recordIndex, MProgressMonitor pmon) {
	    // The index is not checked; a negative value makes the next nextDoc() throw
	    // ArrayIndexOutOfBoundsException.
	    index = recordIndex;
    }

    /**
     * Resets the next record index to <CODE>recordIndex</CODE>.
     * If <CODE>recordIndex</CODE> is not less than the number of documents,
     * the subsequent call to <CODE>nextDoc()</CODE> returns null.
     * 
     * @param recordIndex the index of the next record to read
     **/
    protected void seekVisitedRecord(int recordIndex) {
        index = recordIndex;
    }
    

    public boolean isEndReached() {
        return true;
    }

    /**
     * The count is the next read position, so after a backward seek it drops accordingly.
     */
    public int getRecordCount() {
        return index;
    }

    public int getRecordCountMax() {
        return documents.length;
    }

    public int estimateNumRecords() {
        return documents.length;
    }
}
