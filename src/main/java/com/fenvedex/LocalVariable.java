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
    public QueryVariable declaredType;
    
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
        // Left null when the context cannot resolve the identifier; resolveSize then leaves status
        // unchanged.
        declaredType = context.resolveIdentifier(this);
    }
    
    public void init(Context context) {
        // super.init runs first, so the status set by resolveSize overrides it.
        super.init(context);
        resolveSize();
    }
    
    /**
     * Derives the status from the resolved variable, if any.
     */
    private void resolveSize() {
        if (declaredType != null) {
            if (declaredType.sharedFlag) {
                status = 4;
                return;
            }
            constraintOwner = declaredType.getIndexHint();
            if (constraintOwner != null) {
                status = constraintOwner.getType();
                constraints = declaredType;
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
        SlotVariable varNull = new SlotVariable(name, location);
        new LocalVariable().addChild(varNull); // attach to a new "this" node
        return varNull;
    }
    
    public int countNodes(Context context, QueryVariable stop) {
        // Matches by identity, so a null stop matches an unresolved variable.
        return (stop == declaredType) ? 1 : 0;
    }
    
    public boolean isSatisfiable() {
        return true;
    }
    
    public void reportError(String message) {
        Context.throwUnresolvedError(location, getPathPrefix(), message, name, null);
    }
    
} // end of class LocalVariable
