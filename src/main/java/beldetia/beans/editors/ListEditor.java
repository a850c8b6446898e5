/*
 * Uses a JList as a java.beans PropertyEditor: row i shows names[i] and stands for values[i], so
 * the selected index is the editor's value. setValue selects the row holding an equal value and
 * fires a property change under the given name, while setAsText parses text into the type of a
 * sample value and then goes through setValue. The list itself serves as the custom editor.
 */
package beldetia.beans.editors;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyEditor;

import javax.swing.JList;

/**
 * <p>A property editor that creates a <code>JList</code> with arbitrary
 * contents. Example:
 *
 * <pre>
 * int[] data = { 0, 1, 2, 3 };
 * String[] names = { "zero", "one", "two", "three" };
 * ListEditor c = new ListEditor("prop", data, names);
 * </pre>
 *
 * <p>Values can be also strings and other arbitrary objects
 *
 * <pre>
 * String[] s = { "a", "b", "c" };
 * ListEditor c = new ListEditor("prop", s, s);
 * </pre>
 *
 */
public class ListEditor extends JList implements PropertyEditor
{
  private String propertyName;
  /**
   * Parallel to the displayed names, so index i here is row i of the list; the two lengths are not
   * checked against each other.
   */
  private Object[] propertyValues;

  public ListEditor(String propertyName, Object[] values, String[] names) {
    super(names);
    this.propertyName = propertyName;
    this.propertyValues = values;
  }

  public ListEditor(String propertyName, int[] values, String[] names)
  {
    super(names);
    this.propertyName = propertyName;
    // Boxing lets setValue match by equals, e.g. values {0, 1} let setValue(Integer.valueOf(1))
    // select row 1.
    this.propertyValues = new Integer[values.length];
    for (int i = 0; i < values.length; i++)
      this.propertyValues[i] = new Integer(values[i]);
  }

  public boolean supportsCustomEditor()
  {
    return true;
  }

  public Component getCustomEditor()
  {
    return this;
  }

  public void setValue(Object o) throws IllegalArgumentException
  {
    Object old = getValue();
    for (int i = 0; i < propertyValues.length; i++) {
      Object v = propertyValues[i];
      // A null argument matches only a null entry; the first match wins, so with duplicates the
      // earliest row is selected.
      if ((v == null && o == null) ||
          (v != null && o != null && v.equals(o))) {
        setSelectedIndex(i);
        // Identity comparison: selecting the already selected entry again fires no event.
        if (old != v) {
          firePropertyChange(propertyName, old, v);
        }
        return;
      }
    }

    // No entry matched, so the selection is left unchanged.
    throw new IllegalArgumentException(o != null ? o.toString() : "null");
  }

  public Object getValue()
  {
    int i = getSelectedIndex();
    // getSelectedIndex gives -1 when nothing is selected, which maps to null.
    return i >= 0 ? propertyValues[i] : null;
  }

  public void setAsText(String s) throws IllegalArgumentException
  {
    Object p = null;
    // The first non-null of the first two entries decides how text is parsed; if both are null,
    // setAsText always throws.
    if (propertyValues != null && propertyValues.length > 0) {
      p = propertyValues[0];
      // if p is null, try next
      if (p == null && propertyValues.length > 1) {
        p = propertyValues[1];
      }
    }

    Object o = null;
    if (p == null) {
      throw new IllegalArgumentException("null");

    } else if (p instanceof String) {
      // String values are taken as-is, so the text must equal one of the entries.
      o = s;

    } else {
      if (s == null) {
          throw new IllegalArgumentException("null");
      }

      try {
        if (p instanceof java.lang.Integer) {
            o = Integer.valueOf(s);

        } else if (p instanceof java.lang.Byte) {
            o = Byte.valueOf(s);

        } else if (p instanceof java.lang.Short) {
            o = Short.valueOf(s);

        } else if (p instanceof java.lang.Long) {
            o = Long.valueOf(s);

        } else if (p instanceof java.lang.Float) {
            o = Float.valueOf(s);

        } else if (p instanceof java.lang.Double) {
            o = Double.valueOf(s);

        } else {
          throw new IllegalArgumentException("unknown type");
        }

      } catch (NumberFormatException ex) {
        // For example "abc" against Integer values ends here with message "abc".
        throw new IllegalArgumentException(s);
      }
    }

    setValue(o);
  }

  public String getAsText()
  {
    Object o = getValue();
    return o != null ? o.toString() : null;
  }

  public boolean isPaintable()
  {
    return false;
  }

  public void paintValue(Graphics gfx, Rectangle box)
  {
  }

  public String getJavaInitializationString()
  {
    return "\"" + getValue() + "\"";
  }

  public String[] getTags()
  {
    String[] tags = new String[propertyValues.length];
    for (int i = 0; i < tags.length; i++) {
      Object v = propertyValues[i];
      // Tags come from the values, not the displayed names; a null entry gives a null tag.
      tags[i] = v != null ? v.toString() : null;
    }
    return tags;
  }
}
