/*
 * Keeps the sketcher's view of the templates and announces each change as a property-change event.
 * Toolbar templates are a capped list of actions, guarded by this object's lock. The library's
 * sets are mirrored into a tree model whose single selection decides which set's templates are
 * offered. The model registers as a listener of the library, so set edits re-announce the chosen
 * set's actions and structure edits rebuild the tree. Views listen to the events and read the
 * lists back through the getters.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.TemplatePropertiesDialogImpl;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.marvin.sketch.templates.TemplateLibraryListener;
import beldetia.marvin.sketch.templates.TemplateSet;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The templates as the sketcher shows them: those on the template toolbar, the tree of the
 * library's template sets and the set chosen in it. Listeners hear "toolbarTemplates",
 * "templateActions" (the chosen set's templates) and "templateStructure" (the tree of sets) changes.
 */
public class TemplatePresentationModel implements TemplateLibraryListener {

    /**
     * This panel is handed to every action created here, so a template taken from this model goes
     * into this panel's hand.
     */
    private final SketchPanel panel;
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final List<TemplateAction> toolbarActions = new ArrayList<TemplateAction>();
    /**
     * The root's user object is a plain string, so selecting the root yields no template set.
     */
    private final DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Templates"));
    private final DefaultTreeSelectionModel treeSelection = new DefaultTreeSelectionModel();
    private TemplateLibrary library;
    /**
     * The cap passed to the chosen set when its templates are listed.
     */
    private int maxTemplateCount = 100;
    /**
     * The cap on toolbar actions; templates beyond it are dropped when added.
     */
    private int maxToolBarActionCount = 30;

    public TemplatePresentationModel(SketchPanel panel) {
        this.panel = panel;
        treeSelection.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeSelection.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // With null as the old value, the event fires even when the same set is chosen
                // again; listeners then call getSelectedTemplateActions.
                support.firePropertyChange("templateActions", null, getSelectedTemplateSet());
            }
        });
    }

    public void addListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void removeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }

    public int getMaxTemplateCount() {
        return maxTemplateCount;
    }

    public void setMaxTemplateCount(int n) {
        maxTemplateCount = n;
    }

    public int getMaxToolBarActionCount() {
        return maxToolBarActionCount;
    }

    public void setMaxToolBarActionCount(int n) {
        maxToolBarActionCount = n;
    }

    public synchronized void clearToolbarTemplates() {
        toolbarActions.clear();
        // Both values are null, which PropertyChangeSupport still fires, since it drops only equal
        // non-null values; listeners read the list back with getToolbarTemplateActions.
        support.firePropertyChange("toolbarTemplates", null, null);
    }

    /**
     * Adds templates to the toolbar, up to the largest number of toolbar templates.
     */
    public void addToolbarTemplates(List<Template> templates) {
        synchronized (this) {
            for (Template t : templates) {
                // Actions already present count toward the cap. With 28 present and a cap of 30,
                // adding 5 templates keeps the first 2 and silently skips the other 3.
                if (toolbarActions.size() >= maxToolBarActionCount) {
                    break;
                }
                toolbarActions.add(new TemplateAction(panel, t));
            }
        }
        // Fired after the lock is released, so listeners run without holding this model's monitor.
        support.firePropertyChange("toolbarTemplates", null, null);
    }

    public synchronized List<TemplateAction> getToolbarTemplateActions() {
        // Returns a copy, so callers can iterate while other threads add or clear.
        return new ArrayList<TemplateAction>(toolbarActions);
    }

    public void setTemplateLibrary(TemplateLibrary library) {
        // Unhooks the previous library so its changes stop reaching this model.
        if (this.library != null) {
            this.library.removeTemplateLibraryListener(this);
        }
        this.library = library;
        // The new library must not be null, since it is registered as a listener at once.
        library.addTemplateLibraryListener(this);
        rebuildTree();
        support.firePropertyChange("templateStructure", null, library);
    }

    public TreeModel getTemplateSetTreeModel() {
        return treeModel;
    }

    public TreeSelectionModel getTemplateTreeSelectionModel() {
        return treeSelection;
    }

    private void rebuildTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Templates");
        if (library != null) {
            addSets(root, library.getTemplateSets());
        }
        treeModel.setRoot(root);
        // Selecting the first top-level set puts in a path of new nodes, and the selection
        // listener then announces that set's templates. A library without sets leaves the
        // selection model untouched.
        if (root.getChildCount() > 0) {
            treeSelection.setSelectionPath(new TreePath(
                    ((DefaultMutableTreeNode) root.getChildAt(0)).getPath()));
        }
    }

    /**
     * Recurses so nested sets become nested nodes; a null list ends a branch.
     */
    private static void addSets(DefaultMutableTreeNode node, List<TemplateSet> sets) {
        if (sets == null) {
            return;
        }
        for (TemplateSet s : sets) {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(s);
            node.add(child);
            addSets(child, s.getTemplateSets());
        }
    }

    public TemplateSet getSelectedTemplateSet() {
        TreePath p = treeSelection.getSelectionPath();
        if (p == null) {
            return null;
        }
        Object o = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
        // The root, or any node not holding a set, yields null.
        return o instanceof TemplateSet ? (TemplateSet) o : null;
    }

    /**
     * Actions of the templates of the chosen set.
     */
    public List<TemplateAction> getSelectedTemplateActions() {
        List<TemplateAction> r = new ArrayList<TemplateAction>();
        TemplateSet set = getSelectedTemplateSet();
        if (set != null) {
            // Builds new action objects on each call, for at most maxTemplateCount templates of
            // the set.
            for (Template t : set.getTemplates(maxTemplateCount)) {
                r.add(new TemplateAction(panel, t));
            }
        }
        return r;
    }

    /**
     * Gives the component a popup that takes the template or adds it to My Templates.
     */
    public void addPopupMenu(final JComponent c, final TemplateAction action) {
        JPopupMenu pm = new JPopupMenu();
        JMenuItem use = new JMenuItem("Use template");
        // Reuses the action itself, so the template goes into the hand of the action's panel.
        use.addActionListener(action);
        pm.add(use);
        JMenuItem add = new JMenuItem("Add to My Templates");
        add.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                panel.addToMyTemplates(action.getTemplate().getMolecule());
            }
        });
        pm.add(add);
        JMenuItem props = new JMenuItem("Properties...");
        props.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The dialog's owner is the enclosing Dialog if there is one, else the enclosing
                // Frame, else a null Frame.
                java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(c);
                TemplatePropertiesDialogImpl d = w instanceof java.awt.Dialog
                        ? new TemplatePropertiesDialogImpl((java.awt.Dialog) w, panel, action)
                        : new TemplatePropertiesDialogImpl((java.awt.Frame) (w instanceof java.awt.Frame ? w : null), panel, action);
                d.open();
                // The dialog is disposed as soon as open returns.
                d.dispose();
            }
        });
        pm.add(props);
        c.setComponentPopupMenu(pm);
    }

    /**
     * The index is not used: any set change re-announces whichever set is currently chosen.
     */
    public void templateSetChanged(int id) {
        support.firePropertyChange("templateActions", null, getSelectedTemplateSet());
    }

    public void templateSetStructureChanged() {
        // The tree is rebuilt before the event, so templateStructure listeners see the new tree.
        rebuildTree();
        support.firePropertyChange("templateStructure", null, library);
    }
}
