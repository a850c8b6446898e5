/*
 * Appends each non-null atom property value to the label, separated by commas, and closes the
 * group with a semicolon.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

import java.util.Set;

/**
 * AtomPropertyLabeller appends the non-null atom property values to the label.
 */
public class AtomPropertyLabeller extends AtomLabelProp {

    public boolean isVisible(MolAtom a) {
        return a.propertyCount() > 0;
    }

    public void appendLabel(StringBuffer sb, MolAtom atom, int index) {
        Set<String> keys = atom.propertyKeySet();
        if (!keys.isEmpty()) {
            boolean hasappendedsomthing = false;
            for (String key: keys) {
                Object value = atom.getProperty(key);

                if (null != value) {
                    hasappendedsomthing = true;
                    sb.append(value.toString());
                    sb.append(",");
                }
            }
            
            // The trailing comma is swapped for ';' only after a value was written, e.g. values 1
            // and x give "1,x;". All-null properties add nothing.
            if (hasappendedsomthing) {
                sb.deleteCharAt(sb.length() - 1);
                sb.append(";");
            }
        }
    }
}
