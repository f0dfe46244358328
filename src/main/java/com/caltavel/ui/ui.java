/*
 * Starts the desktop client and builds its main Swing window. main turns key=value arguments into
 * system properties, sets the look and feel and queues startApplication on the event thread.
 * startApplication creates the console-backed Terminal, attaches handlers for registration, login,
 * email comments and page images, and starts it. When the terminal reports it has loaded,
 * CaltavelApplicationLoadController builds the frame, views and controllers, picks the first
 * project and loads the workspace, while UpdaterTask checks for a newer version on a timer thread.
 * The terminal, frame, views and controllers live in static fields that the nested handlers and
 * static getters share, so they are null until that load callback has filled them.
 */
package com.caltavel.ui;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.caltavel.AboutBox;
import com.caltavel.AccountManager;
import com.caltavel.AccountService;
import com.caltavel.ApplicationShutdownController;
import com.caltavel.BookmarkViewController;
import com.caltavel.Confirmation;
import com.caltavel.GlobalKeyListener;
import com.caltavel.InspectorWindowController;
import com.caltavel.LineageView;
import com.caltavel.LoginDialog;
import com.caltavel.Messaging;
import com.caltavel.NavigatorView;
import com.caltavel.NetworkView;
import com.caltavel.NetworkViewController;
import com.caltavel.NotificationView;
import com.caltavel.NotificationsViewController;
import com.caltavel.OutboxView;
import com.caltavel.PeopleView;
import com.caltavel.PreferencesPanel;
import com.caltavel.ProjectSidebar;
import com.caltavel.ProjectSidebarController;
import com.caltavel.ProjectView;
import com.caltavel.RegistrationDialog;
import com.caltavel.UIViewControllers;
import com.caltavel.UserProfileUpdater;
import com.caltavel.Workspace;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.components.naming.NamingService;
import com.caltavel.components.naming.NamingServiceListener;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.controllers.PersonController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.error.DataAccessError;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.event.ApplicationListener;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.CanvasLoadListener;
import com.caltavel.event.ConfirmationRequestEvent;
import com.caltavel.event.ConfirmationRequestListener;
import com.caltavel.jxta.PeerProfile;
import com.caltavel.message.Message;
import com.caltavel.message.body.email.EmailMessageAddtionalComments;
import com.caltavel.message.body.email.ProjectPageImageCreator;
import com.caltavel.models.PersonModel;
import com.caltavel.models.ProjectModel;
import com.caltavel.terminal.JConsole;
import com.caltavel.terminal.Terminal;
import com.caltavel.ui.inspector.EmptyInspector;
import com.caltavel.ui.inspector.InspectorGroup;
import com.caltavel.ui.inspector.InspectorWindow;
import com.caltavel.ui.toolbars.MainToolBar;
import com.caltavel.ui.util.Resources;
import com.caltavel.ui.util.Utilities;
import com.caltavel.user.User;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Shutdownable;
import com.caltavel.version.VersionChecker;
import com.caltavel.version.VersionDownloader;
import com.caltavel.version.VersionDownloaderUI;
import com.caltavel.version.VersionInfo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Instances exist only as the enclosing object that UpdaterTask, EmailMessageCommentController and
 * EmailProjectPageImageCreator need, since those are inner rather than static nested classes.
 */
public class ui {
  
  /**
   * Shared by the static nested handlers below as well as the outer class.
   */
  private static transient Logger LOG = Logger.getLogger(ui.class);
  
  /**
   * Assigned in startApplication; every handler reaches the application's services through it.
   */
  protected static Terminal terminal;
  protected static JConsole console;
  /**
   * Assigned only inside the load callback, so getFrame returns null before the terminal has
   * loaded.
   */
  protected static JFrame frame;
  protected static JPanel  mainPanel;
  protected static ProjectView projectView;
  protected static LineageView lineageView;
  protected static NavigatorView navigatorView;
  protected static JComponent toolbarContainer;
  protected static MainToolBar globalToolbar;
  protected static InspectorWindowController inspectorWindowController;
  protected static NotificationView notificationView;
  protected static NotificationsViewController notificationsViewController;
  protected static BookmarkViewController bookmarkViewController;
  protected static NetworkView networkView;
  protected static NetworkViewController networkViewController;
  /**
   * Set only when os.name starts with "Mac OS"; stays null on other systems.
   */
  protected static MacApplicationController macApplicationController; 
  protected static JPanel notificationNetworkView;
  protected static ProjectSidebar sidebar;
  protected static ProjectSidebarController projectSidebarController;
  /**
   * Kept in a field so the email listener registered by its constructor stays reachable for the
   * life of the application.
   */
  protected static EmailProgessDialog emailProgessDialog;
  protected static OutboxView outboxView;
  protected static UIViewControllers uiViewControllers;
  /**
   * Created once near the end of the load callback and then handed to the shutdown service.
   */
  protected static ApplicationShutdownController applicationShutdownController;
  


  
  /**
   * Prints a sample string followed by two results of Utilities.truncateString, both for a width
   * of 150, with the third argument set to 1 and then 2, measured with the default JLabel font.
   */
  public static void main2(String[] args){
    String text = "The world has become a reflection of socities abiltiy to cope with conflict.txt";
    System.out.println(text);
    // JComponent is abstract, so an empty anonymous subclass is created only to reach
    // getFontMetrics.
    JComponent c = new JComponent(){};
    System.out.println(Utilities.truncateString(text, 150, 1,c.getFontMetrics(new JLabel().getFont())));
    System.out.println(Utilities.truncateString(text, 150, 2,c.getFontMetrics(new JLabel().getFont())));
  }
  
  /**
   * Shows a registration dialog and then a password-only login dialog, printing each dialog's
   * answers only when it was not cancelled.
   */
  public static void main1(String[] args){
    RegistrationDialog registrationDialog = new RegistrationDialog("Name: ",
                                                                   "Email: ",
                                                                   "Password: ",
                                                                   null,
                                                                   "Remember Password",
                                                                   "Since this is your first time we are going to need some basic information to get started",
                                                                   "Welcome to Caltavel Registration");
    registrationDialog.show();
    System.out.println(registrationDialog.canceled());
    if(!registrationDialog.canceled()){
      System.out.println(registrationDialog.getName());
      System.out.println(registrationDialog.getEmail());
      System.out.println(registrationDialog.getPassword());
    }
    LoginDialog loginDialog = new LoginDialog(null,null,"Password: ","Remember Password","Please enter your password.","Login");
    loginDialog.show();
    System.out.println(loginDialog.canceled());
    if(!loginDialog.canceled()){
      System.out.println(loginDialog.getName());
      System.out.println(loginDialog.getPassword());
    }
  }
  
  public static void startTest(){
    // The fourth argument is the same slot that RegServiceCallbackHandler fills with the account
    // id prompt, here given a sample value.
    RegistrationDialog registrationDialog = new RegistrationDialog(null,null,null,"12345",null,"hi","dork");
    registrationDialog.setModal(true);
    registrationDialog.show();
  }
  
