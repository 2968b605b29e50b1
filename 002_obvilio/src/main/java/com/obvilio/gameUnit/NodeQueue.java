/*
 * Holds breadth-first search nodes in a growable ring and tracks search levels, so duplicate
 * checks only scan recent nodes. poll reads the oldest node without removing it, and release
 * removes it. pending counts nodes left in the level being expanded, and pendingNext counts those
 * pushed for the next level. When a level runs out, frontMark moves to the start of the level just
 * finished. containsPosition therefore scans that level, the current one and the one being built,
 * and push treats slots before frontMark as free.
 */
package com.obvilio.gameUnit;

// Growable circular queue of path nodes used by the breadth-first search.
public final class NodeQueue
{
    private PathNode[] nodes;
    private int head;
    private int tail;
    private int frontMark;
    private int frontNext;
    private int pending;
    private int pendingNext;
    
    public NodeQueue() {
        this.nodes = new PathNode[100];
    }
    
    final boolean containsPosition(final int col, final int row) {
        final PathNode[] nodes = this.nodes;
        int index = this.tail;
        do {
            if (--index < 0) {
                index = nodes.length - 1;
            }
            if (nodes[index].isAt(col, row)) {
                return true;
            }
        } while (index != this.frontMark);
        return false;
    }
    
    final PathNode poll() {
        if (this.head == this.tail) {
            return null;
        }
        return this.nodes[this.head];
    }
    
    final void release() {
        if (++this.head == this.nodes.length) {
            this.head = 0;
        }
        if (--this.pending == 0) {
            this.frontMark = this.frontNext;
            this.frontNext = this.head;
            this.pending = this.pendingNext;
            this.pendingNext = 0;
        }
    }
    
    final void start(final PathNode pathNode) {
        this.head = 0;
        this.tail = 0;
        this.frontMark = 0;
        this.frontNext = 0;
        this.pendingNext = 0;
        this.pending = 1;
        this.nodes[this.tail++] = pathNode;
    }
    
    final void push(final PathNode pathNode) {
        // The ring counts as full when the write slot reaches the oldest kept level.
        if (this.tail == this.frontMark) {
            this.grow();
        }
        ++this.pendingNext;
        this.nodes[this.tail++] = pathNode;
        if (this.tail == this.nodes.length) {
            this.tail = 0;
        }
    }
    
    private final void grow() {
        final PathNode[] nodes = this.nodes;
        final int length = nodes.length;
        System.out.println(new StringBuffer().append("enlarge size to : ").append(length + 50).append("!!!").toString());
        this.nodes = new PathNode[length + 50];
        // Unrolls the kept region so frontMark lands at 0. With length 100 and frontMark 40, head
        // 70 becomes 30 and head 10 becomes 70. tail becomes 100 because every old slot was in
        // use.
        System.arraycopy(nodes, this.frontMark, this.nodes, 0, length - this.frontMark);
        System.arraycopy(nodes, 0, this.nodes, length - this.frontMark, this.frontMark);
        this.head -= this.frontMark;
        if (this.head < 0) {
            this.head += length;
        }
        this.frontNext -= this.frontMark;
        if (this.frontNext < 0) {
            this.frontNext += length;
        }
        this.tail = length;
        this.frontMark = 0;
    }
    
    public final void clear() {
        for (int i = 0; i < this.nodes.length; ++i) {
            this.nodes[i] = null;
        }
    }
}
