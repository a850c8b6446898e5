/*
 * Base class for DFS callbacks: every hook is empty, so subclasses override only the events they
 * need.
 */
package beldetia.util;

public class DFSVisitor {
    protected DFS dfs;

    public DFSVisitor(DFS d) {
        this.dfs = d;
    }

    public void allocate(int capacity) {
    }
    
    public void init() {
    }

    public void visit(int index) {
    }

    public void foundRing(int index) {
    }

    public void finishProcessing(int index) {
    }

}
