package com.fenvedex;

/**
 * A variable identifier in a query expression.
 * 
 * @see Context
 */
public class LocalVariable extends Condition {
    
    /**
     * References the resolved variable, or null.
     */
    public QueryVariable resolvedVariable;
    
    public LocalVariable(NamedValue name) {
        super(name);
    }
    
    public LocalVariable() {
        // The implicit "this" variable, with offset -1.
        super(26, "this", -1);
    }
    
    public LocalVariable(String name, int offset) {
        super(26, name, offset);
    }
    
    public void bindChildren(Context context) {
        // Left null when the context cannot resolve the identifier; resolveStatus then leaves
        // status unchanged.
        resolvedVariable = context.resolveIdentifier(this);
    }
    
    public void init(Context context) {
        // super.init runs first, so the status set by resolveStatus overrides it.
        super.init(context);
        resolveStatus();
    }
    
    /**
     * Derives the status from the resolved variable, if any.
     */
    private void resolveStatus() {
        if (resolvedVariable != null) {
            if (resolvedVariable.sharedFlag) {
                status = 4;
                return;
            }
            constraintOwner = resolvedVariable.getIndexHint();
            if (constraintOwner != null) {
                status = constraintOwner.getType();
                constraints = resolvedVariable;
                return;
            }
            status = 8;
        }
    }
    
    /**
     * Converts <code>this</code> instance to a field reference attached to a new
     * <code>this</code> variable.
     */
    public FieldReference toRefVariable() {
        FieldReference field = new FieldReference(name, location);
        // Only this conversion carries flagged; toSlotVariable does not.
        field.flagged = flagged;
        new LocalVariable().addChild(field); // attach to a new "this" node
        return field;
    }
    
    /**
     * Converts <code>this</code> instance to a slot variable attached to a new
     * <code>this</code> variable.
     */
    public SlotVariable toSlotVariable() {
        SlotVariable slotVariable = new SlotVariable(name, location);
        new LocalVariable().addChild(slotVariable); // attach to a new "this" node
        return slotVariable;
    }
    
    public int countNodes(Context context, QueryVariable stop) {
        // Matches by identity, so a null stop matches an unresolved variable.
        return (stop == resolvedVariable) ? 1 : 0;
    }
    
    public boolean isSatisfiable() {
        return true;
    }
    
    public void reportError(String message) {
        Context.throwUnresolvedError(location, getPathPrefix(), message, name, null);
    }
    
} // end of class LocalVariable
