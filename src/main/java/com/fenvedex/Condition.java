/*
 * Models one node of a tree of query conditions, holding a kind, a name, a source location, an
 * optional type with its result holder, and a link to its parent. Subclasses supply the children
 * through getChildCount, getChild and insertChild; the base class has no children, and its
 * getChild and insertChild throw. Tree-wide passes such as bindChildren, countNodes and
 * propagateResult recurse over the children. computeStatus folds the children's statuses and their
 * shared constraint pair into this node's status. Setting a type creates a result holder on first
 * use, and errors are reported with the node's location and path prefix.
 */
package com.fenvedex;

public abstract class Condition implements Combinable, Scannable
{
    // ---------------------------------------------------------------------------------------------

    Context context;
    Condition parent;
    int kind;
    String name;

    /**
     * Source position handed to Context.throwParsingError by reportError; the NamedValue
     * constructor fills it from the value's length field.
     */
    int location;

    ClassMetaBase type;
    boolean flagged;
    boolean sharedFlag;
    /**
     * Written by computeStatus and setErrorStatus: 4 when no child contributed constraints, 6 with
     * one shared pair, 8 on error; propagateResult handles the value 1 separately.
     */
    int status;

    /**
     * Set together with constraintOwner from the first contributing child in computeStatus and
     * cleared together by setErrorStatus; every contributing child must carry the same pair.
     */
    QueryVariable constraints;
    NodeKind.IndexNode constraintOwner;
    NodeKind.EmptyMarker pendingBound;

    public Field2 result;
    public Condition sibling;

    // ---------------------------------------------------------------------------------------------

    public Condition(NamedValue namedValue)
    {
        this.kind = namedValue.type;
        this.name = namedValue.name;

        // The location comes from the named value's length field, not from a separate position.
        this.location = namedValue.length;
    }

    public Condition(int kind, String name, int location)
    {
        this.kind = kind;
        this.name = name;

        this.location = location;
    }

    // ---------------------------------------------------------------------------------------------

    protected String getPathPrefix()
    {
        // At the root the prefix is empty, and every other node reuses its parent's prefix;
        // subclasses can override this to add their own part.
        return (parent == null) ? "" : parent.getPathPrefix();
    }

    public void bindChildren(Context context)
    {
        // The base form only recurses depth-first so that every descendant is visited with the
        // same context; a node with zero children stops here.
        int childrenCount = getChildCount();

        for (int i=0; i<childrenCount; i++)
        {
            Condition child = getChild(i);
            child.bindChildren(context);
        }
    }

    public void init(Context context)
    {
        this.context = context;
    }

    protected void computeStatus()
    {
        Condition child;

        // Walks the children from last to first; a child whose status NodeKind does not accept as
        // scalar makes the whole node an error, and a child with status 4 contributes nothing.
        for (int i=getChildCount(); --i>=0; )
        {
            child = getChild(i);
            int childStatus = child.status;

            if (!NodeKind.isScalarType(childStatus))
                { setErrorStatus(); return; }

            if (childStatus == 4)
                continue;

            // The first contributing child fixes the pair. A later child with a different variable
            // or owner is an error. For example, children with statuses 4 and 6 give status 6 with
            // the second child's pair, while two children with status 6 but different owners give
            // 8. The pair is not cleared before the loop, so a pair left over from an earlier call
            // counts as already fixed.
            if (constraints == null)
            {
                constraints = child.constraints;
                constraintOwner = child.constraintOwner;
            }
            else if ((constraintOwner != child.constraintOwner) || (constraints != child.constraints))
            {
                setErrorStatus();
                return;
            }
        }

        // With no contributing child, including when there are no children at all, the status is
        // 4; otherwise it is 6.
        status = (constraints == null) ? 4 : 6;
    }

    protected void setErrorStatus()
    {
        // Clears both constraint fields together so that a later computeStatus starts without a
        // pair.
        constraints = null;
        constraintOwner = null;
        status = 8;
    }

    // ---------------------------------------------------------------------------------------------

    public void setTypeByName(String typeName)
    {
        // Needs init to have run first, because context is set only there.
        ClassMetaBase type = context.resolveType(typeName);
        setType(type);
    }

    public void setTypeByCode(int code)
    {
        ClassMetaBase type = context.getPrimitiveType(code);
        setType(type);
    }

    public void setType(ClassMetaBase type)
    {
        // An existing result holder is kept and only the type changes; only when there is none is
        // a holder created from the type through Field2.createForField.
        if (result != null)
            this.type = type;
        else
            setTypeAndResult(type, Field2.createForField(type));
    }

    public void setTypeAndResult(ClassMetaBase type, Field2 result)
    {
        this.type = type;
        this.result = result;
    }

