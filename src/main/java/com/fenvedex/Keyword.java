package com.fenvedex;

import java.util.ArrayList;

/**
 * A clause node holding a list of expressions, such as the ORDER BY list. Evaluating it evaluates
 * every expression, so each one's result holds its value for the current object.
 */
public abstract class Keyword extends Condition {

    private ArrayList children = new ArrayList();

    public Keyword(int kind, String name, int location) {
        super(kind, name, location);
    }

    /**
     * The clause named in the errors of its expressions.
     */
    protected abstract String getKindName();

    protected String getPathPrefix() {
        return getKindName();
    }

    public void init(Context context) {
        super.init(context);
        for (int i = 0; i < children.size(); i++) {
            getChild(i).init(context);
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Condition getChild(int index) {
        return (Condition) children.get(index);
    }

    public void insertChild(int index, Condition node) {
        if (index < children.size()) {
            children.set(index, node);
        } else {
            children.add(node);
        }
    }

    public boolean isSatisfiable() {
        for (int i = 0; i < children.size(); i++) {
            getChild(i).checkSatisfiable();
        }
        return true;
    }
}
