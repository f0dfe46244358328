/*
 * Declares one restore operation taking the requester and two identifier strings.
 */
package com.caltavel.dataaccess;

import com.caltavel.user.User;

public abstract class RestoreTool extends DataAccessTool {

    public abstract void concept(User requester, String trashJID, String trshPID);

}
