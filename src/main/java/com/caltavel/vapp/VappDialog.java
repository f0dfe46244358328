/*
 * Shows a VappView in a dialog with a single Close button along the bottom. The dialog's title
 * follows the view's "title" property, both when the view fires a change and each time show() is
 * called.
 */
package com.caltavel.vapp;

import com.caltavel.ui.swing.KColor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class VappDialog extends JDialog
{
   private VappView view;

   public VappDialog( VappView vappView, Frame parent )
   {
      super( parent );

      view = vappView;
      // The dialog's title changes whenever the view's setTitle fires a "title" change, so callers
      // only need to set the title on the view.
      view.addPropertyChangeListener( "title", new PropertyChangeListener()
      {
         public void propertyChange( PropertyChangeEvent e )
         {
            setTitle( (String) e.getNewValue() );
         }
      } );

      JPanel contentPane = new JPanel( new BorderLayout() );
      contentPane.add( view, BorderLayout.CENTER );

      JPanel buttonPane = new JPanel();
      buttonPane.setBorder( BorderFactory.createMatteBorder( 1, 0, 0, 0, KColor.COMPONENT_BORDER_COLOR ) );
      buttonPane.setLayout( new BoxLayout( buttonPane, BoxLayout.X_AXIS ) );
      buttonPane.setBorder( BorderFactory.createEmptyBorder( 15, 15, 15, 15 ) );

      buttonPane.add( Box.createHorizontalGlue() );
      JButton closeBtn = new JButton( "Close" );
      closeBtn.setOpaque( false );
      closeBtn.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            // hide() only makes the dialog invisible, so it can be shown again later with the same
            // view and state.
            hide();
         }
      } );
      buttonPane.add( closeBtn );

      contentPane.add( buttonPane, BorderLayout.SOUTH );
      setContentPane( contentPane );

      // The dialog has a fixed starting size, and passing null to setLocationRelativeTo centres it
      // on the screen rather than over the parent frame.
      setSize( new Dimension( 475, 450 ) );
      setLocationRelativeTo( null );
   }

   public void show()
   {
      // The title is copied from the view just before showing, in case it was set before this
      // dialog's listener was added.
      setTitle( view.getTitle() );

      super.show();
   }

}
