package beldetia.util;

/**
 * Heap of weighted elements with optional data, ordered as a
 * minimum or maximum heap.
 */
public class Heap {

    public class HeapException extends RuntimeException {
	public HeapException(String msg) {
	    super(msg);
	}
    }

    private class Node {
	public float weight;
	public Object data;

	public Node(float weight, Object data) {
	    this.weight = weight;
	    this.data = data;
	}

	public void set(float weight, Object data) {
	    this.weight = weight;
	    this.data = data;
	}

	public String toString() {
	    return "("+weight+","+data+")";
	}
    }

    public static final int MIN_HEAP = 1;
    public static final int MAX_HEAP = 2;
    private int type = MIN_HEAP;
    /**
     * The array is fixed size and is never grown. Children of i are at 2i and 2i+1, so the root's
     * left child is the root itself.
     */
    private Node[] heap = null;
    private int size = 0;

    public Heap(int maxCapacity) {
	heap = new Node[maxCapacity];
    }
    

    public Heap(int maxCapacity, int type) {
	heap = new Node[maxCapacity];
	this.type = type;
    }

    /**
     * Constructs the heap in O(n)
     */
    public Heap(float[] weights) {
	heap = new Node[weights.length];
	build(weights, null);
    }

    public Heap(float[] weights, Object[] data) {
	heap = new Node[weights.length];
	build(weights, data);
    }

    public Heap(float[] weights, Object[] data, int type) {
	heap = new Node[weights.length];
	this.type = type;
	build(weights, data);
    }


    /** 
     * inserting a new node in O(log n)
     * @param weight weight of the newly inserted element
     */
    public void insert(float weight, Object data) throws HeapException {
	// When full, the element is inserted only if it is ordered before the worst leaf. It then
	// replaces that slot.
	int last = 0;
	if (size == heap.length) {
	    last = worst();
	    if (!ordered(weight, last))
		// Insert new elements only if
		// their weights are lower/higher (for MIN_HEAP/MAX_HEAP)
		// than the current maxmimum (for MIN_HEAP)/minimum (for MAX_HEAP) element
		return;
	}

	int ip = 0;
	if (size < heap.length) {
	    heap[ip = size] = new Node(weight, data);
	}
	else { // overwriting the existing maximum/minimum
	    // The worst element is always a leaf, so the new node only needs to rise.
	    heap[ip = last].set(weight, data);
	}
	up(ip);
	if (size < heap.length)
	    ++size;
    }


    /** 
     * inserting a new weight in O(log n)
     * @param weight weight of the newly inserted element
     */
    public void insert(float weight) throws HeapException {
	insert(weight, null);
    }


    /** 
     * returns the minimum node in O(1)
     */
    public float findMin() throws HeapException {
	// The root holds the minimum for MIN_HEAP and the maximum for MAX_HEAP.
	if (size == 0) {
	    throw new HeapException("Empty heap");
	}
	return heap[0].weight;
    }

    /** 
     * returns the minimum node in O(1)
     */
    public Object getMinData() throws HeapException {
	if (size == 0) {
	    throw new HeapException("Empty heap");
	}
	return heap[0].data;
    }

    /** 
     * returns the data element elaborated for the ith heap element
     */
    public Object getData(int index) {
	if (size == 0) {
	    throw new HeapException("Empty heap");
	}
	return heap[index].data;
    }

    /**
     * removing the minimum node in O(log n)
     */
    public void deleteMin() throws HeapException {
	if (size == 0) {
	    throw new HeapException("Empty heap");
	}
	// The last node moves to the root and sinks. The vacated slot keeps a stale reference.
	heap[0] = heap[--size];
	down(0);
    }

    /**
     * Decreases the value of the specified key (index in the heap)
     */
    public void decreaseKey(int i, float newValue) throws HeapException {
	// i == size passes this check and addresses a slot past the live elements.
	if (i > size) {
	    throw new HeapException("Index out of range");
	}
	// A value ordered before the current one moves toward the root. Every other change sinks.
	if (ordered(newValue, i)) {
	    heap[i].weight = newValue;
	    up(i);
	    return;
	}
	heap[i].weight = newValue;
	down(i);
    }


    public void delete(int i) throws HeapException {
	if (i > size) {
	    throw new HeapException("Index out of range");
	}
	heap[i] = heap[--size];
	if (i >= size) return; // the last node was removed, nothing moved
	up(i);
	down(i);
    }

    /**
     * Removes by moving the last node into slot i without restoring heap order. Call heapify
     * afterwards.
     */
    public void deleteNoSort(int i) {
	if (size > 0) {
	    heap[i] = heap[--size];
	}
    }

    /**
     * Building (heapifying) the data structure in O(n)
     */
    public void heapify() {
	build();
    }

    public int size() {
	return size;
    }

    public int getMaxCapacity() {
	return heap.length;
    }


    public void clear() {
	for (int i = 0; i < size; ++i) {
	    heap[i] = null;
	}
	size = 0;
    }

    // O(n)
    private void build(float[] weights, Object[] data) {
	for (int i = 0; i < heap.length; ++i) {
	    // data may be null. Otherwise it must be at least as long as weights.
	    heap[i] = new Node(weights[i], data != null ? data[i] : null);    
	}
	size = heap.length;
	build();
    }


    private void build() {
	// Sinks every internal node from the bottom up, including index 0.
	for (int i = size / 2; i >= 0; --i) {
	    down(i);
	}
    }

    // O(log n)
    private void down(int i) {
	int left = 2*i;
	// The index 2i stops recursion when there are no children.
	if (left >= size)
	    return; // loop ends (leaf/n+1th)

	int m = min(i);
	if (m != i) { // entry swap
	    swap(i, m);
	    down(m);
	}
    }

    private int min(int parent) {
	int left = 2*parent;
	if (left >= size)
	    return parent; // leaf

	int right = left+1;
	if (right >= size) // there is one children
	    return !ordered(parent, left) ? left : parent;

		
	// there are two children
	int m = !ordered(left, right) ? right : left;
		
	return !ordered(parent, m) ? m : parent;
    }


    // O(log n)
    private void up(int i) {
	if (i == 0) return; // top element
	// The parent of i is i/2, which matches the 2i/2i+1 child layout used by down.
	int parent = i/2;
	if (!ordered(parent, i)) {
	    swap(parent, i);
	    up(parent);
	}
    }

    private boolean ordered(int parent, int child) {
	float pw = heap[parent].weight, cw = heap[child].weight;
	return (type == MIN_HEAP ? (pw <= cw) : (pw >= cw));
    }

    /**
     * Compares a candidate weight with the node at index using the same rule as heap order. Equal
     * weights count as ordered.
     */
    private boolean ordered(float weigth, int index) {
	float w = heap[index].weight;
	return (type == MIN_HEAP ? (weigth <= w) : (weigth >= w));
    }

    private int worst() {
	int w = size/2;
	for (int i = w+1; i < size; ++i) {
	    if (ordered(w, i)) w = i;
	}
	return w;
    }

    private void swap(int parent, int child) {
	Node w = heap[parent];
	heap[parent] = heap[child];
	heap[child] = w;	
    }

    public void dump() {
	System.out.print("Heap::dump");
	System.out.print(" size = "+size+" ");
	for (int i = 0; i < size; ++i) {
	    System.out.print(heap[i]+", ");
	}
	System.out.println();
    }

}
