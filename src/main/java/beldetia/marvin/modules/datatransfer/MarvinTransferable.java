package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.formats.pdb.PDBReader;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Base class of transferables through which other modules or applets
 * can transfer molecule data to Marvin modules.
 */
public abstract class MarvinTransferable implements MTransferable {

    /**
     * The flavor of this transferable. 
     */
    protected DataFlavor flavor = null;

    /**
     * File format that describes this type.
     */
    protected String format = null;

    /**
     * It is initalized for undefined operation. 
     */                  
    protected int clipboardOperation = CLIPBOARD_OPERATION_UNDEFINED;

    /**
     * The molecule to be put on the clipboard.
     */
    protected Molecule molecule = null;
    
    /**
     * Properties to an exporter procedure.
     * 
     * @see beldetia.formats.MolExporter#exportToFormat
     */
    protected Properties properties = null;
    
    /**
     * It indicates the source of data transfer.
     */
    protected Transferable transfer = null;
    
    /**
     * Additional flavor for input values.
     */
    protected DataFlavor extraFlavor = null;
    
    /**
     * Returns an object which represents the data to be transferred.
     * Obtains data in the requested flavor. 
     * 
     * @param flv the requested flavor for the data
     * @return the data in the requested flavor as the specified object
     * @exception UnsupportedFlavorException if the requested data flavor is not supported
     **/
    public Object getTransferData(DataFlavor flv)
                            throws UnsupportedFlavorException {
        // Accepts only the one flavor set in the subclass; a null flavor field makes every check
        // throw.
        if (!isDataFlavorSupported(flv)) {
            throw new UnsupportedFlavorException(flv);
        }

        // The mode comes from whichever of setMolecule or setTransfer was called last; with
        // neither called, the request fails.
        if (clipboardOperation == CLIPBOARD_OPERATION_PUT) {
            return getDataToClipboard(flv);
        } else if (clipboardOperation == CLIPBOARD_OPERATION_GET) {
            return getDataFromClipboard(flv);
        }

        throw new IllegalStateException("MarvinDataTransfer " +
                                "initialization failure");
    }

    /**
     * Returns whether or not the specified data flavor is supported.
     *
     * @param flv the requested flavor for the data
     * @return boolean indicating wader(this data transfer object) defines the flavor
     **/
    public boolean isDataFlavorSupported(DataFlavor flv) {
        return flavor.equals(flv);
    }

    /**
     * Get data from a molecule to the clipboard.
     * 
     * @param flv the given data flavor.
     */
    protected abstract Object getDataToClipboard(DataFlavor flv);
    
    /**
     * Get data from the clipboard.
     * 
     * @param flv the given data flavor.
     */
    protected abstract Object getDataFromClipboard(DataFlavor flv);

