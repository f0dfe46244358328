package com.caltavel.components.template;

import com.caltavel.concept.Concept;

import java.util.EventObject;

/**
 * The progress of a template: STARTED (0), a concept EXPORTED (1), BUILT (2) or ASSEMBLED (3)
 * into the store, FINISHED (4).
 */
public class TemplateEvent extends EventObject
{
    /**
     * The values rise in the order an export or import reports them.
     */
    public static final int STARTED = 0;
    public static final int EXPORTED = 1;
    public static final int BUILT = 2;
    public static final int ASSEMBLED = 3;
    public static final int FINISHED = 4;

    /**
     * XMLTemplateGroup passes a null concept with STARTED and with its final FINISHED.
     */
    private int type;
    private Concept concept;

    public TemplateEvent(Object source, int type, Concept concept)
    {
        super(source);
        this.type = type;
        this.concept = concept;
    }

    public int getType()
    {
        return type;
    }

    public Concept getConcept()
    {
        return concept;
    }
}
