package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.ole.OLEDocument;
import beldetia.marvin.modules.win.ole.OLELibInfo;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * OLE data transfer for molecules.
 */
public class MarvinOLETransfer {

    private Molecule molecule = null;
    private Properties properties = null;

    /**
     * Shared by all instances; once cleared it stays off for the rest of the process.
     */
    private static boolean permanentOLESupported = true;
    /**
     * Static so one reference serves every transfer; cleared whenever permanent OLE gets disabled.
     */
    private static OLELibInfo OLEReferenceHolder = null;

    /** True if new EMF Stream can be used. */
    private boolean newEMFStreamSupported = true;

    /** Logger for logging. */
    private static Logger log = ClipboardHandler.getLog();


    /**
     * Default constructor
     *
     *@exception IOException It is thrown if Jacob is not supported on this platform.
     */
    public MarvinOLETransfer() throws IOException {
        log.entering("MarvinOLETransfer", "MarvinOLETransfer()");
        init();
        log.exiting("MarvinOLETransfer", "MarvinOLETransfer()");
    }

    /**
     * Constructs a transferable object with a molecule.
     *
     * @param mol the molecule to be copied into clipboard
     * @param props properties to EMF export
     * @exception IOException It is thrown if Jacob is not supported on this platform.
     */
    MarvinOLETransfer(Molecule mol, Properties props) throws IOException {
        log.entering("MarvinOLETransfer", "MarvinOLETransfer(mol,props)");
        init();
        this.molecule = mol;
        this.properties = props;
        log.exiting("MarvinOLETransfer", "MarvinOLETransfer");
    }

    /**
     * Turn off handling permanent reference on COM server.
     */
    public static void disablePermanentOLE() {
        log.entering("MarvinOLETransfer", "disablePermanentOLE");
        permanentOLESupported = false;
        removeOLEReference();
        log.exiting("MarvinOLETransfer", "diablePermanentOLE");
    }

    /**
     * Remove held reference on permanent COM holder.
     */
    public static void removeOLEReference() {
        log.entering("MarvinOLETransfer", "removeOLEReference");
        if (OLEReferenceHolder != null) {
            log.fine("OLEReferenceHolder is not null release resources.");
            OLEReferenceHolder.release();
            OLEReferenceHolder = null;
        }
    }

    /**
     * Checks that Jacob and the OLE server document are usable,
     * sets up the permanent OLE reference and the EMF stream usage.
     * @throws IOException if Jacob is not supported on this platform
     */
    private void init() throws IOException {
        log.entering("MarvinOLETransfer", "init");

        // Checked before the OLE document, so an unsupported platform gives IOException rather
        // than MissingResourceException.
        if (!Jacob.getInstance().isSupported()) {
            throw new IOException("Jacob is not suported on this platform.");
        }
        if (!Jacob.getInstance().getOLEDocument().isUsable()) {
            throw new MissingResourceException(
                    "Cannot create CmarvinOLEServerDoc: marvinOLEServer.exe may be not registered",
                    "MarvinOLEServer", "");
        }
        ensureState();
        try {
            // Failing to read the version only gets logged; the new EMF stream then stays enabled.
            setNewEMFStreamUsage();
        } catch (Throwable t) {
            log.throwing("MarvinOLETransfer", "init", t);
        }
    }

    /**
     * Disables the new EMF stream if the OLE server's major version is
     * at most 2 and its minor version is at least 3.
     */
    private void setNewEMFStreamUsage() {
        log.entering("MarvinOLETransfer", "setNewEMFStreamUsage");
        log.fine("Getting OLE version.");
        // Used when neither source is available; "0.0" gives 0 <= 2 but 0 < 3, so the new stream
        // stays on.
        String ver = "0.0";
        if (permanentOLESupported) {
            // Relies on the holder existing while permanent OLE is on, which the preceding state
            // check keeps true.
            ver = OLEReferenceHolder.getVersion();
        } else if (Jacob.getInstance().isSupported()) {
            OLELibInfo info = Jacob.getInstance().getOLELibInfo();
            ver = info.getVersion();
            info.release();
        }

        String[] v = ver.split("\\.");
        // Example: "2.5" disables the new stream, "3.1" and "2.2" keep it. A version without a dot
        // throws here and is caught by the caller.
        if (Integer.valueOf(v[0]) <= 2 && Integer.valueOf(v[1]) >= 3) {
            log.fine("New EMF stream not supported.");
            newEMFStreamSupported = false;
        }
        log.exiting("MarvinOLETransfer", "setNewEMFStreamUsage");
    }

    /**
     * Sets data to clipboard from the molecule.
     *
     * @return true
     */
    boolean getDataToClipboard() {
        try {
            ensureState();

            // Built before the loop so an export failure happens before the server document is
            // touched.
            byte[] EMFData = createEMFData();
            OLEDocument serverDoc = null;
            boolean state = false;

            // Runs at most once: it exits through break when the document is not usable, otherwise
            // after one clipboard write.
            while (!state) {
                if (!Jacob.getInstance().getOLEDocument().isUsable()) break;
                serverDoc = Jacob.getInstance().getOLEDocument();
                serverDoc.setMOLData(MolExporter.exportToFormat(molecule, "mol"));
                // Exports the whole document when there is one, so MRV keeps more than the bare
                // molecule.
                if (molecule.getDocument() != null) {
                    serverDoc.setMrvData(MolExporter.
                                         exportToFormat(molecule.getDocument(), "mrv"));
                } else {
                    serverDoc.setMrvData(MolExporter.
                                         exportToFormat(molecule, "MRV"));
                }
                if (newEMFStreamSupported)
                    serverDoc.setEMFPictureStream(EMFData);
                else {
                    String stringEMFData = convertEMFByteArrToString(EMFData);
                    serverDoc.setEMFDatas(stringEMFData);
                }
                serverDoc.oleToClipboard();
                state = true;
            }
            // Returns true even when the loop broke out without writing anything.
            return true;
        } catch (MolExportException e) {
            throw new IllegalArgumentException("The given Molecule cannot exported");
        } catch (IOException e) {
            throw new IllegalStateException("IO operation failed");
        }
    }