    public final ClassMetaBase getType()
    {
        return this.type;
    }

    // ---------------------------------------------------------------------------------------------

    public void addChildAt(Condition parent, int index)
    {
        // The parent inserts first, so if insertChild throws on a parent without children, this
        // node's parent link stays unchanged.
        parent.insertChild(index, this);
        this.parent = parent;
    }

    public final void addChild(Condition parent)
    {
        parent.appendChild(this);
        this.parent = parent;
    }

    public final Condition getParent()
    {
        return parent;
    }

    // ---------------------------------------------------------------------------------------------

    public int getChildCount()
    {
        return 0;
    }

    public Condition getChild(int index)
    {
        // A node without children reports a count of zero, so callers that stay within
        // getChildCount never reach this.
        throw Logger.newInternalException(); // Unexpected execution path
    }

    // ---------------------------------------------------------------------------------------------

    public void insertChild(int index, Condition node)
    {
        throw Logger.newInternalException(); // Unexpected execution path
    }

    public boolean allowsNull(boolean fieldOrIndex)
    {
        return false;
    }

    // ---------------------------------------------------------------------------------------------

    public final void appendChild(Condition node)
    {
        // Inserting at the current count places the node at the end.
        insertChild(getChildCount(), node);
    }

    // ---------------------------------------------------------------------------------------------

    public final void replaceChild(Condition oldNode, Condition newNode)
    {
        // Searches from the last child down. At the first match the new node goes in at that index
        // through insertChild, gets this node as its parent, and onChildChanged fires. If oldNode
        // is not a child, nothing changes and no notification is sent.
        for (int i=getChildCount(); --i>=0; )
            if (getChild(i) == oldNode)
            {
                insertChild(i, newNode);
                newNode.parent = this;
                onChildChanged();
                return;
            }
    }

    // ---------------------------------------------------------------------------------------------

    public void onChildChanged()
    {

    }

    // ---------------------------------------------------------------------------------------------

    public boolean isAncestorOf(Condition node)
    {
        // Walks up from node through the parent links. It returns true on meeting this node,
        // including when node is this node itself, and false on passing above the root.
        if (node == this)
            return true;

        if (node == null)
            return false;

        return isAncestorOf(node.getParent());
    }

    // ---------------------------------------------------------------------------------------------

    public abstract boolean isSatisfiable();

    public void checkSatisfiable()
    {
        // Writes FALSE only when the node is unsatisfiable and otherwise leaves result untouched;
        // result must already be set.
        if (!isSatisfiable())
            result.set(Boolean.FALSE);
    }

    // ---------------------------------------------------------------------------------------------

    public void reportError(String msg)
    {
        Context.throwParsingError(location, getPathPrefix(), msg);
    }

    protected void reportOperandError()
    {
        // Uses the first child's type and, when there are two or more children, the second child's
        // type, giving for example: Operand cannot be applied to 'A' and 'B'. At least one child
        // with a type is required.
        String msg = "Operand cannot be applied to '" + getChild(0).getType().getClassName() + "'";
        if (getChildCount() >= 2)
            msg += " and '" + getChild(1).getType().getClassName() + "'";
        
        reportError(msg);
    }

    // ---------------------------------------------------------------------------------------------

    public int countNodes(Context context, QueryVariable query)
    {
        // The base node counts itself as zero and sums its children, so only overriding subclasses
        // add to the total.
        int count = 0;

        for (int i=getChildCount(); --i>=0; )
        {
            Condition child = getChild(i);
            count += child.countNodes(context, query);
        }

        return count;
    }

    public IndexSource buildExpression(QueryVariable query, PersistenceContext context)
    {
        return new ConditionEvaluator(query, this, kind, context);
    }

    /**
     * The objects of a variable that satisfy this node, for a node that one index answers.
     */
    public IndexSource compileChild(QueryVariable variable, PersistenceContext manager)
    {
        return buildExpression(variable, manager);
    }

    /**
     * Gives the node the value holder it fills.
     */
    public void prepare(Field2 value)
    {
        this.result = value;
    }

    /**
     * Stores the node's value back where it was read from; a node that reads nothing has nothing
     * to store.
     */
    public boolean writeBack()
    {
        return true;
    }

    public void propagateResult(Field2 result)
    {
        // A node with status 1 takes the holder itself and notifies its parent, so such a node
        // must have a parent. Any other status passes the same holder down to every child, so the
        // holder reaches the nearest status-1 node on each path.
        if (status != 1)
        {
            for (int i=getChildCount(); --i>=0; )
            {
                Condition child = getChild(i);
                child.propagateResult(result);
            }

            return;
        }

        prepare(result);
        parent.onChildChanged();
    }

    // ---------------------------------------------------------------------------------------------
}
