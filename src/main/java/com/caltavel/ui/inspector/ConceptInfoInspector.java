/*
 * Shows the properties of the concept held by a concept controller's model in a card-layout panel,
 * with one card for the property view and one for when nothing is selected. A selection change
 * arrives through propertyChange, which passes the new concept to the controller, marks the data
 * dirty and rebuilds when the inspector is active; model update events other than project loads do
 * the same. buildInspector picks the card and, when a concept exists, calls update, which refills
 * every label from the concept through updateView. The priority and completion buttons open AWT
 * popup menus whose cached items call back into the controller, and the date labels push edited
 * start and due dates to it. An optional share action drives a checkbox through its "isShared" and
 * "canShare" property changes.
 */
package com.caltavel.ui.inspector;

import com.caltavel.ConceptPropertyFormatter;
import com.caltavel.Controller;
import com.caltavel.CustomDateFormat;
import com.caltavel.Model;
import com.caltavel.View;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ConceptController;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.models.ConceptModel;
import com.caltavel.models.ProjectModel;
import com.caltavel.security.acl.Permissions;
import com.caltavel.ui.KEditableDateLabel;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.swing.KBackground;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.util.Resources;
import com.caltavel.util.Utilities;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ViewportUI;

import org.apache.log4j.Logger;

public class ConceptInfoInspector extends Inspector implements View, PropertyChangeListener, ActionListener
{
    private static transient Logger LOG = Logger.getLogger(ConceptInfoInspector.class.getName());

    /**
     * Loaded once when the class initializes and shared by every instance; info22x22 is the icon
     * getIcon returns, and doubleArrowOn marks the buttons that open a popup.
     */
    public static final ImageIcon info22x22 = Resources.getInstance().getIconResource("info22x22.png");
    public static final ImageIcon doubleArrowOn = Resources.getInstance().getIconResource("doublearrowon.png");

    protected ConceptController controller;
    /**
     * Starts true and is set again by setController, model events and selection changes; update
     * clears it. Both branches of update call updateView, so the flag records state but never
     * skips a refresh.
     */
    protected boolean dataIsDirty = true;
    /**
     * Switches between the placeholder card and the "view" card, each registered under its
     * component name.
     */
    protected CardLayout cardLayout;
    protected JPanel view;

    protected JPopupMenu jPopupMenu = new JPopupMenu();
    /**
     * One AWT popup, emptied and refilled by createPopupMenu on every button press, then attached
     * to the pressed button by showPopupMenu.
     */
    protected PopupMenu popupMenu = new PopupMenu();

	protected JScrollPane titleScrollPane;
    protected JTextArea title = new JTextArea("title");
    protected JLabel created = createLabel("created", null);
    protected JLabel modified = createLabel("modified", null);
    protected JLabel kind = createLabel("kind", null);
    protected JLabel size = createLabel("size", null);
    /**
     * These field initializers run before the constructor body. Each action button registers this
     * inspector as its listener, and its last argument becomes the action command that
     * actionPerformed and createPopupMenu switch on.
     */
    protected JButton completed = createActionButton("", doubleArrowOn, "completed");
    protected JButton priority = createActionButton("", doubleArrowOn, "priority");
    protected JLabel status = createLabel("status", null);
    protected JButton alarm = createActionButton("alarm", null, "alarm");
    protected JButton delivery = createActionButton("delivery", doubleArrowOn, "delivery");
    protected JLabel owner = createLabel("owner", null);
    
    protected JLabel aclLocation = createLabel("acl location  ", null);
    protected JLabel hasAcl = createLabel("?", null);
    protected JPanel locationsPane;
    
    /**
     * Both date labels start non-editable in initView; their action listeners there send a picked
     * date to the controller.
     */
    protected KEditableDateLabel editableStart = new KEditableDateLabel();
    protected KEditableDateLabel editableDue = new KEditableDateLabel();
    
    /**
     * Holds the concept's locations wrapped as ConceptNode items; updateView replaces its contents
     * on every refresh.
     */
    protected ConceptListModel locationsModel;
    protected JList locations;
    protected TextAreaValueUpdater textAreaValueUpdater;
    protected Font defaultFont;
    protected Font missingFont;
    protected JCheckBox shareCheckBox;
    protected Action shareCheckBoxAction;
    
