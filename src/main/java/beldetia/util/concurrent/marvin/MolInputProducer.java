package beldetia.util.concurrent.marvin;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.InputProducer;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Producer implementation that reads molecules from the
 * <code>System.in</code> or from the specified
 * <code>MolImporter</code> object(s).
 *
 */
public class MolInputProducer implements InputProducer {
    //input    
    private MolImporter importers[] = null;
    //index of the current importer in the importers array
    private int index = 0;
    //next molecule
    private Molecule next = null;

    public MolInputProducer() throws ExecutionException {
    	try {
            importers = new MolImporter[] {new MolImporter(System.in)};
    	} catch (IOException e) {
    	    throw new ExecutionException(e);
    	}
    }
    
    public MolInputProducer(MolImporter importer) {
        this(new MolImporter[] {importer});
    }

    public MolInputProducer(MolImporter[] importers) {
        this.importers = importers;
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        // Reads ahead and keeps the molecule in next, so repeated hasNext calls do not consume
        // input.
        setNext();
        return next != null;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        try {
            setNext();
            return next;
        } finally {
            // Clearing in finally means each molecule is returned once, even when getNext is
            // called without hasNext.
            next = null;
        }
    }

    private void setNext() throws ExecutionException {
        try {
            // Importers are drained in array order; a null read advances to the next importer, and
            // the loop stops when all are exhausted.
            while (next == null && index < importers.length) {
                next = read(importers[index]);
            if (next == null) {
                index++;
                }
            }
        } catch (IOException e) {
            throw new ExecutionException(e);
        }
    }
    
    /**
     * Reads the next molecule from the specified importer.
     * 
     * @param importer the importer to read from
     * @return the next molecule, or null if the importer has no more molecules
     * @throws IOException if reading fails
     */
    protected Molecule read(MolImporter importer) throws IOException {
        return importer.read();
    }

    public void close() throws ExecutionException {
        try {
            for (int i = 0; i < importers.length; i++){
                // An IOException from one importer stops the loop, so later importers are not
                // closed.
                importers[i].close();
            }
        } catch (IOException e) {
            throw new ExecutionException(e);
        }
    }

}
