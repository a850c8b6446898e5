/*
 * Binds on/off options of one checker class to check boxes. Subclass constructors register each
 * option with addOption, which keeps a check box and its getter at the same index in two parallel
 * lists. getEditorComponent takes the checker to edit, sets each box from its getter and then lets
 * the base class fill in the caption and build the panel, whose custom part lays out the boxes.
 * Clicking a box calls its setter on the checker shown last. getConfigurationInfo joins the texts
 * of the options that are on.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.StructureChecker;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Editor of a checker whose settings are on/off options: a check box for each option, bound to
 * the checker's getter and setter.
 */
public abstract class OptionsCheckerEditor<C extends StructureChecker> extends DefaultCheckerEditor {

    /**
     * Checked with isInstance and used to cast, since the type argument C is not known at run
     * time.
     */
    private final Class<C> type;
    private final List<JCheckBox> checks = new ArrayList<JCheckBox>();
    /**
     * Same index as checks: getters.get(i) reads the option shown by checks.get(i).
     */
    private final List<Predicate<C>> getters = new ArrayList<Predicate<C>>();
    /**
     * Set by getEditorComponent; each check box listener writes to whichever checker this holds at
     * the moment of the click.
     */
    private C checker = null;
    private JPanel controlPanel = null;

    protected OptionsCheckerEditor(Class<C> type) {
        this.type = type;
    }

    /** Adds the option named text, read by getter and written by setter. */
    protected void addOption(String text, Predicate<C> getter, final BiConsumer<C, Boolean> setter) {
        final JCheckBox check = new JCheckBox(text);
        check.setOpaque(false);
        check.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setter.accept(checker, check.isSelected());
            }
        });
        checks.add(check);
        getters.add(getter);
    }

    @Override
    public JComponent getEditorComponent(StructureChecker checker) {
        // A checker of another class leaves the boxes and the bound checker as they were; the base
        // editor still shows its icon, name and description.
        if (type.isInstance(checker)) {
            this.checker = type.cast(checker);
            for (int i = 0; i < checks.size(); i++) {
                checks.get(i).setSelected(getters.get(i).test(this.checker));
            }
        }
        return super.getEditorComponent(checker);
    }

    @Override
    protected Component getCustomComponent() {
        // The panel is built on the first call only, so options added after that are not shown.
        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            controlPanel.setBackground(Color.WHITE);
            // Example: with three options the rows are 4dlu, min, 2dlu, min, 2dlu, min, 4dlu, and
            // box i goes in row 2 + 2i, that is rows 2, 4 and 6.
            StringBuilder rows = new StringBuilder("4dlu");
            for (int i = 0; i < checks.size(); i++) {
                rows.append(i == 0 ? ", min" : ", 2dlu, min");
            }
            controlPanel.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu", rows.append(", 4dlu").toString()));
            for (int i = 0; i < checks.size(); i++) {
                controlPanel.add(checks.get(i), CC.xy(2, 2 + 2 * i));
            }
        }
        return controlPanel;
    }

    @Override
    public String getConfigurationInfo(StructureChecker checker) {
        List<String> items = new ArrayList<String>();
        if (type.isInstance(checker)) {
            for (int i = 0; i < checks.size(); i++) {
                if (getters.get(i).test(type.cast(checker))) {
                    items.add(checks.get(i).getText());
                }
            }
        }
        // Example: if only options A and B are on this gives "A and B"; with none on it gives "No
        // options selected."
        return joinOptions(items);
    }
}
