/*
 * Shows a modal form whose fields depend on the mode, then on OK performs that mode's edit against
 * the explorer's open database. The constructor lays out the fields and buttons. When OK is
 * pressed, apply reads the fields back and acts on the item's object or the persistence manager.
 * Any failure is shown in a message dialog, and the event then goes no further.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.fenvedex.jdo.OID;

/**
 * The dialog of the explorer's editing commands on an item of a view:
 * 0 create a root for the selected object, 1 construct new persistent objects of a class,
 * 2 set a reference to an object given by its ID, 3 add an object to a collection,
 * 4 add an entry to a map.
 */
public class ItemEditDialog extends BaseDialog {

    /**
     * Chooses both the form the constructor builds and the action apply takes; only 0 to 4 are
     * accepted, and any other value throws while the form is built.
     */
    private final int mode;
    private final TreeItem item;
    private final JComboBox classBox = new JComboBox();
    private final JTextField firstField = new JTextField(24);
    private final JTextField secondField = new JTextField(24);

    public ItemEditDialog(Frame parent, int mode, TreeItem item, ClassMetaBase type) {
        super(parent, true);
        this.mode = mode;
        this.item = item;

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        switch (mode) {
        case 0:
            setTitle("Create Root");
            form.add(new JLabel("Root name:"));
            form.add(firstField);
            break;
        case 1:
            setTitle("Construct Objects");
            // With a given type, only that class is offered; otherwise every class info from the
            // database metadata is offered, filtered below.
            ClassMetaBase[] classes = (type != null) ? new ClassMetaBase[] {type}
                : ExplorerWindow.instance.getDatabase().getMetadata().getAllClassInfos(false);
            for (int i = 0; i < classes.length; i++) {
                // Only concrete ClassMeta entries are listed, since apply casts the selection to
                // ClassMeta and instantiates it.
                if (classes[i] instanceof ClassMeta && !((ClassMeta) classes[i]).isAbstract())
                    classBox.addItem(classes[i]);
            }
            form.add(new JLabel("Class:"));
            form.add(classBox);
            form.add(new JLabel("Number of objects:"));
            form.add(firstField);
            // The count defaults to one object.
            firstField.setText("1");
            break;
        case 2:
            setTitle("Set Reference");
            form.add(new JLabel("Object ID:"));
            form.add(firstField);
            break;
        case 3:
            setTitle("Add to Collection");
            form.add(new JLabel("Object ID:"));
            form.add(firstField);
            break;
        case 4:
            setTitle("Add to Map");
            form.add(new JLabel("Key:"));
            form.add(firstField);
            form.add(new JLabel("Value object ID:"));
            form.add(secondField);
            break;
        default:
            throw Logger.newInternalException();
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        ok.setActionCommand("OK");
        ok.addActionListener(this);
        JButton cancel = new JButton("Cancel");
        cancel.setActionCommand("Cancel");
        cancel.addActionListener(this);
        buttons.add(ok);
        buttons.add(cancel);
        // Pressing Enter in a field triggers OK.
        getRootPane().setDefaultButton(ok);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    public void actionPerformed(ActionEvent e) {
        if ("OK".equals(e.getActionCommand())) {
            try {
                apply();
            } catch (Throwable th) {
                ExplorerWindow.showMessageDialog(getTitle() + " Error", th);
                return;
            }
            // Refreshes the explorer only after apply succeeded.
            ExplorerWindow.instance.refresh(16);
        }
        // Cancel always reaches the base handler; OK reaches it only after a successful apply.
        super.actionPerformed(e);
    }

    private void apply() throws Exception {
        PersistenceManager pm = ExplorerWindow.instance.getDatabase().getPersistenceManager();
        switch (mode) {
        case 0:
            // No root is created in this mode; the user is told it is not supported.
            ExplorerWindow.instance.showNotSupported();
            break;
        case 1: {
            ClassMeta meta = (ClassMeta) classBox.getSelectedItem();
            // Text that is not a number throws NumberFormatException, which is shown as an error;
            // zero or a negative count makes no objects.
            int count = Integer.parseInt(firstField.getText().trim());
            for (int i = 0; i < count; i++) {
                // Each object comes from the class's declared no-argument constructor and is made
                // persistent one at a time, so a failure partway leaves the earlier objects
                // already persistent.
                pm.makePersistent(meta.getJavaClass().getDeclaredConstructor().newInstance());
            }
            break;
        }
        case 2:
            // An empty ID sets the reference to null.
            item.setValue2(lookup(pm, firstField.getText()));
            break;
        case 3:
            ((Collection) item.getObject()).add(lookup(pm, firstField.getText()));
            break;
        case 4:
            ((Map) item.getObject()).put(firstField.getText(), lookup(pm, secondField.getText()));
            break;
        }
    }

    /** The object of an ID in its string form; an empty text stands for null. */
    private static Object lookup(PersistenceManager pm, String id) {
        id = id.trim();
        // With true as the second argument, JDO's getObjectById validates the object against the
        // datastore.
        return (id.length() == 0) ? null : pm.getObjectById(OID.valueOf(id), true);
    }
}
