/*
 * Turns a chain of sibling conditions on one indexed value into index scans plus checks on each
 * scanned entry. The constructor sorts each unwrapped condition by its status into one of two
 * lists. Range branches carry a start bound and an end bound, while deferred conditions are
 * boolean nodes tied to the shared entityType holder. getMetadata then runs the scans, passing
 * either a branch or this object to the index as the entry filter. A branch tests its bounds and,
 * in mode 2, defers to the outer evaluate.
 */
package com.fenvedex;

public class ConditionEvaluator implements IndexSource, IndexRegistry.EntryFilter, Scannable, Combinable
{
    /**
     * Index that supplies the value type behind entityType and performs every scan that fills the
     * result.
     */
    private IndexRegistry runtime;
    private Field2 entityType;
    /**
     * Copied from the constructor's index argument. Mode 2 merges several range branches into one
     * scan and makes branches consult the deferred conditions. Mode 1 adds an unbounded filtered
     * scan when deferred conditions exist.
     */
    private int mode;
    /**
     * Result that ends evaluate early, and the result returned when no deferred condition yields
     * it; the constructor swaps the pair for mode 2.
     */
    private Boolean trueValue;
    private Boolean falseValue;
    /**
     * Head of the range branches, linked through next with the most recently added branch first.
     */
    private ConditionBranch branches;
    /**
     * Head of the deferred conditions, also newest first, so evaluate tests them in the reverse of
     * their sibling-chain order.
     */
    private DeferredCondition deferredConditions;
    private String className;

    public ConditionEvaluator(
            QueryVariable q, Condition expr, int index, PersistenceContext pc)
    {
        // Create a value to hold traversed entity values while scanning:
        NodeKind.ValueIndex vi = (NodeKind.ValueIndex) expr.constraintOwner;
        runtime = vi.getIndex();
        entityType = runtime.getValueType().newInstance();
        if (entityType instanceof ObjectRef2)
        {   ((ObjectRef2) entityType).setStore(pc);
        }

        className = expr.constraintOwner.getClassName();

        Condition condition = expr;
        while (condition != null)
        {   Condition unwrapped = unwrapNode(condition);
            // Each unwrapped condition becomes either index bounds or a deferred check; status 10
            // is deferred as well, through addPassThroughNode.
            if (unwrapped.status == 5)
            {   addRangeCondition((BinaryOperation) unwrapped);
            }
            else if (unwrapped.status == 9)
            {   addUnaryCondition(unwrapped);
            }
            else if (unwrapped.status == 10)
            {   addPassThroughNode(unwrapped);
            }
            else
            {   addDeferredNode(unwrapped);
            }
            // The next sibling is read from the wrapper, not from the unwrapped node inside it.
            condition = condition.sibling;
        }
        mode = index;
        if (mode == 2)
        {   // In mode 2 any false deferred condition decides the result:
            trueValue = Boolean.FALSE;
            falseValue = Boolean.TRUE;
        }
        else
        {   // Otherwise any true deferred condition decides the result:
            trueValue = Boolean.TRUE;
            falseValue = Boolean.FALSE;
        }
    }

    /**
     * The status 4 operand becomes the bound value. The swap puts it on the right, so either
     * operand order works; if the right side is still not status 4, an internal exception is
     * thrown.
     */
    private void addRangeCondition(BinaryOperation bin)
    {
        if (bin.left.status == 4)
        {   bin.swapOperands();
        }
        Condition right = unwrapNode(bin.right);
        if (right.status == 4)
        {   Condition after = null;
            Condition before = null;
            boolean afterEq = false;
            boolean beforeEq = false;
            // Kind 8 gives only an exclusive end bound, 9 only an inclusive end bound, 10 only an
            // exclusive start bound and 11 only an inclusive start bound. Any other kind sets both
            // bounds, inclusive, on the same operand.
            int kind = bin.kind;
            if (kind != 8 && kind != 9)
            {   after = right;
                afterEq = kind != 10;
            }
            if (kind != 10 && kind != 11)
            {   before = right;
                beforeEq = kind != 8;
            }
            ConditionBranch branch = new ConditionBranch(after, afterEq, before, beforeEq);
            // Pushed at the head, so in mode 2 the latest branch is the one getMetadata copies as
            // the merge base.
            branch.next = branches;
            branches = branch;
        }
        else
        {   throw Logger.newInternalException();
        }
    }

    /**
     * Both bounds are pinned, inclusive, to the unwrapped operand at child 1, giving a
     * single-value range.
     */
    private void addUnaryCondition(Condition unary) {
        Condition opr = unwrapNode(unary.getChild(1));
        ConditionBranch branch = new ConditionBranch(opr, true, opr, true);
        branch.next = branches;
        branches = branch;
    }

    private void addPassThroughNode(Condition condition) {
        addDeferredNode(condition);
    }

