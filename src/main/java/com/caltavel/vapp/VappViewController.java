/*
 * Tracks requests for other users' views of a project, turns the replies into in-memory projects
 * cached per sender and project, and shows them in a VappView. requestView has the model send a
 * request, remembers the returned message ID, and fires "sent". VappEventHandler handles only
 * replies whose ID it remembers: it builds a temporary project of sub-project children with their
 * layouts, visual properties and project-to-project relationships, then caches it. It loads that
 * project into the view when it matches the selected user and loaded project, and fires
 * "received". showCachedView and applyView read the cache; applyView writes cached layouts and
 * visual properties into the local data store.
 */
package com.caltavel.vapp;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.user.User;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class VappViewController {

	private static transient Logger LOG = Logger
			.getLogger(VappViewController.class);

	/**
	 * Built on first use and then reused; it is shown whenever no cached view matches.
	 */
	private Project NO_RESULTS_PROJECT;

	private PropertyChangeSupport propertyChangeSupport;

	private VappController model;
	private VappView view;
	private VappEventListener vappEventListener;

	/**
	 * Holds at most one ProjectCacheHolder per project and sender; it is created on the first put,
	 * and null means the cache is empty.
	 */
	private List projectCache;
	/**
	 * IDs of requests still awaiting a reply; the list is created on the first request.
	 */
	private List messageRequests;

	private String loadedProjectID;
	private String selectedUserID;

	public VappViewController(VappController model) {
		setModel(model);
		propertyChangeSupport = new PropertyChangeSupport(this);
	}

	public VappViewController(VappView view, VappController model) {
		setModel(model);
		setView(view);
		propertyChangeSupport = new PropertyChangeSupport(this);
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		propertyChangeSupport
				.removePropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	protected void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
		propertyChangeSupport.firePropertyChange(propertyName, oldValue,
				newValue);
	}

	/**
	 * Title, message and project loading calls all go to this view; the single-argument
	 * constructor leaves it null until this method is called.
	 */
	public void setView(VappView view) {
		this.view = view;
	}

	public VappView getView() {
		return view;
	}

	public VappController getModel() {
		return model;
	}

	public void setTitle(String title) {
		view.setTitle(title);
	}

	public String getTitle() {
		return view.getTitle();
	}

	public void setEmptyViewMessage(String msg) {
		view.setEmptyViewMessage(msg);
	}

	public String getEmptyViewMessage() {
		return view.getEmptyViewMessage();
	}

	/**
	 * Moves the single VappEventHandler from the old model to the new one; the handler is created
	 * once and reused.
	 */
	public void setModel(VappController model) {
		if (this.model != null) {
			this.model.removeVappEventListener(vappEventListener);
		}
		this.model = model;
		if (model != null) {
			if (vappEventListener == null) {
				vappEventListener = new VappEventHandler();
			}
			this.model.addVappEventListener(vappEventListener);
		}
	}

	public void setLoadedProject(String id) {
		loadedProjectID = id;
	}

	public void setSelectedUser(String id) {
		selectedUserID = id;
	}

	/**
	 * Message IDs are stored without duplicates, so a reply is matched to its request once. The
	 * old value is null, so PropertyChangeSupport always delivers "sent", with the new value
	 * {projectID, userPublicID}.
	 */
	public void requestView(String projectID, List subProjects,
			String userPublicID) {
		String msgid = model.requestView(projectID, subProjects, userPublicID);
		if (messageRequests != null) {
			if (!messageRequests.contains(msgid)) {
				messageRequests.add(msgid);
			}
		} else {
			messageRequests = new ArrayList();
			messageRequests.add(msgid);
		}
		view.setWaitingForResult(true);
		firePropertyChange("sent", null, new Object[] { projectID,
				userPublicID });
	}

	public void requestView(String projectID, String userPublicID) {
		requestView(projectID, null, userPublicID);
	}

	/**
	 * With either ID null, no holder is found and the no-results project is shown; the view
	 * changer panel uses this to clear the view.
	 */
	public void showCachedView(String projectID, String userPublicID) {
		ProjectCacheHolder cache = getProjectCacheHolder(projectID,
				userPublicID);
		if (cache != null) {
			view.loadProject(cache.getProject());
		} else {
			view.loadProject(getNoResultsProject());
		}
	}

	/**
	 * Does nothing when no cached view exists. The stored project is read again, and each child of
	 * the cached project is written back only if its concept exists and is still a child of the
	 * stored project. Both its layout matrix and every visual property are written as changes by
	 * the local user.
	 */
	public void applyView(String projectID, String userPublicID) {
		ProjectCacheHolder holder = getProjectCacheHolder(projectID,
				userPublicID);
		if (holder != null) {
			DataAccess da = model.getApplication().getDataServices()
					.getDataAccess();
			User localUser = model.getApplication().getUserServices()
					.getLocalUser();
			Project tempProject = holder.getProject();
			Project project = (Project) da.select().concept(
					tempProject.getID());
			if (project == null) {
				LOG.warn("Data for the project could not be retrived from the db.");
				return;
			}
			int size = tempProject.getChildren().size();
			for (int i = 0; i < size; i++) {
				// An exception while handling one child skips to the next child, so earlier writes
				// stay in place.
				try {
					Concept tempConcept = tempProject.getChildren()
							.get(i);
					if (tempConcept == null) {
						continue;
					}
					Concept concept = da.select()
							.concept(tempConcept.getID());
					if (concept == null) {
						continue;
					}
					if (project.getChildren().contains(concept)) {
						// Silent mode is turned on before every change call and turned off once,
						// after the loop.
						da.silentMode(true);
						da.change().layout(localUser, project, concept,
								tempConcept.getLayout().getMatrix());

						Map vp = tempConcept.getVisualProperties();
						Set keys = vp.keySet();
						Iterator itr = keys.iterator();
						while (itr.hasNext()) {
							String key = (String) itr.next();
							String value = (String) vp.get(key);
							da.silentMode(true);
							da.change().visualProperty(localUser, concept,
									key, value);
						}
					}
				} catch (Exception e) {
				}
			}
			da.silentMode(false);
		}
	}

	public boolean hasCacheView(String projectID, String userPublicID) {
		return getProjectCacheHolder(projectID, userPublicID) != null;
	}

	/**
	 * holder.equals(String) is true if the string equals either the sender ID or the project ID.
	 * For example, a holder with sender "a" and project "p" matches a lookup of ("p", "a"). The
	 * first match in insertion order is returned.
	 */
	protected ProjectCacheHolder getProjectCacheHolder(String projectID,
			String userPublicID) {
		if ((projectID == null) || (userPublicID == null)) {
			return null;
		}
		if (projectCache != null) {
			for (int i = 0; i < projectCache.size(); i++) {
				ProjectCacheHolder holder = (ProjectCacheHolder) projectCache
						.get(i);
				if (holder.equals(projectID)) {
					if (holder.equals(userPublicID)) {
						return holder;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Removes any entry already stored for the same project and sender, so the newest reply wins
	 * and is added at the end.
	 */
	protected void putProjectCacheHolder(ProjectCacheHolder holder) {
		if (projectCache == null) {
			projectCache = new ArrayList();
		}
		ProjectCacheHolder cache = getProjectCacheHolder(
				holder.getProject().getID(), holder.getUserID());
		if (cache != null) {
			projectCache.remove(cache);
		}
		projectCache.add(holder);
	}

	protected Project getNoResultsProject() {
		if (NO_RESULTS_PROJECT == null) {
			NO_RESULTS_PROJECT = ConceptFactory.createProject("No Results",
					model.getApplication().getUserServices().getLocalUser());
		}
		return NO_RESULTS_PROJECT;
	}

	class VappEventHandler implements VappEventListener {
		/**
		 * A reply is handled only if its msgid is outstanding. Removing the ID means a second
		 * reply with the same ID is only logged. Listeners get "received" on every path, including
		 * the early return.
		 */
		public void receivedQueryResults(VappEvent e) {
			PropertyList props = e.getProperties();
			String msgid = props.get("msgid", "");
			if (messageRequests != null && messageRequests.contains(msgid)) {
				messageRequests.remove(msgid);
				// A missing results entry gives an empty map, which yields a project with no
				// children.
				Map results = props.get("results", new HashMap());
				if (results != null) {
					DataAccess da = model.getApplication().getDataServices()
							.getDataAccess();
					String viewTitle = "";
					String projectTitle = props.get("title", "");
					// The title is cut with a limit of 25, then wrapped in double quotes unless it
					// is blank.
					projectTitle = Utilities.truncateString(projectTitle, 25);
					if (projectTitle.trim().length() != 0) {
						projectTitle = "\"" + projectTitle + "\"";
					}

					// The view title uses the sender's formatted name if the sender is known
					// locally, otherwise the raw sender ID, otherwise generic wording.
					String senderid = props.get("sender", "");
					User sender = da.select().user(senderid);
					if (sender != null) {
						viewTitle = sender.getFormattedName()
								+ "'s view of the project " + projectTitle;
					} else if (senderid.length() > 0) {
						viewTitle = senderid + "'s view of the project "
								+ projectTitle;
					} else {
						viewTitle = "Another view of the project. "
								+ projectTitle;
					}

					String projectid = props.get("projectid", "");
					Concept project = da.select().concept(projectid);
					// The project must exist locally. Otherwise nothing is cached, and "received"
					// fires before returning so that listeners unlock their controls.
					if (project == null) {
						LOG.warn("Unable to load project.");
						firePropertyChange("received", null, new Object[] {
								projectid, senderid });
						return;
					}

					Project tempProject = ConceptFactory.createProject(project
							.getTitle(), model.getApplication()
							.getUserServices().getLocalUser());
					// The real project's ID is reused so the cache lookups and applyView find the
					// same project in the data store.
					tempProject.setID(projectid);

					// The first pass creates one child per result key, using that sub-project's
					// title, visual properties and layout matrix. Relationships wait for the
					// second pass because an endpoint may be a key that appears later in iteration
					// order.
					Set keys = results.keySet();
					Iterator itr = keys.iterator();
					while (itr.hasNext()) {
						String key = (String) itr.next();
						Map projectProperties = (Map) results.get(key);
						String title = (String) projectProperties.get("title");
						Project subProject = ConceptFactory.createProject(title,
								model.getApplication().getUserServices()
										.getLocalUser());
						subProject.setID(key);

						Map visualProperties = (Map) projectProperties
								.get("visual-properties");
						subProject.setVisualProperties(visualProperties);

						String matrix = (String) projectProperties.get("layout");
						Layout layout = new Layout(matrix);
						Child child = ConceptFactory.createChild(subProject,
								layout);
						tempProject.addChild(child);
					}
					itr = keys.iterator();
					while (itr.hasNext()) {
						String key = (String) itr.next();
						Map projectProperties = (Map) results.get(key);
						List relationships = (List) projectProperties
								.get("relationships");
						if (relationships != null) {
							int size = relationships.size();
							for (int i = 0; i < size; i++) {
								Map map = (Map) relationships.get(i);
								String primaryid = (String) map.get("primary");
								String secondaryid = (String) map
										.get("secondary");
								int type = ((Integer) map.get("type"))
										.intValue();

								Child primaryChild = (Child) tempProject
										.getChildren().get(primaryid);
								Child secondaryChild = (Child) tempProject
										.getChildren().get(secondaryid);
								// A relationship whose endpoint is not among the results is
								// dropped.
								if (primaryChild != null
										&& secondaryChild != null) {
									Concept primary = primaryChild
											.getConcept();
									Concept secondary = secondaryChild
											.getConcept();
									// only relationships between two projects are rebuilt
									if (primary.getType() == 1001
											&& secondary.getType() == 1001) {
										Relationship r = ConceptFactory
												.createRelationship(primary,
														secondary, type);
										((Project) primary)
												.addRelationship(r);
										((Project) secondary)
												.addRelationship(r);
									}

								}
							}
						}
					}
					// The reply is cached even when it is not shown now; a reply for another user
					// or project can later be shown by showCachedView.
					putProjectCacheHolder(new ProjectCacheHolder(senderid,
							tempProject, viewTitle));

					if (senderid.equals(selectedUserID)
							&& projectid.equals(loadedProjectID)) {
						view.loadProject(tempProject);
					}
				} else {
					view.loadProject(getNoResultsProject());
				}
			} else {
				LOG.warn("The received message was not requested from this object.");
			}
			firePropertyChange("received", null, new Object[] {
					props.get("projectid", ""), props.get("sender", "") });
		}
	}

	/**
	 * Pairs a built project with the sender it came from. equals matches a String against either
	 * field and a Project through Project.equals, so List.remove finds a holder only by identity.
	 */
	class ProjectCacheHolder {
		String userid;
		Project project;
		String title;

		public ProjectCacheHolder(String userid, Project project, String title) {
			this.userid = userid;
			this.project = project;
			this.title = title;
		}

		public String getUserID() {
			return userid;
		}

		public Project getProject() {
			return project;
		}

		public String getTitle() {
			return title;
		}

		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof String) {
				String str = (String) obj;
				if (userid.equals(str)) {
					return true;
				}
				if (project.getID().equals(str)) {
					return true;
				}
			}
			if (obj instanceof Project) {
				Project p = (Project) obj;
				return p.equals(project);
			}
			return false;
		}
	}
}
