package com.caltavel.controllers;

import com.caltavel.concept.Remark;
import com.caltavel.models.ConceptModel;

/**
 * The controller of a remark: the concept's changes, applied to the remark it is set to.
 */
public class RemarkController extends ConceptController
{
    public RemarkController(ConceptModel model)
    {
        super(model);
    }

    public RemarkController(ConceptController controller)
    {
        // A plain ConceptModel with no concept, on the same data services. Set a Remark before
        // calling getRemark.
        this(new ConceptModel(controller.getConceptModel().getDataServices(), null));
    }

    public void setConcept(Remark remark)
    {
        super.setConcept(remark);
    }

    public Remark getRemark()
    {
        // Throws ClassCastException when the concept set is not a Remark.
        return (Remark) getConcept();
    }
}
