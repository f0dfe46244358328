/*
 * A properties pane for one person, drawn by the inner PersonPropertiesPaneUI, which builds
 * labelled rows for the picture, name, email, buddy status, update type, key and a profile-update
 * button. setPersonController and setPerson fire "controller" and "person" property changes. The
 * UI listens for these, moves its observers to the new controller and redraws. It also observes
 * the person model and redraws when an update concerns the shown user. updateView reads everything
 * from the model each time and fills only the widgets that were created.
 */
package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.controllers.PersonController;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.event.UserUpdateEvent;
import com.caltavel.models.PersonModel;
import com.caltavel.ui.laf.PropertiesPaneUI;
import com.caltavel.ui.util.Resources;
import com.caltavel.user.Person;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class PersonPropertiesView extends UserPropertiesView
{
    private static transient Logger LOG = Logger.getLogger(PersonPropertiesView.class);

    public static final String BUDDY = "buddy";

    public static final String HOME  = "home";

    protected PersonController controller;

    protected Application app;


    /**
     * setUI installs the pane UI at once, and installUI reads the controller. A null controller is
     * skipped there, and the observer is attached on a later setPersonController.
     */
    public PersonPropertiesView(PersonController controller, Application app)
    {
        this.controller = controller;

        this.app = app;

        setUI(new PersonPropertiesPaneUI());
    }

    public void setPersonController(PersonController controller)
    {
        final PersonController old = this.controller;
        this.controller = controller;
        firePropertyChange("controller", old, controller);
    }

    public PersonController getPersonController()
    {
        return controller;
    }

    /**
     * Reads the old person before changing the controller, so the "person" event carries both
     * values. The controller must be non-null.
     */
    public void setPerson(Person person)
    {
        final Person old = controller.getPersonModel().getPerson();
        controller.setPerson(person);
        firePropertyChange("person", old, person);
    }


    /**
     * Observes the controller's model and redraws on any update. It is also the ActionListener for
     * the buddy and update-type buttons, which open a popup chosen by each button's action
     * command.
     */
    public class PersonPropertiesPaneUI extends PropertiesPaneUI implements Observer, ActionListener
    {
        public final ImageIcon doubleArrowOn = Resources.getInstance().getIconResource("doublearrowon.png");

        private PropertyChangeListener propertyChangeController;

        private PersonPropertiesView personPropertiesView;

        private Observer personObserver;

        private Person person;

        private JLabel home;

        private JLabel name;

        private JLabel publicId;

        private JLabel id;

        private JButton buddy;
        
        private JButton accountCheckBtn;

        private JButton typeOfUserBtn;

        private Component buddyComp;

        public PersonPropertiesPaneUI()
        {
            super();
        }

        public void installUI(JComponent c)
        {
			super.installUI(c);

			// Assigned before anything else, because the observers and updateView read the
			// controller through this view.
			personPropertiesView = (PersonPropertiesView)c;
			
			installPersonControllerListener(personPropertiesView.getPersonController());

			
			JLabel pic = new JLabel(Resources.getInstance().getIconResource("user.png"));
			pic.setHorizontalAlignment(JLabel.CENTER);
			propertiesPane.add("user_pic", pic);

			propertiesPane.add("user_pic", createPropertyComponent(" ", pic, 65, pic.getIcon().getIconHeight()));

            // No HOME row is added here, so home stays null and updateView skips it.
            addComponent("name");

            addComponent("publicId");

            buddyComp = addComponent(BUDDY);

            // Send Updates Using          
            typeOfUserBtn = createPlainButton("", doubleArrowOn, BUDDY);
            typeOfUserBtn.addActionListener(this);
            typeOfUserBtn.setActionCommand("userType");
            typeOfUserBtn.setEnabled(false);
            propertiesPane.add("userType", createPropertyComponent("Send Updates Using: ", typeOfUserBtn, 65));
            
            
            addComponent("id");

			accountCheckBtn = new JButton(new AbstractAction("Update Profile")
			{
				public void actionPerformed(ActionEvent e)
				{
					// Uses the person last loaded by updateView, which is null until updateView
					// has run with a person.
					new UserProfileUpdater(app).updatePersonProfile(person);
				}
			});
            propertiesPane.add("userType", createPropertyComponent("  ", accountCheckBtn, 65, 30));
        }

        public void uninstallUI(JComponent c)
        {
			super.uninstallUI(c);
			removeListeners(c);
        }

        protected void installListeners(JComponent c)
        {
			super.installListeners(c);

			// On a non-null new controller, moves this UI's observer and personObserver from the
			// old controller's models to the new ones, then redraws. A "person" change only
			// redraws.
			propertyChangeController = new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					String propertyName = e.getPropertyName();

					if (propertyName.equals("controller"))
					{
						if (e.getNewValue() != null)
						{
							Controller controller = (Controller)e.getOldValue();

							if (controller != null)
							{
								controller.getModel().removeObserver(PersonPropertiesPaneUI.this);
							}

							controller = (Controller)e.getNewValue();

							if (controller != null)
							{
								controller.getModel().addObserver(PersonPropertiesPaneUI.this);
							}

							uninstallPersonControllerListener((PersonController)e.getOldValue());
							installPersonControllerListener((PersonController)e.getNewValue());

							updateView();
						}
					}
					else
						if (propertyName.equals("person"))
						{
							updateView();
						}
						else
							if (propertyName.equals("controller"))
							{
								// remove old person controller listener
								uninstallPersonControllerListener((PersonController)e.getOldValue());
								// add new person controller listener
								installPersonControllerListener((PersonController)e.getNewValue());
							}
				}
			};

			c.addPropertyChangeListener(propertyChangeController);
        }

        protected void installPersonControllerListener(PersonController controller)
        {
			if (controller == null)
				return;
			
			// Created once and reused, so it is the same instance that is removed from an old
			// model and added to a new one.
			if (personObserver == null)
			{
				personObserver = new Observer()
				{
					public void update(ModelUpdateEvent e)
					{
						try
						{
							UserUpdateEvent userEvent = (UserUpdateEvent)e;
	
							// if it's this user then update
							if (userEvent.getUser().equals(personPropertiesView.getPersonController().getPersonModel().getUser()))
							{
								updateView();
							}
						}
						catch (Exception x)
						{
							LOG.error("Person view was not updated", x);
						}
					}
				};
			}
			controller.getPersonModel().addObserver(personObserver);
        }

        protected void uninstallPersonControllerListener(PersonController controller)
        {
			if (controller == null)
				return;
			
			controller.getPersonModel().removeObserver(personObserver);
        }

        protected void removeListeners(JComponent c)
        {
			super.removeListeners(c);

			c.removePropertyChangeListener(propertyChangeController);	
        }

        public void paint(Graphics g, JComponent c)
        {
			super.paint(g, c);
        }

        public void update(ModelUpdateEvent e)
        {
			updateView();
        }

        /**
         * Returns early, leaving the widgets unchanged, if the controller, model or person is
         * null. The buddy button is hidden and disabled for the local user, and the key is shown
         * only for the local user.
         */
        public void updateView()
        {
			PersonController controller = personPropertiesView.getPersonController();

			if (controller == null)
				return;

			PersonModel model = controller.getPersonModel();

			if (model == null)
				return;

			person = model.getPerson();

			if (person == null)
				return;

			boolean isLocalUser = person.equals(model.getLocalUser());

			if (buddy != null)
			{
				buddy.setVisible(!isLocalUser);
				buddy.setEnabled(!isLocalUser);
				if(person.isBuddy())
					buddy.setText("Yes "); 
				else
					buddy.setText("No ");

			}

			if (home != null)
			{
				Concept homeConcept = model.getHome();

				if (homeConcept == null)
					home.setText("- ");
				else
					home.setText(homeConcept.getTitle() + " ");
			}

			if (name != null)
			{
				name.setText(person.getFormattedName() + " ");
			}

			if (publicId != null)
			{
				publicId.setText(person.getPublicID() + " ");
			}

			if (id != null)
			{
	
				if(isLocalUser)
				{
					id.setText(person.getID() + " ");
				}
				else
				{
					id.setText(" "); 
				}

			}
			
			if(typeOfUserBtn != null)
			{
				typeOfUserBtn.setEnabled(true);

				// PERSON is shown as Caltavel and NON_CALTAVEL_PERSON as Email; any other type is
				// shown as its raw string.
				if(person.getType().equals("PERSON"))
					typeOfUserBtn.setText("Caltavel");
				else if(person.getType().equals("NON_CALTAVEL_PERSON"))
					typeOfUserBtn.setText("Email");
				else
					typeOfUserBtn.setText(person.getType());
			}
			
			if (accountCheckBtn != null)
			{
			}
        }

        /**
         * Creates the widget for a known key, stores it in the matching field and returns the
         * component added to propertiesPane. An unknown key adds nothing and returns null.
         */
        protected Component addComponent(String propertyKey)
        {
			if (BUDDY.equals(propertyKey))
			{
		      buddy = createPlainButton("", doubleArrowOn, BUDDY);
			  buddy.addActionListener(this);
			  buddy.setActionCommand(BUDDY);
			  buddy.setEnabled(false);
   		      return propertiesPane.add(BUDDY, createPropertyComponent("Buddy: ", buddy, 65));
			}
			else if (HOME.equals(propertyKey))
			{
			home = createLabel("", null);
			
				return propertiesPane.add(HOME, createPropertyComponent("Home: ", home, 65));
			}
			else if ("name".equals(propertyKey))
			{
			name = createLabel("", null);
			
				return propertiesPane.add("name", createPropertyComponent("Name: ", name, 65));
			}
			else if ("publicId".equals(propertyKey))
			{
			publicId = createLabel("", null);
			
				return propertiesPane.add("name", createPropertyComponent("Email: ", publicId, 65));
			}
			else if ("id".equals(propertyKey))
			{
				id = createLabel("", null);
				return propertiesPane.add("id", createPropertyComponent("Key: ", id, 65));
				
			}
			else if ("spacer".equals(propertyKey))
			{
				return propertiesPane.add(Box.createVerticalStrut(10));
			}

			return null;
        }
        
        public void actionPerformed(ActionEvent e)
        {
		    // Shows the popup for the clicked button's action command, buddy or userType, anchored
		    // at that button and built with the current controller.
		    MenuItems.showPopupMenu(MenuItems.getPopupMenu(e.getActionCommand(), personPropertiesView.getPersonController()), (Component)e.getSource());
        }
    }
}