  /**
   * Sets the key=value arguments as system properties and starts the application.
   * @param args
   */
  public static void main(String[] args){
    // Each argument is first logged at debug level, which shows up only if the com.caltavel level
    // allows debug output.
    System.out.println("Hello World!");
    for(int i = 0 ; i < args.length;i++){
      LOG.debug(args[i]);
      String[] arg = args[i].split("=");
      if (arg.length < 2) continue;
      String key = arg[0];
      // Each argument of the form key=value is set; one with no '=', such as a file path, is
      // skipped, as the Launcher skips it. Only the part up to a second '=' is kept, so
      // "a=b=c" sets a to "b".
      String value = arg[1];
      // Every double quote is removed from the value, so an argument passed as dir="a b" becomes
      // the property dir with the value a b.
      value = value.replaceAll("\"", "");
      System.out.println("VALUE=" + value );
      //note: this will override all system properties
      System.setProperty(key,value);
    }
    
    // Prints the working directory and the relay and rendezvous addresses that PeerProfile
    // reports, as startup diagnostics.
    System.out.println("user.dir=" +  System.getProperty("user.dir"));
    System.out.println("getRelayURI=" +  PeerProfile.getRelayURI());
    System.out.println("getRendezVousURI=" +  PeerProfile.getRendezVousURI());
    
    // The Mac controller is created before the look and feel and before any window, so the apple.*
    // properties it sets are in place before AWT reads them.
    if (System.getProperty("os.name").startsWith("Mac OS")){
      macApplicationController = new MacApplicationController();
    }
    
    try{
      //this change the look of the application. It should be loaded before any
      //visual component is loaded; otherwise things will look bad.
      UIManager.setLookAndFeel("com.caltavel.ui.swing.CaltavelLookAndFeel");
    }catch(Exception e ){
      // A look and feel that fails to load is reported and startup continues with the default one.
      System.err.println("Error Initializing Look and Feel: " + e);
      e.printStackTrace();
    }
    
    // Limits every logger under com.caltavel to INFO and above, which drops the debug lines
    // written in this class.
    setLogLevel("com.caltavel",Level.INFO);
    
    start();
  }
  
  /**
   * Swing components must be built on the event dispatch thread, so the whole startup runs there
   * through invokeLater rather than on the main thread.
   */
  public static void start(){
    SwingUtilities.invokeLater(new Runnable(){
      public void run(){
        // A fresh ui instance is the enclosing object for the inner callback classes that
        // startApplication creates.
        new ui().startApplication();
      }
    });
  }
  
  /**
   * Needs frame and terminal to be set, so it only works after a completed load.
   */
  public static void restart(){ 
    frame.dispose();
    terminal.restart();
  }
  
  public static void setLogLevel(String log, Level level){
    Logger.getLogger(log).setLevel(level);
  }
  
  public static JFrame getFrame(){
    return frame;
  }
  
  public static BookmarkViewController getBookmarkController() {
    return bookmarkViewController;
  }
  
  public static NetworkViewController getNetworkViewController() {
    return networkViewController;
  }
  
  public static NotificationsViewController getNotificationsViewController() {
    return notificationsViewController;
  }
  
  /**
   * notificationNetworkView is created inside the load callback, so this must not be called
   * earlier.
   */
  public static void setNotificationsNetworkViewVisible(boolean visible) {
    notificationNetworkView.setVisible(visible);
  }
  
  public static ProjectSidebarController getProjectSidebarController() {
    return projectSidebarController;
  }
  
  /**
   * Every listener and callback handler is attached before terminal.start, so the load event and
   * any registration or login prompts raised while starting reach them.
   */
  protected void startApplication(){
    console = new JConsole(1);
    
    terminal = new Terminal(console);
    // EmailProjectPageImageCreator is an inner class, so it is built with this.new to bind it to
    // this ui instance.
    terminal.getMessaging().setAdditionalCommentsCallbackForEmails(new EmailMessageCommentController());
    terminal.getMessaging().setProjectPageImageCreatorForEmails(this.new EmailProjectPageImageCreator());
    //handle app load methods
    terminal.addApplicationListener(new CaltavelApplicationLoadController());
    // The same UpdaterTask is both the load listener and a shutdown hook, so shutdown sees the
    // isDownloading flag that run sets.
    UpdaterTask ut = new UpdaterTask();
    terminal.addApplicationListener(ut);
    terminal.getShutdownService().addShutdownHook(ut); 
    //note: this will handle all activation, login and registration ui
    terminal.getRegistrationService().setCallbackHandler(new RegServiceCallbackHandler());
    terminal.getLoginService().setCallbackHandler(new LoginServiceCallbackHandler());

    
    
    terminal.start();
  }//end startApplication
  
  
  /**
   * Runs the version check once after load and, during shutdown, asks whether an unfinished
   * download should be kept. A TimerTask can be scheduled only once, so loaded must fire at most
   * once for each instance.
   */
  class UpdaterTask extends TimerTask implements ApplicationListener, Shutdownable {
    /**
     * True only while downloadFiles runs; shutdown reads it, possibly from another thread.
     */
    private boolean isDownloading = false;

    /**
     * A new Timer runs this task on its own background thread with no delay, so the version check
     * does not hold up the event thread that finished loading.
     */
    public void loaded(com.caltavel.event.ApplicationEvent e) {
      Timer updater = new Timer();
      updater.schedule(this, 0);
    }

    /**
     * With custom options, showOptionDialog returns the index of the chosen button. "Update Now"
     * gives 0, which equals YES_OPTION, "Update Later" gives 1, and closing the dialog gives -1,
     * so only the first button starts a download.
     */
    public void run() {
      VersionChecker vc = new VersionChecker(new VersionInfo());
      if (vc.hasNewVersion()) {
        Object[] options = { "Update Now", "Update Later" };
        if (JOptionPane.showOptionDialog(null,
          "Your Caltavel software is out of date: would you like to update now or later?",
                                                                    "Caltavel Updater",
                                                                    JOptionPane.YES_NO_OPTION,
                                                                    JOptionPane.PLAIN_MESSAGE,
                                                                    null,
                                                                    options,
                                                                    options[0]) == JOptionPane.YES_OPTION) {
          isDownloading = true;
          try {
            // Files are downloaded into the directory named by the com.caltavel.updates.path
            // system property.
            new VersionDownloaderUI(new VersionDownloader(vc.getNewVersionManifestURL(), System.getProperty("com.caltavel.updates.path"))).downloadFiles();
          } catch (Exception e) {
            // A failed download is only logged, and the flag below is still cleared, so shutdown
            // no longer asks about it.
            LOG.error("", e);
          }
          isDownloading = false;
        }
      }
    }


    /**
     * Returns true at once when nothing is downloading. Otherwise it returns false if the user
     * picks "Continue Downloading" (index 0, equal to YES_OPTION). On "Finish Later" or a closed
     * dialog it first deletes the updates directory recursively and then returns true.
     */
    public boolean shutdown() {
      if (isDownloading) {
        Object[] options = { "Continue Downloading", "Finish Later" };
        int result = JOptionPane.showOptionDialog(null,
                                                  "Caltavel is still downloading a new version. What would you like to do?",
                                                  "Caltavel Updater",
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.PLAIN_MESSAGE,
                                                  null,
                                                  options,
                                                  options[0]);
        if (result == JOptionPane.YES_OPTION) return false;
        com.caltavel.util.Utilities.recursiveDelete(new File(System.getProperty("com.caltavel.updates.path")));
      }
      return true;
    }

  }