    /**
     * Passes the shared entityType holder to the condition before wrapping it; wrapping may also
     * rewrite the condition's tree (see DeferredCondition).
     */
    private void addDeferredNode(Condition condition)
    {
        // Keep the condition for evaluation against each scanned value:
        condition.propagateResult(entityType);
        DeferredCondition deferred = new DeferredCondition(condition);
        deferred.next = deferredConditions;
        deferredConditions = deferred;
    }

    /**
     * Peels CheckCastNode layers by their child and ConditionalNode layers by child 2, nested in
     * any order, until another kind of node is reached; a plain node is returned unchanged.
     */
    private static Condition unwrapNode(Condition condition)
    {
        for (;;)
        {   if( condition instanceof CheckCastNode)
            {   condition = ((CheckCastNode) condition).child;
            }
            else if (condition instanceof ConditionalNode)
            {   condition = condition.getChild(2);
            }
            else
            {   break;
            }
        }
        return condition;
    }

    public String getClassName()
    {   return className;
    }

    public ResultSet getMetadata()
    {
        ResultSet result = new ResultSet(true, false);

        // In mode 1 with deferred conditions, this unbounded scan runs and any branches are then
        // scanned as well into the same result.
        if (branches == null || mode == 1 && deferredConditions != null)
        {   // Unbounded scan, filtered by the deferred conditions:
            runtime.scan(null, this, entityType, result);
        }

        if (branches != null)
        {   if (mode == 2 && branches.next != null)
            {   branches.resolveOperands();
                ConditionBranch branch = new ConditionBranch(branches);
                ConditionBranch other = branches.next;
                while (other != null)
                {   branch.mergeFrom(other);
                    other = other.next;
                }
                branch.emitTo(result);
            }
            else
            {   ConditionBranch branch = branches;
                while (branch != null)
                {   branch.resolveOperands();
                    branch.emitTo(result);
                    branch = branch.next;
                }
            }
        }

        return result;
    }

    /**
     * Returns TRUE when there are no deferred conditions, whatever the mode. In mode 2, results
     * TRUE then FALSE return FALSE at the second; in other modes, FALSE then FALSE fall through to
     * FALSE.
     */
    public Boolean evaluate()
    {
        if (deferredConditions == null)
        {   return Boolean.TRUE;
        }

        DeferredCondition deferred = deferredConditions;
        while (deferred != null)
        {   if (deferred.evaluate() == trueValue)
            {   return trueValue;
            }
            deferred = deferred.next;
        }
        return falseValue;
    }

    private final class ConditionBranch implements IndexRegistry.EntryFilter
    {
        private Condition leftNode;
        private Field2 leftType;
        private boolean leftInclusive;
        private Condition rightNode;
        private Field2 rightType;
        private boolean rightInclusive;
        /**
         * Compare code used against the end bound: 8 when the end is inclusive and 9 when it is
         * exclusive. updateTruthMode must run whenever rightInclusive changes.
         */
        private int truthMode;
        ConditionBranch next;
        /**
         * Set by emitTo and cleared once a non-null entry passes the start check. An entry refused
         * at an exclusive start leaves it set, so the next entry is checked too.
         */
        private boolean emitted;

        /**
         * Copies the bounds and their inclusivity but no operand nodes, so resolveOperands on the
         * copy does nothing; the copy is never linked into the list.
         */
        ConditionBranch(ConditionBranch branch)
        {   leftType = branch.leftType;
            leftInclusive = branch.leftInclusive;
            rightType = branch.rightType;
            rightInclusive = branch.rightInclusive;
            updateTruthMode();
        }

        ConditionBranch(Condition leftNode, boolean leftInclusive, Condition rightNode, boolean rightInclusive)
        {   this.leftNode = leftNode;
            if (leftNode != null)
            {   leftType = leftNode.result;
                // An operand whose type id exceeds the entity's is wrapped so that it reports the
                // entity's type id while still comparing by its own value.
                if (leftType.typeId() > entityType.typeId())
                {   leftType = new TypeConstraint(leftType, entityType);
                }
            }
            this.leftInclusive = leftInclusive;
            this.rightNode = rightNode;
            if (rightNode != null)
            {   rightType = rightNode.result;
                if (rightType.typeId() > entityType.typeId())
                {   rightType = new TypeConstraint(rightType, entityType);
                }
            }
            this.rightInclusive = rightInclusive;
            updateTruthMode();
        }

        private void updateTruthMode()
        {   truthMode = rightInclusive ? 8 : 9;
        }

        /**
         * Resolves the other branch before reading its bounds; a bound the other branch lacks
         * leaves this branch's bound unchanged.
         */
        void mergeFrom(ConditionBranch branch)
        {
            branch.resolveOperands();
                                      
            if (branch.leftType != null)
            {   mergeLeftBound(branch.leftType, branch.leftInclusive);
            }

            if (branch.rightType != null)
            {   mergeRightBound(branch.rightType, branch.rightInclusive);
            }
        }

