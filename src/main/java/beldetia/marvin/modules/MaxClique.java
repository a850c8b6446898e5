package beldetia.marvin.modules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * This class can be used to find a maximum clique of a given graph.
 * 
 */
class MaxClique {

    /**
     * The possible causes for search termination.
     */
    static enum TerminationCause {

        RESTART_LIMIT, STEP_LIMIT, TIME_LIMIT, SIZE_LIMIT
    }

    /**
     * The maximum number of restarts. (-1 means no limit)
     */
    int restartLimit = 1000;

    /**
     * The maximum number of selection steps. (-1 means no limit)
     */
    int selectionLimit = -1;

    /**
     * The maximum time limit of computation time. (-1 means no limit)
     */
    long timeLimit = -1L;

    /**
     * The maximum size of the clique. (-1 means no limit)
     */
    int sizeLimit = -1;

    /**
     * If <code>true</code> then restart algorithm will use node deltas as
     * restart node selection heuristic. Otherwise random selection will be
     * used.
     */
    boolean deltaBasedRestart = true;

    /**
     * If deltas are used for creating restart node set the this contains the
     * minimal delta value constraint. <code>deltaBasedRestart</code> must be
     * set to <code>true</code>.
     */
    int minDelta = 4;

    /**
     * The probability of full clique reset during a restart step. When the
     * clique is completely reset then a new clique containing only one node is
     * created. When the clique is partially reset then only the neighbors of
     * the restart vertex are kept. <code>deltaBasedRestart</code> must be
     * set to <code>true</code>.
     */
    float fullRestartProb = 0.0F;

    /**
     * The seed for the pseudo-random number generator (if it is not zero).
     */
    long rndSeed = 308051301241514L;

    /**
     * This property stores information to decide which feasible add node to
     * select from set of nodes satisfying the greedy constraints.
     */
    int[] penalty = null;

    /**
     * The graph as an adjacency matrix.
     */
    final boolean[][] gr;

    /**
     * The clique stored as a bit vector, where the i-th bit is true iff i-th
     * node is in the clique.
     */
    boolean[] clique;

    /**
     * The size of the clique (the number of nodes).
     */
    int size;

    /**
     * The incumbent solution.
     */
    boolean[] bestClique;

    /**
     * The size of the incumbent solution.
     */
    int bestSize;

    /**
     * Deltas. delta(i) is equal to the number of clique nodes that are not
     * adjacent to i. In other words CliqueSize - deg_{Clique}(i);
     */
    int[] delta;

    /**
     * Tabu list.
     */
    boolean[] tabu;

    /**
     * The random value generator.
     */
    Random rnd;

    /**
     * Sets the maximum number of restarts. Use -1 for no limit. The default
     * is 1000.
     * @param limit the restart count limit
     */
    void setRestartCountLimit(int limit) {
        restartLimit = limit;
    }

    /**
     * Sets the maximum number selection steps. Use -1 for no limit. The default 
     * is no limit.
     * @param limit the selection step count limit
     */
    void setStepCountLimit(int limit) {
        selectionLimit = limit;
    }

    /**
     * Sets the maximum time limit of computation in milliseconds. Use -1 for 
     * no limit. The default is no limit.
     * @param limit the time limit in milliseconds
     */
    void setTimeLimit(long limit) {
        timeLimit = limit;
    }

    /**
     * Sets the maximum number of clique nodes. Use -1 for no limit. The 
     * default is no limit.
     * @param limit the clique node count limit
     */
    void setSizeLimit(int limit) {
        sizeLimit = limit;
    }

    /**
     * If set <code>true</code> then at each restart a random node whose delta 
     * value reached the minimum delta is added to the clique (if there is any 
     * such node). The default value is <code>true</code>.
     * @param deltaBased enable delta based restart
     */
    void setDeltaBasedRestart(boolean deltaBased) {
        deltaBasedRestart = deltaBased;
    }

    /**
     * Minimal delta value for the restart constraint. See 
     * {@link #setDeltaBasedRestart(boolean)}. The default is 4.
     * @param delta the minimal acceptable delta value
     */
    void setMinDelta(int delta) {
        minDelta = delta;
    }

