/*
 * Edits one ItemGroup through a Swing list view. An ItemListAdapter mirrors the group's items, a
 * single-selection model tracks the current row, and seven actions add, delete, rename, move and
 * insert separators or submenus. Adds, deletes and moves reset the selection to the affected row,
 * and every settled selection change recomputes which actions are enabled. Adding commands opens a
 * categories dialog whose CategoriesModel calls back into add(). List rows are mapped to group
 * positions with viewToModel before the group is changed, and release detaches the list from the
 * group.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.IDHelper;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.Separator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ItemGroupModel {

	private final static
	String ADD_ACTION = "add.name";
	private final static
	String DELETE_ACTION = "delete.name";
	private final static
	String RENAME_ACTION = "rename.name";
	private final static
	String ADD_SEPARATOR_ACTION = "addSeparator.name";
	private final static
	String ADD_SUBMENU_ACTION = "addSubmenu.name";
	private final static
	String MOVE_UP_ACTION = "moveUp.name";
	private final static
	String MOVE_DOWN_ACTION = "moveDown.name";

	/**
	 * Builds the categories dialog opened by the add action.
	 */
	private DialogProvider categoriesDialog;

	/**
	 * Parent for the rename, submenu and categories dialogs; null until setComponent is called.
	 */
	private Component component;
	private ResourceBundle bundle ;
	private ItemGroup model;
	private ItemListAdapter groupList;
	private ListSelectionModel selectionModel;
	private PropertiesProvider helper;
	private ActionRegistry registry;

	//actions
	private Action deleteAction;
	private Action addAction;
	private Action renameAction;
	private Action addSeparatorAction;
	private Action addSubMenuAction;
	private Action moveUpAction;
	private Action moveDownAction;

	public ItemGroupModel(ActionRegistry registry, DialogProvider categoriesDialog){
		this(registry, null, categoriesDialog);
	}

	public ItemGroupModel(ActionRegistry registry, ItemGroup model, DialogProvider categoriesDialog){
		this(registry, model, null, categoriesDialog);
	}

	public ItemGroupModel(ActionRegistry registry, ItemGroup model, Item defaultSelection, DialogProvider categoriesDialog){
		this.model = model;
		this.registry = registry;
		this.categoriesDialog = categoriesDialog;
		bundle = ResourceBundle.getBundle(ItemGroupModel.class.getName());
		helper = new PropertiesHelper(registry);
		initModels();
		initActions();
		initEventHandling();
		setGroup(model);
		// Runs after setGroup, so a given defaultSelection replaces the first-row selection that
		// setGroup made.
		initSelecion(defaultSelection);
	}

	public ListModel getListModel() {
		return groupList;
	}
	public ListSelectionModel getSelectionModel() {
		return selectionModel;
	}
	public Action getAddAction() {
		return addAction;
	}
	public Action getAddSeparatorAction() {
		return addSeparatorAction;
	}
	public Action getAddSubMenuAction() {
		return addSubMenuAction;
	}
	public Action getDeleteAction() {
		return deleteAction;
	}
	public Action getMoveDownAction() {
		return moveDownAction;
	}
	public Action getMoveUpAction() {
		return moveUpAction;
	}
	public Action getRenameAction() {
		return renameAction;
	}

	public String getDescription(){
		return getSelectedItem()!=null?helper.getProperties(getSelectedItem()).getDescription():null;
	}

	/**
	 * Setting the group to null makes the list adapter drop its group listener, and clearing
	 * component drops the dialog parent.
	 */
	public void release() {
		setGroup(null);
		component = null;
	}

	public void setGroup(ItemGroup model) {
		setGroup(model,null);
	}

	public void setComponent(Component component) {
		this.component = component;
	}

	/**
	 * updateActions runs before the selection is set, and the selection change triggers it again
	 * through SelectionHandler. Without initialSelection the first row is chosen, or -1 for an
	 * empty list.
	 */
	private void setGroup(ItemGroup model, Item initialSelection) {
		this.model = model;
		groupList.setGroup(model);
		updateActions();
		int selection;
		if (initialSelection != null) {
			selection = model.indexOf(initialSelection);
		} else {
			selection = groupList.getSize()!=0?0:-1;
		}
		selectionModel.setSelectionInterval(selection,selection);
	}

	private void initModels() {
		groupList = new ItemListAdapter(null);
		selectionModel = new DefaultListSelectionModel();
		selectionModel.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
	}

	private void configure(Action action, String id) {
		LabelInfo.configure(action, bundle.getString(id));
	}

	private void initActions() {
		deleteAction = new DeleteAction();
		addAction = new AddAction();
		renameAction = new RenameAction();
		addSeparatorAction = new AddSeparatorAction();
		addSubMenuAction = new AddSubmenuAction();
		moveUpAction = new MoveUpAction();
		moveDownAction = new MoveDownAction();

		configure(deleteAction, DELETE_ACTION);
		configure(addAction, ADD_ACTION);
		configure(renameAction, RENAME_ACTION);
		configure(addSeparatorAction, ADD_SEPARATOR_ACTION);
		configure(addSubMenuAction, ADD_SUBMENU_ACTION);
		configure(moveUpAction, MOVE_UP_ACTION);
		configure(moveDownAction, MOVE_DOWN_ACTION);
	}

	private void initEventHandling() {
		selectionModel.addListSelectionListener(new SelectionHandler());
	}

	private boolean hasSelection() {
		return model != null && !selectionModel.isSelectionEmpty();
	}

	private boolean canMoveUp() {
		return hasSelection() && selectionModel.getMinSelectionIndex() != 0;
	}

	private boolean canMoveDown() {
		return hasSelection() && selectionModel.getMinSelectionIndex() < groupList.getSize() - 1;
	}

	private Item getSelectedItem() {
		if (!hasSelection()){
			return null;
		}
		return (Item)groupList.getElementAt(selectionModel.getMinSelectionIndex());
	}

	/**
	 * Maps a list row to the item's position in the group; e.g. row 2 holding item X gives
	 * model.indexOf(X).
	 */
	private int viewToModel(int index) {
		return model.indexOf((Item)groupList.getElementAt(index));
	}

	private void initSelecion(Item defaultSelection) {
		if (defaultSelection == null ) {
			return;
		}
		// In single-selection mode addSelectionInterval acts like setSelectionInterval, so this
		// replaces the current selection.
		selectionModel.addSelectionInterval(
				groupList.getDelegate().indexOf(defaultSelection),
				groupList.getDelegate().indexOf(defaultSelection));
	}

	void add(Item item){
		// An item whose ID is already in the group is ignored, which keeps duplicates out when
		// several commands are added from the categories dialog.
		if (model.indexOf(item.getID()) != -1) {
			return;
		}

		// New items go right after the selected item; e.g. with row 2 selected, the item is
		// inserted at group position viewToModel(2)+1 and row 3 becomes selected. With no
		// selection, both values are 0.
		int insertIndex = selectionModel.isSelectionEmpty()?0:viewToModel(selectionModel.getMinSelectionIndex())+1;
		int selectionIndex = selectionModel.isSelectionEmpty()?0:selectionModel.getMinSelectionIndex()+1;
		model.add(item,insertIndex);
		// The selection moves only if the group actually took the item.
		if (model.indexOf(item) != -1) {
			selectionModel.setSelectionInterval(selectionIndex,selectionIndex);
		}
	}

	public PropertiesProvider getProvider() {
		return helper;
	}

	private void doRename() {
		String name = OptionPanelUtils.showItemRenameDialog(
				component,
				helper.getProperties(getSelectedItem()));

		// Null means the rename dialog was cancelled.
		if(name != null){
			getSelectedItem().getDisplayProperties().setDisplayName(name);
		}
	}

	private void doAdd() {
		CategoriesModel model = new CategoriesModel(this,registry);
		// The dialog's model uses this as its target, so its add calls land in add(Item).
		categoriesDialog.create(SwingUtilities.getWindowAncestor(component), model).open();
	}

	private void doDelete() {
		int index = selectionModel.getMinSelectionIndex();
		model.remove(getSelectedItem());
		// The size is read after removal, once the adapter's item-removed handler has run.
		// Deleting the last of 3 rows (index 2) selects row 1, while deleting row 0 keeps row 0
		// selected.
		if (groupList.getSize() != 0) {
			int newIndex = Math.min(groupList.getSize() -1, index);
			selectionModel.setSelectionInterval(newIndex,newIndex);
		}
	}

	private void doAddSeparator() {
		add(Separator.createSeparatorFor(model));
	}

	private void doMoveUp() {
		move(-1);
	}

	private void doMoveDown() {
		move(1);
	}

	public void doAddSubMenu() {
		String name = JOptionPane.showInputDialog(
				component,
				bundle.getString("addSubmenuPopup.message"),//$NON-NLS-1$
				bundle.getString("addSubmenuPopup.title"),//$NON-NLS-1$
				JOptionPane.QUESTION_MESSAGE);
		// Cancelled or blank input adds nothing.
		if (name == null || name.trim().length() == 0 ){
			return;
		}
		add(new DefaultItemGroup(
				IDHelper.createUniqueCustomMenuID(model),
				new DisplayProperties(name)));
	}

	/**
	 * Moves the item from the selected row's group position to that of the row delta away, then
	 * selects that row; e.g. moving row 0 down selects row 1. canMoveUp and canMoveDown keep the
	 * target row inside the list.
	 */
	private void move(int delta) {
		int index = selectionModel.getMinSelectionIndex();
		model.move(
				viewToModel(index),
				viewToModel(index + delta));
		selectionModel.setSelectionInterval(index + delta, index + delta);
	}

	private void updateActions() {
		deleteAction.setEnabled(hasSelection());
		addAction.setEnabled(model != null);
		addSubMenuAction.setEnabled(model != null);
		addSeparatorAction.setEnabled(model != null);

		moveUpAction.setEnabled(canMoveUp());
		moveDownAction.setEnabled(canMoveDown());

		// The short-circuit order matters, since getSelectedItem is only called once hasSelection
		// is true. Separators and items without display properties cannot be renamed.
		renameAction.setEnabled(
				hasSelection() &&
				!getSelectedItem().isSeparator() &&
				getSelectedItem().getDisplayProperties() != null);
	}

	private class AddAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			ItemGroupModel.this.doAdd();
		}
	}

	private class RenameAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			ItemGroupModel.this.doRename();
		}
	}

	private class DeleteAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			ItemGroupModel.this.doDelete();
		}
	}

	private class AddSeparatorAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			ItemGroupModel.this.doAddSeparator();
		}
	}

	private class MoveUpAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			ItemGroupModel.this.doMoveUp();
		}
	}

	private class MoveDownAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			ItemGroupModel.this.doMoveDown();
		}
	}

	private class AddSubmenuAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			ItemGroupModel.this.doAddSubMenu();
		}
	}

	private class SelectionHandler implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				return;
			}
			updateActions();
		}
	}

}
