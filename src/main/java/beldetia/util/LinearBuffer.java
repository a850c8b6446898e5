/*
 * Hands out at most maxSize slots and returns their data in the order the slots were reserved. A
 * producer reserves a slot with getSlot and fills it later with setData; getNextObject only looks
 * at the oldest slot, so an unfilled head slot holds back any filled slots behind it.
 */
package beldetia.util;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class LinearBuffer {

    public final Object slotLock   = new Object();
    public final Object readerLock = new Object();
    
    private int         maxSize    = 0;

    LinkedList slots    = new LinkedList();

    public LinearBuffer(int maxSize) {
        this.maxSize = maxSize;
    }

    public class Slot {
        /**
         * Volatile because setData runs without the buffer's lock while getNextObject reads the
         * field under it.
         */
        private volatile Object data = null;

        public void setData(Object data) {
            this.data = data;
        }
    }

    public synchronized Slot getSlot() {
        if (slots.size() < maxSize) {
            Slot slot = new Slot();
            slots.addLast(slot);            
            return slot;
        }
        // Null means the buffer already holds maxSize slots.
        return null;
    }

    public synchronized Object getNextObject() {
        Slot firstSlot = null;
        try {
            firstSlot = (Slot)slots.getFirst();
        }
        catch (NoSuchElementException ex) {
            return null;
        }
        Object data = firstSlot.data;
        if (data != null) {
            slots.removeFirst();
            return data;
        }
        return null;
    }

    public synchronized void cancelSlot(Slot slot) {
        slots.remove(slot);
    }

}
