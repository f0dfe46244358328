/*
 * Builds AWT popup menu items that change a concept's priority, completion or permissions, or a
 * person's buddy or user-type status. Each command string maps to one static holder. A holder
 * creates its item list on the first call, and on every call it rebinds its actions to the
 * controller (and user) passed in. A cached list therefore always acts on the most recent caller.
 * Both getPopupMenu overloads empty and refill the same static PopupMenu, so every menu they
 * return is the same object. Choosing an item runs the bound action, which updates the controller,
 * sometimes after confirmation dialogs.
 */
package com.caltavel;

import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.PersonController;
import com.caltavel.user.User;

import java.awt.Component;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class MenuItems {
    private static transient Logger LOG = Logger.getLogger(MenuItems.class);
    
    /**
     * The one popup returned by both getPopupMenu overloads. Its contents reflect only the last
     * call.
     */
    protected static PopupMenu popupMenu = new PopupMenu();
    protected static CompletedActions completedActions = new CompletedActions();
    protected static PriorityActions priorityActions = new PriorityActions();
    protected static BuddyActions buddyActions = new BuddyActions();
    protected static PermissionsActions permissionsActions = new PermissionsActions();
    protected static UserTypeActions userTypeActions = new UserTypeActions();

    /**
     * Returns the cached list for "priority", "completed", "buddy" or "userType", casting
     * controller to the type that holder expects. A controller of another type throws
     * ClassCastException. "alarm", "delivery", "permissions" and any other command return null.
     */
    public static List getMenuItems(String cmd, Controller controller) {
        if ("priority".equals(cmd)) {
            return priorityActions.getMenuItems((ConceptController) controller);
	}
	if ("alarm".equals(cmd) || "delivery".equals(cmd)) {
            return null;
	}
	if ("completed".equals(cmd)) {
	    return completedActions.getMenuItems((ConceptController) controller);
	}
	        
	if ("buddy".equals(cmd)) {
            return buddyActions.getMenuItems((PersonController) controller);
	}
	if ("userType".equals(cmd)) {
            return userTypeActions.getMenuItems((PersonController) controller);
	}
	
	return null;
    }

    public static PopupMenu getPopupMenu(String cmd, Controller controller) {
	// Emptied first because the same PopupMenu is reused for every command.
	popupMenu.removeAll();
	
        if ("priority".equals(cmd)) {
            List menuItems = priorityActions.getMenuItems((ConceptController) controller);
            for (int i=0; i<menuItems.size(); i++) {
		popupMenu.add((MenuItem) menuItems.get(i));
	    }
	}
        else if ("alarm".equals(cmd) || "delivery".equals(cmd)) {
            // no menu items for these commands
	}
        else if ("completed".equals(cmd)) {
	    // Goes through getMenuItems, which returns the same cached list as calling the holder
	    // directly.
	    List menuItems = getMenuItems(cmd, (ConceptController) controller);
            for (int i=0; i<menuItems.size(); i++) {
		popupMenu.add((MenuItem)menuItems.get(i));
	    }
	}
	        
	   else if ("buddy".equals(cmd)) {
	       List menuItems = getMenuItems(cmd, (PersonController) controller);
            for (int i=0; i<menuItems.size(); i++) {
		popupMenu.add((MenuItem)menuItems.get(i));
	    }
	}
	else if ("userType".equals(cmd)) {
		List menuItems = getMenuItems(cmd, (PersonController) controller);
            for (int i=0; i<menuItems.size(); i++) {
		popupMenu.add((MenuItem)menuItems.get(i));
	    }
	}
	
	return popupMenu;
    }

    /**
     * Overload for "permissions", which also needs the user whose permissions change. Any other
     * command returns the emptied popup.
     */
    public static PopupMenu getPopupMenu(String cmd, Controller controller, User user) {
	popupMenu.removeAll();
	
        if ("permissions".equals(cmd)) {
            List menuItems = permissionsActions.getMenuItems((ConceptController) controller, user);
            for (int i=0; i<menuItems.size(); i++) {
		popupMenu.add((MenuItem) menuItems.get(i));
	    }
	}
	
	return popupMenu;
    }
    
    public static void showPopupMenu(PopupMenu popupMenu, Component source) {
	// An AWT PopupMenu needs the component as its parent before show. It opens at the component's
	// top-left corner.
	source.add(popupMenu);
	popupMenu.show(source, 0, 0);
    }
    
    /**
     * Maps Low, Medium and High to priority levels 0, 1 and 2.
     */
    static class PriorityActions {
	private PriorityAction lowAction = new PriorityAction("Low", 0);
	private PriorityAction mediumAction = new PriorityAction("Medium", 1);
	private PriorityAction highAction = new PriorityAction("High", 2);
	/**
	 * Holds the built menu items, not the actions. An empty list marks the first call.
	 */
	private List actions = new ArrayList();
	
	public List getMenuItems(ConceptController controller) {
	    // Items are built only once. Later calls reuse them and only retarget the actions below.
	    if (actions.isEmpty()) {
		MenuItem lowItem = new MenuItem("Low");
		lowItem.addActionListener(lowAction);
		MenuItem mediumItem = new MenuItem("Medium");
		mediumItem.addActionListener(mediumAction);
		MenuItem highItem = new MenuItem("High");
		highItem.addActionListener(highAction);
		
		actions.add(lowItem);
		actions.add(mediumItem);
		actions.add(highItem);
		
	    }
	    
	    // Rebinding on every call makes the cached items act on the current controller.
	    lowAction.setController(controller);
	    mediumAction.setController(controller);
	    highAction.setController(controller);
	   
	    return actions;
	}
	
	/**
	 * Shares the actions list with getMenuItems, so whichever method runs first decides whether
	 * the list holds MenuItem or JMenuItem objects.
	 */
	public List getJMenuItems(ConceptController controller) {
	    if (actions.isEmpty()) {
		actions.add(new JMenuItem(lowAction));
		actions.add(new JMenuItem(mediumAction));
		actions.add(new JMenuItem(highAction));
	    }
	    
	    lowAction.setController(controller);
	    mediumAction.setController(controller);
	    highAction.setController(controller);

	    return actions;
	}
	
	class PriorityAction extends AbstractAction {
	    private ConceptController controller;
	    private int priority;
	    
	    public PriorityAction(String name, int priority) {
		super(name);
		this.priority = priority;
	    }
	    
	    public void setController(ConceptController controller) {
		this.controller = controller;
	    }
	    
	    public void actionPerformed(ActionEvent e) {
		// For example, choosing Medium calls setPriorityLevel(1).
		controller.setPriorityLevel(priority);
	    }
	}
    }
    
    static class CompletedActions {
	private CompletedAction completedAction = new
	    CompletedAction("Completed",CompletedAction.COMPLETED);
	private CompletedAction notcompletedAction = new
	       CompletedAction("Not Completed", CompletedAction.NOT_COMPLETED);
	private List actions = new ArrayList();
	
	public List getMenuItems(ConceptController controller) {
	    
	    if (actions.isEmpty()) {
		MenuItem completedItem = new MenuItem("Completed");
		completedItem.addActionListener(completedAction);
		MenuItem notCompletedItem = new MenuItem("Not Completed");
		notCompletedItem.addActionListener(notcompletedAction);
		

		actions.add(completedItem);
		actions.add(notCompletedItem);
		
	    }
	    
	    completedAction.setController(controller);
	    notcompletedAction.setController(controller);

	    return actions;
	}
	
	class CompletedAction extends AbstractAction {
	    public static final int COMPLETED = 1;
	    public static final int NOT_COMPLETED=2;
	    private ConceptController controller;
	    private int action;
	    
	    public CompletedAction(String name, int action) {
		super(name);
		this.action = action;
	    }
	    
	    public void setController(ConceptController controller) {
		this.controller = controller;
	    }
	    
	    public void actionPerformed(ActionEvent e) {
		Date now = new Date();
		// Dates are longs where 0 means unset. They are read once, before any change is made.
		long completion = controller.getConceptModel().getConcept().getCompletionDate();
		long start = controller.getConceptModel().getConcept().getStartDate();
		long due = controller.getConceptModel().getConcept().getDueDate();
		// Completed acts only when no completion date exists. It fills a missing start or due date
		// with now, then sets completion to now. A concept that is already completed keeps its
		// original completion date.
		if (action==COMPLETED) {
		    if (completion==0) {
			System.out.println("COMPLETION DATE (DUE) = " + due);
			System.out.println("COMPLETION DATE (START) = " + start);
			
			if ( start ==0) {
			    System.out.println("SET START DATE");
			    controller.setStartDate(now.getTime());
			}
			
			if (due ==0) {
			    System.out.println("SET DUE DATE");
			    controller.setDueDate(now.getTime());
			}
			
			controller.setCompletionDate(now.getTime());
			System.out.println("COMPLETION DATE = " + now);
			System.out.println("COMPLETION DATE = " + controller.getConceptModel().getConcept().getCompletionDate());


		    }
		}else if (action==NOT_COMPLETED) {
		    // Not Completed first makes sure a start date exists, then clears completion by
		    // writing 0.
		    if (start==0) {
			System.out.println("SET START DATE");
			controller.setStartDate(now.getTime());
		    }
		    
		    controller.setCompletionDate(0L);
		}
	    }
	    
	}
    }
    
    static class  BuddyActions {
	private BuddyAction isBuddyAction = new BuddyAction("Yes", BuddyAction.IS_BUDDY);
	private BuddyAction notBuddyAction = new BuddyAction("No", BuddyAction.NOT_BUDDY);
	  private List actions = new ArrayList();
	
	 public List getMenuItems(PersonController controller) {
	    if (actions.isEmpty()) {
		
		MenuItem yesItem = new MenuItem("Yes");
		yesItem.addActionListener(isBuddyAction);
		MenuItem noItem = new MenuItem("No");
		noItem.addActionListener(notBuddyAction);
		
		actions.add(yesItem);
		actions.add(noItem);
		
	    }
	    
	    isBuddyAction.setController(controller);
	    notBuddyAction.setController(controller);
	    
	    return actions;
	}
	
        class BuddyAction extends AbstractAction {
	    public static final int IS_BUDDY=1;
	    public static final int NOT_BUDDY=2;
	    
	    private PersonController controller;
	    private int action;

	     public BuddyAction(String name, int action) {
		super(name);
		this.action= action;
	    }
	    
	    public void setController(PersonController controller) {
		this.controller = controller;
	    }
	    
	    public void actionPerformed(ActionEvent e) {
		// Marking someone as a buddy happens at once. Removal happens only when the confirmation
		// dialog returns 0.
		if (action==IS_BUDDY)
		    controller.setIsBuddy(true);
		else if (action==NOT_BUDDY){
			if (Confirmation.confirmMessage("Remove Person From Buddy List",
				"Changing this is not recommend! Are you sure you wish to Continue?",
				Confirmation.YES_NO_OPTIONS)==0) {
		    controller.setIsBuddy(false);
			}
		}
	    }
	    
	}
    }
    
     static class  UserTypeActions {
	 
	  /**
	   * Each action pairs a display name with the person type string it sets.
	   */
	  private UserTypeAction nonKeriaUser = new
	      UserTypeAction("Non Caltavel User", "NON_CALTAVEL_PERSON");
	 private UserTypeAction caltavelUser = new
	     UserTypeAction("Caltavel User", "PERSON");
	 private List actions = new ArrayList();
      
	 public List getMenuItems(PersonController controller) {
	     if (actions.isEmpty()) {
		 
		 // The "Caltavel" item sets type "PERSON" and the "Email" item sets "NON_CALTAVEL_PERSON".
		 MenuItem caltavelItem = new MenuItem("Caltavel");
		 caltavelItem.addActionListener(caltavelUser);
		 MenuItem emailItem = new MenuItem("Email");
		 emailItem.addActionListener(nonKeriaUser);
		 
		 actions.add(caltavelItem);
		 actions.add(emailItem);
		 		 
	     }
	     
	     caltavelUser.setController(controller);
	     nonKeriaUser.setController(controller);
	     
	     return actions;
	}
	
	 class UserTypeAction extends AbstractAction {
	   
	    private PersonController controller;
	    private String action;

	  public UserTypeAction (String name, String action) {
		 
		super(name);
		this.action= action;
	    }
	    
	    public void setController(PersonController controller) {
		this.controller = controller;
	    }
	    
	    public void actionPerformed(ActionEvent e) {
		// Returns early, with no dialog, when the person already has the target type.
		if ("NON_CALTAVEL_PERSON".equals(action)){
		    if (controller.getPersonModel().getPerson().getType().
			equals("NON_CALTAVEL_PERSON")) return;
		} else if ("PERSON".equals(action)){
		    if (controller.getPersonModel().getPerson().getType().
			equals("PERSON")) return;
		}
		// Two confirmations must each return 0 before the type changes.
		if (Confirmation.confirmMessage("Profile",
		    "Changing this is not recommend! It will affect how the person receives any updates. Are you sure you wish to Continue?",
			Confirmation.YES_NO_OPTIONS)==0) {
		    if ("NON_CALTAVEL_PERSON".equals(action)){
			if (Confirmation.confirmMessage("Profile",
			    "Are you really sure you want stop sending updates to this person using Caltavel?",
			     Confirmation.YES_NO_OPTIONS)==0)  {
			   // NON_CALTAVEL_PERSON is set through the person model, while PERSON is set through
			   // the controller.
			   controller.getPersonModel().setType("NON_CALTAVEL_PERSON");
	     
			}
		    } else if ("PERSON".equals(action)){
			if (Confirmation.confirmMessage("Profile",
			    "Are you really sure you want stop sending email updates to this person?",
			    Confirmation.YES_NO_OPTIONS)==0)  {
			    controller.setType("PERSON");
			}
		    }
		}
	    }
	    
	}
    }
    
    /**
     * Observer, Team Member and Team Leader map to the Read, Write and Control permissions.
     */
    static class PermissionsActions {
	private PermissionsAction observerAction = new
	    PermissionsAction("Observer", PermissionsAction.OBSERVER);
	private PermissionsAction memberAction = new
	    PermissionsAction("Team Member", PermissionsAction.TEAM_MEMBER);
	private PermissionsAction leaderAction = new
	    PermissionsAction("Team Leader", PermissionsAction.TEAM_LEADER);

	private List actions = new ArrayList();
	
	public List getMenuItems(ConceptController controller, User user) {
	    if (actions.isEmpty()) {
		
		MenuItem observerItem = new MenuItem("Observer");
		observerItem.addActionListener(observerAction);
		MenuItem memberItem = new MenuItem("Team Member");
		memberItem.addActionListener(memberAction);
		MenuItem leaderItem = new MenuItem("Team Leader");
		leaderItem.addActionListener(leaderAction);
		
		actions.add(observerItem);
		actions.add(memberItem);
		actions.add(leaderItem);
		
	    }

	    observerAction.setController(controller);
	    observerAction.setUser(user);
	    memberAction.setController(controller);
	    memberAction.setUser(user);
	    leaderAction.setController(controller);
	    leaderAction.setUser(user);
	    
	    return actions;
	}
	
	class PermissionsAction extends AbstractAction {
	    public static final int OBSERVER = 0;
	    public static final int TEAM_MEMBER = 1;
	    public static final int TEAM_LEADER = 2;
	    
	    private ConceptController controller;
	    private User user;
	    private int action;
	    
	    public PermissionsAction(String name, int action) {
		super(name);
		this.action = action;
	    }
	    
	    public void setController(ConceptController controller) {
		this.controller = controller;
	    }
	    
	    public void setUser(User user) {
		this.user = user;
	    }
	    
	    public void actionPerformed(ActionEvent e) {
		System.out.println("PERMISSIONS ACTION EVENT");
		System.out.println("controller=" + controller);
		System.out.println("user=" + user);
		System.out.println("action=" + action);
		// Does nothing until getMenuItems has bound both a controller and a user.
		if (controller!=null && user!=null) {
		    int result = Confirmation.confirmChangeUserPermissions();
		    boolean applyToEnclosed = false;
		    // Always passed to setUserPermissions as true.
		    boolean applyToSharedOnly = true;
		    
		    // A result of 2 cancels. A result of 0 sets applyToEnclosed to true, and any other
		    // value leaves it false.
		    if (result == 2) return;

		    applyToEnclosed = result == 0;
		    
		    if (action == OBSERVER) {
			System.out.println("Set User Permissions [user=" + 
			user.getFormattedName() + "; permissions=" + 
			com.caltavel.security.acl.Permissions.Read().getName());
			controller.setUserPermissions(user,
			    com.caltavel.security.acl.Permissions.Read(),
			    applyToEnclosed, applyToSharedOnly);
		    }
		    else if (action == TEAM_MEMBER) {
			System.out.println("Set User Permissions [user=" +
			user.getFormattedName() + "; permissions=" +
			com.caltavel.security.acl.Permissions.Write().getName());
			controller.setUserPermissions(user,
			    com.caltavel.security.acl.Permissions.Write(),
			    applyToEnclosed, applyToSharedOnly);
		    }
		    else if (action == TEAM_LEADER) {
			System.out.println("Set User Permissions [user=" +
			user.getFormattedName() + "; permissions=" + 
			com.caltavel.security.acl.Permissions.Control().getName());
			controller.setUserPermissions(user,
			    com.caltavel.security.acl.Permissions.Control(),
			    applyToEnclosed, applyToSharedOnly);
		    }
		}
	    }
	    
	}
    }
}
