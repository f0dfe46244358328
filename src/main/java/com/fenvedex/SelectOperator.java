/*
 * Query node that evaluates a boolean filter over a cursor of candidates and yields the matches as
 * a Collection, optionally ordered. When the candidates are not a Collection, init moves the parts
 * of the filter that can become class filters onto query variables and removes them from the tree.
 * This leaves the filter null or reduced. isSatisfiable then walks the cursor and keeps entries
 * whose remaining filter is true. With an order-by it sorts them through an ObjectSet, and it
 * stores an ObjectCollection in result.
 */
package com.fenvedex;

import java.util.Collection;

public class SelectOperator extends WrapperNode
{
    /**
     * Built at the end of init; each isSatisfiable run resets it before use and closes it
     * afterwards.
     */
    private QueryCursor cursor;
    private Condition filter;
    private OrderByKeyword orderBy;
    /**
     * Parallel arrays indexed like the order-by children, holding each child's result field and
     * its flagged bit as the descending flag.
     */
    private Field2[] orderTypes;
    private boolean[] descending;

    public SelectOperator(Condition filter, OrderByKeyword orderBy)
    {   super(29, "SELECT", -1);
        if (filter != null)
        {   filter.addChild(this);
        }
        this.orderBy = orderBy;
    }

    public void init(Context context)
    {   super.init(context);
        filter = getChild(0);
        if (filter != null)
        {   ClassMetaBase type = filter.getType();
            if (type == null || type.getTypeCode() != 12)
            {   reportError("Query filter is not a boolean expression");
            }
        }
        if (filter != null)
        {   Object candidates = context.getQuery().getCandidates();
            if (!(candidates instanceof Collection))
            {   resolveCandidates();
            }
        }
        if (orderBy != null)
        {   orderBy.bindChildren(context);
            orderBy.init(context);
            int count = orderBy.getChildCount();
            orderTypes = new Field2[count];
            descending = new boolean[count];

            // Fills the arrays from the last child down to index 0; a child with type code 12 or
            // above is reported but still recorded.
            while (count-- > 0)
            {   Condition node = orderBy.getChild(count);
                if (node.getType().getTypeCode() >= 12)
                {   reportError("Unsupported order type");
                }
                orderTypes[count] = node.result;
                descending[count] = node.flagged;
            }
        }
        cursor = this.context.buildEvaluator();
        setTypeByName("java.util.Collection");
    }

    /**
     * Strips kind 28 casts, then acts by form. Status 4 becomes a ConditionScan on the
     * this-variable, kind 2 hands suitable operands to each variable, and a scalar status compiles
     * into its own variable's class filter. The first and third cases clear child 0; any other
     * form stays for isSatisfiable.
     */
    private void resolveCandidates()
    {   Condition node = filter;
        while (node.kind == 28)
        {   node = ((CheckCastNode) node).child;
        }

        int kind = node.kind;
        if (node.status == 4)
        {   QueryVariable variable = context.getThisVariable();
            variable.setClassFilter(new ConditionScan(variable, null, node, 1));
            filter = null;
            insertChild(0, null);
        }        
        else if (kind == 2)
        {   LogicalAndNode and = (LogicalAndNode) node;
            addCandidateResults(and, context.getThisVariable());
            QueryVariable variable = context.getVariablesHead();
            while (variable != null)
            {   addCandidateResults(and, variable);
                variable = variable.nextVariable;
            } 
            // addCandidateResults may clear child 0 or shrink the AND, so the filter is read back.
            filter = getChild(0);
        }
        else if (NodeKind.isScalarType(node.status))
        {   QueryVariable variable = node.constraints;
            variable.setClassFilter(
                    node.compileChild(variable, context.manager));
            filter = null;
            insertChild(0, null);
        }
    }

    /**
     * Collected leaves form a sibling chain. Each is unlinked by clearing child 0 when it is the
     * whole filter, or otherwise through its parent AND, and then all are compiled together as q's
     * class filter. Nothing changes when no leaf is collected.
     */
    private void addCandidateResults(LogicalAndNode and, QueryVariable q)
    {   Condition branch = and.collectLeaves(null, q);
        if (branch == null)
        {   return;
        }

        // Detach the collected conditions from their parents:
        Condition node = branch;
        while (node != null)
        {   if (node.parent == this)
            {   filter = null;
                insertChild(0, null);
            }
            else
            {   ((LogicalAndNode) node.parent).replaceOperand(node);
            }
            node = node.sibling;
        }

        // Apply them as the variable's class filter instead:
        q.setClassFilter(and.compileChain(branch, q));
    }

    protected String getPathPrefix()
    {   return "filter";
    }

    /**
     * Always returns true; the matches are delivered through result.
     */
    public boolean isSatisfiable()
    {
        QueryCursor cursor = this.cursor;
        ObjectRef2 value = (ObjectRef2) cursor.getHolder();

        Condition filter = this.filter;
        BooleanField flag = (filter != null) ? (BooleanField) filter.result: null;
        ResultSet filtered = new ResultSet(true, false);

        cursor.reset();
        while (cursor.advance())
        {   boolean satisfied = true;
            if (filter != null)
            {   filter.checkSatisfiable();
                satisfied = flag.booleanValue();
            }
            if (satisfied)
            {   filtered.add(value.getObjectId(), value.getStoreIndex());
                cursor.closeTail();
            }
        }
        cursor.close();

        if (orderBy != null)
        {   if (context.persistenceContext instanceof StoreManager)
            {   ResultSet ordered = ((StoreManager) context.persistenceContext).getObjectRoots(filtered);
                filtered.close();
                filtered = ordered;
            }
            ObjectSet set = new ObjectSet(orderTypes, descending, false);
            QueryVariable q = context.getThisVariable();

            ObjectElement entry = new ObjectElement();
            IdIterator iterator = filtered.iterator();
            // Each entry is applied to the this-variable and the order-by children are evaluated
            // before add, because the ObjectSet was built over their result fields in orderTypes.
            // When filtered is itself an ObjectSet, its first key also becomes the entry's type
            // id.
            while (iterator.hasNext())
            {   entry.setObjectId(iterator.getSize());
                if (filtered instanceof ObjectSet)
                {   entry.setTypeId(((ObjectSet.SetIterator) iterator).getKeys()[0]);
                }
                q.applyFilter(entry);
                orderBy.isSatisfiable();
                set.add(entry);
            }

            filtered.close();
            filtered = set;
        }

        QueryResultIterator out = new ExtentCursor(filtered);
        out.setManager(context.manager);
        result.set(new ObjectCollection(out));
        return true;
    }
}
