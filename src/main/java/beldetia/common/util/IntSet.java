package beldetia.common.util;

/**
 * Duplicates are not forbidden. remove() deletes one occurrence, so a value added twice is still
 * contained after one removal.
 */
public interface IntSet
{
    /**
     * Returns size of int set.
     * @return size of int set
     */
    int size();

    /**
     * Add int to set
     * @param value int to add
     */
    void add(int value);

    /**
     * Returns true if int is present in set.
     * @param value the int to test for presence in the set.
     */
    boolean contains(int value);

    /**
     * Removes first occurrence of int from set.
     * @param value the int to remove.
     */
    void remove(int value);

    /**
     * Returns ints from set.
     * @return ints from set.
     */
    int[] toArray();
}
