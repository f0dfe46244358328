package com.caltavel.event;

import com.caltavel.concept.Concept;

/**
 * A ModelUpdateEvent about one concept: the concept that was changed, added to or loaded.
 */
public class ConceptUpdateEvent extends ModelUpdateEvent
{
    private Concept concept;
    private Object value;

    public ConceptUpdateEvent(Object source, int type, Concept concept)
    {
        // Leaves value null, for updates where only the concept itself matters to listeners.
        this(source, type, concept, null);
    }

    public ConceptUpdateEvent(Object source, int type, Concept concept, Object value)
    {
        super(source, type);
        this.concept = concept;
        this.value = value;
    }

    public Concept getConcept()
    {
        return concept;
    }

    /** What was added, removed or set, as the data access event gave it. */
    public Object getValue()
    {
        return value;
    }
}
