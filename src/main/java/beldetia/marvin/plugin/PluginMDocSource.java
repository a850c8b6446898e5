package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Document source over the result structures of a plugin, read lazily from an iterator of
 * MDocument or Molecule objects (null ends the results). Read documents are kept, so the source
 * can be rewound. maxCount is the expected count (-1 or less: unknown).
 */
public class PluginMDocSource extends MDocSource {

    private final Iterator iterator;
    private final int maxCount;
    private final ArrayList<MDocument> docs = new ArrayList<MDocument>();
    private int index = 0;
    private boolean endReached = false;

    public PluginMDocSource(Iterator iterator, int maxCount) {
        this.iterator = iterator;
        this.maxCount = maxCount;
    }

    /** Reads the next record from the iterator into the cache; false at the end. */
    private boolean fetch() {
        if (endReached) {
            return false;
        }
        // A known maxCount ends the source even when the iterator has more.
        if ((maxCount >= 0 && docs.size() >= maxCount) || !iterator.hasNext()) {
            endReached = true;
            return false;
        }
        Object o = iterator.next();
        if (o instanceof Molecule) {
            Molecule m = (Molecule) o;
            // A molecule is used through its own document, or wrapped in a new one.
            o = m.getDocument() != null ? m.getDocument() : new MDocument(m);
        }
        // Any other element, null included, is dropped and ends the source for good.
        if (!(o instanceof MDocument)) {
            endReached = true;
            return false;
        }
        docs.add((MDocument) o);
        return true;
    }

    public MDocument nextDoc() {
        while (index >= docs.size()) {
            if (!fetch()) {
                return null;
            }
        }
        return docs.get(index++);
    }

    public boolean skipRecord() {
        if (nextDoc() == null) {
            return false;
        }
        // Consumes one record, then tells whether another follows, reading one ahead when needed.
        return index < docs.size() || fetch();
    }

    public boolean isRewindable() {
        return true;
    }

    public void seekRecord(int i, MProgressMonitor pmon) {
        while (docs.size() < i && fetch()) {
            if (pmon != null && pmon.isCanceled()) {
                break;
            }
        }
        // Past the end, the index stops at the number of records read.
        index = Math.min(i, docs.size());
    }

    protected void seekVisitedRecord(int i) {
        index = Math.min(i, docs.size());
    }

    public boolean isEndReached() {
        return endReached;
    }

    public int getRecordCount() {
        return index;
    }

    public int getRecordCountMax() {
        // e.g. maxCount 10 with 4 read gives 10; at the end after 7 read it gives 7.
        return endReached || maxCount < 0 ? docs.size() : Math.max(maxCount, docs.size());
    }

    public int estimateNumRecords() {
        // With no known count, one more than read until the end, e.g. 4 read gives 5.
        return maxCount < 0 ? docs.size() + (endReached ? 0 : 1) : getRecordCountMax();
    }
}
