/*
 * Binary boolean node whose kind decides how its two operands combine. It serves both evaluation
 * and index query compilation. init checks operand types, fixes the result to type code 12 and
 * derives status and constraints from the children; isSatisfiable reads the operand fields cached
 * by onChildChanged. For queries, collectLeaves flattens nested nodes of the same kind into a
 * chain linked through each condition's sibling field, and compileChain turns that chain into
 * IndexSource scans joined by JoinedScan, rewriting the sibling links as it goes.
 */
package com.fenvedex;

public class LogicalAndNode extends BinaryNode {

    private BooleanField leftValue;
    private BooleanField rightValue;
    private BooleanField resultValue;

    public LogicalAndNode(NamedValue name) {
        super(name);
    }

    public LogicalAndNode() {
        super(2, "AND", -1);
    }

    public void init(Context context) {
        super.init(context);

        Condition leftCnd = this.left;
        Condition rightCnd = this.right;
        // An operand not of type code 12 is reported as an error, yet the result is still typed
        // 12.
        if (leftCnd.getType().getTypeCode() != 12 || rightCnd.getType().getTypeCode() != 12) {
            this.coerceOperands();
        }
        this.setTypeByCode(12);
        this.resultValue = (BooleanField) this.result;

        this.resolveType();
        this.onChildChanged();
    }

    /**
     * Both operands of a logical operator must be boolean.
     */
    private void coerceOperands() {
        reportOperandError();
    }

    /**
     * Combines the operand statuses. Two 4s give 4. A 4 with another scalar status gives 6 and
     * takes the other side's constraints and owner. Two other scalars give 7 when they share
     * constraints and 8 otherwise, and any non-scalar side gives 8. Example: left 4 and right 7
     * with constraints C gives 6 with C.
     */
    private void resolveType() {
        int leftType = this.left.status;
        int rightType = this.right.status;

        if (NodeKind.isScalarType(leftType) && NodeKind.isScalarType(rightType)) {
            if (leftType == 4) {
                if (rightType == 4) {
                    this.status = 4;
                } else {
                    this.constraints = this.right.constraints;
                    this.constraintOwner = this.right.constraintOwner;
                    this.status = 6;
                }
            } else if (rightType == 4) {
                this.constraints = this.left.constraints;
                this.constraintOwner = this.left.constraintOwner;
                this.status = 6;
            } else if (this.left.constraints != this.right.constraints) {
                this.status = 8;
            } else {
                this.constraints = this.left.constraints;
                this.status = 7;
            }
        } else {
            this.status = 8;
        }
    }

    /**
     * Must run again whenever a child is resolved or replaced, because isSatisfiable reads these
     * cached fields, not the children.
     */
    public void onChildChanged() {
        this.leftValue = (BooleanField) this.left.result;
        this.rightValue = (BooleanField) this.right.result;
    }

    /**
     * The left operand is processed first and its result is passed as next into the right one, so
     * conditions pulled out of both sides accumulate in one value.
     */
    public Condition optimize(QueryVariable context, Condition parent, Condition next) {
        return this.mergeOperand(this.right, context, parent,
                this.mergeOperand(this.left, context, parent, next));
    }

    private Condition mergeOperand(Condition operand, QueryVariable context,
                                   Condition parent, Condition next) {
        // An operand equal to parent is left alone and a nested kind 2 node is optimized
        // recursively. An operand that counts nodes for the query variable is spliced out of its
        // own parent, then returned alone or joined with next under a new node.
        if (operand != parent) {
            if (operand.kind == 2) {
                return ((LogicalAndNode) operand).optimize(context, parent, next);
            } else if (operand.countNodes(this.context, context) > 0) {
                LogicalAndNode parentNode = (LogicalAndNode) operand.getParent();
                parentNode.replaceOperand(operand);
                if (next == null) {
                    return operand;
                } else {
                    LogicalAndNode node = new LogicalAndNode();
                    next.addChild(node);
                    operand.addChild(node);
                    return node;
                }
            }
        }
        return next;
    }