    /**
     * Probability of full restart. If {@link #setDeltaBasedRestart} is enabled, 
     * then the restart node will be added to a fully reset clique with the 
     * given probability. Use 0 for never apply and 1 to always 
     * apply the full restarts. The default is 0.
     * @param fullRestartProb the probability of full restart
     */
    void setFullRestartProb(float fullRestartProb) {
        this.fullRestartProb = fullRestartProb;
    }

    /**
     * Setup penalties. Penalties will be used to select the clique extension
     * node if more than one node satisfies the greedy constraints. The node 
     * attraction score is always higher for nodes with lower penalty value.
     * The default penalty is 0 for all nodes.
     * @param penalty a vector containing penalties for the nodes
     */
    void setPenalties(int[] penalty) {
        this.penalty = penalty;
    }

    /**
     * Setup penalties. Penalties will be used to select the clique extension
     * node if more than one node satisfies the greedy constraints. The node 
     * attraction score is always higher for nodes with lower penalty value.
     * The default penalty is 0 for all nodes.
     * @param penalty a vector containing penalties for the nodes
     */
    void setPenalties(ArrayList<Integer> penalty) {
        this.penalty = new int[penalty.size()];
        for (int i = 0; i != penalty.size(); ++i) {
            this.penalty[i] = penalty.get(i);
        }
    }

    /**
     * Setup custom random seed. If set to zero then system time based seed 
     * is used.
     * @param seed the seed of pseudo-random generator
     */
    void setRandomSeed(long seed) {
        rndSeed = seed;
    }

    /**
     * Creates a max clique search instance for the given graph.
     * @param gr an adjacency matrix that defines the graph
     */
    MaxClique(boolean[][] gr) {
        this.gr = gr;
    }

    /**
     * Select the next random feasible add node
     * @return the id of the next selected node, otherwise -1
     */
    private int nextFeasibleAddNode() {
        // The scan starts at a random node and wraps around. The strict '<' keeps the first node
        // met at the lowest penalty, so ties break randomly. Lower penalty wins.
        int startNode = rnd.nextInt(delta.length);
        int node = -1;
        int min = Integer.MAX_VALUE;

        for (int i = startNode; i < delta.length; ++i) {
            if (delta[i] == 0 && !tabu[i] && penalty[i] < min) {
                node = i;
                min = penalty[i];
            }
        }
        for (int i = 0; i < startNode; ++i) {
            if (delta[i] == 0 && !tabu[i] && penalty[i] < min) {
                node = i;
                min = penalty[i];
            }
        }
        return node;
    }

    /**
     * Select the next random feasible swap node
     * @return the id of the next selected node, otherwise -1
     */
    private int nextFeasibleSwapNode() {
        int startNode = rnd.nextInt(delta.length);
        int node = -1;
        int min = Integer.MAX_VALUE;

        for (int i = startNode; i < delta.length; ++i) {
            // delta == 1 means the node conflicts with exactly one clique node, so swapping it in
            // keeps the clique size.
            if (!clique[i] && delta[i] == 1 && !tabu[i] && penalty[i] < min) {
                node = i;
                min = penalty[i];
            }
        }
        for (int i = 0; i < startNode; ++i) {
            if (!clique[i] && delta[i] == 1 && !tabu[i] && penalty[i] < min) {
                node = i;
                min = penalty[i];
            }
        }
        return node;
    }

    /**
     * Select the next random add node, ignoring the tabu list
     * @return the id of the next selected node, otherwise -1
     */
    private int nextAddNode() {
        int startNode = rnd.nextInt(delta.length);
        int node = -1;
        int min = Integer.MAX_VALUE;

        for (int i = startNode; i < delta.length; ++i) {
            if (delta[i] == 0 && penalty[i] < min) {
                node = i;
                min = penalty[i];
            }
        }
        for (int i = 0; i < startNode; ++i) {
            if (delta[i] == 0 && penalty[i] < min) {
                node = i;
                min = penalty[i];
            }
        }
        return node;
    }

