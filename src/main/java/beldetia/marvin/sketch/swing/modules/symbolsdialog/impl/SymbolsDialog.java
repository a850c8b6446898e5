/*
 * Modal "Symbol" dialog that shows a SymbolsView for the given SymbolsPM, with Insert and Close
 * buttons aligned to the right. The view is created only in buildContentPanel, so the content must
 * be built before the initial focus is requested.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Symbols dialog.
 */
final class SymbolsDialog extends AbstractDialog {

    private final SymbolsPM model;
    private SymbolsView view;

    public SymbolsDialog(Window parent, SymbolsPM model) {
        super(parent, "Symbol", true);
        this.model = model;
    }
    
    @Override
    protected Component getInitialFocusedComponent() {
        return view.getInitialFocusedComponent();
    }

    @Override
    protected JComponent buildButtonBar() {
        final JButton insertBtn = new JButton(model.getInsertAction());
        // Making Insert the default button lets Enter trigger the model's insert action.
        getRootPane().setDefaultButton(insertBtn);
        return ButtonBarFactory.buildRightAlignedBar(insertBtn, new JButton(getCloseAction()));
    }

    @Override
    protected JComponent buildContentPanel() {
        view = new SymbolsView(model);
        return view.getComponent();
    }

}
