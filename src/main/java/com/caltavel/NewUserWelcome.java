/*
 * Builds a fixed-position welcome panel that offers a new user four mutually exclusive starting
 * options above a right-aligned Continue/Cancel button row. The constructor calls initComponents,
 * which creates every component, adds it, and gives it absolute bounds. The four radio buttons are
 * grouped last, so choosing one option clears the others.
 */
package com.caltavel;

import com.caltavel.ui.util.Resources;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class NewUserWelcome extends JPanel {
    public NewUserWelcome() {
	initComponents();
    }

    private void initComponents() {
        caltavelFlowerIcon = new JLabel();
        welcomeText = new JLabel();
        nextActionChoicesLabel = new JLabel();
        setupBuddyChoiceButton = new JRadioButton();
        useTemplateChoiceButton = new JRadioButton();
        addDocChoiceButton = new JRadioButton();
        addIdeaChoiceButton = new JRadioButton();
        buttonPanel = new JPanel();
        continueButton = new JButton();
        cancelButton = new JButton();

        // With a null layout manager, no child is sized automatically, so each add below is
        // followed by setBounds; without it the component would stay zero-sized and invisible.
        setLayout(null);

        caltavelFlowerIcon.setIcon(Resources.getInstance().getIconResource("flower.gif"));
        add(caltavelFlowerIcon);
        // Each bounds rectangle pairs a fixed origin with the component's own preferred size, so
        // changing text, font or icon resizes the component in place without moving it.
        caltavelFlowerIcon.setBounds(new Rectangle(new Point(20, 15), caltavelFlowerIcon.getPreferredSize()));

        welcomeText.setText("Welcome to Caltavel!!");
        welcomeText.setFont(new Font("Arial", 0, 18));
        add(welcomeText);
        // The x of 110 places the heading to the right of the icon, which starts at x 20.
        welcomeText.setBounds(new Rectangle(new Point(110, 35), welcomeText.getPreferredSize()));

        nextActionChoicesLabel.setText("To get started, choose one of the following options::");
        nextActionChoicesLabel.setFont(new Font("MS Sans Serif", 0, 14));
        add(nextActionChoicesLabel);
        nextActionChoicesLabel.setBounds(new Rectangle(new Point(20, 105), nextActionChoicesLabel.getPreferredSize()));

        setupBuddyChoiceButton.setText("Establish buddy relationships with other users");
        setupBuddyChoiceButton.setFont(new Font("MS Sans Serif", 0, 14));
        setupBuddyChoiceButton.setToolTipText("Set up buddy relationships with other users so that you can share ideas and documents with them");
        // Preselecting this option means the group has a selection from the start, before the user
        // clicks anything.
        setupBuddyChoiceButton.setSelected(true);
        add(setupBuddyChoiceButton);
        // The options share x 20 and step down 30 pixels each: 135, 165, 195 and 225, so the last
        // option ends just above the button row at y 260.
        setupBuddyChoiceButton.setBounds(new Rectangle(new Point(20, 135), setupBuddyChoiceButton.getPreferredSize()));

        useTemplateChoiceButton.setText("Use a process template to set up a new project");
        useTemplateChoiceButton.setFont(new Font("MS Sans Serif", 0, 14));
        useTemplateChoiceButton.setToolTipText("Use one of Caltavel's many process templates to set up your first project");
        add(useTemplateChoiceButton);
        useTemplateChoiceButton.setBounds(new Rectangle(new Point(20, 165), useTemplateChoiceButton.getPreferredSize()));

        addDocChoiceButton.setText("Set up a new project by adding a document");
        addDocChoiceButton.setFont(new Font("MS Sans Serif", 0, 14));
        addDocChoiceButton.setToolTipText("You can set up a new project from scratch by starting with a document that you already have");
        add(addDocChoiceButton);
        addDocChoiceButton.setBounds(new Rectangle(new Point(20, 195), addDocChoiceButton.getPreferredSize()));

        addIdeaChoiceButton.setText("Set up a new project by adding an Idea");
        addIdeaChoiceButton.setFont(new Font("MS Sans Serif", 0, 14));
        addIdeaChoiceButton.setToolTipText("You can create a project from scratch");
        add(addIdeaChoiceButton);
        addIdeaChoiceButton.setBounds(new Rectangle(new Point(20, 225), addIdeaChoiceButton.getPreferredSize()));

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        continueButton.setText("Continue");
        buttonPanel.add(continueButton);

        cancelButton.setText("Cancel");
        buttonPanel.add(cancelButton);

        add(buttonPanel);
        // The row spans x 45 to 360 and y 260 to 300, and FlowLayout.RIGHT pushes both buttons
        // against its right edge at 360.
        buttonPanel.setBounds(45, 260, 315, 40);

        // A null layout cannot compute a preferred size, so one is set explicitly; 375 by 305
        // leaves a margin past the button row's right edge at 360 and bottom edge at 300.
        setPreferredSize(new Dimension(375, 305));

        //---- buttonGroup2 ----
        ButtonGroup buttonGroup2 = new ButtonGroup();
        // Adding the buttons to one ButtonGroup makes selection exclusive, so selecting any option
        // deselects the previously selected one.
        buttonGroup2.add(setupBuddyChoiceButton);
        buttonGroup2.add(useTemplateChoiceButton);
        buttonGroup2.add(addDocChoiceButton);
        buttonGroup2.add(addIdeaChoiceButton);
    }

    private JLabel caltavelFlowerIcon;
    private JLabel welcomeText;
    private JLabel nextActionChoicesLabel;
    private JRadioButton setupBuddyChoiceButton;
    private JRadioButton useTemplateChoiceButton;
    private JRadioButton addDocChoiceButton;
    private JRadioButton addIdeaChoiceButton;
    private JPanel buttonPanel;
    private JButton continueButton;
    private JButton cancelButton;
}
