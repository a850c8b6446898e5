/*
 * Runs a depth-first traversal over a MoleculeGraph's connection table, where ctab[i] lists the
 * neighbours of node i. traverse records the preorder in dfs and each node's component start in
 * root, reports a ring on reaching a node still on the current path other than its predecessor,
 * and calls the registered visitors' visit, foundRing and finishProcessing hooks. setCgraph must
 * come before traversal, since it loads ctab and sizes and resets the arrays.
 */
package beldetia.util;

import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;

public class DFS{
    protected MoleculeGraph cgraph = null;
    protected int[][] ctab = null;
    protected int[] path = null;
    /**
     * 0 for unseen, 1 while on the current path, 2 once all its neighbours are done.
     */
    protected int[] visited = null;
    protected int[] dfs = null;
    /**
     * The dfsindex value at the start of the node's traverseAll component.
     */
    protected int[] root = null;
    protected int dfsindex = 0;
    protected int dfsroot = 0;
    protected int pathlen = 0;
    
    protected ArrayList visitors = null;
    
    private static final int INITIAL_CAPACITY = 64;
    protected boolean allPathMode = false;


    public DFS(){
        alloc(INITIAL_CAPACITY);
    }

    public int getAtomCount() { return dfsindex; }

    public int getAtomIndex(int i){ return dfs[i]; }

    public int getRootDFS(int i){ return root[i]; }

    public MoleculeGraph getCgraph(){ return cgraph; }

    public void setCgraph(MoleculeGraph cg){
        cgraph = cg;
        ctab = cg.getCtab();
        alloc(ctab.length);
    }
    
    public boolean isAllPathMode() {
        return allPathMode;
    }
    
    public void setAllPathMode(boolean mode) {
        allPathMode = mode;
    }

    public ArrayList getVisitors() {
        return visitors;
    }

    public void addVisitor(DFSVisitor visitor) {
        if (visitors == null) {
            visitors = new ArrayList();
        }
        visitors.add(visitor);
    }

    public void traverseAll(){
        for (int index = 0; index < ctab.length; index++){
            if (visited[index] == 0) {
                // dfsroot is the preorder position where this component starts: if the first
                // component has five nodes, the nodes of the next one get root 5.
                dfsroot = dfsindex;
                traverse(index);
            }
        }
    }

    public void traverse(int index){
        if(visited[index] == 2 && !allPathMode) return;
        // reaching a node that is still on the current path closes a ring
        if(visited[index] == 1){
            foundRing(index);
            return;
        }
        visit(index);
        visited[index] = 1;
        root[index] = dfsroot;
        if (!allPathMode) {
            dfs[dfsindex++] = index;
        }
        path[pathlen++] = index;

        // The node we came from is skipped below, so the bond back to it is not reported as a
        // ring; the start node has no predecessor, hence -1.
        int prev = pathlen >= 2 ? path[pathlen-2] : -1;

        for(int j=0,deg=ctab[index].length;j<deg;j++){
            int next = ctab[index][j];
            if(prev != next) traverse(next);
        }
        visited[index] = 2;
        pathlen--;
        finishProcessing(index);
    }

    private void finishProcessing(int index) {
        if (visitors == null) {
            return;
        }
        for (int i = 0; i < visitors.size(); i++) {
            DFSVisitor v = (DFSVisitor) visitors.get(i);
            v.finishProcessing(index);
        }
    }

    private void foundRing(int index) {
        if (visitors == null) {
            return;
        }
        for (int i = 0; i < visitors.size(); i++) {
            DFSVisitor v = (DFSVisitor) visitors.get(i);
            v.foundRing(index);
        }
    }

    private void visit(int index) {
        if (visitors == null) {
            return;
        }
        for (int i = 0; i < visitors.size(); i++) {
            DFSVisitor v = (DFSVisitor) visitors.get(i);
            v.visit(index);
        }
    }

    protected void alloc(int capacity) {
        int n = getPreferredSize(capacity);

        if (visited == null || n > visited.length) {
            visited = new int[n];
            path = new int[n];
            dfs = new int[n];
            root = new int[n];
        }
        if (visitors != null) {
            for (int i = 0; i < visitors.size(); i++) {
                DFSVisitor visitor = (DFSVisitor) visitors.get(i);
                visitor.allocate(capacity);
            }
        }
        init();
    }

    /**
     * Doubles from the current array size, or from 1, until it reaches capacity, so 64 becomes 128
     * for a capacity of 100; the arrays never shrink.
     */
    protected int getPreferredSize(int capacity) {
        int n = visited != null ? visited.length : 1;
        while (n < capacity){
            n <<= 1;
        }
        return n;
    }

    /**
     * Clears visited, dfs, the counters and the visitors' state; root and path keep their old
     * contents, which later traversals overwrite.
     */
    public void init() {
        for (int i = 0; i < visited.length; i++) {
            visited[i] = 0;
        }
        for (int i = 0; i < dfs.length; i++) {
            dfs[i] = -1;
        }
        dfsindex = 0;
        pathlen = 0;
        if (visitors != null) {
            for (int i = 0; i < visitors.size(); i++) {
                DFSVisitor visitor = (DFSVisitor) visitors.get(i);
                visitor.init();
            }
        }
    }
}
