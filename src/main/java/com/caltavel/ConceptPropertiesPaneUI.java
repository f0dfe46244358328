/*
 * Fills the panel of a ConceptPropertiesView with one widget per requested property key and keeps
 * those widgets in step with the concept held by the view's controller. addComponent creates each
 * widget, stores it in a field and adds it to propertiesPane. updateView then reads the current
 * concept and writes into whichever fields exist. Refreshes come from two sources: the view's
 * "controller" and "concept" property changes, and model notifications delivered through update
 * once this delegate has registered as the model's observer. User edits flow back the other way:
 * the description is saved on focus loss, start and due dates through the date labels' action
 * listeners, and the priority and completed buttons open popup menus through actionPerformed.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.controllers.ConceptController;
import com.caltavel.event.ConceptUpdateEvent;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.models.ConceptModel;
import com.caltavel.ui.KEditableDateLabel;
import com.caltavel.ui.laf.PropertiesPaneUI;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.util.Resources;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class ConceptPropertiesPaneUI extends PropertiesPaneUI implements Observer, ActionListener {

	protected PropertyChangeListener conceptPropertyChangeController;
	protected MouseAdapter propertiesPaneMouseAdapter;
	
	/**
	 * Set in installUI; updateView, the focus and date listeners and actionPerformed all reach the
	 * controller through it.
	 */
	protected ConceptPropertiesView conceptPropertiesView;
	
	/**
	 * Each widget field stays null until addComponent is called with its key, and updateView skips
	 * any that are null, so a view can show any subset of properties.
	 */
	protected JLabel title;
	protected JLabel documentPath;
	protected JLabel modifiedDate;
	protected JLabel createdDate;
	protected JLabel completionDate;
	protected JLabel lastViewedDate;
	protected JLabel kind;
	protected JLabel size;
	protected JLabel status;
	protected JLabel owner;
	
	protected JTextArea description;
	protected JButton completed;
	protected JButton priority;
	protected JButton alarm;
	protected JButton delivery;

    protected KEditableDateLabel editableStart;
    protected KEditableDateLabel editableDue;
	public static final ImageIcon doubleArrowOn  = 
        Resources.getInstance().getIconResource("doublearrowon.png");
		
	public void installUI(JComponent c){	
		super.installUI(c);
		// The component must be a ConceptPropertiesView, or the cast throws ClassCastException.
		conceptPropertiesView = (ConceptPropertiesView) c;
	}
	
	public void uninstallUI(JComponent c){	
		super.uninstallUI(c);
		// Detaches the property-change and mouse listeners added in installListeners, so the view
		// no longer drives this delegate.
		removeListeners(c);		
	}
	
    protected void installListeners(JComponent c){
        super.installListeners(c);

        conceptPropertyChangeController = new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent e){
                String propertyName = e.getPropertyName();            	
                // A controller switch moves the observer registration from the old model to the
                // new one before refreshing, so only one model notifies this delegate. A change to
                // a null controller is not handled in this branch.
                if(propertyName.equals("controller")){
            		if(e.getNewValue() != null){
            			ConceptController controller = (ConceptController)e.getOldValue();
            			if(controller != null)
            				controller.getModel().removeObserver(ConceptPropertiesPaneUI.this);
            			controller = (ConceptController)e.getNewValue();
            			if(controller != null)
            				controller.getModel().addObserver(ConceptPropertiesPaneUI.this);
            			updateView();
            		}
                }
                else if(propertyName.equals("concept")){
            		updateView();            	
                }
            }
        };
        c.addPropertyChangeListener(conceptPropertyChangeController);

		// Clicking the pane while the description has focus moves focus away from it, which fires
		// the description's focusLost listener and saves the text. If the focus transfer throws,
		// the pane takes focus instead.
		propertiesPaneMouseAdapter = new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
		        if(description != null && description.hasFocus()){
		    		try{
		    			description.transferFocusBackward();
		    		}
		    		catch(Exception x){
		    			propertiesPane.grabFocus();
		    		}
		        }
			}			
		};		
		c.addMouseListener(propertiesPaneMouseAdapter);
    }
	
    protected void removeListeners(JComponent c){
        super.removeListeners(c);
        c.removePropertyChangeListener(conceptPropertyChangeController);
		c.removeMouseListener(propertiesPaneMouseAdapter);
    }
	
    public void paint(Graphics g, JComponent c){  
    	super.paint(g, c);
    }
	
	public void update(ModelUpdateEvent e){
		// Any event other than a ConceptUpdateEvent fails this cast; the refresh itself does not
		// depend on the event's contents.
		ConceptUpdateEvent event = (ConceptUpdateEvent)e;
		Concept concept = event.getConcept();
		int type = e.getType();	
		updateView();
	}
	
	/**
	 * Disables the pane when there is no controller or no concept. Otherwise it re-enables the
	 * pane and rewrites every created widget. A completion date of 0 means not completed, and
	 * editing is allowed only when the model reports ownership and the concept is not completed.
	 */
	protected void updateView(){

		ConceptController controller = conceptPropertiesView.getConceptController();
		if(controller == null){
			propertiesPane.setEnabled(false);
			return;
		}
		ConceptModel model = controller.getConceptModel();
		Concept concept = model.getConcept();
		if(concept == null){
			propertiesPane.setEnabled(false);
			return;
		}		
		if(!propertiesPane.isEnabled()){
			System.out.println("ENABLE PROPERTUES");
			propertiesPane.setEnabled(true);
		}
		
		// a child wraps the concept whose properties are shown
		if(concept.getType() == 1004){
			Child child = (Child)concept;
			concept = child.getConcept();
		}
		
		if(title != null)
			title.setText(concept.getTitle());
		if(documentPath != null){
			documentPath.setText(concept.getDocumentPath());
		}
		if(modifiedDate != null)
			modifiedDate.setText(ConceptPropertyFormatter.getFormattedDate(concept.getModifiedDate()));
		if(createdDate != null)
			createdDate.setText(ConceptPropertyFormatter.getFormattedDate(concept.getCreatedDate()));		
		if(completionDate != null)
			completionDate.setText(ConceptPropertyFormatter.getFormattedDate(concept.getCompletionDate()));
		if(lastViewedDate != null){
		}
		if(kind != null)
			kind.setText(ConceptPropertyFormatter.getFormattedKind(concept));
		if(size != null)
			size.setText(ConceptPropertyFormatter.getFormattedSize(concept));		
		if(status != null){
			status.setText(ConceptPropertyFormatter.getFormattedStatus(concept));
			// The colour is looked up from the label text just set, so it matches one of the
			// formatter's status labels exactly.
			status.setForeground(ConceptPropertyFormatter.getStatusColor(status.getText()));
		}
		
		// The owner label is left unchanged when the concept has no ACL.
		if(owner != null && concept.getAcl() != null)
			owner.setText(concept.getAcl().getOwner().getName());
		
		if(description != null){
			description.setText(concept.getDescription());		
			// For example, an owner viewing a concept whose completion date is nonzero gets a
			// read-only description.
			description.setEditable(model.isOwner() && concept.getCompletionDate() == 0);
		}

		
		if(completed != null){
			// Zero shows "Not Completed"; any other value shows the formatted completion date.
			if(concept.getCompletionDate() == 0)
				completed.setText("Not Completed");
			else
				completed.setText(ConceptPropertyFormatter.getFormattedDate(concept.getCompletionDate()));
		}
		
		if (priority != null){
			priority.setText(ConceptPropertyFormatter.getFormattedPriorityLevel(concept));
			priority.setForeground(ConceptPropertyFormatter.getPriorityLevelColor(concept));
			priority.setEnabled(model.isOwner() && concept.getCompletionDate() == 0);
		}
		if(alarm != null)
			alarm.setText("None ");
	
		if(delivery != null)
			delivery.setText("None ");
		
		if(editableStart != null){
			editableStart.setDate(concept.getStartDate());
			editableStart.setEnabled(model.isOwner() && concept.getCompletionDate() == 0);
		}
		if(editableDue != null){
			editableDue.setDate(concept.getDueDate());
			editableDue.setEnabled(model.isOwner() && concept.getCompletionDate() == 0);			
		}	
	}
	
	/**
	 * Maps a property key to a new widget, keeps it in its field and returns what was added to
	 * propertiesPane. Most keys wrap the widget with a caption through createPropertyComponent.
	 * "spacer" adds a 10-pixel vertical strut, and unknown keys add nothing and return null.
	 */
	protected Component addComponent(String propertyKey){
        if(ConceptPropertiesView.TITLE.equals(propertyKey)){
        	title = createLabel("", null);
        	setComponentsFont(title, null, -1, 14);
        	return propertiesPane.add("title", title);
        }        
        else if(ConceptPropertiesView.DESCRIPTION.equals(propertyKey)){
      		description = createTextArea("");
    		// Writes to the controller only when the text differs from the concept's stored
    		// description, so moving focus without editing causes no update.
    		description.addFocusListener(new FocusAdapter(){
    			public void     focusLost(FocusEvent e){
    				ConceptController controller = conceptPropertiesView.getConceptController();
    				String currentValue = controller.getConceptModel().getConcept().getDescription();
    				String newValue = description.getText();
    				if(!currentValue.equals(newValue))
    					controller.setDescription(newValue);
    			}
    		});
    		// The vertical scrollbar is always shown and the horizontal one never.
    		JScrollPane descriptionScrollPane = new JScrollPane(description,
    				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
    				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    		descriptionScrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, KColor.COMPONENT_BORDER_COLOR));
        	return propertiesPane.add("description", descriptionScrollPane);
        }
        else if(ConceptPropertiesView.DOCUMENT_PATH.equals(propertyKey)){
        	documentPath = createLabel("", null);
        	return propertiesPane.add("documentPath", createPropertyComponent("Path: ", documentPath));
        }
        else if(ConceptPropertiesView.CREATED_DATE.equals(propertyKey)){
        	createdDate = createLabel("", null);
        	return propertiesPane.add("createDate", createPropertyComponent("Created: ", createdDate));
        }
        else if(ConceptPropertiesView.MODIFIED_DATE.equals(propertyKey)){
    		modifiedDate = createLabel("", null);
        	return propertiesPane.add("modifiedDate", createPropertyComponent("Modified: ", modifiedDate));
        }
        else if(ConceptPropertiesView.START_DATE.equals(propertyKey)){
            editableStart = new KEditableDateLabel();
    		editableStart.setEditable(false);
    		// A null date is ignored; any other date reaches the controller as epoch milliseconds.
    		// The controller change is expected to come back through the model observer as a
    		// refresh.
    		editableStart.setActionListener(new ActionListener(){
    		    public void actionPerformed(ActionEvent e){  	
        		    KEditableDateLabel c = (KEditableDateLabel)e.getSource();
        		    Date date = c.getDate();
        		    System.out.println("***START INFO [date=" + date + "]");
        		    if(date != null){
        				conceptPropertiesView.getConceptController().setStartDate(date.getTime());
                    }
    		    }
    		});

        	return propertiesPane.add("startDate", createPropertyComponent("Start: ", editableStart));
        }
        else if(ConceptPropertiesView.DUE_DATE.equals(propertyKey)){
            editableDue = new KEditableDateLabel();
            editableDue.setEditable(false);
    		// Same flow as the start date, sending the due date to the controller.
    		editableDue.setActionListener(new ActionListener(){
    		    public void actionPerformed(ActionEvent e){  	
        		    KEditableDateLabel c = (KEditableDateLabel)e.getSource();
        		    Date date = c.getDate();
        		    System.out.println("*** DUE INFO [date=" + date + "]");
                    if(date != null){
        		    	conceptPropertiesView.getConceptController().setDueDate(date.getTime());
                    }
    		    }
    		});
    		
        	return propertiesPane.add("dueDate", createPropertyComponent("Due: ", editableDue));
        }
        else if(ConceptPropertiesView.COMPLETION_DATE.equals(propertyKey)){
            completionDate = createLabel("", null);
        	return propertiesPane.add("completionDate", createPropertyComponent("Completed: ", completionDate));
        }
        else if(ConceptPropertiesView.LAST_VIEWED_DATE.equals(propertyKey)){
        	lastViewedDate = createLabel("", null);
        	return propertiesPane.add("lastViewedDate", createPropertyComponent("Last Viewed: ", lastViewedDate));
        }
         else if(ConceptPropertiesView.PRIORITY_LEVEL.equals(propertyKey)){
        	priority = createPlainButton("", doubleArrowOn, "priorityLevel");
        	// The action command chosen here is the key actionPerformed uses to pick the popup
        	// menu.
        	priority.addActionListener(this);
        	priority.setActionCommand("priority");
        	return propertiesPane.add("priorityLevel", createPropertyComponent("Priority: ", priority));
        }
        else if(ConceptPropertiesView.STATUS.equals(propertyKey)){
        	status = createLabel("", null);
        	return propertiesPane.add("status", createPropertyComponent("Status: ", status));
        }        
        else if(ConceptPropertiesView.OWNER.equals(propertyKey)){
        	owner = createLabel("", null);
        	return propertiesPane.add("owner", createPropertyComponent("Owner: ", owner));
        }
        else if(ConceptPropertiesView.ALARM.equals(propertyKey)){
        	// Alarm and delivery get no action listener, so clicking them opens no menu.
        	alarm = createPlainButton("", doubleArrowOn, "alarm");
        	return propertiesPane.add("alarm", createPropertyComponent("Alarm: ", alarm));
        }
         else if(ConceptPropertiesView.DELIVERY.equals(propertyKey)){
        	delivery = createPlainButton("", doubleArrowOn, "delivery");
        	return propertiesPane.add("delivery", createPropertyComponent("Delivery: ", delivery));
        }
         else if(ConceptPropertiesView.COMPLETED.equals(propertyKey)){
        	completed = createPlainButton("", doubleArrowOn, "completed");
           	// Uses the same popup path as priority, keyed by "completed".
           	completed.addActionListener(this);
           	completed.setActionCommand("completed");
        	return propertiesPane.add("completed", createPropertyComponent("Completed: ", completed));
        }
        else if("spacer".equals(propertyKey)){
        	return propertiesPane.add(Box.createVerticalStrut(10));
        }
		return null;
	}
	
	/**
	 * Builds the popup for the button's action command and the current controller and shows it at
	 * the clicked button.
	 */
	public void actionPerformed(ActionEvent e){
		MenuItems.showPopupMenu(MenuItems.getPopupMenu(e.getActionCommand(),
				conceptPropertiesView.getConceptController()), (Component)e.getSource());
	}

}