  /*
   * This method takes care of all the things that
   * need to be done when run time has been loaded and all the properties/variables
   * have been set and resources are available.
   */
  static class CaltavelApplicationLoadController implements ApplicationListener {

    /**
     * Builds the UI in a fixed order: the frame first, because the inspector window is owned by
     * it; the inspector before the project view it is injected into; bookmarks and the toolbar
     * container before WorkspaceLoader; and the frame is shown before the first project is
     * selected. The testing property changes the stored testing-account flag only when it is
     * exactly "true" or "false"; any other value leaves it as it was.
     */
    public void loaded(com.caltavel.event.ApplicationEvent e) {
      // update user profiles
      UserProfileUpdater.updateAllPersonsProfilesLater(terminal);
      
      //set properties based on command line parameters
      if ("true".equals(System.getProperty("testing"))) PropertyList.forApp().put("testing-account", true);
      else if ("false".equals(System.getProperty("testing"))) PropertyList.forApp().remove("testing-account");

      // Asks the user before a contact who has become a subscriber is sent full project updates.
      terminal.getMessaging().getNonCaltavelUserConverter().setConfirmationRequestListener(new ConvertNonCaltavelMemberConfirmation());

      //initialize the Main UI frame
      frame = new JFrame();
      // Replaced with a title that includes the local user's name just before the frame is shown.
      frame.setTitle("Caltavel");
      //set default close operator
      frame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);


      // The content pane holds mainPanel in CENTER, and mainPanel in turn holds the toolbar area
      // to the north, the workspace in the center and the status strip to the south.
      frame.getContentPane().setLayout(new BorderLayout());

