/*
 * Presents a TreeModel through an optional filter. With no filter, every query goes straight to
 * the delegate. Once a filter is set, filter() walks the whole delegate tree and builds a mirror
 * of DefaultMutableTreeNode objects that holds only accepted nodes and their ancestors. The query
 * methods then answer from that mirror, reached through a map from delegate objects to mirror
 * nodes. setFilter and setDelegate each rebuild the mirror before firing a structure-changed
 * event, so listeners that query on that event already see the new result.
 */
package beldetia.marvin.sketch.swing.modules;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * <p>Forwards calls to a TreeModel
 * Wraps a TreeModel to restrict the data shown by the model.
 *
 * Nodes accepted by the filter are shown together with all their ancestors.
 * Without a filter all calls are forwarded to the wrapped model.
 *
 * When the model is considered invalid, the StructureChanged event is
 * fired targeted to the new root.
 */
final class FilteredTreeModel implements TreeModel {

    /**
     * Decides for each delegate node whether it is shown; an accepted node also brings in every
     * ancestor up to the root.
     */
    public static interface Filter {
        boolean include(Object object);
    }

    private Filter filter;
    private TreeModel delegate;
    private DefaultMutableTreeNode rootNode;
    /**
     * Keyed by delegate objects through equals and hashCode, so two equal objects anywhere in the
     * delegate share one mirror node. It is null whenever no filter is set or the delegate has no
     * root.
     */
    private Map modelToFilteredMap;

    private EventListenerList listenerList;

    /**
     * Starts with no filter, so the model is a plain pass-through until setFilter is called.
     */
    public FilteredTreeModel(TreeModel model) {
        delegate = model;
        listenerList = new EventListenerList();
    }

    /**
     * Changes the delegate model.
     * The old filter will be applied on the new delegate and a structure
     * change event is fired.
     * @throws NullPointerException if parameter is null
     * @param model
     */
    public void setDelegate(TreeModel model) {
        // A null model is rejected before anything changes, so the old delegate and mirror stay in
        // place.
        if (model == null) {
            throw new NullPointerException();
        }
        delegate = model;
        filter();
        fireTreeStructureChanged();
    }

    private void fireTreeStructureChanged() {
        // When a filter accepts nothing, getRoot is null and the event carries a null path.
        if (getRoot() == null) {
            fireTreeStructureChanged(null);
        } else {
            fireTreeStructureChanged(new TreePath(getRoot()));
        }
    }

    public void setFilter(Filter filter) {
        // Skips the rebuild and the event when the same filter, or an equal one, is set again; for
        // example, two TextFilter objects with the same text compare equal.
        if (this.filter == filter || this.filter != null &&
                this.filter.equals(filter)) {
            return;
        }
        this.filter = filter;
        filter();
        fireTreeStructureChanged();
    }

    private void filter() {
        // Without a filter the mirror is dropped, so every query forwards to the delegate.
        if (filter == null || delegate.getRoot() == null) {
            rootNode = null;
            if (modelToFilteredMap != null) {
                modelToFilteredMap.clear();
            }
            modelToFilteredMap = null;
            return;
        }

        modelToFilteredMap = new HashMap();
        visit(new TreePath(delegate.getRoot()));
        // The root gets a mirror node only if something in the tree was accepted; otherwise
        // rootNode stays null and getRoot reports no root.
        rootNode = nodeForObject(delegate.getRoot());
    }

    /**
     * Depth-first preorder over every delegate node, including the children of rejected nodes, so
     * a match deep below a rejected parent still shows up together with its path.
     */
    private void visit(TreePath path) {
        Object o = path.getLastPathComponent();
        boolean include = filter.include(o);
        if (include) {
            ensurePathExists(path);
        }

        // Children are visited in delegate order, and a mirror child is attached the first time it
        // or a descendant matches, so the kept children keep their delegate order.
        for (int i = 0; i < delegate.getChildCount(o); i++) {
            visit(path.pathByAddingChild(delegate.getChild(o, i)));
        }
    }

    /**
     * Returns the mirror node for the path's last object, creating it and, recursively, any
     * missing ancestors. Example: if only grandchild G under child C under root R matches, G is
     * created, then C is created and G is added to it, then R is created and C is added to it. A
     * later match under C just finds C in the map.
     */
    private DefaultMutableTreeNode ensurePathExists(TreePath path) {
        Object o = path.getLastPathComponent();
        DefaultMutableTreeNode result;

        if (!hasNode(o)) {
            result = createNode(o);
            if (path.getParentPath() != null) {
                ensurePathExists(path.getParentPath()).add(result);
            }
        } else {
            result = nodeForObject(o);
        }
        return result;
    }

    private boolean hasNode(Object o) {
        return modelToFilteredMap.containsKey(o);
    }

    private DefaultMutableTreeNode createNode(Object o) {
        DefaultMutableTreeNode result = new DefaultMutableTreeNode(o);
        modelToFilteredMap.put(o, result);
        return result;
    }

    private DefaultMutableTreeNode nodeForObject(Object o) {
        return (DefaultMutableTreeNode)modelToFilteredMap.get(o);
    }

    /**
     * With a filter, parent must have a mirror node, and index counts only the kept children.
     */
    public Object getChild(Object parent, int index) {
        if (filter != null) {
            return ((DefaultMutableTreeNode)nodeForObject(parent).getChildAt(
                index)).getUserObject();
        }
        return delegate.getChild(parent, index);
    }

    public int getChildCount(Object parent) {
        if (filter != null) {
            return nodeForObject(parent).getChildCount();
        }
        return delegate.getChildCount(parent);
    }

    /**
     * Returns -1 when either object was dropped by the filter; FilterUtil.isPathExists relies on
     * this to detect paths that no longer exist.
     */
    public int getIndexOfChild(Object parent, Object child) {
        if (filter != null) {
            DefaultMutableTreeNode par = nodeForObject(parent);
            DefaultMutableTreeNode ch = nodeForObject(child);

            if (par != null && ch != null) {
                return par.getIndex(ch);
            } else {
                return -1;
            }
        }
        return delegate.getIndexOfChild(parent, child);
    }

    public Object getRoot() {
        if (filter != null) {
            return rootNode != null ? rootNode.getUserObject() : null;
        }
        return delegate.getRoot();
    }

    /**
     * Always asks the delegate, even under a filter, so a node keeps its delegate leaf status when
     * all of its children are filtered out.
     */
    public boolean isLeaf(Object node) {
        return delegate.isLeaf(node);
    }

    private void fireTreeStructureChanged(TreePath oldPath) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                if (e == null) {
                    e = new TreeModelEvent(this, oldPath);
                }
                ((TreeModelListener)listeners[i + 1]).treeStructureChanged(e);
            }
        }
    }

    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);

    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }
}
