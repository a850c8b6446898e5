/*
 * Backs a dialog for picking registry actions by category and adding them to an ItemGroupModel.
 * Two list and selection pairs drive it. Choosing a category rebuilds the command list from
 * CategoryHelper's sorted action IDs and selects its first row. Each settled command change then
 * re-enables the add action and fires selectedAction. The add action and the double-click handler
 * both insert the chosen command into the target group and step to the next command, so several
 * commands can be added in a row. The constructor order matters: models, then actions, then
 * listeners, then the first category selection that sets off this chain.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CategoriesModel extends Model {

	/**
	 * Receives each added command; its add() ignores items whose ID the group already holds.
	 */
	private final ItemGroupModel target;

	private ActionRegistry registry;

	private CategoryHelper helper;

	private ListModel categoriesModel;
	private ListSelectionModel categorySelection;


	/**
	 * Holds the Action objects of the selected category in the same order as the helper's ID list,
	 * so a row index in commandSelection also indexes that ID list.
	 */
	private ListModelAdapter currentCategory;
	private ListSelectionModel commandSelection;

	private Action addAction;
	private MouseListener doubleClickHandler;

	private static final String ADD_ACTION = "add.name";

	public static final String PROPERTY_SELECTED_ACTION = "selectedAction";

	private ResourceBundle bundle;

	public CategoriesModel(ItemGroupModel target, ActionRegistry registry) {
		this.target = target;
		this.registry = registry;
		bundle = ResourceBundle.getBundle(this.getClass().getName());
		initModels();
		initActions();
		initEventHandling();
		// Runs last so the listeners see the first category being selected, which fills the
		// command list and selects its first row.
		updateSelection();
	}

	private void updateSelection() {
		if (categoriesModel.getSize() != 0) {
			categorySelection.setSelectionInterval(0,0);
		}
	}

	private void initModels() {
		helper = new CategoryHelper(registry);
		categoriesModel = new ListModelAdapter(helper.getCategories());

		categorySelection = new DefaultListSelectionModel();
		categorySelection.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

		currentCategory = new ListModelAdapter(null);

		commandSelection = new DefaultListSelectionModel();
		commandSelection.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

	}

	private void initEventHandling() {
		categorySelection.addListSelectionListener(new CategorySelectionChangeHandler());
		commandSelection.addListSelectionListener(new CommandSelectionChangeHandler());
	}

	private void initActions() {
		doubleClickHandler = new DoubleClickHandler();
		addAction = new AddAction();

		// The bundle text for the add action is parsed by LabelInfo and applied to addAction.
		LabelInfo.parse(bundle.getString(ADD_ACTION)).configure(addAction);
		// Needs initModels to have run, since it reads both selection models.
		updateActionEnablement();
	}

	private void updateActionEnablement() {
		addAction.setEnabled(hasSelectedCommand());
	}

	private boolean hasSelectedCommand() {
		return getSelectedCommand() != null;
	}

	private void doAdd() {
		if (!hasSelectedCommand()) {
			return;
		}
		target.add(new DefaultItem(getSelectedCommand()));
		// Advances to the next command unless the last one was added; e.g. with 5 commands and row
		// 2 added, row 3 gets selected, while adding row 4 keeps row 4.
		if (commandSelection.getMinSelectionIndex() < currentCategory.getSize() - 1){
			commandSelection.setSelectionInterval(
					commandSelection.getMinSelectionIndex()+1,
					commandSelection.getMinSelectionIndex()+1);
		}
	}

	private Action getAction(String id) {
		return registry.getAction(id);
	}

	public ListModel getCategoriesList() {
		return categoriesModel;
	}

	public ListSelectionModel getCategorySelection() {
		return categorySelection;
	}

	public ListModel getCommandsList() {
		return currentCategory;
	}

	public ListSelectionModel getCommandSelection() {
		return commandSelection;
	}

	public Action getAddAction() {
		return addAction;
	}

	public MouseListener getDoubleClickHandler() {
		return doubleClickHandler;
	}

	public Action getSelectedAction() {
		return hasSelectedCommand()?getAction(getSelectedCommand()):null;
	}

	public String getDescription() {
		if (hasSelectedCommand()) {
			return (String)getAction(getSelectedCommand()).getValue(Action.LONG_DESCRIPTION);
		}
		return null;
	}

	private String getSelectedCommand() {
		if (getSelectedCategory() == null ||
				commandSelection.isSelectionEmpty()) {
			return null;
		}
		// The helper's ID list and currentCategory share the same order, so the selected row index
		// picks the matching ID.
		return (String)helper.getActionIDs(getSelectedCategory().getID())
		.get(commandSelection.getMinSelectionIndex());
	}

	private Category getSelectedCategory() {
		return categorySelection.isSelectionEmpty()?null:
			(Category)categoriesModel
			.getElementAt(categorySelection.getMinSelectionIndex());
	}

	/**
	 * The old command selection is cleared first, so selecting the first row of the new category
	 * always fires a change, and an empty category leaves no selection behind.
	 */
	private void updateCategorySelection() {
		// convert yields null when no category is selected.
		currentCategory.setDelegate(convert(getCurrentCommands()));
		commandSelection.clearSelection();
		if (currentCategory.getSize() != 0) {
			commandSelection.setSelectionInterval(0,0);
		}
	}

	/**
	 * Maps action IDs to the registry's Action objects, keeping their order; null input gives
	 * null.
	 */
	private List convert(List ids) {
		if (ids == null) {
			return null;
		}
		List result =  new ArrayList(ids.size());
		Iterator it = ids.iterator();
		while (it.hasNext()) {
			result.add(getAction((String)it.next()));
		}
		return result;
	}

	private List getCurrentCommands() {
		return (getSelectedCategory() != null)?
				helper.getActionIDs(getSelectedCategory().getID()):null;
	}

	private class AddAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public AddAction() {
			super();
		}

		public void actionPerformed(ActionEvent e) {
			CategoriesModel.this.doAdd();
		}
	}

	private class CategorySelectionChangeHandler
	implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				return;
			}
			updateCategorySelection();
		}
	}

	private class CommandSelectionChangeHandler
	implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				return;
			}
			updateActionEnablement();
			// The old value is passed as null, and the new one is null when no command is
			// selected.
			firePropertyChange(PROPERTY_SELECTED_ACTION, null, getSelectedAction());
		}
	}

	private class DoubleClickHandler extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Only a click count of exactly 2 adds; a third click in the same series reports 3 and
			// adds nothing.
			if (e.getClickCount() == 2) {
				CategoriesModel.this.doAdd();
			}
		}
	}

}