        /**
         * The other bound replaces this one when none is set or when compare code 8 holds.
         * Otherwise an equal exclusive bound makes this one exclusive, never the other way.
         */
        private void mergeLeftBound(Field2 otherLeft, boolean otherLi)
        {   if (leftType == null || leftType.evalCompare(8, otherLeft))
            {   leftType = otherLeft;
                leftInclusive = otherLi;
            }
            else if (!otherLi && leftInclusive && leftType.evalCompare(6, otherLeft))
            {   leftInclusive = false;
            }
        }

        /**
         * Mirrors mergeLeftBound with compare code 10. updateTruthMode follows because
         * rightInclusive may have changed, which the left side never needs.
         */
        private void mergeRightBound(Field2 otherRight, boolean otherRi)
        {   if (rightType == null || rightType.evalCompare(10, otherRight))
            {   rightType = otherRight;
                rightInclusive = otherRi;
            }
            else if (!otherRi && rightInclusive && rightType.evalCompare(6, otherRight))
            {   rightInclusive = false;
            }
            updateTruthMode();
        }

        /**
         * Runs isSatisfiable on each operand node before its result field is read as a bound.
         */
        void resolveOperands()
        {   if (leftNode != null)
            {   leftNode.isSatisfiable();
            }
            if (rightNode != null)
            {   rightNode.isSatisfiable();
            }
        }

        /**
         * Scans from leftType, which is null when the branch has no start bound.
         */
        void emitTo(ResultSet out)
        {   emitted = true;
            runtime.scan(leftType, this, entityType, out);
        }

        /**
         * Refuses a null entity while a non-null start bound exists, and refuses an entry for
         * which an exclusive start's compare code 6 holds. It returns null, rather than TRUE or
         * FALSE, once the end test holds. Otherwise mode 2 defers to the outer evaluate and other
         * modes accept.
         */
        public Boolean evaluate()
        {   if (emitted)
            {   if (entityType.isNull())
                {   if (leftType != null && !leftType.isNull())
                    {   return Boolean.FALSE;
                    }
                }
                else
                {   if (!leftInclusive && leftType != null && leftType.evalCompare(6, entityType))
                    {   return Boolean.FALSE;
                    }
                    emitted = false;
                }
            }

            if (rightType != null && rightType.evalCompare(truthMode, entityType))
            {   return null;
            }
            return mode == 2 ? ConditionEvaluator.this.evaluate(): Boolean.TRUE;
        }
    }

    /**
     * Wraps one boolean condition together with the BooleanField its result is read from.
     */
    private static final class DeferredCondition implements IndexRegistry.EntryFilter
    {
        private Condition node;
        private BooleanField value;
        DeferredCondition next;

        DeferredCondition(Condition node)
        {   this.node = node;
            this.value = (BooleanField) node.result;

            // Skip wrapper nodes, then replace a kind 37 node by its child at index 2:
            Condition n = node;
            while (n.kind == 17)
            {   n = ((WrapperNode) n).child;
            }
            if (n.kind == 37)
            {   n.getParent().replaceChild(n, n.getChild(2));
            }
        }

        /**
         * A NullPointerException or ClassCastException while evaluating or reading yields FALSE
         * instead of propagating.
         */
        public Boolean evaluate()
        {   try
            {   node.isSatisfiable();
                return  (Boolean) value.get();
            }
            catch (NullPointerException ex)
            {   return Boolean.FALSE;
            }
            catch (ClassCastException ex)
            {   return Boolean.FALSE;
            }
        }
    }

    /**
     * Always built with entityType as the bound. Comparisons and the null check delegate to the
     * operand; only typeId comes from the bound. compare reads the buffer into the shared
     * entityType holder, overwriting its current value, then gives -1 when code 8 holds, 1 when
     * code 10 holds, and 0 otherwise.
     */
    private final class TypeConstraint extends Field2
    {
        private Field2 baseType;
        private Field2 boundType;
        TypeConstraint(Field2 base, Field2 bound)
        {   baseType = base;
            boundType = bound;
        }
        public int typeId()
        {   return boundType.typeId();
        }
        public boolean evalCompare(int i, Field2 value)
        {   return baseType.evalCompare(i, value);
        }
        public boolean isNull()
        {   return baseType.isNull();
        }
        public int compare(DataBuffer buffer)
        {   boundType.readFrom(buffer);
            if (baseType.evalCompare(8, boundType))
            {   return -1;
            }
            else if (baseType.evalCompare(10, boundType))
            {   return 1;
            }
            else
            {   return 0;
            }
        }
    }
}
