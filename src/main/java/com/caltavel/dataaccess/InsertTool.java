/*
 * Declares the insert operations, one for each kind of item; all but user take the requesting user
 * first. An implementation inherits DataAccessTool's authorization checks and event firing.
 */
package com.caltavel.dataaccess;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.user.User;

public abstract class InsertTool extends DataAccessTool {

    public abstract void concept(User requester, Concept concept);

    public abstract void project(User requester, Project project);
   
    public abstract void document(User requester, Document document);

    public abstract void relationship(User requester, Relationship relationship);
    
    public abstract void remark(User requester, Remark remark);

    public abstract void task(User requester, Task task);

    public abstract void user(User user);

    
    
    
}