    /**
     * Returns an array of DataFlavor objects indicating the flavors the data
     * can be provided in. Here, only the registered flavors are returned.
     *
     * @return an array of data flavors in which this data transfer object can provide the data
     **/
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] ret = new DataFlavor[1];
        ret[0] = flavor;
        return ret;
    }

    /**
     * Registers native formats for the specified flavor, and registers the
     * flavor as a native for its native formats. Currently, it do nothing.
     */
    public void registerNativeNames() {
    }

    /**
     * Sets the molecule for internal Clipboard operations.
     * 
     * @param mol the molecule whose data will be together with this object
     */
    public void setMolecule(Molecule mol) {
        this.clipboardOperation = CLIPBOARD_OPERATION_PUT;
        this.molecule = mol;
    }
    
    /**
     * Sets properties for the type.
     * 
     * @see beldetia.formats.MolExporter#exportToFormat
     */
    public void setProperties(Properties props) {
        properties = props;
    }
    
    /**
     * Flavor can request molecular information.
     * 
     * @return true if transfer data is available 
     */
    public boolean isInputAvailable() {
        return true;
    }
    
    /**
     * For internal operations, other java component can request 
     * data of this object, for example read methods. 
     * 
     * @param transfer transfer object
     */
    public void setTransfer(Transferable transfer) {
        this.clipboardOperation = CLIPBOARD_OPERATION_GET;
        this.transfer = transfer;
    }

    /**
     * Creates Molecule objects.     
     *   
     * @param is InputStream containing the molecule data in the correct format
     * @return Molecule object or null if failed
     */
    protected Object createMoleculeFromInputStream(InputStream is) {
        try {            
            String informat = null;
            // "source" and "file" leave the format null so it gets detected from the content;
            // otherwise the text before the first colon is used, for example "smiles:u" gives
            // "smiles".
            if (!"source".equals(format) && !"file".equals(format)) {
                informat = format.substring(0, format.indexOf(":") == -1 ? format.length() : format.indexOf(":"));
            }            
            MolInputStream mis;
            MFileFormat isformat;
                      
            try {                
                mis = new MolInputStream(is, informat);                           
                isformat = MFileFormatUtil.getFormat(mis.getFormat());
                if (isformat == null && informat != null) {
                    isformat = MFileFormatUtil.getFormat(informat);
                }
                // re-read the beginning of non-file input for formats with this flag set
                if (isformat != null && isformat.isFlagSet(65536L) && !(is instanceof FileInputStream)) {
                    mis = new MolInputStream(readMultipleLines(is), isformat.getName());
                }                                    
            } catch (MolFormatException e) {
                // A detection failure retries on the reassembled text with auto-detection.
                mis = new MolInputStream(readMultipleLines(is), null);
                isformat = MFileFormatUtil.getFormat(mis.getFormat());
            }
            
            // PDB input goes to a dedicated reader; every other format uses the generic importer.
            if (!MFileFormat.PDB.equals(isformat)) {                
                MRecordImporter mii = MolLoader.createImporter(mis, null);
                return mii.readMol(null);            
            }
            final PDBReader pr = new PDBReader();            
            pr.setInput(mis);
            pr.setFixBondTypes(true);
            pr.setHydrogenize(39);
            return pr.read();        
        } catch (Exception ex) {}

        return null;        
    }

    /**
     * Rewinds the stream when it can, then joins at most the first 20 lines into one line,
     * dropping line breaks.
     */
    private InputStream readMultipleLines(InputStream is) throws IOException {
        if (is.markSupported()) {
            // Resets to a mark set elsewhere; the shown code sets none here.
            is.reset();
        } else if (is instanceof FileInputStream){
            ((FileInputStream) is).getChannel().position(0);
        }
        StringBuilder entireText = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        int lines = 0;
        String line;
        while ((line = r.readLine()) != null) {
            if (line.startsWith("AuxInfo")) {
                // keep AuxInfo on a line of its own
                entireText.append("\n");
            }
            // Lines after the 20th are dropped.
            if (++lines > 20) {
                break;
            }
            if (lines == 1) {
                while (line.startsWith("\t")) line = line.substring(1);
            }
            entireText.append(line);
        }
        return new ByteArrayInputStream(entireText.toString().getBytes());
    }
    
    /**
     * Gets the inputstream of this marvintransferable in its flavor.
     * 
     * @return the inputstream in this flavor or null if this flavor inputstream is not available
     */
    protected InputStream getInputStreamFromClipboard() {
        Object data = null;
        InputStream is = null;        
        try {            
            // The extra flavor is preferred when the source supports it.
            if (extraFlavor != null && transfer.isDataFlavorSupported(extraFlavor)) {
                data = transfer.getTransferData(extraFlavor);
            } else {
                data = transfer.getTransferData(flavor);
            }
        } catch (UnsupportedFlavorException e) {        
        } catch (IOException e) {}

        if (data instanceof InputStream) is = (InputStream) data;
        if (data instanceof String) is = new ByteArrayInputStream(((String) data).getBytes());
        if (data instanceof byte[]) is = new ByteArrayInputStream((byte[]) data);
        // Anything that is not a stream, string, byte array or StringReader gives null.
        if (data instanceof StringReader) {
            // the reader holds a URL; the data is read from that URL
            Reader r = (StringReader) data;            
            try {
                final StringBuffer sb = new StringBuffer();
                int c;
                while ((c = r.read()) != -1) {
                    sb.append((char) c);
                }            

                URL url = new URL(sb.toString());
                URLConnection conn = url.openConnection();                
                is = conn.getInputStream();
            } catch (IOException ex) {}
        }
        return is;
    }

}
