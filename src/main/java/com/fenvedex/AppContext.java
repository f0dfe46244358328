package com.fenvedex;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holds the application configuration, which is persisted to a
 * configuration file.
 */
public final class AppContext extends PersistentCache {
    
    private static String TABLE_VIEW_NAME = "Table View";
    private static String BROWSER_VIEW_NAME = "Browser View";
    private static String SUMMARY_NAME = "Summary";
    
    /**
     * The singleton configuration instance, which is also serialized to the file system.
     */
    private static AppContext instance;
    
    /**
     * The configuration file.
     */
    private static final File configFile = new File(getCacheDirectory(), "cfg.dat");
    
    private boolean showTabs;
    private boolean showBrowser;
    private boolean showTable;
    private boolean showSummary;
    private boolean showHidden;
    private boolean showDetails;
    private String encoding;
    private String classPath;
    private String sourceRoot;
    
    private String dbPath;
    private String dbName;
    private String secondaryPath;
    private String secondaryName;
    
    private ArrayList views;
    private ClassGroup tableView;
    private ClassGroup browserView;
    private ClassGroup summaryView;
    
    private ComponentRegistry generalPanel;
    private ComponentRegistry leftTabsPanel;
    
    private ComponentRegistry browserSimpleFieldsPanel;
    private ComponentRegistry browserUserObjectsPanel;
    private ComponentRegistry browserCollectionsPanel;
    private ComponentRegistry browserMapEntriesPanel;
    private ComponentRegistry tableSimpleFieldsPanel;
    private ComponentRegistry tableUserObjectsPanel;
    private ComponentRegistry tableCollectionsPanel;
    private ComponentRegistry tableMapEntriesPanel;
    private ComponentRegistry headerPanel;
    
    /**
     * Returns the singleton instance of this class.
     */
    public static AppContext getInstance() {
        // Reloads when there is no instance or the current one is stale. If load returns null, a
        // default configuration is used.
        if (instance == null || instance.isStale()) {
            instance = (AppContext)load(configFile);
            if (instance == null) {
                instance = new AppContext();
            }
        }
        return instance;
    }
    
    public static void saveIfLoaded() {
        // Writes nothing unless an instance is held, i.e. getInstance ran after the last
        // clearInstance.
        if (instance != null)
            instance.save();
    }
    
    public static void clearInstance() {
        // The next getInstance reads the file again, so unsaved changes in the dropped instance
        // are lost.
        instance = null;
    }
    
    /**
     * Reached only when load returned null; it sets the defaults.
     */
    private AppContext() {
        initFlags();
        initViews();
        initPanels();
    }
    
    private void initFlags() {
        showTabs = true;
        showBrowser = true;
        showTable = true;
        showSummary = true;
        showHidden = false;
        showDetails = false;    
    }
    
    private void initPanels() {
        Color white = Color.white;
        Color black = Color.black;
        
        // general
        generalPanel = new ComponentRegistry("GeneralTest", white, black, false);
        leftTabsPanel = new ComponentRegistry("Left Side Tabbed Windows", white, black, false);
        
        // browser
        browserSimpleFieldsPanel = new ComponentRegistry("Browser > Simple Fields", Color.cyan, black, true);
        browserUserObjectsPanel = new ComponentRegistry("Browser > User Objects", Color.yellow, black, true);
        browserCollectionsPanel = new ComponentRegistry("Browser > Collections & Arrays", Color.green, black, true);
        browserMapEntriesPanel = new ComponentRegistry("Browser > Map Entries", Color.orange, black, true);

        // table
        tableSimpleFieldsPanel = new ComponentRegistry("Table > Simple Fields", Color.cyan, black, true);
        tableUserObjectsPanel = new ComponentRegistry("Table > User Objects", Color.yellow, black, true);
        tableCollectionsPanel = new ComponentRegistry("Table > Collections & Arrays", Color.green, black, true);
        tableMapEntriesPanel = new ComponentRegistry("Table > Map Entries", Color.orange, black, true);

        // header panel
        headerPanel = new ComponentRegistry("Tables Header", Color.lightGray, black, false);
    }
    
    /**
     * getViews returns the views in this order: table, browser, summary.
     */
    private void initViews() {
        views = new ArrayList();

        tableView = new ClassGroup(TABLE_VIEW_NAME, true);
        browserView = new ClassGroup(BROWSER_VIEW_NAME, true);
        summaryView = new ClassGroup(SUMMARY_NAME, false);

        views.add(tableView);
        views.add(browserView);
        views.add(summaryView);
    }
    
    public void resetViews() {
        for (Iterator iter=views.iterator(); iter.hasNext();) {
            ((ClassGroup)iter.next()).resetClasses();
        }
    }
    
    protected File getFile() {
        return configFile;
    }
    