    /**
     * Increments the penalty of every node in the current clique.
     */
    private void updatePenalties() {
        for (int i = 0; i != clique.length; ++i) {
            if (clique[i]) {
                ++penalty[i];
            }
        }
    }

    /**
     * Adds the node to the current clique. Updates delta values of the
     * non-adjacent nodes.
     * @param u the index of the node to be added
     */
    private void addCliqueNode(int u) {
        boolean[] row;

        if (clique[u]) { //u in the clique
            return;
        }
        clique[u] = true;
        ++size;
        row = gr[u];
        // The delta invariant is that delta[i] counts the clique nodes c with gr[c][i] false. Only
        // addCliqueNode, delCliqueNode and the full reset change it.
        for (int i = 0; i != gr.length; ++i) {
            if (!row[i]) {
                ++delta[i];
            }
        }
    }

    /**
     * Deletes node from the current clique.
     * @param u the index of the node to be removed
     */
    private void delCliqueNode(int u) {
        boolean[] row;

        if (!clique[u]) { //u not in the clique
            return;
        }
        clique[u] = false;
        --size;
        row = gr[u];
        for (int i = 0; i != gr.length; ++i) {
            if (!row[i]) {
                --delta[i];
            }
        }
    }

    /**
     * Returns the bestClique.
     * @return the bestClique
     */
    public boolean[] getClique() {
        return bestClique;
    }

