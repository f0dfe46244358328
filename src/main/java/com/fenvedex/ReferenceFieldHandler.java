/*
 * Keeps the value of a NamedValue; init looks up that value's type in the context's schema, then
 * wraps the value in a field built for the type's code.
 */
package com.fenvedex;

public class ReferenceFieldHandler extends Condition {

    private Object rawValue;

    public ReferenceFieldHandler(final NamedValue nv) {
        super(nv);
        rawValue = nv.value;
    }

    @Override
    public void init(final Context context) {
        super.init(context);
        final ClassInfoRegistry reg = context.getSchema();
        if (rawValue != null) {
            type = reg.getClassInfoFor(rawValue);
            try {
                final int typeId = type.getTypeCode();
                // For other codes the type is looked up again by class name, and any failure there
                // keeps the type found for the value.
                if (typeId != 10) {
                    type = reg.findClassInfo(TypeCodes.toClassName(typeId), false);
                }
            } catch (final Throwable t) {
                // keep the type found for the value
            }
        } else {
            // A null value has no class to look up, so a default handler built on the schema is
            // used.
            type = new DefaultTypeHandler(reg);
        }

        result = Field2.createByType(type.getTypeCode());
        result.set(rawValue);

        status = 4;
    }

    public boolean isSatisfiable() {
        return true;
    }
}
