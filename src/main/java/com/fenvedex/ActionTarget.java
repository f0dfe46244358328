package com.fenvedex;

/**
 * A target that processes action items.
 *
 */
public interface ActionTarget
{
	/**
	* Processes the given action item.
	*/
	public void dispatchAction(ActionItem action) throws Exception;

	/**
	* Returns an indication whether this target accepts the given
	* action item.
	*/
	public boolean isActionEnabled(ActionItem action);
}
