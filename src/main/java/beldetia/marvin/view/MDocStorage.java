package beldetia.marvin.view;

import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;

/**
 * The documents read so far from a document source, by record index.
 */
public class MDocStorage {
    private MDocument[] docs;
    private int count = 0;
    private MDocSource docSource;

    public MDocStorage(int capacity) {
        // The capacity is at least 1, so doubling in storeMainDoc always grows the array.
        docs = new MDocument[Math.max(1, capacity)];
    }

    /** Stores the document of record i, growing the storage as needed. */
    public synchronized void storeMainDoc(MDocument doc, int i) {
        if (i >= docs.length) {
            // Doubles the array, or grows it just to i + 1 if that is larger: capacity 4 and i =
            // 10 give 11.
            MDocument[] a = new MDocument[Math.max(i + 1, 2 * docs.length)];
            // Only slots below count can hold documents, so copying count entries keeps them all.
            System.arraycopy(docs, 0, a, 0, count);
            docs = a;
        }
        docs[i] = doc;
        // Slots skipped between the old count and i stay null, and getDoc returns null for them.
        count = Math.max(count, i + 1);
    }

    public synchronized MDocument getDoc(int i) {
        return i >= 0 && i < count ? docs[i] : null;
    }

    /** Number of record slots filled (the highest stored index plus one). */
    public synchronized int size() {
        return count;
    }

    public MDocSource getDocSource() {
        return docSource;
    }

    public void setDocSource(MDocSource src) {
        docSource = src;
    }
}
