/*
 * Static helpers build Swing menus, buttons and actions from resource-bundle labels, and set up
 * titled sub-panels and grid-bag constraints. A label may start with a mnemonic written as quote,
 * letter, quote before the visible text, and initButton and initAction both parse that form. Every
 * createMenuItem and createMenu variant passes through the class-based createMenuItem, which
 * creates the component and hands it to initButton.
 */
package beldetia.marvin.util;

import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class SwingUtil implements Serializable {

  private static final long serialVersionUID = -1600625160321014724L;
  
  public static void initInApplet() {
  }
  
  public static KeyStroke getCommandKeyStroke(int key) {
    // Uses the platform's menu shortcut modifier, so the same key maps to Ctrl on most systems and
    // to Command on macOS.
    int mod = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    return KeyStroke.getKeyStroke(key, mod);
  }

  public static JMenuItem createMenuItem(ResourceBundle rc, String key,
      Class what, boolean mnemo) {
    // Any failure, such as a missing bundle key or a class that cannot be instantiated or is not a
    // JMenuItem, is caught, and null is returned, so callers must check the result.
    try {
      // The class needs a public no-argument constructor.
      JMenuItem mi = (JMenuItem) what.newInstance();
      initButton(mi, rc, key, mnemo);
      return mi;
    } catch (Exception ex) {
      return null;
    }
  }

  public static JMenuItem createMenuItem(ResourceBundle rc, String key,
      boolean mnemo) {
    return createMenuItem(rc, key, JMenuItem.class, mnemo);
  }


  public static JMenuItem createMenuItem(ResourceBundle rc, String key) {
    return createMenuItem(rc, key, JMenuItem.class, true);
  }

  public static JMenu createMenu(ResourceBundle rc, String key) {
      // A null result from a failed creation casts to null, so this returns null instead of
      // throwing.
      return (JMenu)createMenuItem(rc, key, JMenu.class, true);
  }
  
  public static JMenu createMenu(ResourceBundle rc, String key, boolean mnemo) {
      return (JMenu)createMenuItem(rc, key, JMenu.class, mnemo);
  }

  public static void initButton(AbstractButton b, ResourceBundle rc, String key) {
      initButton(b,rc,key,true);
  }
  
  public static void initButton(AbstractButton b, ResourceBundle rc, String key, boolean mnemo) {
    // Outside createMenuItem, a missing key makes getString throw MissingResourceException to the
    // caller.
    String label = rc.getString(key);
    // Example: "'F'File" has length 7 and a quote at index 2, so the text becomes "File" and the
    // mnemonic 'F'. A bare "'F'" has length 3 and is used verbatim.
    if (label.startsWith("'") && label.length() > 3 && 
            label.charAt(2) == '\'') {
        b.setText(label.substring(3));
        if (mnemo) {
            b.setMnemonic(label.charAt(1));
        }
    } else {
        b.setText(label);
    }
  }

  public static void initAction(Action action, ResourceBundle rc, String key, KeyStroke accel) {
      String label = rc.getString(key);
      if (label.startsWith("'") && label.length() > 3 && 
              label.charAt(2) == '\'') {
          action.putValue(Action.NAME, label.substring(3));
          // Unlike initButton, the mnemonic is always set, upper-cased and stored as an Integer,
          // so "'s'Save" gives the name "Save" and MNEMONIC_KEY 'S'.
          action.putValue(Action.MNEMONIC_KEY, new Integer(Character.toUpperCase(label.charAt(1))));
      } else {
          action.putValue(Action.NAME, label);
      }
      // A null accelerator leaves ACCELERATOR_KEY untouched.
      if (accel != null) {
          action.putValue(Action.ACCELERATOR_KEY, accel);
      }
  }
   
  
  public static void initCtrlShortcutForMac(JMenuItem mi) {
  } 

  
    public static void decorateSubPanel(JPanel panel, String title) {
        // Titled border with 5 pixels of inner padding on the left, bottom and right and none on
        // top.
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder(title), BorderFactory.createEmptyBorder(0, 5,
                5, 5)));
    }
    
    public static JPanel createSubPanel(String title) {
        JPanel panel = new JPanel();
        decorateSubPanel(panel, title);
        return panel;
    }

    /**
     * Constraints for cell (0,0), one column wide, anchored top-left and not stretched; callers
     * adjust gridx and gridy for later cells.
     */
    public static GridBagConstraints createTopLeftConstraints() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        return gbc;
    }

  
  
}
