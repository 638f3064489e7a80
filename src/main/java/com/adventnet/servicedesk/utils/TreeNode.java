/*
 * Builds a tree top-down with addChild, which also sets each child's parent link, so isRoot and
 * getParent work. Children keep the order they were added in. Each node carries its own cursor, so
 * callers can step through its children once with hasNextChild and getNextChildNode.
 */
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;

/**
 * A tree node with a key, a value and ordered children, walked with a cursor over the children.
 */
public class TreeNode {

    private final String nodeKey;
    private final Object nodeValue;
    private final ArrayList children = new ArrayList();
    private TreeNode parent;
    /**
     * Nothing here moves the cursor back, so a second pass over the same node's children finds
     * none; getChildren still returns the full list.
     */
    private int childCursor;

    public TreeNode(String nodeKey, Object nodeValue) {
        this.nodeKey = nodeKey;
        this.nodeValue = nodeValue;
    }

    public void addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public Object getNodeValue() {
        return nodeValue;
    }

    public TreeNode getParent() {
        return parent;
    }

    /**
     * The live list is returned, so a child added through it skips addChild and keeps no parent
     * link.
     */
    public ArrayList getChildren() {
        return children;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** Whether the cursor has a child left. */
    public boolean hasNextChild() {
        return childCursor < children.size();
    }

    /** The child at the cursor, moving the cursor on; null when no child is left. */
    public TreeNode getNextChildNode() {
        return hasNextChild() ? (TreeNode) children.get(childCursor++) : null;
    }
}
