/*
 * Keeps an integer count per key on top of a HashMap. getCount treats an absent key as zero, add
 * and inc store the updated total, and getSortedEntriesDescending copies the entries into a new
 * list ordered by count, largest first.
 */
package beldetia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Slightly extended HashMap&lt;K,Integer>
 */
public class IntMap<K> extends HashMap<K,Integer> {
    private static final long serialVersionUID = 4318465509620546463L;

    public int getCount(K key){
        Integer res = get(key);
        if (res == null){
            return 0;
        } else{
            return res;
        }
    }

    /**
     * Creates the key with the increment as its value when the key is absent; a negative increment
     * lowers the count, e.g. add(k, -2) on a count of 5 stores and returns 3.
     */
    public int add(K key, int increment){
        int value = getCount(key);
        value += increment;
        put(key, value);
        return value;
    }

    public int inc(K key){
        return add(key, 1);
    }

    /**
     * @return a list of entries sorted by values in a descending manner
     */
    public List<Map.Entry<K, Integer>> getSortedEntriesDescending() {
        Set<Map.Entry<K, Integer>> elements = entrySet();
        ArrayList<Map.Entry<K, Integer>> res = new ArrayList<Map.Entry<K, Integer>>(elements);
        Collections.sort(res, new Comparator<Map.Entry<K, Integer>>() {
            /** {@inheritDoc} */
            @Override
            public int compare(Map.Entry<K, Integer> arg0, Map.Entry<K, Integer> arg1) {
                // Subtracting the first value from the second puts higher counts earlier: values 3
                // and 7 give 7 - 3 = 4, so the entry holding 7 sorts first.
                return arg1.getValue() - arg0.getValue(); // reversed
            }
        });
        return res;
    }

}
