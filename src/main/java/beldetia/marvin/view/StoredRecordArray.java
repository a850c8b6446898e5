/*
 * Stores StoredRecord objects by index up to a logical size, backed either by a dense array or by
 * a sparse map keyed by index. Exactly one of the two is non-null at a time, and every operation
 * branches on which one is in use. setSparse converts between them and keeps each non-null record
 * at its index. Dense iterators visit every slot, nulls included, while sparse iterators visit
 * only stored entries.
 */
package beldetia.marvin.view;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class StoredRecordArray {

    /**
     * Pairs an index with its record; only entryIterator creates these.
     */
    public class Entry {

        private int theIndex;
        private StoredRecord theValue;

        private Entry(int i, StoredRecord r) {
            theIndex = i;
            theValue = r;
        }

        public int index() {
            return theIndex;
        }

        public StoredRecord value() {
            return theValue;
        }
    }

    /**
     * The logical length; in dense mode it equals the array length, and in sparse mode setSize
     * removes keys at or above it.
     */
    private int theSize;
    private StoredRecord[] array;
    private Map<Integer, StoredRecord> map;

    public StoredRecordArray(int n) {
        array = new StoredRecord[n];
        map = null;
        theSize = n;
    }

    /**
     * In dense mode an out-of-range index throws ArrayIndexOutOfBoundsException; in sparse mode a
     * missing key returns null.
     */
    public StoredRecord get(int index) {
        if (array != null) {
            return array[index];
        }
        return map.get(new Integer(index));
    }

    public void set(int index, StoredRecord rec) {
        if (array != null) {
            array[index] = rec;
        } else {
            // Storing null removes the key, so the map holds only non-null records.
            if (rec != null) {
                map.put(new Integer(index), rec);
            } else {
                map.remove(new Integer(index));
            }
        }
    }

    public void unsetElements(int offset, int len) {
        int end = offset + len;
        if (array != null) {
            // The dense range is clamped to the array; for example, offset 8 and length 5 on a
            // length-10 array clear only slots 8 and 9.
            if (end > array.length) {
                end = array.length;
            }
            for (int i = offset; i < end; ++i) {
                array[i] = null;
            }
        } else // map != null
        {
            for (int i = offset; i < end; ++i) {
                map.remove(new Integer(i));
            }
        }
    }

    public void moveElements(int si, int ti, int n) {
        if (si == ti) {
            return; // nothing needs to be done
        }
        if (array != null) {
            // arraycopy handles overlapping ranges as if it copied through a temporary buffer.
            System.arraycopy(array, si, array, ti, n);
        } else {
            // Each key shifts by d; when moving up, keys are processed from the highest down, so
            // with si=2, ti=3 and n=2, key 3 moves to 4 before key 2 moves to 3 and overwrites it.
            int d = ti - si;
            if (ti > si) {
                // copying from end to start for not overwriting elements
                for (int i = si + n - 1; i >= si; --i) {
                    Integer oldkey = new Integer(i);
                    Integer newkey = new Integer(i + d);
                    StoredRecord r = (StoredRecord) map.get(oldkey);
                    if (r != null) {
                        map.remove(oldkey);
                        map.put(newkey, r);
                    } else {
                        // An empty source slot also clears the target, matching a null being
                        // copied in dense mode.
                        map.remove(oldkey);
                        map.remove(newkey);
                    }

                }
            } else // ti < si 
            {
                // When moving down, keys are processed from the lowest up for the same reason as
                // above.
                int end = si + n;
                for (int i = si; i < end; ++i) {
                    Integer oldkey = new Integer(i);
                    Integer newkey = new Integer(i + d);
                    StoredRecord r = (StoredRecord) map.get(oldkey);
                    if (r != null) {
                        map.remove(oldkey);
                        map.put(newkey, r);
                    } else {
                        map.remove(oldkey);
                        map.remove(newkey);
                    }

                }
            }
        }
    }

    public void setSize(int n) {
        if (theSize == n) {
            return; // nothing to be done
        }
        if (array != null) {
            // Keeps the leading min(old, new) slots; for example, shrinking from 5 to 3 keeps
            // indexes 0 to 2, and growing pads the end with nulls.
            int nmin = Math.min(theSize, n);
            StoredRecord[] newarr = new StoredRecord[n];
            System.arraycopy(array, 0, newarr, 0, nmin);
            array = newarr;
        } else {
            Iterator<Map.Entry<Integer, StoredRecord>> it = 
                    map.entrySet().iterator();
            // In sparse mode only keys at or above the new size are removed.
            while (it.hasNext()) {
                Map.Entry<Integer, StoredRecord> e = it.next();
                int i = e.getKey().intValue();
                if (i >= n)
                    it.remove();
            }
        }
        theSize = n;
    }

    public int size() {
        return theSize;
    }

    public Iterator<StoredRecord> iterator() {
        if (array != null) {
            return new Iterator<StoredRecord>() {

                private int i = 0;
                private boolean remove_called = false;

                // Iterates the whole array, so next() returns null for empty slots.
                public boolean hasNext() {
                    return i < array.length;
                }

                public StoredRecord next() {
                    remove_called = false;
                    return array[i++];
                }

                // Clears the slot last returned by next(), and throws if called before any next()
                // or twice for the same slot.
                public void remove() {
                    if (remove_called) {
                        throw new IllegalStateException("StoredRecordArray iterator: "
                                + "remove() already called for index " + i);
                    }
                    if (i <= 0) {
                        throw new IllegalStateException("StoredRecordArray iterator: "
                                + "remove() called before any next()");
                    }
                    array[i - 1] = null;
                    remove_called = true;
                }
            };
        }
        return new Iterator<StoredRecord>() {

            // Uses the map's values view, so remove deletes from the map and records come in
            // ascending index order.
            private Iterator<StoredRecord> it = map.values().iterator();
            
            public boolean hasNext() {
                return it.hasNext();
            }

            public StoredRecord next() {
                return it.next();
            }

            public void remove() {
                it.remove();
            }
        };
    }

    public Iterator<Entry> entryIterator() {
        if (array != null) {
            return new Iterator<Entry>() {

                private int i = 0;
                private boolean remove_called = false;

                public boolean hasNext() {
                    return i < array.length;
                }

                public Entry next() {
                    remove_called = false;
                    Entry e = new Entry(i, array[i]);
                    ++i;
                    return e;
                }

                public void remove() {
                    if (remove_called) {
                        throw new IllegalStateException("StoredRecordArray entryIterator: "
                                + "remove() already called for index " + i);
                    }
                    if (i <= 0) {
                        throw new IllegalStateException("StoredRecordArray entryIterator: "
                                + "remove() called before any next()");
                    }
                    array[i - 1] = null;
                    remove_called = true;
                }
            };
        }
        return new Iterator<Entry>() {

            private Iterator<Map.Entry<Integer, StoredRecord>> it = 
                    new HashSet<Map.Entry<Integer, StoredRecord>>(map.entrySet()).iterator();
            private Integer lastKey = null;

            public boolean hasNext() {
                return it.hasNext();
            }

            public Entry next() {
                Map.Entry<Integer, StoredRecord> e = it.next();
                lastKey = e.getKey();
                return new Entry(e.getKey().intValue(), e.getValue());
            }

            // Removes from the copy and then, through lastKey, from the map itself.
            public void remove() {
                it.remove();
                map.remove(lastKey);
            }
        };
    }

    public boolean isSparse() {
        return map != null;
    }

    /**
     * Switches to the requested representation, keeping every non-null record at its index.
     */
    public void setSparse(boolean v) {
        if (v == isSparse()) {
            return;
        }
        if (array != null) {
            // Only non-null slots are copied, and the sorted map is wrapped in
            // synchronizedSortedMap before replacing the array.
            TreeMap<Integer, StoredRecord> newmap = new TreeMap<Integer, StoredRecord>();
            for (int i = 0; i < array.length; ++i) {
                StoredRecord r = array[i];
                if (r != null) {
                    newmap.put(new Integer(i), r);
                }
            }
            array = null;
            map = Collections.synchronizedSortedMap(newmap);
        } else {
            // Restores an array of the logical size; each key must be below theSize for its slot
            // to exist.
            StoredRecord[] newarray = new StoredRecord[theSize];
            Iterator<Map.Entry<Integer, StoredRecord>> it = 
                    map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, StoredRecord> e = it.next();
                int i = e.getKey().intValue();
                newarray[i] = e.getValue();
            }
            array = newarray;
            map = null;
        }
    }
}
