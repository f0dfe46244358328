package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.models.ConceptModel;
import com.caltavel.models.ProjectModel;
import com.caltavel.ui.swing.KBasicTreeUI;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.swing.KDefaultTreeCellRenderer;
import com.caltavel.ui.swing.KEmptyIcon;
import com.caltavel.ui.util.Resources;
import com.caltavel.user.Person;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class HierarchicalView 
  extends JPanel
{
	private static transient Logger LOG = Logger.getLogger(HierarchicalView.class);	
  
  // type of views
  private static final int TEXT_LIST = 0;
  private static final int IMAGE_LIST = 1;
  
  // add icons
  private static final Icon projectIcon = Resources.getInstance().getIconResource("hierarchalViewFlower.png");
  private static final Icon textIcon = Resources.getInstance().getIconResource("hierarchalViewText.png");
  private static final Icon stickyIcon = Resources.getInstance().getIconResource("hierarchalViewSticky.png");
  // a placeholder for empty pages
  private static final Icon emptyPageIcon = new KEmptyIcon(new Dimension(0, 0));
  private static final Icon loadingPageIcon = Resources.getInstance().getIconResource("loading.png");
  private static final Icon iconCreationError = Resources.getInstance().getIconResource("hierarchical_img_error.png");

  // --------------------------------------------

  private Application app;
  private JTree tree;
  /** The model for the current tree.
   */
  private DefaultTreeModel treeModel;
  /**  The renderer for the tree items*/
  private ConceptNodeCellRenderer textConceptNodeCellRenderer;
  private ConceptNodeCellRenderer imageConceptNodeCellRenderer;
  /** The current system type of view */
  private int typeOfView = TEXT_LIST;

  /** The canvas renderer of concepts in this view*/
  private QuickPeekView imageViewIconProducer;
  private boolean showEmptyPages = false;
  /** The data origination to listen to events. */
  private HierarchicalViewController hierarchicalViewController;
  private JFrame iconProducerFrame;


  /**
   * Initializes the frame and the view
   * @param app
   * @param isVisible : whether the view is visible
   */
  public HierarchicalView(Application app, boolean isVisible)
  {
    this.app = app;
    setLayout(new BorderLayout());
    setVisible(isVisible);
    imageViewIconProducer = new QuickPeekView(new ProjectController(new ProjectModel(app.getDataServices(), null)));
    imageViewIconProducer.setCanvasLoader(new IconProducerCanvasLoader());
    hierarchicalViewController = new HierarchicalViewController();
    add(createView(), BorderLayout.CENTER);
    app.getDataServices().getDataAccess().addDataAccessListener(hierarchicalViewController);
  }

  /**
   * Initializes only the icon producer; the view stays hidden.
   * @param app
   */
  public HierarchicalView(Application app)
  {
    this.app = app;
    setVisible(false);
    imageViewIconProducer = new QuickPeekView(new ProjectController(new ProjectModel(app.getDataServices(), null)));
    imageViewIconProducer.setCanvasLoader(new IconProducerCanvasLoader());
  }

  /**
   * The icon producer canvas loader
   */
  protected class IconProducerCanvasLoader extends CanvasLoader
  {
    /** the project currently loaded in the iconProducer */
    private Project project;

    public IconProducerCanvasLoader()
    {
    }

    public void loadProject(Project project)
    {
      this.project = project;

      imageViewIconProducer.reset();
      // update the canvas - used to create the layer in which the items will be placed
      imageViewIconProducer.updateCanvas();
    }

    public Project getProject()
    {
      return project;
    }

  }


  /**
   * Create the actual view. This should NOT add the view into the
   * main window, simply it should return the extrinsic view that can
   * be added.
   *
   * This builds the tree model.
   *
   * @return the panel holding the tree and the footer bar
   */
  protected Container createView()
  {
    // build the tree model
    treeModel = (DefaultTreeModel)createTreeModel();

    // build the tree view
    tree = new JTree();
    tree.setLargeModel(true);
    tree.addMouseListener(new TreeMouseListener());
    tree.setModel(treeModel);

    // set default view type
    setTypeOfView(IMAGE_LIST);

    // create the JScrollPane wrapper for the tree
    JScrollPane sp = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		JPanel pane = new JPanel( new BorderLayout());
		pane.add(sp, BorderLayout.CENTER);
    pane.add(createFooterBar(), BorderLayout.SOUTH);
    return pane;
  }

  protected JPanel createTitleBar()
  {
  	JPanel titlePane  = new JPanel();
  	titlePane.setLayout( new BorderLayout());
  	titlePane.setBorder( BorderFactory.createEmptyBorder(2, 5, 2, 5));

  	// add a matte border
		JPanel p;
		p = new JPanel( new BorderLayout());
		p.putClientProperty("useMainWindowBackground", "true");
		p.setBorder( BorderFactory.createMatteBorder(0, 0, 1, 0, KColor.COMPONENT_BORDER_COLOR));
		p.add(titlePane, BorderLayout.CENTER);

		JPanel closeBtnPane = createCloseButtonPane();
		if( Utilities.isMacOSX())
		{
			titlePane.add( closeBtnPane, BorderLayout.WEST);
			titlePane.add( Box.createHorizontalStrut( closeBtnPane.getPreferredSize().width), BorderLayout.EAST);
		}
		else
		{
			titlePane.add( closeBtnPane, BorderLayout.EAST);
			titlePane.add( Box.createHorizontalStrut( closeBtnPane.getPreferredSize().width), BorderLayout.WEST);
		}
		final JLabel label= new JLabel("Pages", SwingConstants.CENTER);

		titlePane.add( label, BorderLayout.CENTER);
		titlePane.putClientProperty("useMainWindowBackground", "true");

  	return p;
  }

  protected JPanel createFooterBar()
  {
    JPanel pane = new JPanel();
    pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
    pane.setBorder(BorderFactory.createEmptyBorder());
    JCheckBox rb = new JCheckBox("Text Only");
    rb.setToolTipText("Switches the Pages view to a Text Only Pages view");
    rb.setSelected(typeOfView==TEXT_LIST);
		rb.setFocusable(false);
    rb.setFont(new Font(rb.getFont().getName(), Font.PLAIN, 10));
    rb.setOpaque(false);
    rb.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          JCheckBox b = (JCheckBox)e.getSource();
          if(b.isSelected())
            setTypeOfView(TEXT_LIST);
          else
            setTypeOfView(IMAGE_LIST);
        }
      });
    pane.add(Box.createHorizontalStrut(10));
    pane.add(rb);
    pane.add(Box.createHorizontalGlue());
    return pane;
  }

  protected JPanel createCloseButtonPane()
  {
		JButton closeBtn = new JButton( Resources.getInstance().getIconResource("m_WindowCloseBtnOn.png"));
		closeBtn.setRolloverIcon( Resources.getInstance().getIconResource("m_WindowCloseBtnOver.png"));
		closeBtn.setPressedIcon( Resources.getInstance().getIconResource("m_WindowCloseBtnPress.png"));
		closeBtn.setOpaque( false);
		closeBtn.setPreferredSize( new Dimension( closeBtn.getIcon().getIconWidth(), closeBtn.getIcon().getIconHeight()));
		closeBtn.addActionListener(
		new AbstractAction()
		{
			public void actionPerformed( ActionEvent e)
			{
				HierarchicalView.this.setVisible( false);
			}
		});
		closeBtn.setToolTipText("Closes the Pages view");

		JPanel pane = new JPanel();
		pane.setOpaque( false);
		pane.setPreferredSize( new Dimension( 65, 0));
		pane.setLayout( new BoxLayout( pane, BoxLayout.X_AXIS));
  	if( !Utilities.isMacOSX())
  	{
	  	pane.add( Box.createHorizontalGlue());
			pane.add( closeBtn);
  	}
  	else
  	{
  		pane.add( closeBtn);
	  	pane.add( Box.createHorizontalGlue());
  	}
  	return pane;
  }

  protected TreeModel createTreeModel()
  {
    return new DefaultTreeModel(createRoot());
  }

  protected TreeNode createRoot()
  {
    return new ConceptNode(getRootConcept(), null);
  }


  protected Concept getRootConcept()
  {
  	// use the user's home concept
  	return app.getUserServices().getHomeConceptFor((Person) app.getUserServices().getLocalUser());
  }


  /**
   * Should open a project or file.
   *
   * @param concept
   */
  protected void open(Concept concept)
  {
    if(concept != null)
    {
      ConceptController controller = new ConceptController(new ConceptModel(app.getDataServices(), concept));
      controller.open();
    }
  }

  /**
   * Returns whether current project should load.
   *
   * @return boolean
   */
  protected boolean loadProject()
  {
    return PropertyList.forUser().get(getClass().getName() + ".loadProject", false);
  }

  public boolean getShowEmptyPages()
  {
    return showEmptyPages;
  }

  public void setShowEmptyPages(boolean showEmptyPages)
  {
    this.showEmptyPages = showEmptyPages;
  }

  /**
   * The type of view rendering mode - either TEXT or IMAGE.
   * @param typeOfView
   */
  public void setTypeOfView(int typeOfView)
  {
    this.typeOfView = typeOfView;
    // The casts to KBasicTreeUI assume the tree's UI is that subclass; any other UI delegate
    // throws ClassCastException here.
    BasicTreeUI ui = (BasicTreeUI)tree.getUI();

    // Save the expanded paths.
    ConceptNode node = (ConceptNode)treeModel.getRoot();
    // Returns null when nothing under the root is expanded; both loops guard for that.
    Enumeration expandedPathsToReExpand = tree.getExpandedDescendants(new TreePath(treeModel.getPathToRoot(node)));
    // The same call is made twice because each Enumeration can be walked only once: this one is
    // drained to reset cached children, the other re-expands the same paths after reload.
    Enumeration expandedPathsToResetData = tree.getExpandedDescendants(new TreePath(treeModel.getPathToRoot(node)));

    if(expandedPathsToResetData != null)
    {
        while(expandedPathsToResetData.hasMoreElements())
        {
        	TreePath path = (TreePath)expandedPathsToResetData.nextElement();
        	Object[] nodes = path.getPath();
        	// Every node on an expanded path is reset, including the root and intermediate nodes,
        	// so their child lists are rebuilt under the new view type: the image view lists only
        	// projects, the text view lists every child.
        	for( int i=0; i<nodes.length; i++)
        	{
        		ConceptNode n = (ConceptNode) nodes[ i];
            // only reset the nodes we know are expanded
        		n.reset();
        	}
        }
    }

    if(this.typeOfView == IMAGE_LIST)
    {
      if(imageConceptNodeCellRenderer == null)
        imageConceptNodeCellRenderer = new ConceptNodeCellRenderer(this.typeOfView);
      tree.setCellRenderer(imageConceptNodeCellRenderer);
      tree.setRowHeight(175);
      tree.setBackground(Color.LIGHT_GRAY);
      ((KBasicTreeUI)ui).setPaintAlternatingRowColor(false);
      ((KBasicTreeUI)ui).setPaintSelectedRowColor(false);
      ((KBasicTreeUI)ui).setShowLegs(true);
      ((KBasicTreeUI)ui).setUseDefaultRowSelectBehavior(true);
      ((KBasicTreeUI)ui).setLegsColor(new Color(100, 100, 100));
      ui.setLeftChildIndent(30);
    }
    else
    {
      if(textConceptNodeCellRenderer == null)
        textConceptNodeCellRenderer = new ConceptNodeCellRenderer(this.typeOfView);
      tree.setCellRenderer(textConceptNodeCellRenderer);
      tree.setRowHeight(16);
      tree.setBackground(Color.WHITE);
      ((KBasicTreeUI)ui).setPaintAlternatingRowColor(true);
      ((KBasicTreeUI)ui).setPaintSelectedRowColor(true);
      ((KBasicTreeUI)ui).setShowLegs(false);
      ((KBasicTreeUI)ui).setUseDefaultRowSelectBehavior(false);
      ui.setLeftChildIndent(15);
    }
    // Reload must come after the renderer and row height change, and before re-expansion, because
    // reload collapses the tree and the saved paths are then expanded again.
    treeModel.reload();
    if(expandedPathsToReExpand != null)
    {
      while(expandedPathsToReExpand.hasMoreElements())
      {
        TreePath path = (TreePath)expandedPathsToReExpand.nextElement();
        tree.expandPath(path);
      }
    }
  }

  /*
   * As the icon creation is threaded, we cache the icon in order to avoid
   * re-creating the icon later on.
   */

  private PageIconCache iconCache = new PageIconCache();

  /**
   * The cache used to hold the concept icons.
   * The cache creates thumbnails bitmap files for further use.
   * If the bitmap exists then the renderer is not being called.
   */
  class PageIconCache extends Cache
  {
	private File iconCacheStore;
  	 
  	private String cacheIconExt=".png";


	public PageIconCache()
	{
		super();
		//	create the image thumbnail folder if it did not exist
	    iconCacheStore = new File( Env.get( "com.caltavel.library.home"), "Caches"+File.separator+"PageThumbnails");
		
		if( !iconCacheStore.exists()){
			// create it
			iconCacheStore.mkdirs();
		}
	}
	
    /**
     * A null value removes the entry and its thumbnail file, so putting null is the way to force a
     * re-render.
     */
    public void put(Object key, Object obj)
    {
        if(obj != null)
        {
            cacheMap.put(key, obj);
            
	        // The cast to BufferedImage holds only for icons whose image is a BufferedImage; the
	        // loading and error icons from resources may not be.
	        storeImage(
	        	((Concept) key).getID(),	
	        	(BufferedImage)((ImageIcon) obj).getImage());
        }
        else
        {
            remove(key);
        }
    }

    public void remove(Object key)
    {
        cacheMap.remove(key);
        deleteImageFile(
	        	((Concept) key).getID());        
    }

    public Object getActualResource(Object key)
    {
		// The key is cast to Project, so only projects may be looked up here; other concept types
		// fail with ClassCastException.
		java.io.File imgFile =	getImageFile( ((Project) key).getID()); 
						
		if( imgFile != null) {
			try {
				return new ImageIcon( imgFile.toURL());
			}
		    catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}

    	// does not exist in persistent cache
        if(!isCreatingIcon((Project) key)){
            addCreatingIconFlagFor((Project) key);
            new IconRendererThread((Project) key).start();
        }
        return loadingPageIcon;
    }

    /**
     * Stores the png version of the icon on disk so that it can be
     * retrieved later on.
     *
     * @return whether the image was written
     */
    protected boolean storeImage( String id, BufferedImage image)
    {
        // Thumbnails are named by concept ID plus ".png", e.g. ID "42" maps to
        // Caches/PageThumbnails/42.png under the library home.
        java.io.File iconFile = new File( iconCacheStore, id+ this.cacheIconExt);
        try{
        	// save it as a png
        	return javax.imageio.ImageIO.write( image, "png", iconFile);
        }catch( Exception ex)
        {
		}
		
      return false;
    }	
	
    /**
     * Retrieves the cached image file for the given id.
     *
     * @return  the file of the image on disk, or null if there is none
     */
    protected java.io.File getImageFile( String id)
    {
    	// check whether exists in cache directory
    	if( iconCacheStore.exists()) {
		    java.io.File iconFile = new File( iconCacheStore, id+ this.cacheIconExt);
		    if( iconFile.exists()) {		   
		    	return iconFile;
		    }
		}    
    	// image was not found    
	    return null;
    }
	
    /**
     * Should delete the png file
     *
     * @return  success
     */
    protected boolean deleteImageFile(String id)
    {
    	// check whether exists in cache directory
    	if( iconCacheStore.exists()) {
    		java.io.File icon = new File( iconCacheStore, id+ this.cacheIconExt);
		    return icon.delete();
		}    
    	// image was not found
	    return false;
    }
}
  
  /**
   * Creates the icon for a project in its own thread, caches it and
   * then refreshes the matching tree nodes on the event thread.
   */
  class IconRendererThread extends Thread
  {
    private Project concept;

    public IconRendererThread(Project concept)
    {
      this.concept = concept;
    }

    public void run()
    {
      Icon icon = createIcon(concept);

      // The error icon is cached when rendering fails, so a failing project is not rendered again
      // on every paint.
      putCachedIcon(concept, icon != null ? icon : iconCreationError);
      // The flag is cleared only after the icon is cached, so a lookup in between finds the icon
      // rather than starting another thread.
      removeCreatingIconFlagFor(concept);

      // The tree refresh is posted to the event thread because Swing models must be changed there;
      // when hidden the refresh is skipped and the icon is read from the cache on the next paint.
      if(isVisible())
      {
      	SwingUtilities.invokeLater(
            new Runnable()
            {
              public void run()
              {
              	hierarchicalViewController.conceptChanged(concept);
              }
            });
      }
    }
  }

  /**
   * Ensures only one image is created at a time
   */
  private Object lock = new Object(){};

  /**
   * Creates the icon for the concept by leveraging the IconProducer
   * iconViewPanel's renderer. Be aware that this call takes a bit of time.
   * Notice too the synchronized block... Only one icon will be generated at
   * the time.
   *
   * @param concept
   * @return
   */
  public Icon createIcon(Project concept)
  {
    return createIcon(concept, 125, 125, null);
  }
  
  /**
   * Creates a scaled icon for the concept by leveraging 
   * the IconProducer .
   *
   * @param concept
   * @return
   */
  public Icon createIcon( Project concept, int width, int height, Color background)
  {
    // One shared producer canvas serves every render, so loading a project and exporting its layer
    // must happen under one lock; otherwise a second thread could swap the project before the
    // first exports.
    synchronized(lock)
    {
      try
      {
      	// Loading the same project again is skipped in favour of reload, which refreshes the
      	// canvas without resetting it.
      	if(!concept.equals(imageViewIconProducer.getLoadedProject())){
        	imageViewIconProducer.loadProject(concept);
        }else{
            imageViewIconProducer.reload();
        }
        return new ImageIcon( imageViewIconProducer.getCanvas().getLayer().toExportableImage( width, height, background));
      } catch(Exception ex){
        	ex.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Creates an Image of the concept using the specified
   * background color (or lack of if null)
   */
  public Image createImage( Project concept, Color background)
  {
  	return createImage( concept, background, null);
  }
  
  public Image createImage( Project concept, Color background, String caption)
  {
    synchronized(lock)
    {
      try
      {
      	if(!concept.equals(imageViewIconProducer.getLoadedProject())){
        	imageViewIconProducer.loadProject(concept);
        }else{
            imageViewIconProducer.reload();
        }
        return imageViewIconProducer.getCanvas().getLayer().toExportableImage( background, caption);
      } catch(Exception ex){
        	ex.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Creates a scaled Image of the concept using the specified
   * background color (or lack of if null)
   */
  public Image createImage( Project concept, int width, int height, Color background)
  {
    synchronized(lock)
    {
      try
      {
      	if(!concept.equals(imageViewIconProducer.getLoadedProject())){
        	imageViewIconProducer.loadProject(concept);
        }else{
            imageViewIconProducer.reload();
        }
        return imageViewIconProducer.getCanvas().getLayer().toExportableImage( width, height, background);
      } catch(Exception ex){
        	ex.printStackTrace();
      }
    }
    return null;
  }

  public void putCachedIcon(Concept concept, Icon icon)
  {
  	// Cache access is serialised on the cache itself because render threads write while the event
  	// thread reads.
  	synchronized(iconCache)
  	{
	    if(icon != null){
	    	iconCache.put(concept, icon);
        }else{
	    	iconCache.remove(concept);
        }
    }
  }

  public Icon getCachedIcon(Concept concept)
  {
  	synchronized(iconCache)
  	{
    	return (Icon)iconCache.get(concept);
    }
  }

  /**
   * Keep refs to whether a concept is being asynchronously inspected and rendered
   */
  private List iconsBeingCreated = new ArrayList();

  protected boolean isCreatingIcon(Concept concept)
  {
  	synchronized(iconsBeingCreated)
  	{
    	return iconsBeingCreated.contains(concept);
    }
  }

  protected void addCreatingIconFlagFor(Concept concept)
  {
  	synchronized(iconsBeingCreated)
  	{
	  	// Duplicates are skipped so one remove always clears the flag.
	  	if(!iconsBeingCreated.contains(concept)){
	    	iconsBeingCreated.add(concept);
        }
    }
  }

  protected void removeCreatingIconFlagFor(Concept concept)
  {
  	synchronized(iconsBeingCreated)
  	{
    	iconsBeingCreated.remove(concept);
    }
  }

  /**
   * The renderable tree node for a specific concept. Since all concepts
   * are the same (for now) we simply put this inner class. Note that certain
   * icons are simply created and hardcoded within the application itself.
   */
  public class ConceptNode
    extends DefaultMutableTreeNode
  {

    /**
     * The concept that corresponds to this node.
     */
    private Concept concept;
    private Concept location;

    public ConceptNode()
    {
    }

    public ConceptNode(Concept concept, Concept location)
    {
      this.concept = concept;
      this.location = location;
    }

    public void setConcept(Concept concept)
    {
      this.concept = concept;
      reset();
      resetIcon();
    }


    public void setLocation(Concept location)
    {
      this.location = location;
    }

    public Concept getLocation()
    {
      return location;
    }


    public Concept getConcept()
    {
      return concept;
    }

    public boolean getAllowsChildren()
    {
      // A node allows children only if building its child list yields at least one node, so
      // projects filtered down to nothing render as leaves.
      return(getChildren() != null && getChildren().size() > 0);
    }

    public void reset()
    {
      // Setting children to null makes the next getChildren call rebuild the list from the
      // concept.
      children = null;
    }

    public void resetIcon()
    {
    	HierarchicalView.this.putCachedIcon(getConcept(), null);
    }

    public Icon getIcon()
    {
      if(isProject(concept))
      {
        if(HierarchicalView.this.typeOfView == TEXT_LIST)
        {
          return projectIcon;
        }
        else
        {
          // While the view is hidden no thumbnail is requested, which keeps render threads from
          // starting.
          if(!HierarchicalView.this.isVisible()){
            return emptyPageIcon;
          }
          Project project = (Project)getConcept();
          // Projects without children show an empty placeholder and never go through the render
          // path.
          if(project.getChildren().size() > 0)
          {
            // May return the loading icon, the error icon, or null while no entry exists.
            return getCachedIcon(getConcept());
          }
          else
          {
            return emptyPageIcon;
          }

        }
      }
      else if(getConcept().getType() == 1006)
      {
        String shapeStringType = getConcept().getVisualProperty("shape");
        // A shape value that is not an integer throws NumberFormatException; a missing one is
        // treated as -1 and shows the text icon.
        int shapeType = shapeStringType != null ? Integer.valueOf(shapeStringType).intValue() : -1;

        // shape 7 is shown as a sticky note
        if(shapeType == 7)
        {
          return stickyIcon;
        }
        else
        {
          return textIcon;
        }
      }
      else
      {
        return null;
      }

    }

    protected List getChildren()
    {
      if(isProject(concept))
      {
        Project project = (Project)concept;
          if(children == null)
          {
            children = new Vector();
            // Children are copied and sorted so the stored list is not reordered, which relies on
            // the child entries being Comparable.
            List allChildren = new ArrayList(project.getChildren().getConcepts());

            Collections.sort(allChildren);
            int size = allChildren.size();
            for(int i = 0; i < size; i++){
            	Concept child = (Concept)allChildren.get(i);
                child = ((Child)child).getConcept();
              // A child pointing back to its own parent is skipped, which avoids an endless
              // self-nesting row.
              if(child != null && !child.equals(concept))
              {
                  if(HierarchicalView.this.typeOfView == TEXT_LIST)
                  {
                  	ConceptNode node = new ConceptNode(child, concept);
                  	node.setParent(this);
                  	children.add(node); 
                  }
                  else
                  {
                    // In the image view only projects appear, and empty ones only when
                    // showEmptyPages is set.
                    if(isProject(child))
                    {
                      Project childProject = (Project)child;
                      if(childProject.getChildren().size() > 0 || getShowEmptyPages())
                      {
                      	ConceptNode node = new ConceptNode(child, concept);
                      	node.setParent(this);
                      	children.add(node);
                      }
                    }
                  }
                }
            }
          }
      }
      // Returns null for non-project concepts, which getAllowsChildren treats as no children.
      return children;
    }




    public boolean isProject(Concept concept)
    {
      return concept != null && (concept.getType() == 1001 || concept.getType() == 1008 || concept.getType() == 1007);
    }

    public boolean isLeaf()
    {
      return ! getAllowsChildren();
    }

		public String toString()
		{
			if( concept!=null)
				return concept.getTitle();
			return "--";
		}

    /**
     * A node equals either another node with an equal concept or the concept itself, which is what
     * lets tree walks compare nodes with concepts via obj.equals(concept). A node built with the
     * no-argument constructor throws NullPointerException here.
     */
    public boolean equals(Object obj)
    {
      if(this == obj){
        return true;
      }
      if(obj instanceof ConceptNode)
      {
        ConceptNode node = (ConceptNode)obj;
        return getConcept().equals(node.getConcept());
      }
      else
      {
      	return getConcept().equals(obj);
      }
    }
  }

  /**
   * Renders the ConceptNode data model into the
   * TreeCellRenderer used by this tree.
   */
  class ConceptNodeCellRenderer
    extends KDefaultTreeCellRenderer
  {
    /** the color used when the concept is selected*/
    private Color selectedBgColor = new Color(225,225,225);
    /** the foreground color used in the image view*/
    private Color selectedFgColor = new Color(65,65,65);

    /**
     * Creates a renderer laid out for the given type of view.
     *
     * @param typeOfView either TEXT_LIST or IMAGE_LIST
     */
    public ConceptNodeCellRenderer(int typeOfView)
    {

      init(typeOfView);
    }

    /**
     * Sets up text position, alignment, border and size
     * for the given type of view.
     *
     * @param typeOfView either TEXT_LIST or IMAGE_LIST
     */
    private void init(int typeOfView)
    {
      // change the layout a bit
      if(typeOfView == IMAGE_LIST)
      {
        setHorizontalTextPosition(CENTER);
        setVerticalTextPosition(TOP);
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.TOP);
        setBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR, 1));
        setPreferredSize(new Dimension(175,175));
        setIconTextGap(25);
      }
      else
      {
        setHorizontalTextPosition(RIGHT);
        setVerticalTextPosition(CENTER);
        setBorder(BorderFactory.createEmptyBorder());
        // The text row is at least 100 pixels wide, and uses the tree width when that is larger at
        // the time the renderer is made.
        setPreferredSize(new Dimension(Math.max(HierarchicalView.this.tree.getWidth(), 100), 16));
        setIconTextGap(5);
      }
    }

    /**
     * Configures the renderer based on the passed in components.
     */
    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value, boolean selected, boolean expanded, boolean leaf,
                                                  int row, boolean hasFocus)
    {
      Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

      if(value instanceof ConceptNode)
      {
        ConceptNode node = (ConceptNode)value;
        // Icons are fetched only for visible rows, since fetching can start a render thread.
        if(tree.isVisible(new TreePath(node.getPath())))
        {
          Icon icon = node.getIcon();
          if(icon != null)
            setIcon(icon);
        }
      }
      if(HierarchicalView.this.typeOfView == IMAGE_LIST)
      {
        if(selected == false)
          setBackground(Color.WHITE);
        else
          setBackground(selectedBgColor);
        setForeground(selectedFgColor);
      }
      return c;
    }
  } // inner-class ConceptNodeCellRenderer


  /**
   * Whenever the user clicks, we try to open the concept in the edit window.
   */
  class TreeMouseListener extends MouseAdapter
  {
    public void mouseClicked(MouseEvent e)
    {
      // In the image view a single click opens; in the text view a double click is needed.
      if(e.getClickCount() == 2 ||  HierarchicalView.this.typeOfView == IMAGE_LIST)
      {
        Point point = e.getPoint();
        TreePath path = HierarchicalView.this.tree.getPathForLocation(point.x, point.y);
        if(path != null)
        {
          ConceptNode node = (ConceptNode)path.getLastPathComponent();


          if(node.getConcept().getType() != 1002)
          {
            // in the text view, open the containing page unless projects should load
            if(!loadProject() && typeOfView != IMAGE_LIST){
                open(node.getLocation());
            }else{
              	open(node.getConcept());
            }
          }
          else
          {
            open(node.getConcept());
          }
        }
      }
    }

  }

  /**
   * The event handler for this view. It listens to the data access events
   * and updates the tree nodes and cached icons accordingly.
   */
  public class HierarchicalViewController
    implements DataAccessEventListener
  {
    public void dataAccessCallback(DataAccessEvent dae){
    	// don't listen to selectEvent ever!!
    if (dae.isSelectEvent())
    	return;

      int eventType = dae.getType();
      LOG.debug(dae.typeToString());
      Concept concept, lconcept, vpconcept;

      switch(eventType)
      {
        // Child added: nodes are updated first, then the locations of the parent are reset and
        // reloaded so every place showing it picks up the new child.
        case 101:
        	concept = (Concept)dae.getSource();
        	childAdded((Concept)dae.getSource(), (Child)dae.getValue());
		  			// delegate the location logic to the location change handler
		  			conceptLocationChange( concept, true, false, true);
        break;
        case 201:
          childRemoved((Project)dae.getSource(), (Child)dae.getValue());
        break;
        case 301:
          concept = (Concept)dae.getSource();
          conceptChanged(concept);
		  			// delegate the location logic to the location change handler
		  			conceptLocationChange( concept, false, true, false);
        break;
				case 310:
           lconcept = (Concept)dae.getSource();
					if( HierarchicalView.this.typeOfView==IMAGE_LIST)
						conceptLocationChange( lconcept, false, true, false);
        break;
				case 311:
           vpconcept = (Concept)dae.getSource();
					if( HierarchicalView.this.typeOfView==IMAGE_LIST)
						conceptLocationChange( vpconcept, false, true, false);
        break;
        default: // Nop
          break;
      }
    }

    public void conceptChanged(Concept concept)
    {
      int size = 0;
      Enumeration enu = ((DefaultMutableTreeNode)treeModel.getRoot()).preorderEnumeration();
      while(enu.hasMoreElements())
      {
        size++;
        Object obj = enu.nextElement();
        // A concept may appear at several places in the tree, so every match is refreshed rather
        // than only the first.
        if(obj.equals(concept))
        {
          ConceptNode node = (ConceptNode)obj;
          treeModel.valueForPathChanged(new TreePath(node.getPath()), node);
        }

      }
    }

    public void reload(TreeNode node)
    {
      // Expanded paths under the node are saved because reload collapses its subtree.
      Enumeration expandedPathsToReExpand = tree.getExpandedDescendants(new TreePath(treeModel.getPathToRoot(node)));
      treeModel.reload(node);
      if(expandedPathsToReExpand != null)
      {
        while(expandedPathsToReExpand.hasMoreElements())
        {
          TreePath path = (TreePath)expandedPathsToReExpand.nextElement();
          tree.expandPath(path);
        }
      }
    }

    /**
     * Walks every node against every location, so the cost grows with tree size times location
     * count.
     */
    public void conceptLocationChange(	Concept concept, boolean resetData, boolean resetIcon, boolean reload)
    {
	  	List locations = concept.getLocations().getConcepts();
      int size = 0;
      Enumeration enu = ((DefaultMutableTreeNode)treeModel.getRoot()).preorderEnumeration();
      while(enu.hasMoreElements())
      {
        size++;
        Object obj = enu.nextElement();

	  		// check for valid location
	  		for( int j=0; j<locations.size(); j++)
	  		{
	  			Concept c = (Concept) locations.get( j);
		        if(obj.equals( c))
		        {
			      ConceptNode node = (ConceptNode)obj;
	  					if( resetData)
	  			      	node.reset();
	  					if( resetIcon)
	  			      	node.resetIcon();
	  					if( reload)
	  		      	 	reload( node);

		          // Runs even when all flags are false, so the row is always repainted.
		          treeModel.valueForPathChanged(new TreePath(node.getPath()), node);
		        }
	  	  }

      }
    }
	
		public void locationAdded( Concept concept)
		{
	    // not used
		}
			
		public void locationRemoved( Concept concept)
		{
			// not used
		}

	  public void childAdded(Concept concept,  Child child)
    {
      int size = 0;
      Enumeration enu = ((DefaultMutableTreeNode)treeModel.getRoot()).preorderEnumeration();
      ConceptNode parent = null;
      ConceptNode newChild = null;
      while(enu.hasMoreElements())
      {
        size++;
        Object obj = enu.nextElement();
        if(obj.equals(concept))
        {
          parent = (ConceptNode)obj;
          parent.resetIcon();
          if(HierarchicalView.this.typeOfView == TEXT_LIST)
          {
          	// we can just add the child
          	newChild = new ConceptNode( child.getConcept(), concept);
            // In the text view the child is appended at the end, not at its sorted place; the
            // order is restored when the node is next reset.
            treeModel.insertNodeInto( newChild, parent, parent.getChildCount());
          }
          else
          {
          	// refresh the parent node
          	treeModel.valueForPathChanged(new TreePath(parent.getPath()), parent);
          }
        }
      }

      // The icon is cleared again even if no node matched, so a later paint renders a fresh
      // thumbnail.
      HierarchicalView.this.putCachedIcon(concept, null);
      conceptChanged(concept);
    }

    public void childRemoved(Project concept, Child child)
    {
      if(child == null || concept == null){
        return;
      }
      removeConcept(child.getConcept());
      // A page left empty is removed from the tree only when it still has a location; otherwise
      // only its icon is cleared.
      if(concept.getChildren().size() == 0 && concept.getLocations().size() > 0)
      {
        removeConcept(concept);
      }
      else
      {
        HierarchicalView.this.putCachedIcon(concept, null);
        conceptChanged(concept);
      }
    }

    public void removeConcept(Concept concept)
    {

      int size = 0;
      Enumeration enu = ((DefaultMutableTreeNode)treeModel.getRoot()).preorderEnumeration();
      while(enu.hasMoreElements())
      {
        size++;
        Object obj = enu.nextElement();
        if(obj.equals(concept))
        {
          ConceptNode node = (ConceptNode)obj;
          node.resetIcon();
          // Removing during a preorder walk changes the tree being enumerated, so later matches in
          // the removed subtree may be skipped.
          treeModel.removeNodeFromParent(node);
        }
      }
    }
  }
}
