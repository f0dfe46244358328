package com.caltavel.message.body.email;

import com.caltavel.concept.Concept;

/**
 * Makes the picture of a project page that an e-mail update carries.
 */
public interface ProjectPageImageCreator
{
    /**
     * @return "path::name" of the image file made for the page, or null when none was made
     */
    public String getImageName(Concept page);
}
