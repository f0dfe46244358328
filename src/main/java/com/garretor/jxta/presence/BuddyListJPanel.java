/*
 * Builds a Swing panel that splits vertically into a single-selection list of PresenceData entries
 * above a read-only detail area. Callers fill the list through getMemberListModel, and
 * DataCellRenderer draws each entry. When the selection changes, the inner DetailSelect listener
 * copies the selected entry's fields into six value labels. The constructor must call
 * initComponents before it configures memberList, because that method creates every component.
 */
package com.garretor.jxta.presence;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BuddyListJPanel extends JPanel {

    /**
     * Holds the list's entries. Every element must be a PresenceData, or the casts in DetailSelect
     * and DataCellRenderer throw ClassCastException.
     */
    DefaultListModel memberListModel;
    private JLabel cityValueLabel3;
    private JLabel countryValueLabel5;
    private JPanel detailPanel1;
    private JScrollPane detailScrollPane3;
    private JLabel emailValueLabel2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JSplitPane jSplitPane1;
    private JList memberList;
    private JScrollPane memberScrollPane;
    private JLabel nameValueLabel1;
    private JLabel peerIDLabel6;
    private JLabel peerIDValueLabel6;
    private JLabel stateValueLabel4;

    /** Creates new form BuddyListJPanel */
    public BuddyListJPanel() {
        // Must run first, since memberList is null until initComponents creates it.
        initComponents();

        memberList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        memberList.setCellRenderer(new DataCellRenderer());
        memberListModel = new DefaultListModel();
        memberList.setModel(memberListModel);
        memberList.addListSelectionListener(new DetailSelect());
    }

    /**
     * The caller's listener is registered alongside DetailSelect, so both receive every selection
     * event from memberList.
     */
    public BuddyListJPanel(ListSelectionListener listSelect) {
        this();
        memberList.addListSelectionListener(listSelect);
    }


    /**
     * Mirrors the selected PresenceData into the detail labels. It never clears them, so they keep
     * the last shown values when the selection is removed.
     */
    class DetailSelect implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Prints on every event, including the intermediate ones fired while a selection is
            // still adjusting.
            System.out.println("e.getFirstIndex()="+e.getFirstIndex()
                               +" from List:"+memberList.getSelectedIndex());
            
            // The event source is memberList, the only list this listener is added to, so this
            // model is memberListModel.
            DefaultListModel model = (DefaultListModel)((JList)e.getSource())
		.getModel();
	    // getSelectedIndex returns -1 when nothing is selected, for example after the selected
	    // entry is removed from the model, so the update is skipped rather than indexing the model
	    // with -1.
	    if ( e.getFirstIndex() != -1 && memberList.getSelectedIndex() != -1 ) {
                PresenceData presenceData 
                    = (PresenceData)model
                    .getElementAt(memberList.getSelectedIndex());
                nameValueLabel1.setText(presenceData.getName());
                emailValueLabel2.setText(presenceData.getEmail());
                cityValueLabel3.setText(presenceData.getCity());
                stateValueLabel4.setText(presenceData.getState());
                countryValueLabel5.setText(presenceData.getCountry());
                peerIDValueLabel6.setText(presenceData.getPeerID());
            }
        }
    }

    /**
     * Exposes the list so callers can add listeners or read the selection.
     */
    public JList getMemberList() {
        return memberList;
    }
    public DefaultListModel getMemberListModel() {
        return memberListModel;
    }

    private void initComponents()//GEN-BEGIN:initComponents
    {
        jSplitPane1 = new JSplitPane();
        memberScrollPane = new JScrollPane();
        memberList = new JList();
        detailScrollPane3 = new JScrollPane();
        detailPanel1 = new JPanel();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        peerIDLabel6 = new JLabel();
        jPanel2 = new JPanel();
        nameValueLabel1 = new JLabel();
        emailValueLabel2 = new JLabel();
        cityValueLabel3 = new JLabel();
        stateValueLabel4 = new JLabel();
        countryValueLabel5 = new JLabel();
        peerIDValueLabel6 = new JLabel();

        setLayout(new BorderLayout());

        // Places the divider 250 pixels from the top, which gives the member list that much
        // initial height.
        jSplitPane1.setDividerLocation(250);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        memberScrollPane.setViewportView(memberList);

        jSplitPane1.setTopComponent(memberScrollPane);

        detailScrollPane3.setMinimumSize(new Dimension(23, 50));
        detailPanel1.setLayout(new BoxLayout(detailPanel1, BoxLayout.X_AXIS));

        detailPanel1.setFocusable(false);
        detailPanel1.setMinimumSize(new Dimension(90, 50));
        // One column with any number of rows. Caption i lines up with value label i in jPanel2
        // only because both grids receive their six labels in the same order, so any reorder must
        // change both.
        jPanel1.setLayout(new GridLayout(0, 1, 2, 0));

        jLabel1.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel1.setText("name: ");
        jPanel1.add(jLabel1);

        jLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel2.setText("email: ");
        jPanel1.add(jLabel2);

        jLabel3.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel3.setText("city: ");
        jPanel1.add(jLabel3);

        jLabel4.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel4.setText("state: ");
        jPanel1.add(jLabel4);

        jLabel5.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel5.setText("country: ");
        jPanel1.add(jLabel5);

        jLabel5.getAccessibleContext().setAccessibleName("Country: ");
        peerIDLabel6.setHorizontalAlignment(SwingConstants.TRAILING);
        peerIDLabel6.setText("peer: ");
        jPanel1.add(peerIDLabel6);

        // The X_AXIS box puts the caption column to the left of the value column.
        detailPanel1.add(jPanel1);

        jPanel2.setLayout(new GridLayout(0, 1));

        jPanel2.add(nameValueLabel1);

        jPanel2.add(emailValueLabel2);

        jPanel2.add(cityValueLabel3);

        jPanel2.add(stateValueLabel4);

        jPanel2.add(countryValueLabel5);

        jPanel2.add(peerIDValueLabel6);

        detailPanel1.add(jPanel2);

        detailScrollPane3.setViewportView(detailPanel1);

        jSplitPane1.setBottomComponent(detailScrollPane3);

        add(jSplitPane1, BorderLayout.CENTER);

    }//GEN-END:initComponents
}