    public IndexSource compileChain(Condition root, QueryVariable context) {
        IndexSource firstChain = null;
        IndexSource secondChain = null;
        int joinMode = this.kind;
        int negatedJoinMode = joinMode == 1 ? 2 : 1;

        Condition previous;
        Condition skipped = null;
        Condition current = root;
        Condition next = null;

        // moves the conditions of result type 4 from the chain to the skipped list
        for (previous = null; current != null; previous = current, current = next) {
            next = current.sibling;
            if (current.status == 4) {
                if (previous == null) {
                    root = next;
                } else {
                    previous.sibling = next;
                }
                current.sibling = skipped;
                skipped = current;
                // Resetting current to previous makes the loop update keep previous on the last
                // node still in the chain; skipped ends up in reverse order.
                current = previous;
            }
        }

        while (root != null) {
            IndexSource scanner;
            Condition condition;

            boolean negated = false;
            NodeKind.IndexNode hint = root.constraintOwner;

            // Without an index hint the root is compiled alone: it is cut from the chain, kind 17
            // wrappers flip negation, kind 28 wrappers are just unwrapped, and the inner node
            // compiles its own chain.
            if (hint == null) {
                next = root.sibling;
                root.sibling = null;

                condition = root;
                while (condition.kind == 17 || condition.kind == 28) {
                    WrapperNode node = (WrapperNode) condition;
                    if (condition.kind == 17) {
                        negated = !negated;
                    }
                    condition = node.child;
                }

                scanner = ((LogicalAndNode) condition).compile(context);
            } else {
                // keeps the conditions with the same index hint, the others are left for later rounds
                previous = root;
                next = null;

                // Example: chain A(h), B(g), C(h) with hint h keeps A and C for one ObjectScan and
                // hands B to the next round through next.
                while ((current = previous.sibling) != null) {
                    if (current.constraintOwner == hint) {
                        previous = current;
                    } else {
                        previous.sibling = current.sibling;
                        current.sibling = next;
                        next = current;
                    }
                }

                condition = root;
                // Only kind 17 wrappers are unwrapped here, each one flipping the negation flag.
                while (condition.kind == 17) {
                    condition = ((WrapperNode) condition).child;
                    negated = !negated;
                }
                scanner = new ObjectScan(context, condition, this.kind, this.context.manager);
            }

            // Negated scans collect in a separate chain joined with the other of modes 1 and 2,
            // and that chain is combined with the plain one at the end.
            if (negated) {
                secondChain = secondChain == null ? scanner :
                        new JoinedScan(secondChain, scanner, negatedJoinMode);
            } else {
                firstChain = firstChain == null ? scanner :
                        new JoinedScan(firstChain, scanner, joinMode);
            }

            root = next;
        }

        IndexSource query;
        if (secondChain == null) {
            query = firstChain;
        } else if (firstChain != null) {
            query = new JoinedScan(firstChain, secondChain, 3);
        } else {
            query = new JoinedScan(context.createExtent(), secondChain, 3);
        }

        // Status 4 conditions removed at the start are applied to the finished scan through
        // ConditionScan.
        if (skipped != null) {
            query = new ConditionScan(context, query, skipped, this.kind);
        }

        return query;
    }

    public IndexSource compileChild(QueryVariable context, PersistenceContext guard) {
        // Unlike compile, each side is compiled on its own and the two scans are joined with this
        // node's kind.
        IndexSource left = this.left.compileChild(context, guard);
        IndexSource right = this.right.compileChild(context, guard);
        return new JoinedScan(left, right, this.kind);
    }

    public IndexSource compile(QueryVariable context) {
        return compileChain(collectLeaves(null, null), context);
    }

    public Condition collectLeaves(Condition condition, QueryVariable context) {
        condition = this.collectInto(condition, this.left, context);
        condition = this.collectInto(condition, this.right, context);
        return condition;
    }

    private Condition collectInto(Condition condition, Condition operand, QueryVariable context) {
        // Nested nodes of the same kind are flattened. When a query variable is given, leaves with
        // other constraints are dropped; the rest are pushed on the front, so (a op b) op c yields
        // the chain c, b, a.
        if (operand.kind == this.kind) {
            condition = ((LogicalAndNode) operand).collectLeaves(condition, context);
        } else if (context != null && operand.constraints != context) {
            return condition;
        } else {
            operand.sibling = condition;
            condition = operand;
        }
        return condition;
    }

    /**
     * Splices this node out of its parent, keeping the operand that was not passed; anything other
     * than a direct operand is an internal error.
     */
    public void replaceOperand(Condition operand) {
        if (operand == this.left) {
            this.parent.replaceChild(this, this.right);
        } else if (operand == this.right) {
            this.parent.replaceChild(this, this.left);
        } else {
            throw Logger.newInternalException();
        }
    }

    public boolean isSatisfiable() {
        this.left.checkSatisfiable();
        boolean result = this.leftValue.booleanValue();

        // For kind 1 the right side is evaluated only when the left is false, giving left OR
        // right; for kind 2 only when the left is true, giving left AND right.
        if (this.kind == 1 && !result || this.kind == 2 && result) {
            this.right.checkSatisfiable();
            result = this.rightValue.booleanValue();
        }
        this.resultValue.set(result);
        // The outcome travels in resultValue, while the return value is always true.
        return true;
    }
}