      // Every resize stores the frame size in the user property list; the next load reads the
      // values back as the starting size.
      frame.addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
          PropertyList.forUser().put("com.caltavel.ui.frame.width", frame.getWidth());
          PropertyList.forUser().put("com.caltavel.ui.frame.height", frame.getHeight());
        }
      });

      //initialze the main panel
      mainPanel = new JPanel(new BorderLayout());

      //create an inspector window controller
      //note: we do this before creating the project view.
      //the property browser can then be injected into the project view
      InspectorWindow inspector = new InspectorWindow(frame);
      // The group starts with a single EmptyInspector at index 0, loaded, so the inspector window
      // has content before any concept is selected.
      InspectorGroup defaultInspectorGroup = new InspectorGroup();
      //note: start with one empty inspector.
      defaultInspectorGroup.add(new EmptyInspector());
      defaultInspectorGroup.setLoadedInspector(0);
      inspector.setInspectorGroup(defaultInspectorGroup);
      inspectorWindowController = new InspectorWindowController(inspector, defaultInspectorGroup);

      //create project view sidebar
      sidebar = new ProjectSidebar(inspectorWindowController);

      // Filled with the four view controllers once they exist, further down in this method.
      uiViewControllers = new UIViewControllers();
      
      //initialize the project view (will become canvas view)
      projectView = new ProjectView(terminal,
                                    null,
                                    inspectorWindowController,
                                    sidebar);
      // The canvas needs the local user from the terminal's user services before any project is
      // loaded into it.
      projectView.getCanvasView().setLocalUser(terminal.getUserServices().getLocalUser());

      // The bottom strip puts notifications in the center and the network status at the east edge,
      // and goes in the SOUTH region of mainPanel.
      notificationView = new NotificationView();
      networkView = new NetworkView();
      networkView.useMainWindowBackground(true);
      // The empty border gives the network progress bar 7 pixels above and 20 to its right.
      networkView.setProgressBarBorder(BorderFactory.createEmptyBorder(7,0,0,20));
      notificationNetworkView = new JPanel();
      notificationNetworkView.putClientProperty("useMainWindowBackground", "true");
      notificationNetworkView.setLayout(new BorderLayout());
      notificationNetworkView.add(notificationView, BorderLayout.CENTER);
      notificationNetworkView.add(networkView, BorderLayout.EAST); 
      mainPanel.add(notificationNetworkView, BorderLayout.SOUTH);
      projectView.setRightComponent(sidebar);
      // The people view listens to the project view's selection model, so selecting a concept
      // updates it.
      projectView.getSelectionModel().addConceptSelectionListener(sidebar.getPeopleView());

      //accelerator+alt+period shows the console, F7 toggles the outbox dialog
      GlobalKeyListener.getInstance().addKeyListener(new KeyAdapter(){
        // Created on the first F7 press and reused afterwards, so the outbox view is wrapped in a
        // scroll pane only once.
        private JDialog outboxDialog;
        boolean opened = false;
        public void keyPressed(KeyEvent e){
          if(GlobalKeyListener.getInstance().isAccelerator() && e.isAltDown() && e.getKeyCode() == KeyEvent.VK_PERIOD) {
            console.show();
          }
          else if (e.getKeyCode() == KeyEvent.VK_F7){
            // outboxView is read at the first F7 press, not when this listener is registered, and
            // by then it is assigned further down in this method.
            if(outboxDialog == null){
              outboxDialog = new JDialog(frame,"Outbox Information: WARNING - THIS IS AN UNSUPPORTED FEATURE");
              outboxView.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
              JScrollPane outboxViewSp = new JScrollPane(outboxView,javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
              outboxDialog.setContentPane(outboxViewSp);
              // The dialog starts at 675 by 250 and each side is clamped to the screen, so on a
              // 640 by 480 screen it becomes 640 by 250.
              outboxDialog.setSize(new Dimension(675,250));
              if(outboxDialog.getWidth()> Toolkit.getDefaultToolkit().getScreenSize().width){
                outboxDialog.setSize(Toolkit.getDefaultToolkit().getScreenSize().width,outboxDialog.getHeight());
              }
              if(outboxDialog.getHeight()> Toolkit.getDefaultToolkit().getScreenSize().height){
                outboxDialog.setSize(outboxDialog.getWidth(),Toolkit.getDefaultToolkit().getScreenSize().height);
              }
              outboxDialog.setLocationRelativeTo(null);
              outboxDialog.setModal(false);
            }
            // Each F7 press toggles the dialog between shown and hidden.
            if(!outboxDialog.isVisible()){
              outboxDialog.show();
            }else{
              outboxDialog.hide();
            }
          }
        }
      });


      // Left empty here; WorkspaceLoader later adds the workspace toolbar and the bookmark bar to
      // it.
      toolbarContainer = new JPanel(new BorderLayout());
      toolbarContainer.setBorder(BorderFactory.createEmptyBorder());
      mainPanel.add(toolbarContainer, BorderLayout.NORTH);
      frame.getContentPane().add(mainPanel, BorderLayout.CENTER);

      // The frame was set to DO_NOTHING_ON_CLOSE, so clicking the close button only starts the
      // shutdown service, which decides what happens next.
      frame.addWindowListener(new WindowAdapter(){
        public void windowClosing(WindowEvent e){
          terminal.getShutdownService().start();
        }
      });

      // The outbox view is built from the terminal's messaging and data access and loads its
      // content right away.
      outboxView = new OutboxView(terminal.getMessaging(),terminal.getDataServices().getDataAccess());
      outboxView.loadView();
      //create controllers
      bookmarkViewController = new BookmarkViewController();
      networkViewController = new NetworkViewController(networkView, terminal.getMessaging(), outboxView, applicationShutdownController);
      networkViewController.addPropertyChangeListener("retrievedOnlineUsers", new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent e) {
          if (!terminal.getUserServices().hasBuddies()) {
          }
        }

      });

      notificationsViewController = new NotificationsViewController(notificationView);
      // The bottom strip is shown if either the notifications view or the network view reports
      // itself visible, and hidden only when both are hidden.
      if(getNotificationsViewController().isViewVisible() || getNetworkViewController().isViewVisible()){
        setNotificationsNetworkViewVisible(true);
      }
      else{
        setNotificationsNetworkViewVisible(false);
      }
      projectSidebarController = new ProjectSidebarController(sidebar);

      //build controllers collection
      uiViewControllers.setBookmarkController(bookmarkViewController);
      uiViewControllers.setNetworkViewController(networkViewController);
      uiViewControllers.setNotificationsViewController(notificationsViewController);
      uiViewControllers.setProjectSidebarController(projectSidebarController);
      
      // The toolbar button layout comes from the user property list, with "TEXT_ICON" when nothing
      // is stored.
      String toolbarButtonLayout = PropertyList.forUser().get("com.caltavel.ui.toolbar.button.layout", "TEXT_ICON");
      ((MainToolBar)projectView.getToolbar()).setButtonLayout(toolbarButtonLayout);

      // Data services must be set before loadBookmarks, which reads through them.
      bookmarkViewController.setDataServices(terminal.getDataServices());
      bookmarkViewController.loadBookmarks();

      // The stored size, or 800 by 700 by default, is clamped to the screen, so a stored 1024 by
      // 900 on a 1280 by 800 screen becomes 1024 by 800.
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      int frameWidth = PropertyList.forUser().get("com.caltavel.ui.frame.width", 800);
      int frameHeight = PropertyList.forUser().get("com.caltavel.ui.frame.height", 700);
      if (frameWidth > screenSize.width) frameWidth = screenSize.width;
      if (frameHeight > screenSize.height) frameHeight = screenSize.height;
      frame.setSize(frameWidth, frameHeight);

      // we want the frame in the middle of the screen
      frame.setLocationRelativeTo(null);
      
      // Fills toolbarContainer, mainPanel and the frame's menu bar from the project view, and
      // relies on toolbarContainer and bookmarkViewController already existing.
      WorkspaceLoader(mainPanel, projectView);
      
      projectView.setNotificationView(notificationView.getAlternativeView());
      
      // The title becomes the app name plus the local user's formatted name, and only then is the
      // frame shown.
      frame.setTitle("Caltavel - " + terminal.getUserServices().getLocalUser().getFormattedName());
      frame.show();

      projectView.setApplication(terminal);

      // The project to open defaults to the terminal's currently selected node, cast to Project.
      Project initProjectToLoad = (Project)terminal.getSelectedNode();

      //a project id given in the "lp" property replaces the selected project
      if (System.getProperty("lp") != null){
        // The property is read and then overwritten with an empty string.
        String projectId = System.getProperty("lp");
        System.setProperty("lp","");
        // The listener answers any selectItem request with 0, so the first of several matching
        // items is taken.
        NamingService namingService = new NamingService(terminal.getDataServices().getDataAccess(), new NamingServiceListener(){
          public int selectItem(List items){
            return 0;
          }
        });
        Concept c = namingService.lookupNode(projectId);
        // Only a found concept whose type is 1001, 1008 or 1007 replaces the default project; a
        // missing concept or any other type keeps the selected node.
        if(c != null && (c.getType() == 1001 || c.getType() == 1008 || c.getType() == 1007)){
          initProjectToLoad = (Project)c;
        }
      }
      // The model for the first project is built on the terminal's data services and drives the
      // project view through the controller below.
      final ProjectModel defaultProjectModel = new ProjectModel(terminal.getDataServices(),initProjectToLoad);

      ui.LOG.debug("Will load project: " + initProjectToLoad.getTitle());

      ProjectController defaultProjectController = new ProjectController(defaultProjectModel);
      projectView.setController(defaultProjectController);

      // The constructor registers a listener on the email channel, so email send events show
      // progress from here on.
      emailProgessDialog = new EmailProgessDialog(terminal.getMessaging());

      //note: setup people view
      PeopleView peopleView = ((ProjectSidebar)projectView.getRightComponent()).getPeopleView();
      // The people view gets presence, invitation and user services from the terminal, plus the
      // project controller just set on the project view.
      peopleView.setPresenceController(terminal.getMessaging().getPresenceManager());
      peopleView.setProjectController(defaultProjectController);
      peopleView.setInvitationController(terminal.getMessaging().getInvitationController());
      // The person model shares the project model's data services and receives null as its second
      // argument.
      PersonController personController = new PersonController(
          new PersonModel(defaultProjectController.getProjectModel().getDataServices(), null));
      peopleView.setPersonController(personController);
      peopleView.setUserServices(terminal.getUserServices());

      // A one-time listener: when the first canvas load finishes, it decides whether to start the
      // network and then removes itself.
      projectView.getCanvasView().getCanvasLoader().addCanvasLoadListener(new CanvasLoadListener() {

        public void loadStarted(CanvasLoadEvent e) {
        }

        public void loading(CanvasLoadEvent e) {
        }

        public void loadFinished(CanvasLoadEvent e) {

          // The sn property wins when it is exactly "true" or "false". Otherwise the stored user
          // preference is used, which defaults to true. For example, with sn unset and the
          // preference stored as false, the network is not started.
          if ("true".equals(System.getProperty("sn"))) {
            terminal.processCmd("network start");
          } else if (!"false".equals(System.getProperty("sn"))) {
            // no explicit setting given: use the stored user preference (true by default)
            if (PropertyList.forUser().get("com.caltavel.network.start.auto", true)) {
              terminal.processCmd("network start");
            }
          }
          // After the decision sn is set to an empty string, which matches neither "true" nor
          // "false".
          System.setProperty("sn", "");
          // The listener removes itself from inside its own callback, so later canvas loads do not
          // start the network again.
          projectView.getCanvasView().getCanvasLoader().removeCanvasLoadListener(this);
        }
      });


      //handle other terminal initialization processing.
      terminal.setSelectedNode(initProjectToLoad);
      
      // The notification view receives the terminal's notifications after the project selection
      // above has been made.
      notificationView.setNotifications(terminal.getNotifications());

      // Keyboard focus goes to the canvas, so key input reaches it once the frame is up.
      projectView.getCanvasView().getCanvas().grabFocus();
      // The network view controller is wired to the terminal's network and presence manager only
      // now, after the first project has been selected.
      networkViewController.setNetwork(terminal.getNetwork());
      networkViewController.setPresenceManager(terminal.getMessaging().getPresenceManager());

      // The shutdown controller is created once only and registered with the shutdown service. It
      // uses the IM sessions manager reached through the project view and the frame for its
      // prompts.
      if(applicationShutdownController == null){
        applicationShutdownController = new ApplicationShutdownController(terminal,projectView.getIMSessionsViewController().getView().getSessionsManager(),frame);
        terminal.getShutdownService().setShutdownController(applicationShutdownController);
      }
      
      // The project view's final loading step runs after all its controllers and listeners are
      // wired.
      projectView.finishLoading();
      
      // The welcome step runs last, once the frame and first project are in place.
      AccountManager accountManager = new AccountManager(new AccountService(terminal.getUserServices().getLocalUser()));
      accountManager.welcome();

    }
  }


  /**
   * Sets macOS-specific system properties and routes the About, Preferences, Quit and
   * open-application events from the macOS application menu to this class.
   */
  public static class MacApplicationController {

    private AboutBox aboutBox;
    private PreferencesPanel preferencesPanel;

    private Application fApplication;

    /**
     * These properties must be set before AWT starts, which is why main creates this object before
     * the look and feel and the first window.
     */
    public MacApplicationController() {
      System.setProperty("com.apple.macos.useScreenMenuBar", "true");
      System.setProperty("com.apple.mrj.application.growbox.intrudes", "true");
      System.setProperty("com.apple.mrj.application.live-resize", "true");
      System.setProperty("com.apple.hwaccel", "true");
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Caltavel");
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      System.setProperty("apple.awt.showGrowBox", "true");
      System.setProperty("apple.awt.antialiasing", "true");
      System.setProperty("apple.awt.textantialiasing", "true");

      // Application.getApplication returns the single platform application object, whose menu
      // events this listener receives.
      fApplication = Application.getApplication();
      // Without enabling it, the Preferences item in the application menu is disabled and
      // handlePreferences would not be reached.
      fApplication.setEnabledPreferencesMenu(true);
      fApplication.addApplicationListener(new ApplicationAdapter() {
        // Marking the event handled stops the platform from showing its own default About box.
        public void handleAbout(ApplicationEvent e) {
          about(e);
          e.setHandled(true);
        }
        // Unless the console property is "true", stdout and stderr are both redirected into
        // caltavel.log.
        public void handleOpenApplication(ApplicationEvent e) {
          // unless running with a console, redirect output to caltavel.log
          if (!"true".equals(System.getProperty("console"))) {
            try {
              String logName = "caltavel.log";
              // The log goes inside Caltavel.app/Contents under the working directory when that
              // folder exists, and otherwise into the working directory itself.
              File fileLoc = new File(System.getProperty("user.dir")+ File.separator +"Caltavel.app"+ File.separator +"Contents");
              FileOutputStream fileOut = null;
              if (fileLoc.exists()) {
                fileOut = new FileOutputStream(new File(fileLoc.getPath(), logName));
              } else {
                fileOut = new FileOutputStream(logName);
              }
              // Both streams share one PrintStream over the file, so their lines interleave in
              // caltavel.log.
              PrintStream out = new PrintStream(fileOut);
              System.setOut(out);
              System.setErr(out);
              // log4j is configured after the streams are swapped, so its console output lands in
              // the same log file.
              BasicConfigurator.configure();
            } catch (Exception x) {
              // If the log file cannot be opened, the error is logged and output stays on the
              // original streams.
              LOG.error("", x);
            }
          }
          
          LOG.info("Running on a Mac. ( yea )");
        }
        public void handleOpenFile(ApplicationEvent e) {
        }
        public void handlePreferences(ApplicationEvent e) {
          preferences(e);
          e.setHandled(true);
        }
        public void handlePrintFile(ApplicationEvent e) {
        }
        public void handleQuit(ApplicationEvent e) {
          quit(e);
        }
      });
    }

    /**
     * The About box is created on first use, owned by the main frame, and reused on later
     * requests.
     */
    public void about(ApplicationEvent e) {
      if (aboutBox == null) {
        aboutBox = new AboutBox(frame);
      }
      aboutBox.show();
    }

    /**
     * The preferences panel is built lazily from frame, the terminal's data services and the
     * project view's toolbar, so it needs a completed load.
     */
    public void preferences(ApplicationEvent e) {
      if (preferencesPanel == null) {
        preferencesPanel = new PreferencesPanel(frame, terminal.getDataServices(), (MainToolBar)projectView.getToolbar());
      }
      preferencesPanel.show();
    }

    /**
     * Quitting from the application menu goes through the same shutdown service as closing the
     * main window.
     */
    public void quit(ApplicationEvent e) {
      terminal.getShutdownService().start();
      System.out.println("Good-Bye World");
    }
  }

  /**
   * Loads a type of workspace into a containing  container.
   * Workspaces can be defined outside of the view ( anything that implements
   * the workspace interface ) and can be loaded as content for this application.
   * @param c
   * @param w
   */
  public static void WorkspaceLoader(Container c, Workspace w){
    // The workspace toolbar fills the center of the toolbar area and the bookmark bar sits below
    // it.
    toolbarContainer.add(w.getToolbar(),BorderLayout.CENTER);
    toolbarContainer.add(bookmarkViewController.getBookmarkBar(),BorderLayout.SOUTH);
    c.add(w.getContainer(),BorderLayout.CENTER);
    // The workspace supplies an AWT MenuBar, which replaces the frame's menu bar.
    frame.setMenuBar(w.getMenuBar());
    // The workspace is told it has loaded only after its toolbar, content and menu are all in
    // place.
    w.loaded(c);
  }
  
  /**
   * Sets menu for main Application
   * @param mainMenuBar
   */
  public static void setMenuBar(JMenuBar mainMenuBar){
    // Builds an AWT MenuBar with a single File menu holding New and installs it on frame,
    // replacing whatever menu bar WorkspaceLoader set.
    MenuBar mb = new MenuBar();
    Menu m = new Menu("File");
    m.add(new MenuItem("New"));
    mb.add(m);
    frame.setMenuBar(mb);
  }
  
  /**
   * Shows a data access error in a modal error dialog over the main frame.
   */
  protected static class DataAccessErrorUIController implements DataAccessErrorListener{
    
    protected JTextArea msgArea;
    protected JScrollPane msgScrollPane;
    
    public void dataAccessErrorCallback(DataAccessError e){
      // The text area and scroll pane are created on the first error and reused for later ones, so
      // each dialog shows only the latest message.
      if(msgArea == null){
        msgArea = new JTextArea(10,100);
        msgArea.setLineWrap(true);
        msgArea.setWrapStyleWord(true);
        msgArea.setOpaque(false);
        msgArea.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        msgArea.setPreferredSize(new Dimension(100,100));
      }
      if(msgScrollPane == null){
        msgScrollPane = new JScrollPane(msgArea,javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        msgScrollPane.setPreferredSize(new Dimension(100,100));
      }
      
      
      // The message shown is the error's toString output.
      msgArea.setText(e.toString());
      // Only the default branch exists, so every error type gets the same dialog.
      switch(e.getType()){
        default:{
          JOptionPane.showMessageDialog(frame, msgScrollPane,"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }
  
  /**
   * Turns registration-service callbacks into dialogs. A single ChoiceCallback picks a profile, a
   * single ConfirmationCallback answers an activation prompt, and a single TextInputCallback asks
   * for a test account. Any other array is read as the full registration set: two
   * TextOutputCallbacks at 0 and 1, then the inputs at 2 to 7.
   */
  protected static class RegServiceCallbackHandler implements CallbackHandler{
    /**
     * Set by the profile chooser; later cancels use it to choose between exiting and running
     * reguser again.
     */
    boolean hasExistingProfiles;
    
    public void handle(Callback[] callbacks){
      if(callbacks.length == 1){
        if(callbacks[0] instanceof ChoiceCallback){
          ChoiceCallback choiceCallback = (ChoiceCallback)callbacks[0];
          final Object[] choices = choiceCallback.getChoices();
          final JComboBox choicesCmbBox = new JComboBox(choices);
          final JCheckBox defaultProfileChkBox = new JCheckBox("default profile");
          defaultProfileChkBox.setFocusable(false);
          Object[] options = null;
          // Button order depends on the platform: on macOS "Select" comes first, elsewhere "New
          // Profile" does. The default-profile checkbox rides in the same row as the buttons.
          if(com.caltavel.util.Utilities.isMacOSX()){
            options = new Object[]{"Select","Cancel","New Profile",defaultProfileChkBox};
          }
          else{
            options = new Object[]{"New Profile","Cancel","Select",defaultProfileChkBox};
          }
          // "Select" is the initial value, so it is the default button of the option pane.
          final JOptionPane optionPane = new JOptionPane("Select A Profile",JOptionPane.PLAIN_MESSAGE,JOptionPane.YES_NO_OPTION,Resources.getInstance().getIconResource("caltavel.gif"),options,"Select");
          // Each selection stores the profile name as the pane's input value and loads that
          // profile's default flag from its uistore.plist under the users home directory.
          choicesCmbBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
              String selectedItem = (String)choicesCmbBox.getSelectedItem();
              optionPane.setInputValue(selectedItem);
              File usersDir = new File(Env.get("com.caltavel.users.home"));
              File f = new File(usersDir, selectedItem);
              File profile = new File(f,"uistore.plist");
              PropertyList plist = new PropertyList(profile);
              defaultProfileChkBox.setSelected(plist.get("default", false));
            }
          });
          choicesCmbBox.addKeyListener(new KeyAdapter(){
            
            public void keyPressed(KeyEvent e){
              // Ctrl or Cmd plus Alt plus N flips the network auto-start flag in the selected
              // profile's user preferences file. A missing flag reads as false, so the first press
              // writes true and shows ON.
              if((e.isMetaDown() || e.isControlDown())&& e.isAltDown() && e.getKeyCode() == KeyEvent.VK_N){
                // toggle auto start of the network for the selected profile
                String selectedItem = (String)choicesCmbBox.getSelectedItem();
                optionPane.setInputValue(selectedItem);
                File usersDir = new File(Env.get("com.caltavel.users.home"));
                File f = new File(usersDir, selectedItem);
                File userProps = new File(f,"Library"+File.separator+"Preferences"+File.separator+"com.caltavel.user"+".plist");
                LOG.debug("User Preference File = " + userProps);
                PropertyList plist = new PropertyList(userProps);
                boolean autoStartNet = plist.get("com.caltavel.network.start.auto", false);
                plist.put("com.caltavel.network.start.auto", !autoStartNet);
                JOptionPane.showMessageDialog(null,"Auto start network is: " + (!autoStartNet ? "ON" : "OFF"), "",JOptionPane.PLAIN_MESSAGE, Resources.getInstance().getIconResource("caltavel.gif")); 
              }
            }
          });  
          // setSelectedIndex fires the combo box's action listener even for the index already
          // selected. That sets the input value and checkbox for the first profile before the
          // dialog opens, and the checkbox listener is added only afterwards, so this does not
          // write the flag back.
          choicesCmbBox.setSelectedIndex(0);
          // Ticking or clearing the checkbox writes the default flag into the currently selected
          // profile's uistore.plist immediately.
          defaultProfileChkBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
              String selectedItem = (String)choicesCmbBox.getSelectedItem();
              optionPane.setInputValue(selectedItem);
              File usersDir = new File(Env.get("com.caltavel.users.home"));
              File f = new File(usersDir, selectedItem);
              File profile = new File(f,"uistore.plist");
              PropertyList plist = new PropertyList(profile);
              plist.put("default", defaultProfileChkBox.isSelected());
            }
          });
          
          optionPane.setMessage(choicesCmbBox);
          // The combo box is the dialog's message, and the modal dialog blocks here until a button
          // is pressed or the window is closed.
          final JDialog dialog = optionPane.createDialog(null, "Profiles");
          dialog.setSize(405,165);
          dialog.setLocationRelativeTo(null);
          dialog.setModal(true);
          dialog.show();
          
          // The option pane reports null when its dialog window is closed, so closing and "Cancel"
          // both end the process.
          Object option = optionPane.getValue();
          LOG.debug("option: " + option);
          // note: cancel option selected or dialog closed so we quit
          if(option == null || option.toString().equals("Cancel")){
            System.exit(0);
          }
          
          // "New Profile" leaves the index at -1. Any other button uses the combo box's selection,
          // for example 1 for the second profile; an input value that was never set exits instead.
          int selectedIndex = -1;
          if(!option.toString().equals("New Profile")){
            Object selection = optionPane.getInputValue();
            if(selection == null) {
              System.exit(0);
            } else {
              // note: get the selected index; set to -1 by default
              selectedIndex = choicesCmbBox.getSelectedIndex();
            }
          }
          LOG.debug("option: " + option);
          // True only when the callback offered at least one profile; a later cancel uses this to
          // decide between quitting and starting registration again.
          hasExistingProfiles = (choices != null && choices.length > 0);
          
          //note: set the selected index property
          choiceCallback.setSelectedIndex(selectedIndex);
          
        }
        else if(callbacks[0] instanceof ConfirmationCallback){
          // The callback's first two options become a YES button labelled as closing the app and a
          // NO button that returns to registration, and the result goes back as the selected
          // index.
          ConfirmationCallback confirmationCallback = (ConfirmationCallback)callbacks[0];
          Confirmation.OptionPaneButtonModel quitOption = new Confirmation.OptionPaneButtonModel(confirmationCallback.getOptions()[0], ConfirmationCallback.YES, "Closes Caltavel");
          Confirmation.OptionPaneButtonModel tryAgainOption = new Confirmation.OptionPaneButtonModel(confirmationCallback.getOptions()[1], ConfirmationCallback.NO, "Returns to registrations");
          int result = Confirmation.confirmMessage("Activation", confirmationCallback.getPrompt(), new Confirmation.OptionPaneButtonModel[]{quitOption, tryAgainOption}, tryAgainOption , quitOption);
          confirmationCallback.setSelectedIndex(result);
        }
        else if(callbacks[0] instanceof TextInputCallback){
          // The test account prompt starts empty. A non-null answer is passed back, while a cancel
          // exits when there were no profiles and otherwise starts registration again.
          TextInputCallback callback = (TextInputCallback)callbacks[0];
          String result = Confirmation.showInputDialog(callback.getPrompt(),"Test Account", "");
          if(result != null){
            callback.setText(result);
          }else{
            if(!hasExistingProfiles){
              System.exit(0);
            }else{
              ui.terminal.processCmd("reguser");
            }
          }
        }
        
      }else{
        
        //Get the callbacks into variables
        TextInputCallback name        = (TextInputCallback)callbacks[2];
        // The casts expect a fixed layout of at least eight callbacks, so a different order or
        // type in this array throws ClassCastException.
        TextInputCallback email       = (TextInputCallback)callbacks[3];
        PasswordCallback pass         = (PasswordCallback)callbacks[4];
        TextInputCallback autologin   = (TextInputCallback)callbacks[5];
        TextInputCallback runVerification = (TextInputCallback)callbacks[6];
        TextInputCallback accountid = (TextInputCallback)callbacks[7];
        
        runVerification.setText("true");
        
        runVerification.setText("false");
        
        //Create and display the dialog
        RegistrationDialog registrationDialog = new RegistrationDialog(null,
                                                                       null,
                                                                       null,
                                                                       accountid.getPrompt(),
                                                                       null,
                                                                       ((TextOutputCallback)callbacks[1]).getMessage(),
                                                                       ((TextOutputCallback)callbacks[0]).getMessage());
        // The dialog shows the account id prompt from callbacks[7], with callbacks[1] and
        // callbacks[0] providing its message and title texts.
        registrationDialog.setModal(true);
        registrationDialog.show();
        
        //If dialog was cancelled, abort registration by clearing all responses in callbacks
        if(!registrationDialog.canceled()){
          // When the verification flag reads "true", a one-button notice is shown before the
          // answers are filled in.
          if("true".equals(runVerification.getText())){
            Confirmation.OptionPaneButtonModel continueOption = new Confirmation.OptionPaneButtonModel("Continue", 1);
            Confirmation.confirmMessage("Verification", "We need to verify the account id you provided before we can continue. This may take a moment.",
                new Confirmation.OptionPaneButtonModel[]{continueOption}, continueOption, continueOption);
          }
          
          // On success, name, email and password are answered with null, and only the account id
          // from the dialog and auto-login "y" carry values.
          name.setText(null);
          email.setText(null);
          pass.setPassword(null);
          accountid.setText(registrationDialog.getAccountID());
          autologin.setText("y");
        }
        else{
          // On cancel, the text answers are cleared and the user is told. With no existing
          // profiles the process exits, otherwise registration is started again through the
          // terminal's reguser command.
          name.setText(null);
          email.setText(null);
          accountid.setText(null);
          Confirmation.confirmMessage("Cancelled", "Registration cancelled.");
          if(!hasExistingProfiles){
            System.exit(0);
          }else{  
            ui.terminal.processCmd("reguser");
          }
        }
      }
    }//end handle method
  }
  
  /**
   * Logs when a window it is attached to has closed.
   */
  class RegistrationDialogCallback extends WindowAdapter{
    
    public RegistrationDialogCallback(){
      
    }
    
    public void windowClosed(WindowEvent e){
      ui.LOG.info("WINDOW CLOSED");
    }
  }

  /**
   * Turns login-service callbacks into a login dialog or status handling. Two callbacks mean user
   * id then password. One callback is either a TextOutputCallback carrying a status or a
   * PasswordCallback on its own.
   */
  protected static class LoginServiceCallbackHandler implements CallbackHandler{
    public void handle(Callback[] callbacks){
      LoginDialog loginDialog = null;
      TextInputCallback tic = null;
      PasswordCallback pc = null;
      TextOutputCallback toc = null;
      
      // Any other array length leaves all four locals null.
      if(callbacks.length == 2){
        tic = (TextInputCallback)callbacks[0];
        pc = (PasswordCallback)callbacks[1];
      }
      else if(callbacks.length == 1){
        Callback c = callbacks[0];
        if(c instanceof TextOutputCallback){
          toc = (TextOutputCallback)c;
        }
        else{
          pc = (PasswordCallback)callbacks[0];            
        }
      }
      
      // Without a status message the dialog's fields follow the callbacks present: user id and
      // password, user id alone with the given default text, or password alone.
      if(toc == null){        
        if(tic != null && pc != null){
          loginDialog = new LoginDialog("User id: ",
                                        tic.getDefaultText(),
                                        "Password: ",
                                        "Remember Password",
                                        "Please enter your user id and password.",
                                        "Login");
        }
        else if(tic != null){
          loginDialog = new LoginDialog("User id: ",
                                        tic.getDefaultText(),
                                        null,
                                        null,
                                        "Please enter your user id.",
                                        "Login");
        }
        else if(pc != null){
          loginDialog = new LoginDialog(null,
                                        null,
                                        "Password: ",
                                        "Remember Password",
                                        "Please enter your password.",
                                        "Login");
        }
        loginDialog.show();
        System.out.println(loginDialog.canceled());
        // A cancelled dialog leaves the callbacks unanswered.
        if(!loginDialog.canceled()){
          if(tic != null){
            System.out.println(loginDialog.getName());
            tic.setText(loginDialog.getName());
          }
          if(pc != null){
            pc.setPassword(loginDialog.getPassword());
            // The auto-login choice from the dialog is stored in Env only when a password was
            // asked for.
            Env.set("com.caltavel.security.login.auto", loginDialog.getAutoLogin());
          }
        }
      } else {
        // An ERROR message is shown to the user and auto-login is turned off, so the next start
        // prompts again.
        if (toc.getMessageType() == TextOutputCallback.ERROR) {
          JOptionPane.showMessageDialog(null, toc.getMessage());
          Env.set("com.caltavel.security.login.auto", false);
        } else if (toc.getMessageType() == TextOutputCallback.INFORMATION) {
          // An INFORMATION message carries a numeric login result. Any value other than
          // Terminal.LOGGED_IN shows a failure, turns auto-login off and exits with status 1. A
          // non-numeric message makes Integer.valueOf throw NumberFormatException.
          int result = Integer.valueOf(toc.getMessage()).intValue();
          if (result != Terminal.LOGGED_IN) {
            JOptionPane.showMessageDialog(null, "Failed to login.");
            Env.set("com.caltavel.security.login.auto", false);
            System.exit(1);
          }
        }
      }
    }
  }
  
  /**
   * Asks for comments to add to an email update and offers the last comment entered when no
   * default message is given.
   */
  class EmailMessageCommentController implements EmailMessageAddtionalComments{
    /**
     * Starts empty and keeps the last non-null answer. For example, after "See the notes", the
     * next call with a null default message prefills "See the notes".
     */
    String lastCommentMade = "";

    /**
     * A null result, such as from the Skip button, is returned as is and leaves the remembered
     * comment unchanged.
     */
    public String getAddtionalComments(String title, String defaultMessage){
      String comment = Confirmation.showTextAreaInputDialog(
                          title, "Email Update Comments", (defaultMessage == null) ? lastCommentMade : defaultMessage, new String[]{"Done","Skip"});
      if(comment != null){
        lastCommentMade = comment;
      }
      return comment;
    }
  }
  
  /**
   * Renders a project page as a JPEG temp file and describes it as a path and a display name
   * joined by "::".
   */
  class EmailProjectPageImageCreator implements ProjectPageImageCreator{
    final String imgFileExt = ".jpg";
    final String imgFileType = "jpg";
    public String getImageName(Concept page){
      String imageName = null;
      // Pages that are not a Project, or for which the project view returns no image, give null.
      if(page instanceof Project){
        BufferedImage image = projectView.createImageForProject((Project)page);
        if(image != null){
          // Semicolons are removed only from the temp-file prefix, and "_temp" keeps the prefix at
          // or above the three characters createTempFile requires. A page titled "Plan;A" gives a
          // name like <tmp>/PlanA_temp123.jpg::Plan;A.jpg.
          String filename = createImageFile(page.getTitle().replaceAll(";","") + "_temp",image);
          imageName = filename + "::" + page.getTitle() + imgFileExt;
        }
      }
      return imageName;
    }
    
    public String createImageFile(String name, BufferedImage image){
      try{
        // createTempFile appends a unique number and the ".jpg" suffix to the prefix in the system
        // temp directory.
        File iconFile = File.createTempFile(name, imgFileExt);
        // ImageIO.write returns false when no installed writer can encode this image as JPEG, and
        // that case returns null just as an exception does.
        if(!ImageIO.write(image, imgFileType, iconFile)) return null;
        return iconFile.getPath();
      }
      catch(Exception e){
        LOG.debug("",e);
        return null;
      }
    }
  }
  /**
   * Shows a modal indeterminate progress dialog while email updates are sent and closes it when
   * sending ends or fails.
   */
  static class EmailProgessDialog{
    Messaging messaging;
    ProgressDialog progressDialog;
    public EmailProgessDialog(Messaging messaging){
      this.messaging = messaging;
      this.messaging.getEmailComm().addCommEventListener(new EmailCommEventListener());
    }
    
    class EmailCommEventListener implements CommEventListener{
      /**
       * Synchronized on the listener, so events from several sending threads are handled one at a
       * time.
       */
      public synchronized void commEventCallback(CommEvent e) {
        // The first SENDING event creates the dialog; later ones reuse it and only queue a show
        // when it is not already visible.
        if(e.getType().equals("SENDING")){
          // Minimum and maximum are both 0 because the bar is indeterminate.
          if(progressDialog == null) {
            progressDialog = new ProgressDialog("Email Updates", "Sending email updates", true, 0, 0); 
          }
          if(!progressDialog.isVisible()) {
            // The modal dialog is shown later on the event thread, so show() blocks there rather
            // than in the event callback, and a dispose queued after it still closes it.
            SwingUtilities.invokeLater(new ProgressDialogDisplayThread());
          }
        }
        else if (e.getType().equals("FAILED_TO_SEND")){
          // The close is queued before the failure message, so the progress dialog does not stay
          // in front of it.
          if(progressDialog != null) disposeProgressDialogLater();
          // Any exception while naming the first recipient (a wrong source type, a missing header
          // or an empty recipient list) falls back to the generic message.
          try {
            Confirmation.confirmMessage("Unable to Send", "Was unable to send an email update to " + ((Message)e.getSource()).getHeader().getRecipients()[0]);
          } catch(Exception x) {
            Confirmation.confirmMessage("Unable to Send",  "Was unable to send an email update.");
          }
        } 
        else if (e.getType().equals("SUCCESS")) {
        } 
        else if (e.getType().equals("FINISHED_SENDING")){
          // The dialog is disposed but kept in the field, so the next SENDING event shows the same
          // dialog again.
          if(progressDialog != null){
           disposeProgressDialogLater();
          }
        }
      } 
      
      /**
       * The dispose is queued on the event thread after any pending show, so a show followed by a
       * dispose still ends with the dialog closed.
       */
      private void disposeProgressDialogLater(){
        SwingUtilities.invokeLater(new Runnable(){
          public void run(){
            progressDialog.dispose();
          }
        });
      }
    }
    
    /**
     * Passed to invokeLater as a Runnable, so run executes on the event thread and is not started
     * as a separate thread.
     */
    class ProgressDialogDisplayThread extends Thread{
      public void run(){
        progressDialog.show();
      }
    }
    
    
    /**
     * Modal, fixed-size and without an owner window, and its close button does nothing, so it only
     * goes away when disposed.
     */
    class ProgressDialog extends JDialog{
      private JProgressBar pbar = new JProgressBar();
      private JLabel label;
      /**
       * Setting indeterminate true ignores min and max for display.
       */
      public ProgressDialog(String title, String label, boolean indeterminate, int min, int max){
        pbar.setIndeterminate(indeterminate);
        pbar.setMinimum(min);
        pbar.setMaximum(max);
        this.label = new JLabel(label);
        setTitle(title);
        setResizable(false);
        setModal(true);
        //Disable window closing controls - user shouldn't be able to cancel the external task
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  
        //Setup content pane
        JPanel pane = new JPanel(new BorderLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        pane.add(pbar, BorderLayout.SOUTH);
        pane.add(this.label, BorderLayout.NORTH);
        setContentPane(pane);
        setSize(300, 100);
        
      	// we want the frame in the middle of the screen
      	setLocationRelativeTo(null);
      }
  
      public JProgressBar getProgressBar(){
        return pbar;
      }
  
      /**
       * Adds to the current value; the progress bar keeps the result within its minimum and
       * maximum.
       */
      public void incrementProgress(int value){
        pbar.setValue(pbar.getValue()+value);
      }
  
      public void setLabel(String text){
        label.setText(text);
      }
  
    }
  }
  
  /**
   * Asks twice before converting a contact who has just become a subscriber: first whether to send
   * full project updates, then whether to go ahead with a process that may take a while.
   */
  static class ConvertNonCaltavelMemberConfirmation implements ConfirmationRequestListener{
    /**
     * The event source must be a User, whose formatted name goes into the first question.
     */
    public boolean confirmRequest(ConfirmationRequestEvent e){
      boolean result = 
        Confirmation.confirmMessage("Updating your new Caltavel buddy", 
                                    ((User)e.getSource()).getFormattedName() + " is now a Caltavel subscriber: would you like to give this person a full set of project updates?",
                                    Confirmation.YES_NO_OPTIONS
                                    ) == 0;
      // The second question is asked only after a yes to the first, and the result is true only
      // when both answers return 0, the first option.
      if(result){
        result = Confirmation.confirmMessage("Updating your new Caltavel buddy", "This converstion process may take a while: would you still like proceed?", Confirmation.YES_NO_OPTIONS
                                             ) == 0;
      }
      return result;
    }
    
  }
}//end ui
