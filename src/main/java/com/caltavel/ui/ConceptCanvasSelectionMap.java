package com.caltavel.ui;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolox.event.PNotification;
import edu.umd.cs.piccolox.event.PNotificationCenter;
import edu.umd.cs.piccolox.event.PSelectionEventHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Which canvas component shows which concept, both ways, and the bridge between the canvas's
 * selection and the concept selection model: whenever the canvas's selection handler posts a
 * change, the model is given the concepts of the selected components.
 */
public class ConceptCanvasSelectionMap {

    /**
     * Kept together with componentToConcept; put and remove change both maps.
     */
    private Map conceptToComponent = new HashMap();
    private Map componentToConcept = new HashMap();
    private ConceptSelectionModel selectionModel;
    private KSelectionHandler selectionHandler;

    /**
     * Listens to the selection handler's changes and hands them to the selection model.
     */
    public ConceptCanvasSelectionMap(ConceptSelectionModel selectionModel, KSelectionHandler selectionHandler) {
        this.selectionModel = selectionModel;
        this.selectionHandler = selectionHandler;
        // The center calls canvasSelectionChanged by name, so the method must stay public and take
        // a PNotification. Only this handler's changes are heard.
        PNotificationCenter.defaultCenter().addListener(this, "canvasSelectionChanged",
                PSelectionEventHandler.SELECTION_CHANGED_NOTIFICATION, selectionHandler);
    }

    public void put(Object concept, KComponent component) {
        // Drops the concept's earlier component and its reverse entry before the new pair is
        // stored.
        remove(concept);
        conceptToComponent.put(concept, component);
        componentToConcept.put(component, concept);
    }

    public void remove(Object concept) {
        Object component = conceptToComponent.remove(concept);
        if (component != null) {
            componentToConcept.remove(component);
        }
    }

    public void clear() {
        conceptToComponent.clear();
        componentToConcept.clear();
    }

    public KComponent getCanvasComponent(Object concept) {
        return (KComponent) conceptToComponent.get(concept);
    }

    public Object getConcept(PNode component) {
        return componentToConcept.get(component);
    }

    /** The components showing the concepts, in the concepts' order; concepts not shown are left out. */
    public List conceptSelectionToCanvasSelection(List concepts) {
        List components = new ArrayList();
        for (int i = 0; i < concepts.size(); i++) {
            Object component = conceptToComponent.get(concepts.get(i));
            if (component != null) {
                components.add(component);
            }
        }
        return components;
    }

    /** The concepts of the components, in the components' order; components of no concept are left out. */
    public List canvasSelectionToConceptSelection(Collection components) {
        // Returned to the selection model as a Vector.
        List concepts = new Vector();
        for (Iterator it = components.iterator(); it.hasNext();) {
            Object concept = componentToConcept.get(it.next());
            if (concept != null) {
                concepts.add(concept);
            }
        }
        return concepts;
    }

    /** Called by the notification center when the canvas's selection changed; not while it unselects silently. */
    public void canvasSelectionChanged(PNotification notification) {
        // While the handler unselects silently, the model is not told.
        if (selectionHandler.isUnselectSilent) {
            return;
        }
        selectionModel.setSelected(canvasSelectionToConceptSelection(selectionHandler.getSelection()));
    }
}
