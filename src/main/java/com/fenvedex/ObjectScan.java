package com.fenvedex;

/**
 * The objects of a variable selected through one index: the chain of conditions that share the
 * index (linked by sibling) is evaluated while the index is scanned.
 */
public final class ObjectScan implements IndexSource {

    private QueryVariable variable;
    private Condition conditions;
    private int mode;
    private PersistenceContext manager;

    public ObjectScan(QueryVariable variable, Condition conditions, int mode, PersistenceContext manager) {
        this.variable = variable;
        this.conditions = conditions;
        this.mode = mode;
        this.manager = manager;
    }

    /**
     * The class name comes from the owner of the first condition in the chain.
     */
    public String getClassName() {
        return conditions.constraintOwner.getClassName();
    }

    /**
     * Each call builds a new evaluator, so the index is scanned again every time.
     */
    public ResultSet getMetadata() {
        return new ConditionEvaluator(variable, conditions, mode, manager).getMetadata();
    }
}
