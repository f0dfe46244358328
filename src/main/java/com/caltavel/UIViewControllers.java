/*
 * Bundles one reference to each of five view controllers so that they can be passed around as a
 * single object. Each getter returns the value its matching setter last stored, or null before
 * that setter is called. Nothing is created, checked or linked here.
 */
package com.caltavel;

public class UIViewControllers {
    private BookmarkViewController bookmarkViewController;
    private NetworkViewController networkViewController;
    private NotificationsViewController notificationsViewController;

    private ProjectSidebarController projectSidebarController;
    private UtilityViewController utilityViewController;

    /**
     * The accessor pair is named getBookmarkController/setBookmarkController, which differs from
     * the field name; callers must use these names.
     */
    public BookmarkViewController getBookmarkController() {
        return bookmarkViewController;
    }

    public void setBookmarkController(BookmarkViewController bookmarkViewController) {
        this.bookmarkViewController = bookmarkViewController;
    }

    public NetworkViewController getNetworkViewController() {
        return this.networkViewController;
    }

    public void setNetworkViewController(NetworkViewController networkViewController) {
        this.networkViewController = networkViewController;
    }

    public NotificationsViewController getNotificationsViewController() {
        return this.notificationsViewController;
    }

    public void setNotificationsViewController(NotificationsViewController notificationsViewController) {
        this.notificationsViewController = notificationsViewController;
    }

    public ProjectSidebarController getProjectSidebarController() {
        return this.projectSidebarController;
    }

    public void setProjectSidebarController(ProjectSidebarController projectSidebarController) {
        this.projectSidebarController = projectSidebarController;
    }

    public UtilityViewController getUtilityViewController() {
        return this.utilityViewController;
    }

    public void setUtilityViewController(UtilityViewController utilityViewController) {
        this.utilityViewController = utilityViewController;
    }
}
