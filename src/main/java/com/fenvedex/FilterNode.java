/*
 * Wraps one child operand and applies a unary operation, selected by kind, to it. init checks the
 * child's type code and then either takes this node out of the tree, for kind 17 over a
 * BinaryOperation by flipping that child's operation, or adopts the child's type and keeps the
 * child's result as source. isSatisfiable then evaluates the child and applies the operation from
 * source into result, so init must run first.
 */
package com.fenvedex;

public class FilterNode extends WrapperNode
{
    private Field2 source;

    public FilterNode( NamedValue token)
    {
        super( token);
    }

    @Override
    public void init( Context context)
    {
        super.init( context);

        // operand type check, cases fall through to the error
        switch (child.getType().getTypeCode())
        {
        // Type code 12 passes only for kind 17. Codes 4 to 7 pass unless kind is 17. Any other code
        // reaches reportOperandError.
        case 12:
            if (kind == 17)
                break;
            reportOperandError();

        case 4:
        case 5:
        case 6:
        case 7:
            if (kind != 17)
                break;

        default:
            reportOperandError();
        }

        if (kind == 15)
        {
            // Kind 15 leaves the tree entirely: the child takes this node's place, so no type is
            // set and source stays null.
            parent.replaceChild( this, child);
        }
        else if ((kind == 17) && (child instanceof BinaryOperation))
        {
            child.kind = BinaryOperation.flipOperation( child.kind, true);
            if ((child.kind == 7) && (child.status == 5))
                child.status = 6;

            parent.replaceChild( this, child);
        }
        else
        {
            setType( child.getType());
            resolveChild();
            captureSource();
        }
    }

    public void captureSource()
    {
        source = child.result;
    }

    public boolean isSatisfiable()
    {
        if (!child.isSatisfiable())
            return false;

        result.applyUnary( kind, source);

        return true;
    }
}
