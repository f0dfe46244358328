/*
 * Keeps back and forward page history for project loads. It observes the controller's model.
 * update() records each project loaded from elsewhere by pushing the previous project onto the
 * backward stack and clearing the forward stack. load() moves projects between the two stacks
 * itself and sets direction so that update() skips recording them. Listeners learn of changes
 * through the "backward", "forward", "enabled" and "home" properties. setController must be called
 * before any method that reaches the model or controller, since those are used without null
 * checks.
 */
package com.caltavel;

import com.caltavel.concept.Project;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessTool;
import com.caltavel.event.ConceptUpdateEvent;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.models.ConceptModel;
import com.caltavel.user.Person;
import com.caltavel.util.Env;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Stack;

public class NavigationController implements View, Observer {

    /**
     * Values of direction: BACKWARD or FOREWARD while load() is moving through history,
     * NO_DIRECTION otherwise.
     */
    protected static final int BACKWARD = -1;
    protected static final int NO_DIRECTION = 0;
    protected static final int FOREWARD = 1;

    protected PropertyChangeSupport propertyChangeSupport;

    protected ProjectController controller;
    /**
     * Both stacks hold Project objects; the top of backwardStack is the previous page and the top
     * of forwardStack the next one, while loadedProject is the current page and sits on neither
     * stack.
     */
    protected Stack forwardStack;
    protected Stack backwardStack;
    protected int direction = NO_DIRECTION;
    protected Project home;
    protected boolean enabled;
    protected Project loadedProject;

    public NavigationController() {
        forwardStack = new Stack();
        backwardStack = new Stack();

        propertyChangeSupport = new PropertyChangeSupport(this);
    }

    public void setModel(Model model) {
        controller.setModel(model);
    }

    public Model getModel() {
        return controller.getModel();
    }

    /**
     * Detaches from the old controller's model before swapping, so only one model notifies this
     * object. A non-null argument must be a ProjectController or the cast throws; null disables
     * navigation.
     */
    public void setController(Controller controller) {
        if (this.controller != null) {
            getModel().removeObserver(this);
        }

        this.controller = (ProjectController) controller;

        if (controller != null) {
            getModel().addObserver(this);
            // The page the model already holds is the current one, so the first load pushes it.
            loadedProject = this.controller.getProjectModel().getProject();
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    public Controller getController() {
        return controller;
    }

    public void update(ModelUpdateEvent e) {
        try {
            int type = e.getType();

            // 901: a concept (project) was loaded
            if (type == 901) {
                ConceptUpdateEvent cEvent = (ConceptUpdateEvent) e;
                Project project = (Project) cEvent.getConcept();

                // Loads started by load() arrive here with direction set, so they are not pushed a
                // second time.
                if (direction == NO_DIRECTION) {
                    // Without a current project the load only records it, and reloading an equal
                    // project adds no history entry.
                    if ((loadedProject != null) && !loadedProject.equals(project)) {
                        synchronized (backwardStack) {
                            backwardStack.push(loadedProject);
                        }

                        synchronized (forwardStack) {
                            // A page loaded from outside the history drops every forward entry.
                            forwardStack.clear();
                        }

                        // The old value is null, so PropertyChangeSupport fires even though the
                        // same stack objects are passed each time.
                        firePropertyChange("backward", null, backwardStack);
                        firePropertyChange("forward", null, forwardStack);
                    }

                    loadedProject = project;
                }
            }

            // Reset after every event, so a direction set by load() covers only the next event
            // update() receives; exceptions thrown above are discarded.
            direction = NO_DIRECTION;
        } catch (Exception x) {
        }
    }

    /**
     * The stack being popped must not be empty (check canGoBackward or canGoForward first), since
     * Stack.pop throws EmptyStackException. For BACKWARD with backward [A, B] and current C, B is
     * popped and loaded and C goes onto forward, leaving backward [A] and forward [C].
     */
    protected void load(int direction) {
        this.direction = direction;

        Project project = null;

        if (direction == BACKWARD) {
            project = (Project) backwardStack.pop();
            forwardStack.push(loadedProject);
        } else if (direction == FOREWARD) {
            project = (Project) forwardStack.pop();
            backwardStack.push(loadedProject);
        }

        if (project != null) {
            controller.loadProject(project);
            loadedProject = project;
        }

        firePropertyChange("backward", null, backwardStack);
        firePropertyChange("forward", null, forwardStack);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        // Boolean values let PropertyChangeSupport drop the event when nothing changes, so
        // setEnabled(true) twice fires once.
        firePropertyChange("enabled", new Boolean(old), new Boolean(enabled));
    }

    public boolean canGoForward() {
        return !forwardStack.empty();
    }

    public boolean canGoBackward() {
        return !backwardStack.empty();
    }

    public void forward() {
        load(FOREWARD);
    }

    public void backward() {
        load(BACKWARD);
    }

    /**
     * pos counts from the top of the forward stack, 0 being the next page. Example: forward [A, B,
     * C] with C on top and current X; forward(1) moves X to backward and makes C current without
     * loading it, then forward() pops B and loads it, leaving forward [A]. A pos outside 0 to size
     * - 1 does nothing.
     */
    public void forward(int pos) {
        int size = forwardStack.size();

        if ((pos > -1) && (pos < size)) {
            for (int i = 0; i < pos; i++) {
                backwardStack.push(loadedProject);
                loadedProject = (Project) forwardStack.pop();
            }

            forward();
        }
    }

    /**
     * Mirror of forward(int) over the backward stack: skipped pages go onto the forward stack
     * unloaded, and only the final one is loaded.
     */
    public void backward(int pos) {
        int size = backwardStack.size();

        if ((pos > -1) && (pos < size)) {
            for (int i = 0; i < pos; i++) {
                forwardStack.push(loadedProject);
                loadedProject = (Project) backwardStack.pop();
            }

            backward();
        }
    }

    /**
     * Uses no direction, so if this load reaches update() it is recorded as a new page.
     */
    public void home() {
        if (getHome() != null) {
            controller.loadProject(getHome());
        }
    }

    /**
     * Writes the project ID as the user's home inside a transaction held under the shared
     * transaction lock. Nothing changes and no event fires when the user ID setting is absent or
     * no user matches it.
     */
    public void setHome(Project project) {
        String id = Env.get("com.caltavel.user.id");

        if (id != null) {
            DataAccess da = ((ConceptModel) getModel()).getDataAccess();
            Person person = (Person) da.select().user(id);

            if (person != null) {
                synchronized (DataAccessTool.transactionLock) {
                    da.getTransaction().begin();

                    person.setHomeID(project.getID());

                    da.getTransaction().commit();
                }

                home = project;

                firePropertyChange("home", null, home);
            }
        }
    }

    /**
     * Looked up lazily from the user's stored home ID and then cached; while no user or person is
     * found, home stays null and the lookup repeats on the next call.
     */
    public Project getHome() {
        if (home == null) {
            DataAccess da = ((ConceptModel) getModel()).getDataAccess();

            String id = Env.get("com.caltavel.user.id");

            if (id != null) {
                Person person = (Person) da.select().user(id);

                if (person != null) {
                    home = (Project) da.select().concept(person, person.getHomeID());
                }
            }
        }

        return home;
    }

    public boolean hasHome() {
        return getHome() != null;
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
