/*
 * Bundles a main MDocument with optional per-molecule state: field documents and their keys,
 * painters, centers, atom selections, atom and bond set sequences, labels, text strings with
 * enable flags, an access-queue index and a one-way fixed flag. Each setter stores the array it
 * receives by reference and each getter returns it as is. clearDoc drops the document and painting
 * data while keeping selections, sets, labels and text.
 */
package beldetia.marvin.view;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.util.List;

class StoredRecord {
    private int accessQueueIndex;
    private boolean fixed;
    private MDocument mainDocument;
    private MDocument[] fieldDocuments;
    private String[] fieldDocumentKeys;
    private MolPainter[] moleculePainters;
    private DPoint3[] moleculeCenters;
    private int[][] selectedAtoms;
    private int[][] atomSetSeqs;
    private List<int[]>[] bondSetSeqs;
    private String[] labLabels;
    private String[] txtStrings;
    private boolean[] txtEnabled;

    /**
     * Only the main document is set; labels, text strings and text flags start as null through
     * field defaults.
     */
    public StoredRecord(MDocument doc) {
        this.accessQueueIndex = 0;
        this.fixed = false;
        this.mainDocument = doc;
        this.fieldDocuments = null;
        this.fieldDocumentKeys = null;
        this.moleculePainters = null;
        this.moleculeCenters = null;
        this.selectedAtoms = null;
        this.atomSetSeqs = null;
        this.bondSetSeqs = null;
    }

    /**
     * True only when all ten checked fields are at their initial state; labels and text fields are
     * not part of the test. A record built with a non-null document is therefore not empty until
     * clearDoc runs.
     */
    public boolean isEmpty() {
        return accessQueueIndex == 0 && !fixed && mainDocument == null &&
                fieldDocuments == null && fieldDocumentKeys == null &&
                moleculePainters == null && moleculeCenters == null &&
                selectedAtoms == null && atomSetSeqs == null &&
                bondSetSeqs == null;
    }

    /**
     * The fixed flag, selections, set sequences, labels and text survive this call, so isEmpty
     * stays false if, for example, the record was fixed.
     */
    public void clearDoc() {
        mainDocument = null;
        fieldDocuments = null;
        fieldDocumentKeys = null;
        moleculePainters = null;
        moleculeCenters = null;
        accessQueueIndex = 0;
    }

    public int getAccessQueueIndex() {
        return accessQueueIndex;
    }

    public void setAccessQueueIndex(int i) {
        accessQueueIndex = i;
    }

    public boolean isFixed() {
        return fixed;
    }

    /**
     * No method resets the flag; it is false only from construction until this call.
     */
    public void setFixed() {
        this.fixed = true;
    }

    public MDocument getMainDocument() {
        return mainDocument;
    }

    public void setMainDocument(MDocument doc) {
        mainDocument = doc;
    }

    public MDocument[] getFieldDocuments() {
        return fieldDocuments;
    }

    public void setFieldDocuments(MDocument[] docs) {
        fieldDocuments = docs;
    }

    public String[] getFieldDocumentKeys() {
        return fieldDocumentKeys;
    }

    public void setFieldDocumentKeys(String[] keys) {
        fieldDocumentKeys = keys;
    }

    public MolPainter[] getMolPainters() {
        return moleculePainters;
    }

    public void setMolPainters(MolPainter[] painters) {
        this.moleculePainters = painters;
    }

    public DPoint3[] getMolCenters() {
        return moleculeCenters;
    }

    public void setMolCenters(DPoint3[] centers) {
        moleculeCenters = centers;
    }

    public int[][] getSelectedAtoms() {
        return selectedAtoms;
    }

    public void setSelectedAtoms(int[][] atoms) {
        selectedAtoms = atoms;
    }

    public int[][] getAtomSetSeqs() {
        return atomSetSeqs;
    }

    public void setAtomSetSeqs(int[][] seqs) {
        atomSetSeqs = seqs;
    }

    public List<int[]>[] getBondSetSeqs() {
        return bondSetSeqs;
    }

    public void setBondSetSeqs(List<int[]>[] seqs) {
        bondSetSeqs = seqs;
    }

    public String[] getLabels() {
        return labLabels;
    }

    public void setLabels(String[] l) {
        labLabels = l;
    }
    
    public String[] getTxtStrings() {
        return txtStrings;
    }

    public void setTxtStrings(String[] t) {
        txtStrings = t;
    }

    public boolean[] getTxtEnabled() {
        return txtEnabled;
    }

    public void setTxtEnabled(boolean[] t) {
        txtEnabled = t;
    }
}
