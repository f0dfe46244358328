/*
 * Parses a token stream into a tree of Condition nodes without recursion, using an int stack of
 * pending steps and a list of open nodes. Each expand method replaces one step by the steps it
 * needs, pushing them in reverse of their run order because the stack is last in, first out.
 * Operator levels share one shape: parse the lower level, then loop while an operator token of
 * this level is accepted, opening a node and parsing its next operand. A node stays open until its
 * STEP_POP runs and makes it root; the last node popped is the result.
 */
package com.fenvedex;

import java.util.ArrayList;

public final class QueryParser implements Scannable, Combinable
{
    /**
     * Step codes for the work stack; runStep dispatches on each, and any other value throws an
     * internal exception.
     */
    private static final int STEP_END = 0;
    private static final int STEP_PAIR = 1;
    private static final int STEP_COMPARE = 2;
    private static final int STEP_RANGE = 3;
    private static final int STEP_RANGE_ALT = 4;
    private static final int STEP_LOGIC = 5;
    private static final int STEP_NOT = 6;
    private static final int STEP_CONDITION = 7;
    private static final int STEP_CONDITION_ALT = 8;
    private static final int STEP_PATH = 9;
    private static final int STEP_CAST = 10;
    private static final int STEP_CALL = 11;
    private static final int STEP_CALL_ALT = 12;
    private static final int STEP_CALL_SUFFIX = 13;
    private static final int STEP_ARGUMENT = 14;
    private static final int STEP_ARGUMENT_LIST = 15;
    private static final int STEP_ARGUMENT_ALT = 16;
    private static final int STEP_TERM = 17;
    private static final int STEP_FILTER = 18;
    private static final int STEP_FILTER_CALL = 19;
    private static final int STEP_FILTER_TAIL = 20;
    private static final int STEP_PATH_DOT = 21;
    private static final int STEP_GROUP = 22;
    private static final int STEP_FINISH = 23;

    private static final int STEP_EOF = 24;
    private static final int STEP_POP = -1; // pops the top node


    private TokenStream tokens;

    /**
     * Pending steps, top at stackTop - 1; grown by doubling in pushStep.
     */
    private int[] stack;

    private int stackTop;

    /**
     * Nodes opened by pushNode whose STEP_POP has not run yet; the last entry is what peekNode
     * returns.
     */
    private ArrayList nodes;

    /**
     * Most recently popped node; pushNode, popNode, finishNode and the filter steps attach nodes
     * to it, and parse returns it.
     */
    private Condition root;


    public QueryParser()
    {
        stack = new int[16];
        nodes = new ArrayList( 16);
    }


    public Condition parse( TokenStream tokenStream)
    {
        tokens = tokenStream;
        // Resets all per-parse state, so one parser can handle several streams one after another.
        stackTop = 0;
        nodes.clear();
        root = null;

        pushStep( STEP_END);

        // runs the pushed steps until the stack is empty
        while (stackTop > 0)
        {
            int step = stack[--stackTop];
            runStep( step);
        }

        return root;
    }

    private void runStep( int step)
    {
        switch (step)
        {
        case STEP_POP:
            popNode();
            break;
        case STEP_END:
            expandEnd();
            break;
        case STEP_PAIR:
            expandPair();
            break;

        case STEP_COMPARE:
            expandCompare();
            break;
        case STEP_RANGE:
            expandRange();
            break;
        case STEP_RANGE_ALT:
            expandRangeAlt();
            break;


        case STEP_LOGIC:
            expandLogic();
            break;
        case STEP_NOT:
            expandNot();
            break;
        case STEP_CONDITION:
            expandCondition();
            break;
        case STEP_CONDITION_ALT:
            expandConditionAlt();
            break;

        case STEP_PATH:
            expandPath();
            break;
        case STEP_CAST:
            expandCast();
            break;
        case STEP_CALL:
            expandCall();
            break;
        case STEP_CALL_ALT:
            expandCallAlt();
            break;

        case STEP_CALL_SUFFIX:
            expandCallSuffix();
            break;
        case STEP_ARGUMENT:
            expandArgument();
            break;
        case STEP_ARGUMENT_LIST:
            expandArgumentList();
            break;
        case STEP_ARGUMENT_ALT:
            expandArgumentAlt();
            break;

        case STEP_TERM:
            expandTerm();
            break;
        case STEP_FILTER:
            expandFilter();
            break;
        case STEP_FILTER_CALL:
            expandFilterCall();
            break;
        case STEP_FILTER_TAIL:
            expandFilterTail();
            break;

        case STEP_PATH_DOT:
            expandPathDot();
            break;
        case STEP_GROUP:
            expandGroup();
            break;
        case STEP_FINISH:
            finishNode();
            break;
        case STEP_EOF:
            expectEof();
            break;

        default:
            throw Logger.newInternalException();
        }
    }

