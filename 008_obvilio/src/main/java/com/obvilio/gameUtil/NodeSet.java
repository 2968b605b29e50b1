package com.obvilio.gameUtil;

/**
 * Nodes of one path search in the order they were added; the search reads them back in that
 * order, which makes it breadth-first.
 */
final class NodeSet {
    private SearchNode[] nodes = new SearchNode[64];
    private int count;
    private int next;

    boolean contains(int x, int y) {
        for (int i = 0; i < count; i++) {
            if (nodes[i].matchesPosition(x, y)) {
                return true;
            }
        }
        return false;
    }

    void add(SearchNode node) {
        if (count == nodes.length) {
            SearchNode[] grown = new SearchNode[count * 2];
            System.arraycopy(nodes, 0, grown, 0, count);
            nodes = grown;
        }
        nodes[count++] = node;
    }

    /**
     * The oldest node not yet taken, or null when all are taken.
     */
    SearchNode next() {
        return next < count ? nodes[next++] : null;
    }
}