    /**
     * Extracts molecula data from clipboard, if it can contain.
     *
     * @return Molecule or null, if clipboard cannot contain molecula
     *         data.
     */
    public Object getDataFromClipboard() {
        ensureState();

        String mrvData = null;
        OLEDocument serverDoc = Jacob.getInstance().getOLEDocument();
        // Null means the clipboard holds no OLE molecule data.
        mrvData = serverDoc.oleFromClipboard();
        if (mrvData != null) {
            try {
                // Decoded with the platform default charset; any parse or read error makes the
                // method return null.
                ByteArrayInputStream is = new ByteArrayInputStream(mrvData.getBytes());
                MolInputStream mis = new MolInputStream(is, null);
                MRecordImporter mii = MolLoader.createImporter(mis, null);
                return mii.readMol(null);
            } catch (MolFormatException e) {
            } catch (IOException e) {
            } catch (MRecordParseException e2) {
            }
        }
        return null;
    }

    /**
     * Creates EMF data stream of ytransfered molecule.
     *
     * @return byte array
     */
    private byte[] createEMFData() throws MolExportException,IOException ,NullPointerException {
        // Writes into the caller's properties object, which must be non-null.
        properties.setProperty("transbg","true");
        String params = ImageExportUtil.createImageExporterParameter(properties,"emf:ole,",molecule.getDocument());
        byte[] emfData = null;
        // The native EMF path runs only on Windows; elsewhere, or if it returns null, the generic
        // exporter produces the image.
        if(Environment.MSWINDOWS) {
            String mrvSource = MolExporter.exportToFormat(molecule,"mrv");
            emfData = ImageExportUtil.createEMF(mrvSource,params);
        }
        if(emfData == null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            MolExporter exporter = new MolExporter(outputStream,params);
            exporter.write(molecule);
            exporter.close();
            emfData = outputStream.toByteArray();
        }

        if (emfData == null) throw new NullPointerException("emf array is empty");
        return emfData;
    }

    /**
     * Creates a "pseudo-unicode" string from the byte array: each byte
     * becomes a value byte followed by a marker byte that is 1 if the
     * original byte was negative and 0 otherwise.
     * 
     * @param array the EMF data
     */
    private String convertEMFByteArrToString(byte[] array) {
        byte[] data = new byte[array.length * 2];
        for (int i = 0; i < array.length; i++) {
            if (array[i] < 0) {
                // Example: byte -56 becomes 72 followed by marker 1, while 72 becomes 72 followed
                // by marker 0.
                data[2 * i] = (byte)(array[i] + 128);
                data[2 * i + 1] = 1;
            } else {
                data[2 * i] = array[i];
                data[2 * i + 1] = 0;
            }
        }
        // Decoded with the platform default charset, so the result depends on that charset.
        return new String(data);
    }


    /**
     * Ensures that the permanent OLE reference is valid, disabling
     * permanent OLE if it cannot be established.
     */
    private void ensureState() {
        log.entering("MarvinOLETransfer", "ensureState");

        if (!permanentOLESupported) {
            log.fine("Permanent OLE not supported not storing a reference on it.");
            log.exiting("MarvinOLETransfer", "ensureState");
            return;
        }

        String version = null;
        // A freshly created holder is probed once, and rebuilt if the probe throws.
        if (OLEReferenceHolder == null) {
            log.fine("OLE reference holder is null.");
            createLibInfo();
            try {
                version = OLEReferenceHolder.getVersion();
                log.fine("Reference is stored.");
            } catch (Exception e) {
                log.throwing("MarvinOLETransfer", "ensureState", e);
                createLibInfo();
            }

        } else {
            log.fine("OLEReference is not null.");
            try {
                version = OLEReferenceHolder.getVersion();
                log.fine("Reference stores valid value.");
            } catch (Exception e) {
                log.throwing("MarvinOLETransfer", "ensureState", e);
                log.fine("Reference is invalid, recreating OLEServer.");
                createLibInfo();
            }
        }

        // Probed again after any rebuild; a second failure turns permanent OLE off.
        if (OLEReferenceHolder != null) {
            try {
                version = OLEReferenceHolder.getVersion();
            } catch (Exception e) {
                permanentOLESupported = false;
                OLEReferenceHolder = null;
            }
        }

        // Version stays null when createLibInfo disabled the holder.
        if (version == null) {
            log.fine("Permanent OLE cannot be started. Disabling for next time.");
            permanentOLESupported = false;
            OLEReferenceHolder = null;
        }
        log.exiting("MarvinOLETransfer", "ensureState");
    }

    /**
     * Creates gloabal OLE library reference holder.
     */
    private void createLibInfo() {
        log.entering("MarvinOLETransfer","createLibInfo");
        if (permanentOLESupported) {
            log.fine("Permanent OLE supported creating and store reference.");
            OLEReferenceHolder = Jacob.getInstance().getOLELibInfo();
            // An unusable holder disables permanent OLE instead of being stored.
            if (!OLEReferenceHolder.isUsable()) {
                log.fine("Permanent OLE LibInfo object cannot be created. Disabling for next time.");
                permanentOLESupported = false;
                OLEReferenceHolder = null;
            }
        }
        log.exiting("MarvinOLETransfer","createLibInfo");
    }

}