    private void expandEnd()
    {
        pushStep( STEP_PAIR);
    }

    /**
     * STEP_POP is pushed only by pushNode, right after adding a node, so a node is always there to
     * remove. If allowsNull(true) holds, the node is added to the previous root at index 1 before
     * it becomes root.
     */
    private void popNode()
    {
        Condition node = (Condition) nodes.remove( nodes.size() - 1);

        if (node.allowsNull( true))
            root.addChildAt( node, 1);

        root = node;
    }

    /**
     * Doubles when full: the seventeenth push into the initial 16 slots copies them into a new
     * array of 32.
     */
    private void pushStep( int step)
    {
        int[] reallocated = stack;

        int top = stackTop++;
        if (top >= stack.length)
        {
            reallocated = new int[top << 1]; // x2
            System.arraycopy( stack, 0, reallocated, 0, top);
            stack = reallocated;
        }

        reallocated[top] = step;
    }

    /**
     * STEP_POP runs after any step the caller pushes later and before any step it pushed earlier;
     * the operator levels use this to parse the right operand before the node closes.
     */
    private void pushNode( Condition node)
    {
        if (node.allowsNull( false))
            root.addChildAt( node, 0);

        nodes.add( node);
        pushStep( STEP_POP);
    }

    private Condition peekNode()
    {
        ArrayList list = nodes;

        int size = list.size();

        return (size == 0) ? null : (Condition) list.get( size - 1);
    }

    /**
     * Pushed in reverse: RANGE runs first, then COMPARE loops on token 1. The levels below repeat
     * this operand-then-loop shape down to TERM.
     */
    private void expandPair()
    {
        pushStep( STEP_COMPARE);
        pushStep( STEP_RANGE);
    }

    private void expandCompare()
    {
        // On a matching token the steps run as: next operand level, STEP_POP for the new node,
        // then this step again, so repeated operators are handled one after another.
        NamedValue token = tokens.accept( 1);

        if (token != null)
        {
            pushStep( STEP_COMPARE);
            pushNode( new LogicalAndNode( token));
            pushStep( STEP_RANGE);
        }
    }

    private void expandRange()
    {
        pushStep( STEP_RANGE_ALT);
        pushStep( STEP_LOGIC);
    }

    private void expandRangeAlt()
    {
        NamedValue token = tokens.accept( 2);

        if (token != null)
        {
            pushStep( STEP_RANGE_ALT);
            pushNode( new LogicalAndNode( token));
            pushStep( STEP_LOGIC);
        }
    }

    private void expandLogic()
    {
        pushStep( STEP_NOT);
        pushStep( STEP_CONDITION);
    }

    private void expandNot()
    {
        NamedValue token = tokens.accept( 4);

        if (token != null)
        {
            pushStep( STEP_NOT);
            token.type = 1;
            pushNode( new LogicalAndNode( token));
            pushStep( STEP_CONDITION);
        }
    }

    private void expandCondition()
    {
        pushStep( STEP_CONDITION_ALT);
        pushStep( STEP_PATH);
    }

    private void expandConditionAlt()
    {
        NamedValue token = tokens.accept( 5);

        if (token != null)
        {
            pushStep( STEP_CONDITION_ALT);
            token.type = 2;
            pushNode( new LogicalAndNode( token));
            pushStep( STEP_PATH);
        }
    }

    private void expandPath()
    {
        pushStep( STEP_CAST);
        pushStep( STEP_CALL);
    }

    private void expandCast()
    {
        NamedValue token = tokens.acceptAny( CAST_TOKENS);

        if (token != null)
        {
            pushStep( STEP_CAST);
            pushNode( new BinaryOperation( token));
            pushStep( STEP_CALL);
        }
    }

