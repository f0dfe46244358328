/*
 * Read-only panel that draws a project on a Piccolo canvas. A card layout switches between the
 * canvas and a centred spinning progress indicator while results are awaited. loadProject leaves
 * the waiting state and passes the project to an inner canvas view. Its loader clears the layer,
 * resets the camera, then either centres an empty-state label or fits the view to the content, and
 * fades the canvas back in. The title is a bound property so a containing dialog can follow it.
 */
package com.caltavel.vapp;

import com.caltavel.CanvasLoader;
import com.caltavel.CanvasView;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ProjectController;
import com.caltavel.ui.swing.KCircularProgressBar;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.nodes.PText;
import edu.umd.cs.piccolo.util.PBounds;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.AffineTransform;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class VappView extends JPanel
{
   private static transient Logger LOG = Logger.getLogger( VappController.class );

   /**
    * Text shown on the canvas when the loaded project has no children.
    */
   public static final String DEFAULT_EMPTY_VIEW_MSG = "No Available View";

   private ProjectController projectController;
   private VappCanvasView vappCanvasView;
   private VappController viewController;
   private CardLayout cards;
   private JPanel cardsPane;
   private String title;
   private String emptyViewMsg;

   protected KCircularProgressBar progressBar;
   protected JPanel progressBarPane;

   public VappView( VappController viewController, ProjectController projController )
   {
      super();
      emptyViewMsg = DEFAULT_EMPTY_VIEW_MSG;

      setLayout( new BorderLayout() );

      // Set up the canvas view.
      vappCanvasView = new VappCanvasView();

      // This has to come after vappCanvasView is created, because setProjectController calls
      // setController on it.
      setProjectController( projController );

      // Set the view controller.
      this.viewController = viewController;

      // Set up card layout.
      cardsPane = new JPanel();
      // The card names "canvas-view" and "wait-view" must match the strings used in
      // setWaitingForResult.
      cards = new CardLayout();
      cardsPane.setLayout( cards );
      cardsPane.add( "canvas-view", vappCanvasView );

      // Set up circular progress bar.
      progressBar = new KCircularProgressBar();
      progressBar.setOpaque( false );
      // Preferred, maximum and minimum are all fixed at 50x50 so the BoxLayout cannot stretch the
      // spinner. The glue on each side centres it horizontally.
      progressBar.setPreferredSize( new Dimension( 50, 50 ) );
      progressBar.setMaximumSize( new Dimension( 50, 50 ) );
      progressBar.setMinimumSize( new Dimension( 50, 50 ) );
      progressBarPane = new JPanel();
      progressBarPane.putClientProperty( "Panel.useBackground", "true" );
      progressBarPane.setBackground( Color.WHITE );
      progressBarPane.setLayout( new BoxLayout( progressBarPane, BoxLayout.X_AXIS ) );
      progressBarPane.add( Box.createHorizontalGlue() );
      progressBarPane.add( progressBar );
      progressBarPane.add( Box.createHorizontalGlue() );
      cardsPane.add( "wait-view", progressBarPane );
      // The panel starts on the canvas card, not the waiting card.
      cards.show( cardsPane, "canvas-view" );

      add( cardsPane, BorderLayout.CENTER );
   }

   public void loadProject( Project project )
   {
      // Whether the progress bar is indeterminate serves as the "waiting" flag. Loading a project
      // always returns the panel to the canvas card.
      if ( progressBar.isIndeterminate() )
      {
         setWaitingForResult( false );
      }

      // Try to load the project.
      vappCanvasView.loadProject( project );
   }

   public Project getLoadedProject()
   {
      return vappCanvasView.getLoadedProject();
   }

   public void setProjectController( ProjectController controller )
   {
      projectController = controller;

      if ( controller != null )
      {
         // The canvas gets a new ProjectController built from the given one rather than the
         // caller's instance. With null, the canvas keeps whatever controller it already had.
         vappCanvasView.setController( new ProjectController( controller ) );
      }
   }

   public void setWaitingForResult( boolean waiting )
   {
      if ( waiting )
      {
         progressBar.setIndeterminate( true );
         cards.show( cardsPane, "wait-view" );
      }
      else
      {
         progressBar.setIndeterminate( false );
         cards.show( cardsPane, "canvas-view" );
      }
   }

   public void setTitle( String title )
   {
      String old = this.title;
      this.title = title;
      // Swing skips the event when old and new titles are equal and non-null, so listeners hear
      // only real changes.
      firePropertyChange( "title", old, title );
   }

   public String getTitle()
   {
      return title;
   }

   public void setEmptyViewMessage( String msg )
   {
      // The new text takes effect at the next load, because the empty label reads this field each
      // time it is fetched.
      this.emptyViewMsg = msg;
   }

   public String getEmptyViewMessage()
   {
      return emptyViewMsg;
   }

   public void reload()
   {
      // Re-runs the load with the project already shown. If none has been loaded, the canvas view
      // ignores the null and nothing happens.
      vappCanvasView.loadProject( vappCanvasView.getLoadedProject() );
   }

   class VappCanvasView extends CanvasView
   {
      private SimpleCanvasLoader simpleCanvasLoader;

      public VappCanvasView()
      {
         // The one-argument constructor (and so init) runs first. Scroll bars are then hidden only
         // for panels built through this no-argument path.
         this( null );

         showScrollBars( false );
      }

      public VappCanvasView( ProjectController controller )
      {
         super( controller, null, null );
         init();
      }

      protected void init()
      {
         // Marks the canvas read-only, and focus is also taken away from the canvas below.
         setIsReadOnly( true );

         simpleCanvasLoader = new SimpleCanvasLoader();
         setCanvasLoader( simpleCanvasLoader );

         getCanvas().setFocusable( false );
      }

      /**
       * Left empty so that viewing a project here records no last-accessed concept.
       */
      protected void setLastAccessedByConcept( Concept concept, Concept lastAccessed )
      {
         // do nothing
      }

      public void loadProject( Project project )
      {
         // A null project is ignored, leaving the previous canvas contents in place.
         if ( project != null )
         {
            // The project model is set before the loader runs, because the loader checks
            // getLoadedProject to decide between the empty label and fitting.
            getProjectModel().setConcept( project );
            getCanvasLoader().loadProject( project );
         }
      }

      protected class SimpleCanvasLoader extends CanvasLoader
      {
         private PText emptyProjectLabel;
         /**
          * Remembers the most recent project passed to loadProject.
          */
         private Project project;

         public Project getProject()
         {
            return project;
         }

         public void loadProject( Project project )
         {
            this.project = project;

            // The start and finish notifications bracket the whole rebuild, including the fade-in
            // request.
            notifyCanvasLoadListenerofStart();

            // Hide the canvas and clear out any existing project.
            VappCanvasView.this.getCanvas().getCamera().setTransparency( 0.0f );
            // With transparency at 0 the canvas stays hidden while the old nodes are removed and
            // the camera is reset.
            VappCanvasView.this.getCanvas().getLayer().removeAllChildren();

            // Update the canvas to reflect any changes. Also ensure that the cached layer information
            // is destroyed.
            VappCanvasView.this.updateCanvas();

            // Tell the camera to reset view transformation matrix.
            VappCanvasView.this.getCanvas().getCamera().setViewTransform( new AffineTransform() );

            // Tell the camera that it is no longer view constrained. This must happen so that when a layer is added, it
            // will know where to place the nodes.
            VappCanvasView.this.getCanvas().getCamera().getViewBounds().reset();

            // If no children were found, show an empty label, otherwise, if children were found, size to fit the
            // children.
            if ( VappCanvasView.this.getLoadedProject().getChildren().size() == 0 )
            {
               // The label is added to the otherwise empty layer, then centred with sizeToFit set
               // to true.
               PNode node = getEmptyProjectLabel();
               VappCanvasView.this.getCanvas().getLayer().addChild( node );
               center( node.getGlobalFullBounds(), true );
            }
            else
            {
               // The view is fitted to the union of all layer bounds, so every child is visible.
               sizeToFit( VappCanvasView.this.getCanvas().getCamera().getUnionOfLayerFullBounds() );
            }

            // Show the canvas.
            VappCanvasView.this.getCanvas().getCamera().animateToTransparency( 1.0f, 500 );

            notifyCanvasLoadListenerofFinish();
         }

         public void sizeToFit( PBounds bounds )
         {
            center( bounds, true );
         }

         public void center( PBounds bounds, boolean sizeToFit )
         {
            // A duration of 0 makes the camera jump straight to the target bounds instead of
            // animating.
            VappCanvasView.this.getCanvas().getCamera().animateViewToCenterBounds( bounds, sizeToFit, 0 );
         }

         public PNode getEmptyProjectLabel()
         {
            if ( emptyProjectLabel == null )
            {
               // The label is created lazily on the first empty project and then reused. A
               // justification of 0.5 centres each line of text.
               PText text = new PText( VappView.this.emptyViewMsg );
               text.setFont( new Font( "Helvetica", Font.BOLD, 24 ) );
               text.setTextPaint( Color.LIGHT_GRAY );
               text.setJustification( 0.5f );
               emptyProjectLabel = text;
            }
            // Set the text to the given empty msg then return the node.
            emptyProjectLabel.setText( "  " + VappView.this.emptyViewMsg + "  " );
            // The text is refreshed on every call, padded with two spaces on each side, so a
            // changed empty-view message shows up on the next load.
            return emptyProjectLabel;
         }
      }
   }
}
