package com.caltavel;

/**
 * The running program as its views reach it: its data, people, messaging, network, notifications
 * and shutdown services.
 */
public interface Application
{
    /**
     * Each getter hands a view one of the program's services.
     */
    public DataServices getDataServices();

    public UserServices getUserServices();

    public Messaging getMessaging();

    public Network getNetwork();

    public Notifications getNotifications();

    public Components getComponents();

    public ShutdownService getShutdownService();
}
