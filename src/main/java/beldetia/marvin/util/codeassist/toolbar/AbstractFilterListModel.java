package beldetia.marvin.util.codeassist.toolbar;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model that shows only the elements accepted by filter(Object); filter() applies the
 * filter again (e.g. after the filter text changed).
 */
public abstract class AbstractFilterListModel extends AbstractListModel {
    private static final long serialVersionUID = 1L;
    /**
     * all holds every added element; shown holds the accepted ones in the same order.
     */
    private final List<Object> all = new ArrayList<Object>();
    private final List<Object> shown = new ArrayList<Object>();

    /** Whether the element is shown. */
    protected abstract boolean filter(Object element);

    public void addElement(Object o) {
        all.add(o);
        if (filter(o)) {
            shown.add(o);
            // An element that is filtered out fires no event, but it can appear after a later
            // filter().
            fireIntervalAdded(this, shown.size() - 1, shown.size() - 1);
        }
    }

    public void filter() {
        int old = shown.size();
        // The removal is reported before re-filtering, so listeners never see indices beyond the
        // list.
        shown.clear();
        if (old > 0) {
            fireIntervalRemoved(this, 0, old - 1);
        }
        for (Object o : all) {
            if (filter(o)) {
                shown.add(o);
            }
        }
        if (!shown.isEmpty()) {
            fireIntervalAdded(this, 0, shown.size() - 1);
        }
    }

    public int getSize() {
        return shown.size();
    }

    public Object getElementAt(int i) {
        return shown.get(i);
    }
}
