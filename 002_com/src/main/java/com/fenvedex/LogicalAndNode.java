package com.fenvedex;

/**
 * AND/OR condition node. mode 1 and 2 select the join; evaluation stops early on the shown mode
 * tests.
 */
public class LogicalAndNode extends BinaryOperator {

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

        Condition leftCnd = this.leftOperand;
        Condition rightCnd = this.rightOperand;
        // Type code 12 is the boolean code that both operands must have; otherwise they are
        // coerced before the result is set to 12.
        if (leftCnd.getValueType().getTypeCode() != 12 || rightCnd.getValueType().getTypeCode() != 12) {
            this.coerceOperands();
        }
        this.setResultType(12);
        this.resultValue = (BooleanField) this.accessor;

        this.resolveType();
        this.cacheOperands();
    }

    private void resolveType() {
        int leftType = this.leftOperand.resultType;
        int rightType = this.rightOperand.resultType;

        // Type 4 operands take the other side's context and index hint and give 6. Two simple
        // operands in one context give 7, and different contexts give 8.
        if (NodeKind.isSimpleType(leftType) && NodeKind.isSimpleType(rightType)) {
            if (leftType == 4) {
                if (rightType == 4) {
                    this.resultType = 4;
                } else {
                    this.context = this.rightOperand.context;
                    this.indexHint = this.rightOperand.indexHint;
                    this.resultType = 6;
                }
            } else if (rightType == 4) {
                this.context = this.leftOperand.context;
                this.indexHint = this.leftOperand.indexHint;
                this.resultType = 6;
            } else if (this.leftOperand.context != this.rightOperand.context) {
                this.resultType = 8;
            } else {
                this.context = this.leftOperand.context;
                this.resultType = 7;
            }
        } else {
            this.resultType = 8;
        }
    }

    public void cacheOperands() {
        this.leftValue = (BooleanField) this.leftOperand.accessor;
        this.rightValue = (BooleanField) this.rightOperand.accessor;
    }

    /**
     * Left is merged first, so its result becomes the next argument for the right merge.
     */
    public Condition optimize(QueryVariable context, Condition parent, Condition next) {
        return this.mergeOperand(this.rightOperand, context, parent,
                this.mergeOperand(this.leftOperand, context, parent, next));
    }

    private Condition mergeOperand(Condition operand, QueryVariable context,
                                   Condition parent, Condition next) {
        if (operand != parent) {
            if (operand.mode == 2) {
                return ((LogicalAndNode) operand).optimize(context, parent, next);
            } else if (operand.costFor(this.query, context) > 0) {
                LogicalAndNode parentNode = (LogicalAndNode) operand.getParent();
                parentNode.replaceOperand(operand);
                if (next == null) {
                    return operand;
                } else {
                    LogicalAndNode node = new LogicalAndNode();
                    next.setParent(node);
                    operand.setParent(node);
                    return node;
                }
            }
        }
        return next;
    }

    public Operator compileChain(Condition root, QueryVariable context) {
        Operator firstChain = null;
        Operator secondChain = null;
        int joinMode = this.mode;
        int negatedJoinMode = joinMode == 1 ? 2 : 1;

        Condition previous;
        Condition skipped = null;
        Condition current = root;
        Condition next = null;

        // moves the conditions of result type 4 from the chain to the skipped list
        for (previous = null; current != null; previous = current, current = next) {
            next = current.next;
            if (current.resultType == 4) {
                if (previous == null) {
                    root = next;
                } else {
                    previous.next = next;
                }
                current.next = skipped;
                skipped = current;
                current = previous;
            }
        }

        while (root != null) {
            Operator scanner;
            Condition condition;

            boolean negated = false;
            NodeKind.IndexHint hint = (NodeKind.IndexHint) root.indexHint;

            if (hint == null) {
                next = root.next;
                root.next = null;

                condition = root;
                // Modes 17 and 28 are unwrapped; each 17 flips negation.
                while (condition.mode == 17 || condition.mode == 28) {
                    WrapperNode node = (WrapperNode) condition;
                    if (condition.mode == 17) {
                        negated = !negated;
                    }
                    condition = node.child;
                }

                scanner = ((LogicalAndNode) condition).compile(context);
            } else {
                // keeps the conditions with the same index hint, the others are left for later rounds
                previous = root;
                next = null;

                // Conditions with other hints go onto next, reversed, for later rounds.
                while ((current = previous.next) != null) {
                    if (current.indexHint == hint) {
                        previous = current;
                    } else {
                        previous.next = current.next;
                        current.next = next;
                        next = current;
                    }
                }

                condition = root;
                while (condition.mode == 17) {
                    condition = ((WrapperNode) condition).child;
                    negated = !negated;
                }
                scanner = new ObjectScan(context, condition, this.mode, this.query.flags);
            }

            // Negated scans join with the opposite mode; the two chains then join with mode 3.
            // With no plain chain, the extent stands in for it.
            if (negated) {
                secondChain = secondChain == null ? scanner :
                        new JoinedScan(secondChain, scanner, negatedJoinMode);
            } else {
                firstChain = firstChain == null ? scanner :
                        new JoinedScan(firstChain, scanner, joinMode);
            }

            root = next;
        }

        Operator query;
        if (secondChain == null) {
            query = firstChain;
        } else if (firstChain != null) {
            query = new JoinedScan(firstChain, secondChain, 3);
        } else {
            query = new JoinedScan(context.createExtent(), secondChain, 3);
        }

        if (skipped != null) {
            query = new ConditionScan(context, query, skipped, this.mode);
        }

        return query;
    }

    public Operator generateCode(QueryVariable context, Guard guard) {
        Operator left = this.leftOperand.generateCode(context, guard);
        Operator right = this.rightOperand.generateCode(context, guard);
        return new JoinedScan(left, right, this.mode);
    }

    public Operator compile(QueryVariable context) {
        return compileChain(collectLeaves(null, null), context);
    }

    public Condition collectLeaves(Condition condition, QueryVariable context) {
        condition = this.collectInto(condition, this.leftOperand, context);
        condition = this.collectInto(condition, this.rightOperand, context);
        return condition;
    }

    /**
     * Nested nodes of the same mode are flattened. With a context, operands from another context
     * are left out.
     */
    private Condition collectInto(Condition condition, Condition operand, QueryVariable context) {
        if (operand.mode == this.mode) {
            condition = ((LogicalAndNode) operand).collectLeaves(condition, context);
        } else if (context != null && operand.context != context) {
            return condition;
        } else {
            operand.next = condition;
            condition = operand;
        }
        return condition;
    }

    /**
     * Replaces this node with the surviving sibling; an operand that is neither side is an
     * internal error.
     */
    public void replaceOperand(Condition operand) {
        if (operand == this.leftOperand) {
            NodeUtil.replaceNode(this, this.rightOperand);
        } else if (operand == this.rightOperand) {
            NodeUtil.replaceNode(this, this.leftOperand);
        } else {
            throw Logger.newInternalException();
        }
    }

    public boolean evaluate() {
        this.leftOperand.evaluateOperand();
        boolean result = this.leftValue.booleanValue();

        // Right is evaluated only when the left result does not decide the outcome for the current
        // mode. Always returns true; the answer is in resultValue.
        if (this.mode == 1 && !result || this.mode == 2 && result) {
            this.rightOperand.evaluateOperand();
            result = this.rightValue.booleanValue();
        }
        this.resultValue.set(result);
        return true;
    }
}