    private static int[] CAST_TOKENS = {6, 7};

    private void expandCall()
    {
        pushStep( STEP_CALL_ALT);
        pushStep( STEP_CALL_SUFFIX);
    }

    private void expandCallAlt()
    {
        NamedValue token = tokens.acceptAny( CALL_TOKENS);

        if (token != null)
        {
            pushStep( STEP_CALL_ALT);
            pushNode( new BinaryOperation( token));
            pushStep( STEP_CALL_SUFFIX);
        }
    }

    private static int[] CALL_TOKENS = {8, 9, 10, 11};

    private void expandCallSuffix()
    {
        pushStep( STEP_ARGUMENT);
        pushStep( STEP_ARGUMENT_LIST);
    }

    private void expandArgument()
    {
        NamedValue token = tokens.acceptAny( ARGUMENT_TOKENS);

        if (token != null)
        {
            pushStep( STEP_ARGUMENT);
            pushNode( new KeyPairIndex( token));
            pushStep( STEP_ARGUMENT_LIST);
        }
    }

    /**
     * Tokens 15 and 16 act as infix operators at this level and, through TERM_TOKENS, as prefix
     * tokens at the start of a term.
     */
    private static int[] ARGUMENT_TOKENS = {15, 16};

    private void expandArgumentList()
    {
        pushStep( STEP_ARGUMENT_ALT);
        pushStep( STEP_TERM);
    }

    private void expandArgumentAlt()
    {
        NamedValue token = tokens.acceptAny( ARGUMENT_ALT_TOKENS);

        if (token != null)
        {
            pushStep( STEP_ARGUMENT_ALT);
            pushNode( new KeyPairIndex( token));
            pushStep( STEP_TERM);
        }
    }

    private static int[] ARGUMENT_ALT_TOKENS = {12, 13, 14};

    /**
     * A term is a run of prefix tokens, each a FilterNode parsed before its operand; a type name
     * giving a CheckCastNode, which also precedes another term; a local variable; or else whatever
     * expandFilter accepts.
     */
    private void expandTerm()
    {
        NamedValue token = tokens.acceptAny( TERM_TOKENS);

        if (token != null)
        {
            pushNode( new FilterNode( token));
            pushStep( STEP_TERM);
        }
        else
        {
            token = tokens.accept( 28);
            if (token != null)
            {
                // The token after the name decides whether it is treated as a type name; see
                // isTypeName.
                NamedValue lookAhead = tokens.nextToken( false);
                if (isTypeName( token, lookAhead))
                {
                    pushNode( new CheckCastNode( token));
                    pushStep( STEP_TERM);
                }
                else
                {
                    // Run order is reversed: the LocalVariable's POP runs first and makes it root,
                    // then FILTER_TAIL, skipped for "this", then FILTER_CALL; expandFilterTail
                    // relies on root being that variable.
                    pushStep( STEP_FILTER_CALL);

                    if (!token.name.equals( "this"))
                        pushStep( STEP_FILTER_TAIL);

                    pushNode( new LocalVariable( token));
                }
            }
            else
            {
                pushStep( STEP_FILTER);
            }
        }
    }

    private static int[] TERM_TOKENS = {15, 16, 17, 18};

    /**
     * True when TypeUtil knows the name, or when the token after it, passed as previous, has type
     * 19, 26, 27 or 28; with no following token only the TypeUtil check counts.
     */
    private static boolean isTypeName( NamedValue name, NamedValue previous)
    {
        if (TypeUtil.forName( name.name, false) != 0)
            return true;

        if (previous == null)
            return false;

        switch (previous.type)
        {
        case 19:
        case 26:
        case 27:
        case 28:
            return true;
        default:
            return false;
        }
    }

    private void expandFilter()
    {
        NamedValue token = tokens.nextToken( true);
        if (token == null)
        {
            Context.throwUnexpectedToken( token, "filter");
        }

        int type = token.type;
        if (type == 27)
        {
            pushNode( new ReferenceFieldHandler( token));
        }
        else if (type == 26)
        {
            pushStep( STEP_FILTER_CALL);

            if (!token.name.equals( "this"))
                pushStep( STEP_FILTER_TAIL);

            pushNode( new LocalVariable( token));
        }
        else if (type == 19)
        {
            // Runs a full nested expression from STEP_END, then expectEof checks the token after
            // it, then FILTER_CALL may continue.
            pushStep( STEP_FILTER_CALL);
            pushStep( STEP_EOF);
            pushStep( STEP_END);
        }
        else
        {
            Context.throwUnexpectedToken( token, "filter");
        }
    }