    /**
     * Searches for a maximum clique in the graph with the given parameters.
     * 
     * @return the termination cause of the search
     */
    TerminationCause search() {

        // Each call rebuilds all search state except penalty, which is kept and keeps growing
        // across calls. A penalty array given by the caller must have at least gr.length entries.
        final int n = gr.length;

        clique = new boolean[n];
        Arrays.fill(clique, false);
        size = 0;

        delta = new int[n];
        Arrays.fill(delta, 0);

        bestClique = new boolean[n];
        Arrays.fill(bestClique, false);
        bestSize = 0;

        tabu = new boolean[n];
        Arrays.fill(tabu, false);

        if (penalty == null) {
            penalty = new int[gr.length];
            Arrays.fill(penalty, 0);
        }

        // An empty graph returns an empty best clique. A single node is returned as the clique
        // without looking at sizeLimit.
        if (n == 0) {
            return TerminationCause.SIZE_LIMIT;
        }

        if (n == 1) { //one node graph
            bestClique[0] = true;
            bestSize = 1;
            return TerminationCause.SIZE_LIMIT;
        }

        // The fixed nonzero default seed makes runs repeatable. A seed of 0 uses an unseeded
        // Random.
        rnd = rndSeed != 0L ? new Random(rndSeed) : new Random();

        //number of nodes in clique to stop search after reach 
        final int maxSize = sizeLimit >= 0 ? sizeLimit : n;
        // A negative limit means no limit. A restart limit of 0 skips the loop and returns
        // RESTART_LIMIT with an empty clique.
        final int maxRestartCount = restartLimit >= 0 ? restartLimit : Integer.MAX_VALUE;
        final int maxSelCount = selectionLimit >= 0 ? selectionLimit : Integer.MAX_VALUE;
        final long maxTime = timeLimit >= 0L ? System.currentTimeMillis() + timeLimit : Long.MAX_VALUE;
        int select = 0, restart = 0, u, maxSwap, restartNodeCount = 0;
        int rsNode, v;
        boolean[] row = null;
        int[] restartNodes = null; //node indices with high deltas
        boolean tabuEmpty;

        if (deltaBasedRestart) {
            restartNodes = new int[n];
        }

        //perform more than 1 restart
        restart_loop:
        while (select < maxSelCount && restart < maxRestartCount && System.currentTimeMillis() < maxTime) {
            ++restart;
            restartNodeCount = 0;

            if (deltaBasedRestart) {
                //find nodes with high enough delta value (>= minDelta) 
                //if delta threshold is reached then create restart move
                for (int i = 0; i != n; ++i) {
                    // Restart candidates are nodes that conflict with at least minDelta clique
                    // nodes. If there are none, any node is picked at random.
                    if (delta[i] >= minDelta) {
                        restartNodes[restartNodeCount++] = i;
                    }
                }
            }

            //select a random node for restart
            rsNode = -1;
            if (restartNodeCount > 0) {
                rsNode = restartNodes[rnd.nextInt(restartNodeCount)];
            } else {
                rsNode = rnd.nextInt(n);
            }

            // nextFloat is in [0, 1), so a probability of 0 never resets and 1 always does.
            // Clearing delta together with the clique keeps the invariant.
            if (deltaBasedRestart && rnd.nextFloat() < fullRestartProb) { //reset current solution
                //start from only one node
                Arrays.fill(clique, false);
                size = 0;
                Arrays.fill(delta, 0);
                addCliqueNode(rsNode);

            } else { //do not destroy existing solution
                //delete all leader nodes that are non-adjacent to the newly 
                //selected restart node
                row = gr[rsNode];
                // Dropping every clique node not adjacent to rsNode keeps the set a clique once
                // rsNode is added.
                for (int i = 0; i != n; ++i) {
                    if (clique[i] && !row[i]) {
                        delCliqueNode(i);
                    }
                }

                addCliqueNode(rsNode);
            }

            Arrays.fill(tabu, false);
            tabuEmpty = true;
            // Swaps per restart are capped at the clique size. While no swap has happened yet,
            // each add raises the cap to the new size.
            maxSwap = size; //maximum swap count with the current clique

            //greedy expand until no tabu-free greedy feasible node exist
            while (select < maxSelCount && System.currentTimeMillis() < maxTime) {
                ++select;
                //select next random tabu-free and greedy feasible node to expand
                if ((u = nextFeasibleAddNode()) != -1) {
                    addCliqueNode(u); //add node to clique and update deltas
                    if (tabuEmpty) {
                        maxSwap = size; //reset maximum number of swaps
                    }
                    continue;
                }

                //wasn't able to find greedy feasible add candidate
                //try to find swap move
                if ((u = nextFeasibleSwapNode()) != -1) {
                    //find a leader that must be removed
                    v = -1;
                    // delta[u] == 1 is built from gr[c][u], but this scan reads gr[u][c]. It finds
                    // the single conflicting clique node only when gr is symmetric.
                    row = gr[u];
                    for (int i = 0; i != n; ++i) {
                        if (clique[i] && !row[i]) { //select only 1 non-adjacent node to be removed
                            v = i;
                            break;
                        }
                    }
                    // The swap keeps the set a clique: u conflicts with just v. Making v tabu
                    // stops the feasible selectors from taking it back until the next restart
                    // clears the list.
                    addCliqueNode(u);
                    delCliqueNode(v);
                    tabu[v] = true; //do not take back v
                    tabuEmpty = false;
                    if (--maxSwap <= 0) {
                        break;
                    }
                } else if ((u = nextAddNode()) != -1) { //greedy infeasible (disallowed tabu move)
                    addCliqueNode(u);
                } else { //no more extendable nodes are found (until swap or feasible add move)
                    break;
                }
            }

            // Only a strictly larger clique replaces the incumbent. Reaching maxSize ends all
            // restarts.
            if (size > bestSize) { //new incumbent found
                System.arraycopy(clique, 0, bestClique, 0, n);
                bestSize = size;
                if (bestSize >= maxSize) {
                    break restart_loop; //have the incumbent
                }
            }
            // Nodes in each restart's final clique are penalized, so later selections lean toward
            // other nodes.
            updatePenalties();
        }

        // When several limits hold at once, the checks run in this order, so SIZE_LIMIT wins over
        // RESTART_LIMIT, then STEP_LIMIT, then TIME_LIMIT.
        if (bestSize >= maxSize) {
            return TerminationCause.SIZE_LIMIT;
        }

        if (restart >= maxRestartCount) {
            return TerminationCause.RESTART_LIMIT;
        }

        if (select >= maxSelCount) {
            return TerminationCause.STEP_LIMIT;
        }

        return TerminationCause.TIME_LIMIT;
    }
}
