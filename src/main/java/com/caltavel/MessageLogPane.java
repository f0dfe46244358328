/*
 * Shows a scrolling one-column log of messages, with a line counter and buttons that clear the log
 * or insert a timestamped separator. As a MessageQueue it only records. putMsg appends one row of
 * body content, sender and message ID joined by " | ". getMsg returns null and getLength returns
 * 0. show wraps the panel in a frame the first time it is called.
 */
package com.caltavel;

import com.caltavel.message.Message;
import com.caltavel.message.MessageQueue;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

public class MessageLogPane extends JPanel implements MessageQueue {
    private static transient Logger LOG = Logger.getLogger(MessageLogPane.class);

    private JFrame window;
    private JScrollPane scrollPane;
    private JTable table;
    private Model model;
    private JPanel btnPanel;
    private UserServices userServices;
    private JLabel lblMessageCounter;
    private String lblMessageCounterPrefixString = "Line Count: ";

    public MessageLogPane(UserServices userServices) {
	this.userServices = userServices;
	table = new JTable();
	scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
	    JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

	setLayout(new BorderLayout());

	add(scrollPane, BorderLayout.CENTER);

	btnPanel = new JPanel();
	btnPanel.add(new JButton(new AbstractAction("Clear") {
	    public void actionPerformed(ActionEvent e) {
		model.clear();
	    }
	}));

	btnPanel.add(new JButton(new AbstractAction("Mark") {
	    public void actionPerformed(ActionEvent e) {
		// Mark adds three rows (blank, dated separator, blank), so the counter rises by 3.
		model.addRow("");
		model.addRow("--------- " + new Date() + " ---------");
		model.addRow("");
	    }
	}));

	JPanel bottomPane = new JPanel(new BorderLayout());

	bottomPane.add(btnPanel, BorderLayout.EAST);

	lblMessageCounter = new JLabel(lblMessageCounterPrefixString);
	bottomPane.add(lblMessageCounter, BorderLayout.WEST);

	bottomPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 15));

	add(bottomPane, BorderLayout.SOUTH);

	// The model is created last because its constructor writes to lblMessageCounter, which must
	// already exist.
	model = new Model();
	table.setModel(model);
    }


    public void show() {
	// The frame is built once. Later calls only show it again.
	if (window == null) {
	    window = new JFrame();
	    window.setContentPane(this);
	    window.setSize(300, 300);
	    // The title needs userServices to return a local user.
	    window.setTitle("Messages - " + userServices.getLocalUser().
			    getFormattedName());
	}

	window.show();
    }

    // Messages are only logged here, never queued for retrieval.
    public Message getMsg() {
	return null;
    }

    public void putMsg(Message msg) {
	model.addRow(msg.getBody().getContent() + " | " +
		msg.getHeader().getSender() + " | " +
		msg.getHeader().getMessageID());
    }

    public int getLength() {
	return 0;
    }

    class Model extends AbstractTableModel {
	private List items;

	public Model() {
	    items = new ArrayList();
	    // Starts the counter at "Line Count: 0  ".
	    lblMessageCounter.setText(lblMessageCounterPrefixString +
		  items.size() + "  ");
	}

	public void clear() {
	    items.clear();
	    // A structure-change event makes the JTable rebuild its columns as well as its rows on
	    // every clear or add.
	    this.fireTableStructureChanged();
	    lblMessageCounter.setText(lblMessageCounterPrefixString +
		  items.size() + "  ");

	}

	public void addRow(Object o) {
	    items.add(o);
	    this.fireTableStructureChanged();
	    lblMessageCounter.setText(lblMessageCounterPrefixString +
		  items.size() + "  ");
	}
	
	public int getRowCount() {
	    return items.size();
	}

	public int getColumnCount() {
	    return 1;
	}

	public String getColumnName(int col) {
	    return "";
	}


	public Object getValueAt(int row, int column) {
	    // The JTable supplies row indexes from 0 to getRowCount() minus 1.
	    return items.get(row);
	}
    }
}
