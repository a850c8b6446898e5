package beldetia.marvin.sketch.swing.modules;

import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class FilterUtil implements DocumentListener {

    /**
     * Keeps one model per typed prefix: the first is the unfiltered tree model, and entry k
     * filters entry k-1 by the first k characters, so models.size() is always lastFilter.length()
     * + 1.
     */
    private static class FilterList {
        private LinkedList models;
        private String lastFilter = "";

        private FilterList(TreeModel model) {
            models = new LinkedList();
            models.add(model);
        }

        private void setFilter(String newFilter) {
            // Drops cached prefixes until the new text extends what is kept; for "abc" followed by
            // "abx" this pops "abc" and keeps "ab". An empty lastFilter is a prefix of any text,
            // so the loop stops there at the latest.
            while (!newFilter.startsWith(lastFilter)) {
                removeLastFilter();
            }
            // Adds one filtered layer per extra character, so "ab" becomes "abxy" by adding "abx"
            // and then "abxy". Each layer filters only its parent's smaller result.
            for (int i = lastFilter.length(); i < newFilter.length(); i++)
                addFilter(newFilter.
                    substring(0, i + 1));
        }

        private TreeModel getDefaultModel() {
            return (TreeModel) models.getFirst();
        }

        private TreeModel getModel() {
            return (TreeModel) models.getLast();
        }

        private void removeLastFilter() {
            // Models and lastFilter shrink together, one character and one layer, so the size rule
            // above stays true.
            lastFilter = lastFilter.substring(0, lastFilter.length() - 1);
            models.removeLast();
        }

        private void addFilter(String newFilter) {
            lastFilter = newFilter;
            FilteredTreeModel model = new FilteredTreeModel((TreeModel)
                models.getLast());
            model.setFilter(new TextFilter(newFilter));
            models.add(model);
        }

    }

    /**
     * Matches objects whose toString() starts with the text, compared one character at a time
     * after lowercasing. An empty text matches everything.
     */
    private static class TextFilter implements FilteredTreeModel.Filter {
        private String text;

        public TextFilter(String text) {
            if (text == null) {
                throw new NullPointerException();
            }
            this.text = text;
        }

        public boolean include(Object o) {
            return startsWithIgnoreCase(o);
        }

        private boolean startsWithIgnoreCase(Object o) {
            String str = o.toString();
            // Stops before charAt goes out of range on strings shorter than the prefix.
            if (str.length() < text.length()) {
                return false;
            }

            for (int i = text.length(); --i >= 0; ) {
                if (Character.toLowerCase(str.charAt(i)) !=
                    Character.toLowerCase(text. charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * equals and hashCode depend only on text, so FilteredTreeModel.setFilter skips
         * refiltering when given an equal TextFilter.
         */
        public int hashCode() {
            return text.hashCode();
        }

        public boolean equals(Object o) {
            if (!(o instanceof TextFilter)) {
                return false;
            }
            TextFilter filter = (TextFilter)o;
            return text.equals(filter.text);
        }
    }

    private JTextComponent component;
    private JTree tree;
    private FilteredTreeModel filteredModel;
    private FilterList filterList;

    /**
     * Creates a filtering Document for a Tree. The document is responsible to listen to
     * user events, and updating the given tree. The Tree's model will be changed due to filtering.
     * The old Model can only be retrieved by unbinding. For binding/unbinding see static methods
     * @param component the text component where user typed its filter text
     * @param original the tree the filter should act on
     *
     */
    public FilterUtil(JTextComponent component, JTree original) {
        this.component = component;
        this.tree = original;
        // The list keeps the tree's original model as its first entry; release() restores the tree
        // from it.
        this.filterList = new FilterList(original.getModel());
        this.filteredModel =
            new FilteredTreeModel(original.getModel());
        component.getDocument().addDocumentListener(this);
        // From now on the tree shows the wrapper. Its filter stays null, so every call is passed
        // through to the delegate that updateFilter picks.
        original.setModel(filteredModel);
    }

    /**
     * Creates a filter accepting objects whose string form starts with the given text, ignoring case.
     * @param str the prefix to match
     * @return the filter
     */
    public static FilteredTreeModel.Filter createTextFilter(String str) {
        return new TextFilter(str);
    }

    /**
     * Activates tree filtering by the given text component
     * @param tree The tree to apply filter on
     * @param text the text component where user can type its filter
     */
    public static void bind(JTree tree, JTextComponent text) {
        FilterUtil util = new FilterUtil(text, tree);
        // Sets the same wrapper that the constructor already installed, so this line changes
        // nothing.
        tree.setModel(util.filteredModel);
        // Stored under the class key so that release() can find this instance from the tree alone.
        tree.putClientProperty(FilterUtil.class, util);
    }

    /**
     * Deactivates tree filtering on the given tree. Note: the filter need the exact text
     * component given when bound
     * @param tree
     */
    public static void release(JTree tree) {
        FilterUtil util = (FilterUtil)tree.getClientProperty(FilterUtil.class);
        if (util == null) {
            return;
        }

        tree.putClientProperty(FilterUtil.class, null);
        // Listener removal goes through util.component, the component given to bind, so this works
        // only while that component still has the same document.
        util.component.getDocument().removeDocumentListener(util);
        tree.setModel(util.filterList.getDefaultModel());
    }

    /**
     * Runs on every insert or remove. The old selection is read first, because swapping the
     * delegate fires a structure change that can reset it.
     */
    private void updateFilter() {
        TreePath old = tree.getSelectionPath();

        filterList.setFilter(component.getText());
        // The wrapper has no filter, so setDelegate just swaps in the matching prefix layer and
        // fires structureChanged at the new root.
        filteredModel.setDelegate(filterList.getModel());

        if (component.getText().length() != 0) {
            expandTree();
        }

        // When text is typed and the previous selection is missing from the filtered tree, the
        // first leaf is selected instead. With empty text a missing selection is left unselected.
        if ((old == null || !isPathExists(old)) && component.getText().length() > 0) {
            old = firstNode(tree.getModel());
        }
        if (old != null && isPathExists(old)) {
            tree.setSelectionPath(old);
            tree.scrollPathToVisible(old);
        }
    }

    private void expandTree() {

        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    private boolean isPathExists(TreePath old) {
        // A path counts only if each step is still a child of the one before it in the current
        // model.
        if (!old.getPathComponent(0).equals(filteredModel.getRoot())) {
            return false;
        }
        for (int i = 1; i < old.getPathCount(); i++) {
            if (filteredModel.getIndexOfChild(old.getPathComponent(i - 1),
                    old.getPathComponent(i)) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Depth-first search that returns the first leaf in child order. Children are pushed to the
     * front in reverse, so child 0 is examined next. Returns null for a null root or when no leaf
     * is found.
     */
    private static TreePath firstNode(TreeModel model) {
        if (model.getRoot() == null) {
            return null;
        }
        LinkedList list = new LinkedList();
        list.add(new TreePath(model.getRoot()));

        while (!list.isEmpty()) {
            TreePath path = (TreePath)list.removeFirst();
            if (model.isLeaf(path.getLastPathComponent())) {
                return path;
            }
            int n = model.getChildCount(path.getLastPathComponent());
            for (int i = n - 1; i >= 0; i--) {
                list.addFirst(path.pathByAddingChild(
                    model.getChild(path.getLastPathComponent(), i)));
            }
        }
        return null;
    }

    /**
     * Attribute-only changes do not alter the text, so no refiltering happens.
     */
    public void changedUpdate(DocumentEvent ev) {
    }
    public void insertUpdate(DocumentEvent ev) {
        updateFilter();
    }
    public void removeUpdate(DocumentEvent ev) {
        updateFilter();
    }
}
