/*
 * Binary expression node that takes its result type from the two operand type codes. When
 * evaluated, it combines the operands' current result values by its kind into its own result.
 */
package com.fenvedex;

public final class KeyPairIndex extends BinaryNode
{

    // reused keys:

    private Field2 firstKey;
    private Field2 secondKey;

    public KeyPairIndex(NamedValue namedValue)
    {
        super( namedValue);
    }

    public void init( Context context)
    {
        super.init( context);

        int leftCode = left.getType().getTypeCode();
        int rightCode = right.getType().getTypeCode();

        // determine the root type:

        int resultCode = mergeTypeCode( leftCode, rightCode);
        // A negative merged code means the operand types don't combine. Only kind 15 with both
        // codes equal to 10 is then accepted, and it takes the left operand's type.
        if ( resultCode < 0)
        {
            if ( kind == 15
                && leftCode == 10 && rightCode == 10)
            {
                setType(left.getType());
            }
            else
            {
                reportOperandError();
            }
        }
        else
        {
            setTypeByCode( resultCode);
        }

        computeStatus();

        onChildChanged();
    }

    /**
     * Called from init and whenever a child changes, so isSatisfiable works on the children's
     * current result fields.
     */
    public void onChildChanged()
    {
        firstKey = left.result;
        secondKey = right.result;
    }

    public boolean isSatisfiable()
    {
        if ( !left.isSatisfiable())
        {
            return false;
        }
        if ( !right.isSatisfiable())
        {
            return false;
        }

        result.applyArithmetic( kind, firstKey, secondKey);

        return true; // always true
    }
}
