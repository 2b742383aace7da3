/*
 * Holds an immutable binary decision tree and routes a feature vector from the root to one leaf,
 * whose label of type T subclasses read as their prediction. The constructor validates the whole
 * tree first, so every later walk can rely on each internal node having two sons and a threshold,
 * and on each leaf having a label. Each internal node chooses the branch through its own goesLeft.
 * The two node kinds here differ only in how they compare a feature with the threshold.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

/**
 * A Decision Tree model. Nodes are either Leaves or Internal nodes.
 */
public class DecisionTreeModel<T> implements Serializable {
    private static final long serialVersionUID = 0L;

    private final Node<T> root;

    public DecisionTreeModel(Node<T> root) {
        // Validation reads every node. A null root throws NullPointerException, and one bad node
        // anywhere rejects the whole tree.
        if (!validateNode(root)) {
            throw new IllegalArgumentException("Nodes for decision tree model are incorrectly specified, tree is not binary or labels missing.");
        }
        this.root = root;
    }
    
    public Node<T> getRoot() {
    	return root;
    }

    /**
     * A leaf passes only with a non-null label. An internal node passes only when both sons exist,
     * its threshold is not NaN, and both subtrees pass. Recursion depth equals tree depth.
     */
    private static <T> boolean validateNode(Node<T> node) {
        if (node.isLeaf) {
            return node.label != null;
        } else {
            return !(node.leftSon == null || node.rightSon == null || Double.isNaN(node.threshold)) && validateNode(node.leftSon) && validateNode(node.rightSon);
        }
    }

    /**
     * Because the constructor validated the tree, each internal node has two sons, so this walk
     * ends on a leaf.
     */
    Node<T> getTerminalNode(Vector v) {
        Node<T> current = root;
        while (!current.isLeaf) {
            if (current.goesLeft(v))
                current = current.leftSon;
            else
                current = current.rightSon;
        }
        return current;
    }

    public abstract static class Node<T> implements Serializable {
        private static final long serialVersionUID = 0L;

        public final boolean isLeaf;

        // For leaf nodes
        public final T label;

        // For internal nodes
        public final int variable;
        public final double threshold;
        public final Node<T> leftSon;
        public final Node<T> rightSon;

        public final long id;

        protected Node(long id, int variable, double threshold, Node<T> leftSon, Node<T> rightSon) {
            this.isLeaf = false;
            this.label = null;
            this.variable = variable;
            this.threshold = threshold;
            this.leftSon = leftSon;
            this.rightSon = rightSon;
            this.id = id;
        }

        protected Node(long id, T label) {
            this.isLeaf = true;
            this.label = label;
            this.variable = -1;
            this.threshold = Double.NaN;
            this.leftSon = null;
            this.rightSon = null;
            this.id = id;
        }

        public abstract boolean goesLeft(Vector v);
    }

    public static class SKLearnNode<T> extends Node<T>{
        private SKLearnNode(long id, int variable, double threshold, Node<T> leftSon, Node<T> rightSon) {
            super(id, variable, threshold, leftSon, rightSon);
        }

        private SKLearnNode(long id, T label) {
            super(id, label);
        }

        public static <T> Node<T> leaf(long id, T label) {
            return new SKLearnNode<T>(id, label);
        }

        public static <T> Node<T> internal(long id, int variable, double threshold, Node<T> leftSon, Node<T> rightSon) {
            return new SKLearnNode<T>(id, variable, threshold, leftSon, rightSon);
        }

        /**
         * Casts the feature to float and compares with <=, so a value equal to the threshold goes
         * left: threshold 0.5 and value 0.5 return true.
         */
        @Override
        public boolean goesLeft(Vector v) {
            return ((float) v.get(this.variable)) <= this.threshold;
        }
    }

    public static class XGBoostNode<T> extends Node<T>{
        private XGBoostNode(long id, int variable, double threshold, Node<T> leftSon, Node<T> rightSon) {
            super(id, variable, threshold, leftSon, rightSon);
        }

        private XGBoostNode(long id, T label) {
            super(id, label);
        }

        public static <T> Node<T> leaf(long id, T label) {
            return new XGBoostNode<T>(id, label);
        }

        public static <T> Node<T> internal(long id, int variable, double threshold, Node<T> leftSon, Node<T> rightSon) {
            return new XGBoostNode<T>(id, variable, threshold, leftSon, rightSon);
        }

        /**
         * Both sides are cast to float and compared strictly, so a value equal to the threshold
         * goes right: threshold 0.5 and value 0.5 return false, unlike the SKLearn node.
         */
        @Override
        public boolean goesLeft(Vector v) {
            return ((float) v.get(this.variable)) < (float) this.threshold;
        }
    }
}
