package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;

import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal list of the "copy as" formats; the chosen name is stored on OK and read back through the
 * callback interface.
 */
public class CopyAsDialog extends AbstractDialog implements CallbackIface {

    private static final long serialVersionUID = -4564761584830399025L;

    /**
     * Class name marking a separator line in the dialog.
     */
    public static final String COPYASDIALOGSEPARATORCLASS = "nonexistent.SEPARATOR";

    private static final String TITLE_KEY = "copyasdialog.title";
    private static final String LISTLABEL_KEY = "copyasdialog.listlabel";

    private ResourceBundle bundle;
    private List<String> formats;
    private String defaultFormat;

    private JList selectorList;
    /**
     * Last index that was not a separator, restored when the user lands on a separator line.
     */
    private int prevSelectedIdx = 0;

    /**
     * Constructs a modal 'copy as' dialog with the specified parent.
     *
     * @param parentDialog the non-null parent dialog
     * @param defformat format selected by default
     */
    public CopyAsDialog(final Dialog parentDialog, String defformat) {
        super(parentDialog);
        init(defformat);
    }

    /**
     * Constructs a modal 'copy as' dialog with the specified parent.
     *
     * @param parentFrame the non-null parent frame
     * @param defformat format selected by default
     */
    public CopyAsDialog(final Frame parentFrame, final String defformat) {
        super(parentFrame);
        init(defformat);
    }

    /**
     * Initializes resource bundle and the list of formats.
     * @param defformat format selected by default
     */
    private void init(String defformat) {
        // Title and label come from the bundle, so a missing key fails here when the dialog is
        // built.
        bundle = MolPanel.getResourceBundle(CopyAsDialog.class.getName());
        setTitle(bundle.getString(TITLE_KEY));
        formats = ClipboardHandler.getCopyAsTransferableNames();
        defaultFormat = defformat;
    }
    
    /**
     * Initializes component, sets default selected item.
     */
    private void initComponents() {
        // Components are created only when the content panel is built, not in the constructors.
        selectorList = new JList(new Vector<String>(formats));
        selectorList.setAlignmentX(LEFT_ALIGNMENT);
        selectorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // default selected format
        if (defaultFormat != null && !"".equals(defaultFormat)) {
            selectorList.setSelectedValue(defaultFormat, true);
        }
        // Falls back to the first entry only when the list is not empty; an empty list keeps index
        // -1.
        if (selectorList.getSelectedIndex() == -1 && selectorList.getModel().getSize() > 0) {
            //if no default selected, select first.
            selectorList.setSelectedIndex(0);
        }
        // Seeds the restore point so the first click on a separator has somewhere to go back to.
        prevSelectedIdx = selectorList.getSelectedIndex();
    }

    private void initEventHandling() {
        SelectionHandler handler = new SelectionHandler();
        selectorList.addListSelectionListener(handler);
    }

    private void updateView() {
        if (selectorList.getSelectedIndex() != -1) {
            selectorList.ensureIndexIsVisible(selectorList.getSelectedIndex());
        }
    }

    /**
    * {@inheritDoc}
    */
    @Override
    protected JComponent buildButtonBar() {
        JButton ok = new JButton(getOKAction());
        JButton cancel = new JButton(getCancelAction());
        getRootPane().setDefaultButton(ok);
        return ButtonBarFactory.buildRightAlignedBar(ok, cancel);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    protected JComponent buildContentPanel() {
        initComponents();
        initEventHandling();

        JPanel result = new JPanel();
        result.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(0, 0, 0, 0);
        JLabel listLabel = new JLabel(bundle.getString(LISTLABEL_KEY));
        result.add(listLabel, gbc);
        gbc.gridy = 1;        
        gbc.insets = new Insets(10,0,0,0);
        gbc.fill = GridBagConstraints.BOTH;
        result.add(new JScrollPane(selectorList), gbc);
        
        updateView();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply() {
        // Only OK stores the selection; cancel keeps the format passed in at construction.
        defaultFormat = getSelectedFormat();
    }

    /**
     * Gets the name of the selected export format.
     * 
     * @return the name of the selected export format
     */
    public String getSelectedFormat() {
        // Null when nothing is selected, for example with an empty format list.
        if (selectorList.getSelectedIndex() != -1) {
            return (String) selectorList.getSelectedValue();
        }
        return null;
    }

    private class SelectionHandler implements ListSelectionListener, ItemListener {
        public void valueChanged(ListSelectionEvent e) {
            // Checked for adjusting and settled selections alike, so a separator never becomes the
            // settled choice.
            int idx = selectorList.getSelectedIndex();
            // separator lines cannot be selected; a settled move (arrow keys) steps over them
            if (idx != -1 && selectorList.getModel().getElementAt(idx).toString().contains("---")) {
                int next = idx > prevSelectedIdx ? idx + 1 : idx - 1;
                boolean step = !e.getValueIsAdjusting() && next >= 0 && next < selectorList.getModel().getSize();
                selectorList.setSelectedIndex(step ? next : prevSelectedIdx);
            } else if (!e.getValueIsAdjusting()) {
                // Only settled selections are remembered as the restore point.
                prevSelectedIdx = (selectorList.getSelectedIndex());
                updateView();
            }
        }
        public void itemStateChanged(ItemEvent e) {
            updateView();
        }
    }

    /**
     * Recognises "open", "getFormat" and "canceled"; any other name, and "open" itself, return
     * null.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("open")) {
            open();
        } else if (method.equals("getFormat")) {
            return defaultFormat;
        } else if (method.equals("canceled")) {
            // Returned as the string "true" or "false", not as a Boolean.
            return Boolean.toString(canceled());
        }

        return null;
    }

}