    public boolean isShowTabs() {
        return showTabs;
    }
    
    public boolean isShowBrowser() {
        return showBrowser;
    }
    
    public boolean isShowTable() {
        return showTable;
    }
    
    public boolean isShowSummary() {
        return showSummary;
    }
    
    public boolean isShowHidden() {
        return showHidden;
    }
    
    public boolean isShowDetails() {
        return showDetails;
    }
    
    public void setShowTabs(boolean value) {
        showTabs = value;
    }
    
    public void setShowBrowser(boolean value) {
        showBrowser = value;
    }
    
    public void setShowTable(boolean value) {
        showTable = value;
    }
    
    public void setShowSummary(boolean value) {
        showSummary = value;
    }
    
    public void setShowHidden(boolean value) {
        showHidden = value;
    }
    
    public void setShowDetails(boolean value) {
        showDetails = value;
    }
    
    /**
     * Returns the current class path string.
     * 
     * @return The current class path, or null.
     */
    public String getClassPath() {
        return classPath;
    }
    
    /**
     * Converts the class path from string to URLs.
     */
    public List toURLs() {
        List urls = new ArrayList();
        // A null class path yields an empty list, and entries that fail to convert are dropped
        // silently.
        if (classPath != null) {
            StringTokenizer tok = new StringTokenizer(classPath, File.pathSeparator);
            while (tok.hasMoreTokens()) {
                try {
                    URL url = new File(tok.nextToken()).toURL();
                    urls.add(url);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        return urls;
    }
    
    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }
    
    /**
     * Sets the according CLASSPATH of the given URLs.
     * URLs are converted to canonical file names.
     */
    public void setClassPathFromURLs(List paths) {
        // An empty list leaves the class path null.
        classPath = null;
        for (Iterator iter=paths.iterator(); iter.hasNext(); ) {
            URL url = (URL)iter.next();
            String path = url.getFile();
            try {
                // Decodes escapes such as %20 to a space. If decoding or canonicalizing throws an
                // IOException, the path is kept as far as it got. For example, file:/a%20b and
                // file:/c join to "/a b:/c" where the separator is ':'.
                path = URLDecoder.decode(path, "UTF8");
                path = new File(path).getCanonicalPath();
            } catch (IOException e) {
                // do nothing
            }
            if (classPath == null)
                classPath = path;
            else
                classPath += File.pathSeparatorChar + path;
        }
    }
    
    /**
     * Returns the source root path.
     */
    public String getSourceRoot() {
        return sourceRoot;
    }
    
    /**
     * Assigns the source root path.
     * 
     * @param sourceRoot The source root path or null.
     */
    public void setSourceRoot(String sourceRoot) {
        this.sourceRoot = sourceRoot;
    }
    
    /**
     * Returns the file encoding.
     */
    public String getEncoding() {
        return encoding;
    }
    
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    /**
     * Encodes the specified string from Unicode to the custom encoding.
     * 
     * @param str The Unicode string to encode.
     * @return The encoded ISO8859_1 string.
     */
    public String encodeString(String str) {
        // A null encoding passes the string through unchanged, and so does an unsupported one.
        String enc = encoding;
        if (enc == null) return str;
        // Each encoded byte becomes one char from 0 to 255, so decode can get the exact bytes
        // back. For example, under UTF-8 'é' becomes two chars, 0xC3 and 0xA9.
        try {
            // decodes the result string ISO8859_1
            return new String(str.getBytes(enc), "ISO8859_1");
        } catch (UnsupportedEncodingException usx) {
            return str;
        }
    }
    
    /**
     * Decodes the specified string from the custom encoding to Unicode.
     * 
     * @param str A custom encoding string to decode.
     * @return The decoded Unicode string.
     */
    public String decode(String str) {
        if (str == null) return null;
        String enc = encoding;
        if (enc == null) return str;
        try {
            // retrieve encoded string as ISO8859_1
            return new String(str.getBytes("ISO8859_1"), enc);
        } catch (UnsupportedEncodingException usx) {
            return str;
        }
    }
    
    public Character encodeCharacter(Character c) {
        // Keeps only the first char of the result, so a character whose encoding takes several
        // bytes loses the rest. For example, 'é' under UTF-8 keeps only 0xC3.
        return new Character(encodeString(c.toString()).charAt(0));
    }
    
    public Character decode(Character c) {
        return new Character(decode(c.toString()).charAt(0));
    }
    
    public void setDbPath(String path) {
        dbPath = path;
    }
    
    public String getDbPath() {
        return dbPath;
    }
    
    public void setDbName(String name) {
        dbName = name;
    }
    
    public String getDbName() {
        return dbName;
    }
    
    public void setSecondaryPath(String path) {
        secondaryPath = path;
    }
    
    public String getSecondaryPath() {
        return secondaryPath;
    }
    
    public void setSecondaryName(String name) {
        secondaryName = name;
    }
    
    public String getSecondaryName() {
        return secondaryName;
    }
    
    /**
     * Creates a connection factory according to stored properties.
     */
    public SslSocketFactory buildConnection() {
        // Each store is set only when its path is set; otherwise it is left unset.
        SslSocketFactory cFact = new SslSocketFactory();
        if (dbPath != null) {
            cFact.setKeyStore(DatabaseFileFilter.normalizePath(dbPath), dbName);
        }
        if (secondaryPath != null) {
            cFact.setTrustStore(DatabaseFileFilter.normalizePath(secondaryPath), secondaryName);
        }
        return cFact;
    }
    
    /**
     * Returns an array containing all the component registries used by this class,
     * except the general one.
     */
    public ComponentRegistry[] getAllPanels() {
        // generalPanel is left out.
        return new ComponentRegistry[] {
            leftTabsPanel,
            browserSimpleFieldsPanel, browserUserObjectsPanel, browserCollectionsPanel, browserMapEntriesPanel,
            tableSimpleFieldsPanel, tableUserObjectsPanel, tableCollectionsPanel, tableMapEntriesPanel,
            headerPanel
        };
    }
    
    /**
     * Returns the registry panel for use by the general dialogs.
     */
    public ComponentRegistry getGeneralPanel() {
        return generalPanel;
    }
    
    /**
     * Returns the registry panel for the left side tabbed windows.
     */
    public ComponentRegistry getLeftTabsPanel() {
        return leftTabsPanel;
    }
    
    /**
     * Returns the registry panel for use by browser or table windows, depending on the given argument.
     */
    public ComponentRegistry getSimpleFieldsPanel(boolean table) {
        return table ? tableSimpleFieldsPanel : browserSimpleFieldsPanel;
    }
    
    /**
     * Returns the registry panel for use by browser or table windows, depending on the given argument.
     */
    public ComponentRegistry getUserObjectsPanel(boolean table) {
        return table ? tableUserObjectsPanel : browserUserObjectsPanel;
    }
    
    /**
     * Returns the registry panel for use by browser or table windows, depending on the given argument.
     */
    public ComponentRegistry getCollectionsPanel(boolean table) {
        return table ? tableCollectionsPanel : browserCollectionsPanel;
    }
    
    /**
     * Returns the registry panel for use by browser or table windows, depending on the given argument.
     */
    public ComponentRegistry getMapEntriesPanel(boolean table) {
        return table ? tableMapEntriesPanel : browserMapEntriesPanel;
    }
    
    /**
     * Returns the registry panel for the tables header.
     */
    public ComponentRegistry getHeaderPanel() {
        return headerPanel;
    }
    
    /**
     * Returns the max possible height of a cell in the table/browser windows.
     */
    public int getMaxFontHeight(boolean includeHeader) {
        // Reads the fonts from the singleton rather than this object, and only from the
        // browser-side registries.
        final AppContext ctx = getInstance();
        final Graphics gx = ExplorerWindow.getFrame().getGraphics();
        // considers only simple, ref, and collection fonts
        int simple = gx.getFontMetrics(ctx.getSimpleFieldsPanel(false).getFont()).getHeight();
        int refs = gx.getFontMetrics(ctx.getUserObjectsPanel(false).getFont()).getHeight();
        int collections = gx.getFontMetrics(ctx.getCollectionsPanel(false).getFont()).getHeight();
        return Math.max(simple, Math.max(refs, collections));
    }
    
    public ClassGroup[] getViews() {
        return (ClassGroup[])views.toArray(new ClassGroup[views.size()]);
    }
    
    public ClassGroup findView(String uid) {
        // Exact name match, and null when no view has the name. If names repeat, the last one
        // added wins.
        for (int i=views.size(); --i >= 0; ) {
            ClassGroup view = (ClassGroup)views.get(i);
            if (view.getName().equals(uid))
                return view;
        }
        return null;
    }

    public String getTableViewName() {
        return TABLE_VIEW_NAME;
    }
    
    public ClassGroup getTableView() {
        return tableView;
    }
    
    public void setTableView(ClassGroup group) {
        // Replaces only this field. The views list keeps the group added in initViews, so
        // getViews, findView and resetViews still use that one.
        tableView = group;
    }
    
    public String getBrowserViewName() {
        return BROWSER_VIEW_NAME;
    }
    
    public ClassGroup getBrowserView() {
        return browserView;
    }
    
    public void setBrowserView(ClassGroup group) {
        browserView = group;
    }
    
    public String getSummaryName() {
        return SUMMARY_NAME;
    }
    
    public ClassGroup getSummaryView() {
        return summaryView;
    }
    
    public void setSummaryView(ClassGroup group) {
        summaryView = group;
    }
    
} // end of class AppContext