    /**
     * Each accepted token 24 must be followed by a type 26 name, which becomes a FieldReference.
     * Here FILTER_TAIL runs before the node's POP, so the tail finds it through peekNode, and
     * FILTER_CALL repeats after it.
     */
    private void expandFilterCall()
    {
        NamedValue token = tokens.accept( 24);
        if (token != null)
        {
            token = tokens.nextToken( true);
            if (token == null  ||  token.type != 26)
            {
                Context.throwUnexpectedToken( token, "filter");
            }

            pushStep( STEP_FILTER_CALL);
            pushNode( new FieldReference( token));
            pushStep( STEP_FILTER_TAIL);
        }
    }

    private void expandFilterTail()
    {
        // Without token 19 a tail exists only when a type 28 token comes next; otherwise nothing
        // is pushed.
        NamedValue token = tokens.accept( 19);

        if (token == null)
        {
            token = tokens.nextToken( false);
            if (token == null  ||  token.type != 28)
                return;
        }

        Condition node = peekNode();

        // An open FieldReference is replaced in the node list by its copy, which is also added to
        // root at index 0; a LocalVariable that is already root instead opens its slot variable as
        // a new node.
        if (node instanceof FieldReference)
        {
            node = ((FieldReference)node).copy();
            root.addChildAt( node, 0);
            nodes.set( nodes.size() - 1, node);
        }
        else if (root instanceof LocalVariable)
        {
            pushNode( ((LocalVariable)root).toSlotVariable());
        }
        else
        {
            Context.throwUnexpectedToken( token, "filter");
        }

        // In the LocalVariable branch this runs before the POP that pushNode pushed.
        pushStep( STEP_PATH_DOT);
    }

    private void expandPathDot()
    {
        // Token 20 ends the tail at once. A type 28 token becomes a dotted path, with the open
        // node added as a child of the path's last field; otherwise expressions are parsed, each
        // attached by FINISH, until GROUP sees token 20.
        if (tokens.accept( 20) == null)
        {
            NamedValue token = tokens.accept( 28);

            if (token != null)
            {
                buildPath( token.name, token.length).addChild( peekNode());
            }
            else
            {
                pushStep( STEP_GROUP);
                pushStep( STEP_FINISH);
                pushStep( STEP_END);
            }
        }
    }

    /**
     * Builds the chain from the left: for "a.b.c" it makes LocalVariable a, adds FieldReference b
     * at position 1 to it and FieldReference c at position 3 to b, and returns c. A name without a
     * dot yields only the LocalVariable.
     */
    private Condition buildPath( String name, int length)
    {
        int dot = name.lastIndexOf( '.');

        if (dot < 0)
            return new LocalVariable( name, length);

        FieldReference value = new FieldReference( name.substring( dot + 1), dot);

        Condition parent = buildPath( name.substring( 0, dot), length);
        parent.addChild( value);
    
        return value;
    }

    private void expandGroup()
    {
        // Token 20 closes the group; otherwise the next token must be type 23, which starts one
        // more expression, and any other token or end of input is an error.
        if (tokens.accept( 20) == null)
        {
            NamedValue token = tokens.nextToken( true);
            if (token != null  &&  token.type == 23)
            {
                pushStep( STEP_GROUP);
                pushStep( STEP_FINISH);
                pushStep( STEP_END);
            }
            else
            {
                Context.throwUnexpectedToken( token, "filter");
            }
        }
    }

    private void finishNode()
    {
        // Adds the open node as a child of the node the nested expression just completed.
        root.addChild( peekNode());
    }

    private void expectEof()
    {
        // Consumes one token; end of input or type 20 is accepted, and any other type throws.
        NamedValue token = tokens.nextToken( true);
        if (token != null  &&  token.type != 20)
        {
            Context.throwUnexpectedToken( token, "filter");
        }
    }
}
