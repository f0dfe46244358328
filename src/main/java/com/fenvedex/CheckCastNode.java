/*
 * Node that casts its child's value to the type named by name: init reports an error when neither
 * type is assignable to the other, and evaluation passes the value on only if it is null or an
 * instance of that type.
 */
package com.fenvedex;

public class CheckCastNode extends WrapperNode {

    private Field2 valueSource;

    public CheckCastNode(NamedValue name) {
        super(name);
    }

    public void init(Context context) {
        super.init(context);
        this.setTypeByName(this.name);

        if (this.child.type != null) {
            // Either direction is accepted, so both widening and narrowing casts pass this check.
            if (!type.isAssignableFrom(this.child.type) &&
                    !this.child.type.isAssignableFrom(type)) {
                this.reportError("Invalid casting '" +
                        this.child.type.getClassName() + "' to '" + this.name + "'");
            }
        }

        this.resolveChild();
        this.onChildChanged();
    }

    public void onChildChanged() {
        this.valueSource = this.child.result;
    }

    public boolean isSatisfiable() {
        if (!this.child.isSatisfiable()) {
            return false;
        }

        Object object = this.valueSource.get();
        if (object == null || type.getJavaClass().isInstance(object)) {
            this.result.set(object);
            return true;
        } else {
            return false;
        }
    }
}
