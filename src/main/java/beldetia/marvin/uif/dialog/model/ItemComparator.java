/*
 * Orders items by display name using a collator at primary strength, which ignores case and accent
 * differences, so "apple" and "Apple" compare equal. A null name sorts before any non-null name.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.util.Utils;

import java.text.Collator;
import java.util.Comparator;

class ItemComparator implements Comparator {

	private Collator collator = Collator.getInstance();

	public ItemComparator() {
		super();
		this.collator.setStrength(Collator.PRIMARY);
	}
	public int compare(Object arg0, Object arg1) {

		String name0 = ((Item)arg0).getDisplayProperties(
				).getDisplayName();
		String name1 = ((Item)arg1).getDisplayProperties(
				).getDisplayName();

        if (Utils.equals(name0, name1)) {
            return 0;
        } else if (name0 == null && name1 != null) {
            return -1;
        } else if (name0 != null && name1 == null) {
            return 1;
        }
		return collator.compare(name0,name1);

	}
}