    /**
     * Constructor
     */
    public ConceptInfoInspector(ConceptController controller)
    {
    	this(controller, null);
    }
    /**
     * The checkbox must exist before initView runs, because initView places it in the share panel
     * and sets its focusability.
     */
    public ConceptInfoInspector(ConceptController controller, Action shareAction)
    {
        // keyboard focus
        setFocusable(false);
        
        this.controller = controller;

    	shareCheckBox = new JCheckBox("Share with project team");
    	shareCheckBox.setEnabled(false);
    	shareCheckBox.setVisible(false);
    	// Without a share action the checkbox gets no listeners, so nothing here ever changes its
    	// selected or enabled state.
    	if (shareAction != null) {
    		// Reads shareCheckBoxAction when clicked, not when registered, so assigning the field
    		// on the next line is enough.
    		shareCheckBox.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				shareCheckBoxAction.actionPerformed(e);
    			}
    		});
        	shareCheckBoxAction = shareAction;
        	// New values are compared with the String "true", so any other value, a Boolean
        	// included, unselects or disables the box. Property names other than these two are
        	// ignored.
        	shareCheckBoxAction.addPropertyChangeListener(new PropertyChangeListener() {
    			public void propertyChange(PropertyChangeEvent e) {
                	String propName = e.getPropertyName();
    				if ("isShared".equals(propName)) {
    					if ("true".equals(e.getNewValue())) {
    		    			shareCheckBox.setSelected(true);
    					} else { 
    		    			shareCheckBox.setSelected(false);    						
    					}
    				} else if ("canShare".equals(propName)) {
    					if ("true".equals(e.getNewValue())) {
    						shareCheckBox.setEnabled(true);
    					} else {
    						shareCheckBox.setEnabled(false);    						
    					}
    				}
    			}
    		});
    	}

        setName("Info");
        this.cardLayout = new CardLayout();

        setLayout(cardLayout);

        
        // The placeholder card is added first under its own name, so CardLayout shows it until
        // buildInspector picks the property view.
        JPanel emptView = getUnavailableView("<html><center><font color='#999999'>If you select an item on this page," +
        		"<br>you can view detailed information about it," +
        		"<br>as well as set start and end dates, priority, etc." +
        		"</font></center></html>");
        add(emptView.getName(), emptView);

        initView();

        // configure listeners
        controller.getModel().addObserver(this);
    }

    /**
     * Builds the property view: the title in a scroll pane, a column of labelled property rows,
     * then the locations pane with the share checkbox, all added as the "view" card.
     */
    protected void initView()
    {
        view = new JPanel();
        view.setName("view");
        view.setLayout(new VerticalFlowLayout());
        view.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        title.setOpaque(false);
        
        // Both fonts are 14-point bold in the title's face; updateView switches to the italic one,
        // in red, when a local document's file can't be found.
        defaultFont = new Font(title.getFont().getName(), Font.BOLD, 14);
        missingFont = new Font(title.getFont().getName(), Font.BOLD | Font.ITALIC, 14);

        title.setFont(defaultFont);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Both scrollbars are off, so the pane only clips the title text area to its viewport.
        titleScrollPane = new JScrollPane(title, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        titleScrollPane.setBorder(BorderFactory.createEmptyBorder());
        titleScrollPane.setOpaque(false);
        titleScrollPane.setFocusable(false);
        
        titleScrollPane.getViewport().setOpaque(false);
        titleScrollPane.getViewport().setFocusable(false);

        // The viewport is non-opaque, so this UI paints the shared KBackground behind it rather
        // than leaving its area unpainted.
        titleScrollPane.getViewport().setUI(new ViewportUI()
        {
            public void paint(Graphics g, JComponent c)
            {
                if(!c.isOpaque())
                {
                    KBackground.paint(g, c);
                }
            }
        });
        
        view.add(titleScrollPane);

        shareCheckBox.setFocusable(true);
        
		JPanel contents = new JPanel();
		contents.setLayout(new VerticalFlowLayout());
        contents.add(Box.createVerticalStrut(10));
        
        // On macOS the first two rows read "Kind" and "Size"; on other systems they read "Type"
        // and "Contains".
        contents.add(createPropertyComponent(Utilities.isMacOSX() ? "Kind: " : "Type: ", kind));
        contents.add(createPropertyComponent(Utilities.isMacOSX() ? "Size: " : "Contains: ", size));
        contents.add(createPropertyComponent("Owner: ", owner));
        contents.add(createPropertyComponent("Created: ", created));
        contents.add(createPropertyComponent("Modified: ", modified));
        contents.add(createPropertyComponent("Start: ", editableStart));
        contents.add(createPropertyComponent("Due: ", editableDue));
        contents.add(createPropertyComponent("Completed: ", completed));
        contents.add(createPropertyComponent("Status: ", status));
        contents.add(createPropertyComponent("Priority: ", priority));
        contents.add(createPropertyComponent("Alarm: ", alarm));
        contents.add(Box.createVerticalStrut(15));
        
        editableStart.setEditable(false);
        // Only a non-null date reaches the controller, as epoch milliseconds from getTime. A null
        // date from the label is printed and then dropped, so the stored start date is left
        // unchanged.
        editableStart.setActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				KEditableDateLabel label = (KEditableDateLabel)e.getSource();
				Date date = label.getDate();
				System.out.println("***START INFO [date=" + date + "]");
				if (date != null) {
					System.out.println("*** SET START DATE [date=" + date + ", title=" + 
							((ConceptModel)controller.getModel()).getConcept().getTitle() + "]");
					controller.setStartDate(date.getTime());
				}
			}
        });
        
        editableDue.setEditable(false);
        // Works like the start-date listener, but calls setDueDate; a null date again leaves the
        // stored value untouched.
        editableDue.setActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				KEditableDateLabel label = (KEditableDateLabel)e.getSource();
				Date date = label.getDate();
				System.out.println("*** DUE INFO [date=" + date + "]");
				if(date != null) {
					System.out.println("*** SET END DATE [date=" + date + ", title=" + 
							((ConceptModel)controller.getModel()).getConcept().getTitle() + "]");
					controller.setDueDate(date.getTime());
				}
			}
        });

        // One focus controller swaps the list's selection colours on focus changes; the open-file
        // controller opens a project on a double click.
        FocusController focusController = new FocusController();
        OpenFileController openFileController = new OpenFileController();

        locationsPane = new JPanel();
        locationsPane.setLayout(new BoxLayout(locationsPane, BoxLayout.Y_AXIS));
        
        locationsModel = new ConceptListModel();
        locations = new JList(locationsModel);
        // Single selection matters because OpenFileController acts on the one selected value.
        locations.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        locations.addFocusListener(focusController);
        locations.addMouseListener(openFileController);
        locations.setCellRenderer(new ListCellRenderer());
        JScrollPane locationsScrollPane = new JScrollPane(locations, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The client property takes effect only after updateUI reinstalls the look-and-feel
        // delegate, which is why updateUI follows it.
        locationsScrollPane.putClientProperty("ScrollPane.smallScrollBars", "true");
        locationsScrollPane.updateUI();
        locationsScrollPane.setBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR));
        // Keeps the pane's own preferred width but fixes its height at 55 pixels, so the scrolled
        // list stays a short strip.
        locationsScrollPane.setPreferredSize(new Dimension(locationsScrollPane.getPreferredSize().width, 55));
        JLabel locationLbl = new JLabel("Locations:");
        locationLbl.setAlignmentX(CENTER_ALIGNMENT);

        JPanel sharePanel = new JPanel();
        ((FlowLayout)sharePanel.getLayout()).setAlignment(FlowLayout.LEFT);
        sharePanel.add(shareCheckBox);
        
        locationsPane.add(locationLbl);
        locationsPane.add(locationsScrollPane);
        locationsPane.add(sharePanel);
        
        view.add(contents);
        view.add(locationsPane);

        // Registered under "view", the name buildInspector passes to CardLayout.show.
        add(view.getName(), view);
    }

    /**
     * Hides or shows the whole locations pane, which also holds the share checkbox.
     */
    public void setLocationsVisible(boolean visible) {
    	locationsPane.setVisible(visible);
    }

    public void setIsActive(boolean isActive)
    {
    	// Focus is requested before the superclass updates its active state.
    	requestFocus();
    	
        super.setIsActive(isActive);
    }

    public Controller getController()
    {
        return controller;
    }

    public void setController(Controller controller)
    {
        // Any controller that isn't a ConceptController fails this cast. The view is then marked
        // dirty and refreshed at once through update.
        this.controller = (ConceptController) controller;
        setDataIsDirty(true);
        update();
    }

    public Model getModel()
    {
        return controller.getModel();
    }

    public void setModel(Model model)
    {
    	// Delegates to the controller; this inspector keeps no model of its own.
    	controller.setModel(model);
    }

    public void update()
    {
        if(dataIsDirty)
        {
            setDataIsDirty(false);
            
            updateView();
        }
        else
        {
            updateView();
        }
    }

    /**
     * LOAD_PROJECT events are ignored. Any other event marks the data dirty, but the view is
     * rebuilt only while the inspector is active; an inactive one stays dirty until buildInspector
     * runs.
     */
    public void update(ModelUpdateEvent e)
    {
        int eventType = e.getType();

        if(eventType != ProjectModel.LOAD_PROJECT)
        {
            setDataIsDirty(true);
            if (isActive()) buildInspector();
        }
    }

    public Icon getIcon()
    {
        return info22x22;
    }

    /**
     * Guards updateView, which casts the model and reads the concept without null checks. With no
     * controller or no concept, the placeholder card is shown and no labels are touched.
     */
    public void buildInspector()
    {        
        if(this.controller != null && ((ConceptModel)this.controller.getModel()).getConcept() != null)
        {
            update();

            cardLayout.show(this, view.getName());
        }
        else
        {
            cardLayout.show(this, NOT_AVAILABLE_MSG);
        }
    }

    protected void setDataIsDirty(boolean isDirty)
    {
        this.dataIsDirty = isDirty;
    }

    public void updateData(Collection newData)
    {
        
    }

    /**
     * Each command rebuilds the shared popup for that command and shows it at the top-left corner
     * of the pressed button. "alarm" and "delivery" produce a popup with no items.
     */
    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();

        if("priority".equals(cmd))
        {
            System.out.println("CHANGE PRIORITY");
            
            createPopupMenu(cmd);
            showPopupMenu((Component)e.getSource());
        }
        else if("alarm".equals(cmd))
        {
            System.out.println("CHANGE ALARM");
            
            createPopupMenu(cmd);
            showPopupMenu((Component)e.getSource());
        }
        else if("delivery".equals(cmd))
        {
            System.out.println("CHANGE DELIVERY");
            
            createPopupMenu(cmd);
            showPopupMenu((Component)e.getSource());
        }
        else if("completed".equals(cmd))
        {
            System.out.println("CHANGE COMPLETED");
            
            createPopupMenu(cmd);
            showPopupMenu((Component)e.getSource());
        }
    }

    /**
     * The event's new value must be a Concept or null. A null value reaches the controller too;
     * buildInspector then finds no concept and shows the placeholder card.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Notification that selection has changed
        Concept concept = (Concept)e.getNewValue();
        
        controller.setConcept(concept);
        setDataIsDirty(true);
        if(isActive()) buildInspector();
    }

    /**
     * A null family or -1 style or size keeps the component's current value. For example, a
     * 13-point plain Dialog label passed (null, -1, 12) becomes 12-point plain Dialog.
     */
    protected void setComponentsFont(Component c, String family, int style, int size)
    {
       String _family = (family == null) ? c.getFont().getFamily() : family;
       int _style = (style == -1) ? c.getFont().getStyle() : style;
       int _size = (size == -1) ? c.getFont().getSize() : size;
       c.setFont(new Font(_family, _style, _size));
    }

    /**
     * Lays out a right-aligned caption and its value component in a row, with trailing glue
     * pushing both to the left.
     */
    public JComponent createPropertyComponent(String name, Component component)
    {
        JPanel propertyPanel = new JPanel();
        propertyPanel.setLayout(new BoxLayout(propertyPanel,BoxLayout.X_AXIS));
    	JLabel label = new JLabel(name, SwingConstants.RIGHT);
    	// A fixed 75-pixel caption width lines up every value component in one column, whatever
    	// the caption's length.
    	label.setPreferredSize(new Dimension(75, label.getPreferredSize().height));
    	setComponentsFont(label, null, -1, 12);
    	label.setVerticalTextPosition(SwingConstants.TOP);
        propertyPanel.add(label);
        propertyPanel.add(component);
    	propertyPanel.add(Box.createHorizontalGlue());
        return propertyPanel;
    }

    /**
     * With an icon, the text sits to the left of it, so the arrow follows the label. The 3-pixel
     * left border is the only padding.
     */
    protected JButton createActionButton(String text, Icon icon, String actionCmd)
    {
        JButton button = new JButton(text);
        setComponentsFont(button, null, -1, 12);
        button.putClientProperty("Button.plainButton", "true");
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setActionCommand(actionCmd);
        button.addActionListener(this);

        button.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));

        if(icon != null)
        {
            button.setIcon(icon);
            button.setHorizontalTextPosition(SwingConstants.LEFT);
        }

        return button;
    }

    /**
     * Builds a transparent, borderless 12-point label with the given alignment; an icon is placed
     * after the text.
     */
    protected JLabel createLabel(String text, Icon icon, int hAlignment)
    {
    	JLabel label = new JLabel(text, hAlignment);
    	setComponentsFont(label, null, -1, 12);
    	label.setOpaque(false);
    	label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        if(icon != null)
        {
        	label.setIcon(icon);
        	label.setHorizontalTextPosition(SwingConstants.LEFT);
        }

        return label;
    }

    protected JLabel createLabel(String text, Icon icon)
    {
        return createLabel(text, icon, SwingConstants.LEFT);
    }

    /**
     * Builds a read-only, transparent text area that wraps at word boundaries in 12 points.
     */
    protected JTextArea createTextArea(String text)
    {
    	JTextArea textArea = new JTextArea(text);
    	setComponentsFont(textArea, null, -1, 12);
    	textArea.setOpaque(false);
    	textArea.setEditable(false);
        textArea.setMargin(new Insets(0, 0, 0, 0));
    	textArea.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    	textArea.setLineWrap(true);
    	textArea.setWrapStyleWord(true);

        return textArea;
    }

    /**
     * Refills every field from the model's concept. The caller must make sure a concept exists, as
     * buildInspector does. The write-permission check runs last, so it overrides every enabled
     * state set earlier.
     */
    protected void updateView()
    {
        ConceptModel model = (ConceptModel)controller.getModel();
        Concept concept = model.getConcept();
        // A type 1004 concept is cast to Child and replaced by its inner concept, so every
        // following field describes the wrapped concept. The permission check still asks the
        // model.
        if(concept.getType() == 1004) {
        	Child child = (Child)concept;
        	concept = child.getConcept();
        }
        String titleText = concept.getTitle();
        String sizeText = "--";
        String kindText = concept.typeToString();
        String ownerText = "--";

        // Font and colour are reset first, so the red missing-file style from an earlier document
        // doesn't stay on the next concept.
        title.setFont(defaultFont);
        title.setForeground(Color.BLACK);
        
        // The count is suffixed by type; a type 1001 concept with size 3 shows "3 ideas".
        if(concept.getType() == 1001 || concept.getType() == 1008)
        {
            sizeText = concept.getSize() + " ideas";
        }
        else if(concept.getType() == 1007)
        {
            sizeText = concept.getSize() + " projects";
        }
        else if(concept.getType() == 1002)
        {
        	Document doc = (Document)concept;
        	if(!doc.isURL()) {
	            // Integer division truncates toward zero: a size of 1500 shows "1 KB", and any
	            // size below 1024 shows "0 KB".
	            sizeText = (concept.getSize() / 1024) + " KB";
            
	            // The stored path is resolved to a file; if it doesn't exist, the title turns red
	            // italic to flag the missing file.
	            if(!Utilities.resolveLink(doc.getDocumentPath()).exists())
	            {
	                title.setFont(missingFont);
	                title.setForeground(Color.RED);
	            }
        	}
        	else
        	{
        		// URL documents keep "--" as their size and show "Url" as their kind.
        		kindText = "Url";
        	}
        }
        else if(concept.getType() == 1006 || concept.getType() == 1005)
        {
        	titleText = concept.getTitle();
            // For these types the title is truncated using the text area's current width and font
            // metrics, so the result depends on the width from the last layout.
            titleText = com.caltavel.ui.util.Utilities.truncateString(titleText, title.getWidth(), 2,
                    title.getFontMetrics(title.getFont()));
        }
        else
        {
            // Any other type shows its raw size with no unit.
            sizeText = concept.getSize() + "";
        }

        if(concept.getAcl() != null)
        {
        	// The owner's name comes from the ACL; a concept without an ACL keeps "--".
        	ownerText = concept.getAcl().getOwner().getName();
        }
        
        title.setText(titleText);
        // Runs after setText, so the rows, wrapping and caret it sets apply to the new text.
        setTitleComponentProperties(concept.getType());

        // The trailing space on each value leaves a small gap before the panel's right edge.
        created.setText(CustomDateFormat.getInstance().format(concept.getCreatedDate()) + " ");
        modified.setText(CustomDateFormat.getInstance().format(concept.getModifiedDate()) + " ");
        kind.setText(kindText + " ");
        size.setText(sizeText + " ");
        owner.setText(ownerText + " ");
        
        editableStart.setDate(concept.getStartDate());

        editableDue.setDate(concept.getDueDate());

        priority.setText(ConceptPropertyFormatter.getFormattedPriorityLevel(concept));
        priority.setForeground(ConceptPropertyFormatter.getPriorityLevelColor(concept.getPriorityLevel()));

        // A completion date of 0 means not completed. A completed concept shows its completion
        // date and locks its start, due and priority controls.
        if(concept.getCompletionDate() == 0)
        {
        	completed.setText("Not Completed");
            editableStart.setEnabled(true);
            editableDue.setEnabled(true);
            priority.setEnabled(true);
        } else {
        	completed.setText(CustomDateFormat.getInstance().format(concept.getCompletionDate()) + " ");
            editableStart.setEnabled(false);
            editableDue.setEnabled(false);
            priority.setEnabled(false);
        }
        
        status.setText(ConceptPropertyFormatter.getFormattedStatus(concept));
        status.setForeground(ConceptPropertyFormatter.getStatusColor(status.getText()));

        alarm.setText(getAlarmInfo(concept));
        if(concept.getDueDate() != 0 && concept.getStartDate() != 0 && concept.getCompletionDate() == 0)
        {
            alarm.setEnabled(true);
        }
        else
        {
            alarm.setEnabled(false);
        }
        
        // alarms are currently always disabled
        alarm.setEnabled(false);
        
        // getLocationOfAcl must return non-null here, since its title is read without a check.
        aclLocation.setText(concept.getLocationOfAcl().getTitle() + "  ");
        hasAcl.setText(concept.hasAcl() + "  ");
        
        // getLocations must return a non-null collection holding a non-null concept list; its
        // contents replace the list model's nodes.
        locationsModel.setConcepts(concept.getLocations().getConcepts());
        
        // Re-enabled on every refresh, so a concept that allows writing isn't left disabled by the
        // previous concept's permission check.
        completed.setEnabled(true);
        
        // doesn't have permission
        if(!model.hasPermission(Permissions.WRITE))
        {
        	completed.setEnabled(false);
            editableStart.setEnabled(false);
            editableDue.setEnabled(false);
            priority.setEnabled(false);
        }
    }

    /**
     * Types 1006 and 1005 get a wrapped, three-row title that takes focus and selects all its
     * text. Every other type gets a single unwrapped row with the caret at the start, so the start
     * of a long title stays visible. In both cases the title ends non-editable and non-focusable.
     */
    protected void setTitleComponentProperties(int conceptType)
    {
        if(conceptType == 1006 || conceptType == 1005)
        {
            title.setOpaque(false);
            title.setWrapStyleWord(true);
            title.setLineWrap(true);
            title.setEditable(false);
            title.setFocusable(true);
            title.setFocusable(false);
            title.setRows(3);
        	titleScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            
            title.grabFocus();
            title.selectAll();
        }
        else
        {
            // Reinstalling the UI delegate first means the properties set below are the last ones
            // applied after the switch from the three-row style.
            title.updateUI();
            title.setCaretPosition(0);
            title.setOpaque(false);
            title.setWrapStyleWord(false);
            title.setLineWrap(false);
            title.setEditable(false);
            title.setFocusable(false);
            title.setRows(1);
        	titleScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        	titleScrollPane.setBorder(BorderFactory.createEmptyBorder());
        }
    }
    
    /**
     * Returns "None" for every concept; protected so a subclass can supply other text.
     */
    protected String getAlarmInfo(Concept concept)
    {
    	return "None";
    }
    
    /**
     * Each holder builds its menu items once and reuses them for every later popup.
     */
    protected PriorityActions priorityActions = new PriorityActions();
    protected CompletedActions completedActions = new CompletedActions();
    
    protected void createPopupMenu(String cmd)
    {
    	// Removing the old items first keeps entries from one button's popup out of another's, and
    	// stops the cached items from being added twice.
    	popupMenu.removeAll();
    	
        if("priority".equals(cmd))
        {
            List menuItems = priorityActions.getMenuItems(controller);
            for(int i = 0; i < menuItems.size(); i++)
            {
            	popupMenu.add((MenuItem)menuItems.get(i));
            }
        }
        else if("alarm".equals(cmd))
        {
            // STUB
        }
        else if("delivery".equals(cmd))
        {
            // STUB
        }
        else if("completed".equals(cmd))
        {
            List menuItems = completedActions.getMenuItems(controller);
            for(int i = 0; i < menuItems.size(); i++)
            {
            	popupMenu.add((MenuItem)menuItems.get(i));
            }
        }
    }
    
    protected void showPopupMenu(Component source)
    {
    	// An AWT PopupMenu must be attached to a component before it can be shown. It opens at the
    	// source's top-left corner.
    	source.add(popupMenu);
    	popupMenu.show(source, 0, 0);
    }
    
    protected void showJPopupMenu(Component source)
    {
    	jPopupMenu.show(source, 0, 0);
    }
    
    /**
     * Builds the Low, Medium and High items once, when the list is empty, bound to levels 0, 1 and
     * 2. Each call rebinds all three actions to the given controller, so a click always goes to
     * the controller of the latest popup.
     */
    protected class PriorityActions
    {
        private PriorityAction lowAction = new PriorityAction("Low", 0);
        private PriorityAction mediumAction = new PriorityAction("Medium", 1);
        private PriorityAction highAction = new PriorityAction("High", 2);
        
        private List actions = new ArrayList();
        
        public List getMenuItems(ConceptController controller)
        {
        	if(actions.isEmpty())
        	{
                MenuItem lowItem = new MenuItem("Low");
                lowItem.addActionListener(lowAction);
                MenuItem mediumItem = new MenuItem("Medium");
                mediumItem.addActionListener(mediumAction);
                MenuItem highItem = new MenuItem("High");
                highItem.addActionListener(highAction);
                
                actions.add(lowItem);
                actions.add(mediumItem);
                actions.add(highItem);
        	}
        	
            lowAction.setController(controller);
            mediumAction.setController(controller);
            highAction.setController(controller);
            
            return actions;
        }
        
        /**
         * Fills the list with Swing menu items bound directly to the three actions when it's
         * empty, and rebinds the controller the same way getMenuItems does.
         */
        public List getJMenuItems(ConceptController controller)
        {
        	if(actions.isEmpty())
        	{
        		actions.add(new JMenuItem(lowAction));
        		actions.add(new JMenuItem(mediumAction));
        		actions.add(new JMenuItem(highAction));
        	}
        	
            lowAction.setController(controller);
            mediumAction.setController(controller);
            highAction.setController(controller);
            
            return actions;
        }
        
        /**
         * Sends its fixed level to whichever controller was bound last; it must be bound before
         * use, or the call has no controller to reach.
         */
        class PriorityAction extends AbstractAction
        {
            private ConceptController controller;
            private int priority;
            
            public PriorityAction(String name, int priority)
            {
                super(name);
                this.priority = priority;
            }
            
            public void setController(ConceptController controller)
            {
                this.controller = controller;
            }
            
            public void actionPerformed(ActionEvent e)
            {
                controller.setPriorityLevel(priority);
            }
        }
    }
    
    /**
     * Holds one Completed and one Not Completed action; like PriorityActions, it builds items once
     * and rebinds the controller on every call.
     */
    class CompletedActions
    {
        private CompletedAction completedAction = new CompletedAction("Completed", CompletedAction.COMPLETED);
        private CompletedAction notcompletedAction = new CompletedAction("Not Completed", CompletedAction.NOT_COMPLETED);
        
        private List actions = new ArrayList();
        
        public List getMenuItems(ConceptController controller)
        {
        	if(actions.isEmpty())
        	{
                MenuItem completedItem = new MenuItem("Completed");
                completedItem.addActionListener(completedAction);
                MenuItem notCompletedItem = new MenuItem("Not Completed");
                notCompletedItem.addActionListener(notcompletedAction);
                
                actions.add(completedItem);
                actions.add(notCompletedItem);
        	}
        	
            completedAction.setController(controller);
            notcompletedAction.setController(controller);
            
            return actions;
        }
        
        class CompletedAction extends AbstractAction
        {
        	public static final int COMPLETED = 1;
        	public static final int NOT_COMPLETED = 2;
        	
            private ConceptController controller;
            private int action;
            
            public CompletedAction(String name, int action)
            {
                super(name);
                this.action = action;
            }
            
            public void setController(ConceptController controller)
            {
                this.controller = controller;
            }
            
            /**
             * Reads the completion date once, before any change. COMPLETED works only on an
             * unfinished concept: a missing start or due date (0) is set to now, then the
             * completion date is set to the same instant. For example, start 0 and a set due date
             * give start = completion = now, with the due date kept. NOT_COMPLETED clears a
             * completion date back to 0 only if one is set; otherwise both commands do nothing.
             */
            public void actionPerformed(ActionEvent e)
            {
            	long completion = controller.getConceptModel().getConcept().getCompletionDate();
                if(action == COMPLETED)
                {
                	if(completion == 0)
                	{
            			long start = controller.getConceptModel().getConcept().getStartDate();
            			long due = controller.getConceptModel().getConcept().getDueDate();
            			
        				System.out.println("COMPLETION DATE (DUE) = " + due);
        				System.out.println("COMPLETION DATE (START) = " + start);
            			Date now = new Date();
        				
            			if(start == 0)
            			{
            				System.out.println("SET START DATE");
                            controller.setStartDate(now.getTime());
            			}
            			if(due == 0)
            			{
            				System.out.println("SET DUE DATE");
                            controller.setDueDate(now.getTime());
            			}
            			
	        			controller.setCompletionDate(now.getTime());
	        			
	        			System.out.println("COMPLETION DATE = " + now);
	        			System.out.println("COMPLETION DATE = " + controller.getConceptModel().getConcept().getCompletionDate());
                	}
                }
                else if(action == NOT_COMPLETED)
                {
                	if(completion != 0)
                	{
                		controller.setCompletionDate(0);
                	}
                }
            }
        }
    }

    /**
     * Backs the locations JList with ConceptNode wrappers, whose toString gives the list text and
     * whose icon the renderer shows.
     */
    protected class ConceptListModel extends AbstractListModel 
    {
        private List concepts = new ArrayList();

        public ConceptListModel()
        {
        }

        public int getSize()
        {
        	return concepts.size();
        }

        public Object getElementAt(int index)
        {
            return concepts.get(index);
        }

        /**
         * Records the old size before clearing, then rebuilds from the new list and sends a
         * removal event followed by an addition event so the JList repaints. The list must be
         * non-null and hold only Concepts, or the cast fails.
         */
        public void setConcepts(List conceptList)
        {
        	int oldSize = concepts.size();
        	
            concepts.clear();

        	int size = conceptList.size();
        	for(int i = 0; i < size; i++)
        	{
                concepts.add(new ConceptNode((Concept)conceptList.get(i)));
            }
        	
        	fireIntervalRemoved(this, 0, oldSize);
        	fireIntervalAdded(this, 0, concepts.size());
        }
        
        public class ConceptNode
        {
            private Concept concept;

            public ConceptNode(Concept concept)
            {
                this.concept = concept;
            }

            public Concept getConcept() { return concept; }
            /**
             * The default renderer shows this text, so long titles are cut to 50 characters.
             */
            public String toString() { return Utilities.truncateString(concept.getTitle(), 50, true); }
            /**
             * Looks up the icon through Resources on every call; each location gets the same icon.
             */
            public Icon getIcon() { return Resources.getInstance().getIconResource("flower14x14.png"); }
        }
    }

    /**
     * Keeps the default text and selection colours from the superclass call, then replaces the
     * icon with the node's icon and the font with the 11-point font. Every value must be a
     * ConceptNode.
     */
    protected class ListCellRenderer extends DefaultListCellRenderer
    {
        private Font font;
        private Font cvFont;

        public ListCellRenderer()
        {
            font = new Font(getFont().getName(), getFont().getStyle(), 11);
            cvFont = new Font(getFont().getName(), Font.BOLD + Font.ITALIC, 11);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            ConceptListModel.ConceptNode node = (ConceptListModel.ConceptNode)value;
            setIcon(node.getIcon());
            setFont(font);

            return c;
        }
    }
    
    /**
     * Swaps the list's selection colours between the UIManager's focused and unfocused keys, so a
     * selection looks dimmed once the list loses focus.
     */
    protected class FocusController extends FocusAdapter
    {
        public void focusGained(FocusEvent e)
        {
            JList list = (JList)e.getSource();

            list.setSelectionBackground(UIManager.getColor("selectionBackground"));
            list.setSelectionForeground(UIManager.getColor("selectionForeground"));
        }

        public void focusLost(FocusEvent e)
        {
            JList list = (JList)e.getSource();
            
            list.setSelectionBackground(UIManager.getColor("noFocusSelectionBackground"));
            list.setSelectionForeground(UIManager.getColor("noFocusSelectionForeground"));
        }
    }

    /**
     * On focus loss, for types 1006 and 1005, compares the trimmed title text with the concept's
     * description and writes it to the controller only when they differ. conceptType starts at 0,
     * so nothing is written until setConceptType sets one of those types.
     */
    protected class TextAreaValueUpdater extends FocusAdapter
    {
    	private int conceptType;

        public void focusGained(FocusEvent e)
        {
            
        }

        public void focusLost(FocusEvent e)
        {
        	if(conceptType == 1006 || conceptType == 1005)
        	{
            	String currentValue = controller.getConceptModel().getConcept().getDescription();
            	String newValue = title.getText().trim();
            
        		if(!currentValue.equals(newValue))
        		{
        			controller.setDescription(newValue);
        		}
        	}
        }

		public void setConceptType(int conceptType) {
			this.conceptType = conceptType;
		}
    }

    /**
     * Acts on the second press of a double click and opens the selected node only if its concept
     * is type 1001, 1008 or 1007, the types cast to Project here. A press with no selection does
     * nothing.
     */
    protected class OpenFileController extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            if(e.getClickCount() == 2)
            {
                JList list = (JList)e.getSource();
                ConceptListModel.ConceptNode node = (ConceptListModel.ConceptNode)list.getSelectedValue();
                
                if(node != null)
                {
                	Concept c = node.getConcept();
                	if(c.getType() == 1001 || c.getType() == 1008 || c.getType() == 1007)
                	{
                		Project project = (Project)c;
                		controller.open(project);
                	}
                }
            }
        }
    }

    /**
     * Gives the first component a fixed 50-pixel column and the second the rest of the width after
     * a 5-pixel gap; both sit at y 0 at their preferred heights. For example, a 300-pixel parent
     * without insets puts the second component at x 55 with width 245. It expects at least two
     * components.
     */
    class PropertiesViewLayoutManager implements LayoutManager
    {
        public void addLayoutComponent(String name, Component comp) {}
        public void removeLayoutComponent(Component comp) {}
        
        /**
         * The preferred height is the tallest child's preferred height plus the insets; the width
         * follows the parent's current width.
         */
        public Dimension preferredLayoutSize(Container parent)
        {
            synchronized (parent.getTreeLock())
            {
                Insets insets = parent.getInsets();
                int ncomponents = parent.getComponentCount();
                int w = parent.getWidth() - (insets.top + insets.bottom);
                int h = 0;
                
                for(int i = 0; i < ncomponents; i++)
                {
                    Component comp = parent.getComponent(i);
                    Dimension d = comp.getPreferredSize();
                    h = Math.max(h, d.height);
                }

                return new Dimension(insets.left + insets.right + w, insets.top + insets.bottom + h);
            }
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            return preferredLayoutSize(parent);
        }

        public void layoutContainer(Container parent)
        {
            synchronized (parent.getTreeLock())
            {
                Insets insets = parent.getInsets();
                int ncomponents = parent.getComponentCount();
                parent.getComponentOrientation().isLeftToRight();

                if (ncomponents == 0) return;

                int w = parent.getWidth() - (insets.left + insets.right);
                int h = 0;
                
                int hw = 50;
                int cw = 0;
                cw = (int)parent.getComponent(0).getPreferredSize().getWidth();
                h = (int)parent.getComponent(0).getPreferredSize().getHeight();
                parent.getComponent(0).setBounds(0, 0, hw, h);
                
                h = (int)parent.getComponent(1).getPreferredSize().getHeight();
                parent.getComponent(1).setBounds((hw + 5), 0, w - hw - 5, h);
            }
        }
    }

    /**
     * Stacks the components top to bottom, starting at y 10, with a 5-pixel gap after each. For
     * example, children 20 and 30 pixels tall sit at y 10 and y 35.
     */
    public class FileViewLayoutManager implements LayoutManager
    {
        int hgap = 5;
        int top = 10;

        public void addLayoutComponent(String name, Component comp) {}
        public void removeLayoutComponent(Component comp) {}
        /**
         * The preferred height sums the child heights, the top offset, one gap per child and 25
         * extra pixels: for children of 20 and 30 pixels without insets that is 10 + 50 + 10 + 25
         * = 95.
         */
        public Dimension preferredLayoutSize(Container parent)
        {
            synchronized (parent.getTreeLock())
            {
                Insets insets = parent.getInsets();
                int ncomponents = parent.getComponentCount();
                int w = parent.getWidth() - (insets.top + insets.bottom);
                int h = top;
                
                for(int i = 0; i < ncomponents; i++)
                {
                    Component comp = parent.getComponent(i);
                    Dimension d = comp.getPreferredSize();
                    h += d.height;
                }

                return new Dimension(insets.left + insets.right + w, insets.top + insets.bottom + h + hgap * ncomponents + 25);
            }
        }

        public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

        public void layoutContainer(Container parent)
        {
            synchronized (parent.getTreeLock())
            {
                Insets insets = parent.getInsets();
                int ncomponents = parent.getComponentCount();
                parent.getComponentOrientation().isLeftToRight();

                if (ncomponents == 0) return;

                int w = parent.getWidth() - (insets.left + insets.right);
                int h = parent.getHeight() - (insets.top + insets.bottom);
                
                int y = top;
                for (int i = 0 ; i < ncomponents ; i++)
                {
                    Component comp = parent.getComponent(i);
                    Dimension d = comp.getPreferredSize();
                    // x centres the component's preferred width in the parent, but the width
                    // passed is the full parent width; each height is the component's preferred
                    // height.
                    comp.setBounds((w - d.width)/2, y, w, d.height);
                    
                    y += d.height + hgap;
                }
            }
        }
    }
}
