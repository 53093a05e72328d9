/*
 * A modal dialog that lists macros in a table whose column 1 is titled "Select". OK saves, Cancel
 * disposes the dialog, and header clicks go to MacroModFrame.toggleHeaderCheck. setMacros must run
 * before OK, because saveMacros reads the macros field. Saving walks each macro with a nonzero
 * state, checks it against MacroManager's user macros, and then replaces or appends it. It sends
 * requests through the MacroModFrame for frameIndex and finally disposes the dialog and refreshes.
 */
package aten.Macro;

import com.jalvoro.javaclient.MacroManager;

import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class MacroSaveDialog
    extends JDialog {
    public Vector macros;

    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");
    JScrollPane scrollPane = new JScrollPane();
    JTable table = new JTable();

    MacroManager app;
    protected MacroTableModel model;
    private int frameIndex = -1;

    /**
     * flag is the frame index used for every MacroModFrame.getInstance call. The null layout
     * relies on the absolute bounds set here.
     */
    public MacroSaveDialog(JDialog parent, int flag) {
        super(parent, true);
        frameIndex = flag;
        app = MacroManager.getInstance();
        model = new MacroTableModel(MacroModFrame.getInstance(
            frameIndex));
        model.setColumnName(1, "Select");
        okButton.setBounds(270, 332, 90, 25);
        cancelButton.setBounds(370, 332, 90, 25);
        okButton.addActionListener(new MacroSaveListener(this));
        cancelButton.addActionListener(new MacroCancelListener(this));
        table.getTableHeader().setReorderingAllowed(false);
        // Turned off before setModel so the model does not generate columns itself. The visible
        // columns are left to setColumnRange below.
        table.setAutoCreateColumnsFromModel(false);
        table.setModel(model);
        scrollPane.setSize(550, 150);
        scrollPane.getViewport().add(table);
        scrollPane.setBounds(15, 15, 445, 310);
        MacroModFrame.getInstance(frameIndex).setColumnRange(table, 1,
            5);
        getContentPane().setLayout(null);
        getContentPane().add(scrollPane);
        getContentPane().add(okButton);
        getContentPane().add(cancelButton);
        table.getTableHeader().addMouseListener(new TableHeaderMouseListener(this));
    }

    /**
     * Macros with state 0 are skipped. The conflict check runs before the name lookup, so its
     * result governs both the replace and the add paths.
     */
    final void saveMacros() { //is required to save the macros
        int rows = macros.size();

        int row = 0;
        while (row < rows) {
            MacroRecord macro = (MacroRecord) macros.get(row);
            MacroRecord found = null;
            if (macro.getState() != 0) {
                boolean flag = app.conflicts(macro);
                int index = findMacroIndex(macro);
                if (index >= 0) { //already exist
                    Object[] options = {
                        "Yes",
                        "No"};
                    // "No" is the default choice. Only a result of 0 (Yes) goes on, so closing the
                    // prompt, which returns -1, also skips the row.
                    int res = JOptionPane.showOptionDialog(this,
                        "Macro " + macro.name +
                        " already exits.\n Do you want to replace it?",
                        "Confirm", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, options,
                        options[1]);
                    if (res != 0) {
                        row++;
                        continue;
                    }
                    // When a conflict was reported, the replacement goes ahead only if
                    // macrosConflict returns true for the old keys, the new keys and the old
                    // enabled state. Otherwise an error is shown and the row is skipped.
                    if (flag) {
                        found = (MacroRecord)app.getUserMacros().
                            get(index); //get the old one
                        if (!app.macrosConflict(found.getKeys(),
                            macro.getKeys(), found.isEnabled())) {
                            //we show error here
                            MacroModFrame.showConflictError(this, macro);
                            row++;
                            continue;
                        }
                    }
                    found = (MacroRecord)app.getUserMacros().get(index);
                    // The old record is sent with a second byte of 1 and then the new one with 0.
                    // Only after that does the new record take the old one's slot, so the list
                    // keeps its order.
                    MacroModFrame.getInstance(frameIndex).sendMacroRequest(
                        found, (byte) 0x1, (byte) 0x1);
                    MacroModFrame.getInstance(frameIndex).sendMacroRequest(macro,
                        (byte) 0x1, (byte) 0x0);
                    app.getUserMacros().setElementAt(macro, index);
                } else if (flag) { //macro conflicts
                    MacroModFrame.showConflictError(this, macro);
                } else {
                    app.getUserMacros().add(macro);
                    MacroModFrame.getInstance(frameIndex).sendMacroRequest(macro,
                        (byte) 0x1, (byte) 0x0);
                }
            }
            row++;
        }
        // Runs once after the loop, even when some rows were skipped or rejected.
        dispose();
        app.refresh();
    }

    /**
     * Returns the index of the first stored macro whose name equals r's name (case-sensitive), or
     * -1 when there is none.
     */
    private int findMacroIndex(MacroRecord r) {
        Vector source = app.getUserMacros();
        int len = source.size();
        for (int k = 0; k < len; k++) {
            if (((MacroRecord)source.get(k)).getName().equals(r.getName())) {
                return k;
            }
        }
        return -1;
    }

    final void close() {
        dispose();
    }


    /**
     * The same Vector is kept here and also handed to the table model.
     */
    void setMacros(Vector data) {
        macros = data;
        model.setData(data);
    }
}
