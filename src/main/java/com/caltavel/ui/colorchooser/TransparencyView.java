/*
 * Keeps a color model's alpha in step with a slider (0 to 255) and a text field (0 to 1). Moving
 * the slider sets the model to value/255, and the text field sets the model when Enter is pressed
 * or focus is lost. The panel listens to the model, and stateChanged refreshes both controls from
 * the model's alpha. Key events in the text field are filtered so that only short decimal input
 * and editing keys get through.
 */
package com.caltavel.ui.colorchooser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The class <code>TransparencyView</code> is a new Swing component providing a 
 * text field with a slider. The intend is to get a better control on the
 * transparency of a color.
 *
 */
class TransparencyView extends JPanel implements ChangeListener {

  /**
   * Editing and navigation keys that pass the filter whatever their character; binarySearch below
   * needs this array sorted, hence the static block.
   */
  private static int[] acceptedNonChar = { KeyEvent.VK_UP, KeyEvent.VK_DOWN,
    KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_TAB,
    KeyEvent.VK_BACK_SPACE, KeyEvent.VK_DELETE,KeyEvent.VK_ENTER};
    
  static {
    // sorted for binary search
    Arrays.sort(acceptedNonChar);
  }
    
  private JSlider transSlider;
  private JTextField tf;
  private ColorModel colorModel;

  public TransparencyView( ColorModel cm) {
    // need to track model changes...
    this.colorModel = cm;
    cm.addChangeListener(this);
    
    this.setLayout( new BorderLayout() );
    
    // text label
    JLabel title = new JLabel( "Transparency" );
    
    // components: slider and textField
    JPanel sPanel = new JPanel();
    ((FlowLayout)sPanel.getLayout()).setAlignment( FlowLayout.LEFT );
    sPanel.setPreferredSize( new Dimension( 200, 35 ) );
    
    // Maps slider value v to alpha v/255, so 128 gives about 0.502.
    transSlider = new JSlider( 0, 255 );
    transSlider.setPreferredSize( new Dimension( 145, 30 ) );
    transSlider.setBorder( BorderFactory.createEmptyBorder() );
    
    transSlider.addChangeListener( new ChangeListener() {
      public void stateChanged( ChangeEvent e ) {
        JSlider slider = ( (JSlider)e.getSource() );
        // model is between 0..1
        colorModel.setAlpha( new Float( slider.getValue() / 255f ).floatValue() );
      }
    } );
    
    tf = new JTextField( 3 ) {
      private int lastKeyCode;
      
      @Override
      protected void processKeyEvent(KeyEvent e) {
        // Text left after the typed character replaces the selection; a dot is refused only if one
        // remains outside the selection.
        String rest = getText().substring( 0, getSelectionStart() ) + getText().substring( getSelectionEnd() );
        // Passes a digit or first dot while the text is under 4 characters or a selection will be
        // replaced, or any key in the accepted list. If the current text already reads above 1 or
        // below 0, it is reset to the bound and this key is dropped.
        if ((Character.isDigit( e.getKeyChar() ) || ( e.getKeyChar() =='.' && rest.indexOf( '.' ) < 0 )) &&
          ( ( getText().length() < 4 ) || (( getCaret().getMark() != getCaret().getDot() ) ) ) 
                || Arrays.binarySearch( acceptedNonChar, e.getKeyCode() ) >= 0) {
          // set complete value
          if( getValue() > 1f ) {
            setText( "1.0" );
          } else if( getValue() < 0f ) {
            setText( "0.0" );
          } else {
            super.processKeyEvent( e );
          }
          
          // avoid funny characters after return
        } else if( e.getID() == KeyEvent.KEY_TYPED &&
          Arrays.binarySearch( acceptedNonChar, lastKeyCode) >= 0) {
          super.processKeyEvent( e );
        }
        // Every event updates this, so the check above sees only the preceding event.
        lastKeyCode = e.getKeyCode();
      }
    };
    
    tf.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        System.out.println("FLOAT VALUE = "+getValue());
        colorModel.setAlpha( getValue() );
      }
    } );
    
    // set current focus
    tf.addFocusListener( new FocusAdapter() {
      public void focusGained( FocusEvent e ) {
        tf.selectAll();
      }
      
      public void focusLost( FocusEvent e ) {
        colorModel.setAlpha( getValue() );
      }
    } );
    
    // set current location
    tf.addMouseListener( new MouseAdapter() {
      public void mouseClicked( MouseEvent e ) {
        if( e.getClickCount() == 1 ) {
          try {
            // A single click puts the caret at the clicked character; failures leave the caret
            // unchanged.
            tf.setCaretPosition( tf.viewToModel( e.getPoint() ) );
          } catch( Exception x ) {
            // ignore
          }
        }
      }
    } );
    
    // adapt size
    tf.setFont( new Font( tf.getFont().getFamily(), tf.getFont().getStyle(), 11 ) );
    tf.setPreferredSize( new Dimension( tf.getWidth(), 22 ) );
    
    // init values
    int alpha = (int)( 255 * colorModel.getAlpha() );
    // Truncates, so alpha 0.5 gives slider 127 and text "0.50".
    transSlider.setValue( alpha );
    tf.setText( formater.format( colorModel.getAlpha() ) );
    
    // add components
    sPanel.add( transSlider );
    sPanel.add( tf );
    
    this.add( title, BorderLayout.NORTH );
    this.add( sPanel, BorderLayout.CENTER );
  }
  
  /**
   * An empty field or a lone dot, both seen mid-edit, count as fully opaque (1).
   */
  protected float getValue() {
    // catch invalid transition states
    String value = tf.getText();
    if( value.length() == 0 ) {
      return 1f;
    } else if( value.equals( "." ) ) {
      return 1f;
    } else {
      return Float.parseFloat( tf.getText() );
    }
  }
  
  /**
   * Two decimals, so 0.498 shows as "0.50".
   */
  DecimalFormat formater = new DecimalFormat("0.00");
  
  public void stateChanged( ChangeEvent e ) {
    // called by model to refresh the display value
    int alpha = (int)( 255 * colorModel.getAlpha() );
    // Only a differing value is set, because setValue makes the slider listener write alpha/255
    // back to the model. For example, 0.3 gives 76, which is written back as about 0.298.
    if( alpha != transSlider.getValue() ) {
      transSlider.setValue( alpha );
    }
    tf.setText( formater.format( colorModel.getAlpha() ) );
  }
}
