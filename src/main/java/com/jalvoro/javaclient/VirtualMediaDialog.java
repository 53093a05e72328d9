/*
 * Dialog for building and mounting a list of virtual media. An Add popup offers image files,
 * folders, drives, removable and smart-card devices, and extra devices; each choice becomes a
 * VMData appended to dataList, up to three entries. Buttons remove or reorder the selected entry,
 * which the table shows through a VMTableModel built over this dialog. Mount validates the list
 * and passes it to VMManager.start. Extra devices carry a mounted mark that adding, removing,
 * mounting and exiting keep in step with dataList.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class VirtualMediaDialog extends JDialog implements ActionListener {
   ApplicationFrame parentFrame;
   List dataList;
   AbstractTableModel tableModel;
   final String[] columnNames = new String[]{"Write Mode", "Device Type", "Device Name/Path"};
   final String[] writeModes = new String[]{"Read Only", "Read/Write"};
   ExtraDeviceList extraDevices;
   private JButton addButton;
   private JButton downButton;
   private JButton exitButton;
   private JButton mountButton;
   private JButton removeButton;
   private JButton upButton;
   private JCheckBox disableHighSpeedCheck;
   private JScrollPane tableScroll;
   private JTable table;

   /**
    * initComponents must run before initTable, which uses the table it creates. extraDevices stays
    * null until the Add menu is first built.
    */
   public VirtualMediaDialog(ApplicationFrame parent, boolean modal) {
      super(parent, modal);
      this.parentFrame = parent;
      VMManager.getInstance().setOwner(parent);
      this.initComponents();
      this.initTable();
      this.dataList = new ArrayList();
      // The high-speed option is shown only when VMManager reports support for it; its state is
      // read again at mount time.
      if (VMManager.getInstance().isHighSpeedSupported()) {
         this.disableHighSpeedCheck.setVisible(true);
      } else {
         this.disableHighSpeedCheck.setVisible(false);
      }

      this.extraDevices = null;
      this.setLocationRelativeTo(parent);
   }

   /**
    * Sets column widths, and gives column 0 a checkbox editor and a WriteModeRenderer. The column
    * is looked up by header text, so the model must name it columnNames[0]. The dialog is then
    * registered under the session's target id.
    */
   private void initTable() {
      this.tableModel = new VMTableModel(this);
      this.table.setModel(this.tableModel);
      TableColumnModel tcm = this.table.getColumnModel();
      tcm.getColumn(0).setMinWidth(47);
      tcm.getColumn(0).setPreferredWidth(47);
      TableColumn tc = tcm.getColumn(1);
      tc.setMinWidth(40);
      tc.setPreferredWidth(40);
      DefaultCellEditor autoEditor = new DefaultCellEditor(new JCheckBox());
      WriteModeRenderer writeRenderer = new WriteModeRenderer("Enable Write");
      this.table.getColumn(this.columnNames[0]).setCellEditor(autoEditor);
      this.table.getColumn(this.columnNames[0]).setCellRenderer(writeRenderer);
      // 2 is WindowConstants.DISPOSE_ON_CLOSE, so closing the window disposes the dialog.
      this.setDefaultCloseOperation(2);
      ApplicationRegistry.forSession(this.parentFrame.getSession().getTargetId()).register(this);
   }

   private void initComponents() {
      this.tableScroll = new JScrollPane();
      this.table = new JTable();
      this.upButton = new JButton();
      this.downButton = new JButton();
      this.addButton = new JButton();
      this.removeButton = new JButton();
      this.mountButton = new JButton();
      this.exitButton = new JButton();
      this.disableHighSpeedCheck = new JCheckBox();
      this.setDefaultCloseOperation(2);
      this.setTitle("Virtual Media Control");
      this.addWindowListener(new WindowCloseListener(this));
      this.tableScroll.setBackground(new Color(255, 255, 255));
      this.table.setModel(new DefaultTableModel(new Object[0][], new String[0]));
      this.table.getTableHeader().setReorderingAllowed(false);
      this.tableScroll.setViewportView(this.table);
      // 0 is ListSelectionModel.SINGLE_SELECTION, set on the column selection model.
      this.table.getColumnModel().getSelectionModel().setSelectionMode(0);
      this.upButton.setIcon(new ImageIcon(this.getClass().getResource("/res/UpArrow.jpg")));
      this.upButton.addActionListener(new UpArrowListener(this));
      this.downButton.setIcon(new ImageIcon(this.getClass().getResource("/res/DownArrow.jpg")));
      this.downButton.addActionListener(new DownArrowListener(this));
      this.addButton.setText("Add");
      this.addButton.addActionListener(new AddListener(this));
      this.removeButton.setText("Remove");
      this.removeButton.addActionListener(new RemoveListener(this));
      this.mountButton.setText("Mount");
      this.mountButton.addActionListener(new MountListener(this));
      this.exitButton.setText("Exit");
      this.exitButton.addActionListener(new ExitListener(this));
      this.disableHighSpeedCheck.setText("Disable High Speed USB Operation Mode");
      GroupLayout layout = new GroupLayout(this.getContentPane());
      this.getContentPane().setLayout(layout);
      layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(this.disableHighSpeedCheck, GroupLayout.PREFERRED_SIZE, 407, GroupLayout.PREFERRED_SIZE).addContainerGap()).add(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(this.tableScroll, GroupLayout.PREFERRED_SIZE, 415, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.UNRELATED).add(layout.createParallelGroup(GroupLayout.LEADING, false).add(this.upButton, 0, 0, Short.MAX_VALUE).add(this.downButton, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)).addContainerGap(15, Short.MAX_VALUE)).add(layout.createSequentialGroup().add(this.addButton, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(this.removeButton, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.UNRELATED).add(this.mountButton, GroupLayout.DEFAULT_SIZE, 106, Short.MAX_VALUE).addPreferredGap(LayoutStyle.UNRELATED).add(this.exitButton, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE).add(33, 33, 33))))));
      layout.linkSize(new Component[]{this.downButton, this.upButton}, GroupLayout.HORIZONTAL);
      layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(30, 30, 30).add(this.upButton, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(this.downButton)).add(layout.createSequentialGroup().addContainerGap().add(this.tableScroll, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE))).addPreferredGap(LayoutStyle.UNRELATED).add(this.disableHighSpeedCheck).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createParallelGroup(GroupLayout.BASELINE).add(this.removeButton).add(this.mountButton).add(this.exitButton)).add(this.addButton)).addContainerGap()));
      layout.linkSize(new Component[]{this.downButton, this.upButton}, GroupLayout.VERTICAL);
      this.pack();
   }

   void showAddMenu(ActionEvent evt) {
      JPopupMenu addMenu = this.buildAddMenu();
      // Opens the popup at the Add button's right edge, level with its top.
      addMenu.show(this, this.addButton.getX() + this.addButton.getWidth(), this.addButton.getY());
   }

   /**
    * Uses the selected row index directly as the dataList index, so table rows must stay in list
    * order. Removing an extra device clears its mounted mark, or the mark of every grouped device
    * if it belongs to the group. Add is re-enabled because the list is back under three entries.
    */
   final void onRemove(ActionEvent evt) {
      int i = this.table.getSelectedRow();
      if (i >= 0) {
         VMData vmd = (VMData)this.dataList.get(i);
         // Only extra-device entries with a valid device index touch the mounted marks.
         if (vmd.type == 2 && vmd.index >= 0) {
            ExtraDevice ed = (ExtraDevice)this.extraDevices.devices.get(vmd.index);
            if (ed.isGrouped()) {
               this.setExtrasMounted(false);
            } else {
               ed.setMounted(false);
            }
         }

         this.dataList.remove(i);
         this.addButton.setEnabled(true);
      }

      // Refreshes even when nothing was selected and nothing changed.
      this.refreshTable();
   }

   final void onMount(ActionEvent evt) {
      this.startDevices();
   }

   /**
    * Clears the mounted mark on every extra device, grouped or not, before closing.
    */
   final void onExit(ActionEvent evt) {
      this.unmountExtras((WindowEvent)null);
      this.dispose();
   }

   /**
    * Swaps the selected entry with the one above and keeps it selected; rows A,B,C with row 2
    * selected become A,C,B with row 1 selected. i > 0 excludes both no selection (-1) and the top
    * row.
    */
   final void onMoveUp(ActionEvent evt) {
      int i = this.table.getSelectedRow();
      int j = i - 1;
      if (i > 0) {
         Object io = this.dataList.get(i);
         Object jo = this.dataList.get(j);
         this.dataList.set(j, io);
         this.dataList.set(i, jo);
         this.refreshTable();
         this.table.setRowSelectionInterval(j, j);
      }

   }

   /**
    * Swaps the selected entry with the one below; the bounds check excludes no selection and the
    * last row.
    */
   final void onMoveDown(ActionEvent evt) {
      int i = this.table.getSelectedRow();
      int j = i + 1;
      if (i >= 0 && j < this.dataList.size()) {
         Object io = this.dataList.get(i);
         Object jo = this.dataList.get(j);
         this.dataList.set(j, io);
         this.dataList.set(i, jo);
         this.refreshTable();
         this.table.setRowSelectionInterval(j, j);
      }

   }

   /**
    * Affects only grouped extra devices and does nothing before the Add menu has loaded the extra
    * device list.
    */
   private void setExtrasMounted(boolean tf) {
      if (this.extraDevices != null) {
         int n = this.extraDevices.devices.size();

         for(int i = 0; i < n; ++i) {
            ExtraDevice ed = (ExtraDevice)this.extraDevices.devices.get(i);
            if (ed.isGrouped()) {
               ed.setMounted(tf);
            }
         }
      }

   }

   /**
    * Clears the mounted mark on every extra device, grouped or not; the event argument is not
    * read.
    */
   void unmountExtras(WindowEvent evt) {
      if (this.extraDevices != null) {
         int n = this.extraDevices.devices.size();

         for(int i = 0; i < n; ++i) {
            ExtraDevice ed = (ExtraDevice)this.extraDevices.devices.get(i);
            ed.setMounted(false);
         }
      }

   }

   private void refreshTable() {
      this.tableModel.fireTableDataChanged();
   }

   /**
    * Builds a fresh popup each time. Drives from VMBean are sorted by action-command prefix into
    * Drive, Removable and SmartCard submenus, and any other command becomes a top-level item. Each
    * submenu is attached on its first item, so empty categories never appear. Every item routes
    * back to actionPerformed through its action command.
    */
   private JPopupMenu buildAddMenu() {
      JPopupMenu addMenu = new JPopupMenu();
      ArrayList l = new ArrayList();
      VMBean.getInstance().listDrives(l);
      String driveType = VMBean.getDriveTypeName(3);
      JMenu driveMenu = new JMenu(driveType);
      String removableType = VMBean.getDriveTypeName(4);
      JMenu removableMenu = new JMenu(removableType);
      String smartCardType = VMBean.getDriveTypeName(5);
      JMenu smartCardMenu = new JMenu(smartCardType);
      boolean driveMenuAdded = false;
      boolean removableMenuAdded = false;
      boolean smartCardMenuAdded = false;

      JMenuItem mi;
      String display;
      for(int i = 0; i < l.size(); ++i) {
         VMNameData nd = (VMNameData)l.get(i);
         display = nd.name;
         mi = new JMenuItem(display);
         mi.setActionCommand(nd.cmd);
         mi.addActionListener(this);
         if (nd.cmd.startsWith("Drive")) {
            driveMenu.add(mi);
            // The added flag keeps the submenu from being attached to the popup more than once.
            if (!driveMenuAdded) {
               addMenu.add(driveMenu);
            }

            driveMenuAdded = true;
         } else if (nd.cmd.startsWith("Removable")) {
            removableMenu.add(mi);
            if (!removableMenuAdded) {
               addMenu.add(removableMenu);
            }

            removableMenuAdded = true;
         } else if (nd.cmd.startsWith("SmartCard")) {
            // Smart-card items are dropped unless the device info reports smart-card support.
            if (this.parentFrame.getDeviceInfo().smartCardSupport != 0) {
               smartCardMenu.add(mi);
               if (!smartCardMenuAdded) {
                  addMenu.add(smartCardMenu);
               }

               smartCardMenuAdded = true;
            }
         } else {
            addMenu.add(mi);
         }
      }

      // extraDevices is replaced on every build, so the EXTRA indices below refer to this latest
      // list.
      this.extraDevices = VMManager.getInstance().getExtraDevices();
      if (this.extraDevices != null && this.extraDevices.enabled && this.extraDevices.devices.size() > 0) {
         display = this.extraDevices.title;
         JMenu extraMenu = new JMenu(display);
         int eix = this.extraDevices.devices.size();
         boolean extraMenuFound = false;

         for(int eii = 0; eii < eix; ++eii) {
            ExtraDevice ed = (ExtraDevice)this.extraDevices.devices.get(eii);
            mi = new JMenuItem(ed.name);
            mi.addActionListener(this);
            // The suffix is the device's list index, e.g. EXTRA2 for the third device, which
            // actionPerformed parses back.
            mi.setActionCommand("EXTRA" + eii);
            // Items for devices that are unavailable or already mounted are shown but disabled.
            boolean enabled = ed.isAvailable() && !ed.isMounted();
            mi.setEnabled(enabled);
            boolean s = ed.isGrouped();
            // grouped devices are only offered when the group has more than one member
            if (s) {
               if (this.extraDevices.groupSize > 1) {
                  extraMenu.add(mi);
                  extraMenuFound = true;
               }
            } else {
               extraMenu.add(mi);
               extraMenuFound = true;
            }
         }

         if (extraMenuFound) {
            addMenu.add(extraMenu);
         }
      }

      return addMenu;
   }

   /**
    * Only types 0 and 1, the image file and folder entries, are checked on disk. The first missing
    * path shows a message and stops the check.
    */
   boolean validatePaths() {
      int n = this.dataList.size();

      for(int i = 0; i < n; ++i) {
         VMData vmd = (VMData)this.dataList.get(i);
         if (vmd.type == 0 || vmd.type == 1) {
            File f = new File(vmd.path);
            if (!f.exists()) {
               int ownerId = this.parentFrame.getSession().getTargetId();
               DialogUtil.showMessage(this, "Can't open the image file.", "Message", JOptionPane.INFORMATION_MESSAGE, ownerId);
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Considers only entries with mode bit 1 set, and flags any pair where one path is a plain
    * string prefix of the other, either way round. For example, /data and /data/x match, and so do
    * /dat and /data.
    */
   boolean hasDuplicatePaths() {
      int n = this.dataList.size();

      for(int i = 0; i < n; ++i) {
         VMData vmd1 = (VMData)this.dataList.get(i);
         if ((vmd1.mode & 1) != 0) {
            for(int j = 0; j < n; ++j) {
               VMData vmd2 = (VMData)this.dataList.get(j);
               if (j != i && (vmd2.mode & 1) != 0 && (vmd1.path.startsWith(vmd2.path) || vmd2.path.startsWith(vmd1.path))) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Checks run in order: an empty list fails silently, then missing paths, then duplicates. After
    * that, VMManager.start receives the list and the disable-high-speed choice. Result 1 means in
    * use and any other non-zero value means failure. On 0 the grouped extra devices lose their
    * mounted mark and the dialog closes.
    */
   private boolean startDevices() {
      if (this.dataList.size() <= 0) {
         return false;
      } else if (!this.validatePaths()) {
         return false;
      } else if (this.hasDuplicatePaths()) {
         JOptionPane.showMessageDialog(this, "Driver or path duplicate!");
         return false;
      } else {
         int rc = VMManager.getInstance().start(this.dataList, this.disableHighSpeedCheck.isSelected());
         int ownerId = this.parentFrame.getSession().getTargetId();
         if (rc == 1) {
            DialogUtil.showMessage(this, "Virtual device is in use.", "Message", JOptionPane.INFORMATION_MESSAGE, ownerId);
            return false;
         } else if (rc != 0) {
            DialogUtil.showMessage(this, "Virtual device start failed.", "Message", JOptionPane.INFORMATION_MESSAGE, ownerId);
            return false;
         } else {
            this.setExtrasMounted(false);
            this.dispose();
            return true;
         }
      }
   }

   /**
    * Turns the chosen menu command into a VMData and appends it. The ISO and Folder choosers
    * return null when nothing is picked, and then nothing is added. Removable, SmartCard and EXTRA
    * commands carry a numeric suffix parsed with Integer.parseInt, e.g. Removable2 gives index 2.
    */
   public void actionPerformed(ActionEvent evt) {
      VMData vmd = null;
      String path;
      if (evt.getActionCommand().equalsIgnoreCase("ISO")) {
         path = DialogUtil.chooseFile(this, 2, 1);
         if (path != null) {
            vmd = new VMData();
            vmd.type = 0;
            vmd.path = path;
            vmd.mode = 0;
         }
      } else {
         int mode;
         if (evt.getActionCommand().startsWith("Drive")) {
            vmd = new VMData();
            vmd.type = 3;
            vmd.path = VMBean.getDrivePath("Drive", evt.getActionCommand());
            vmd.mode = 0;
            // Any positive result from isWritableDrive marks the drive as writable.
            mode = VMBean.isWritableDrive("Drive", evt.getActionCommand());
            if (mode > 0) {
               vmd.able2Write = true;
            }
         } else if (evt.getActionCommand().startsWith("Removable")) {
            vmd = new VMData();
            vmd.type = 4;
            JMenuItem mi = (JMenuItem)evt.getSource();
            vmd.path = mi.getText();
            String idString = evt.getActionCommand().substring("Removable".length());
            vmd.index = Integer.parseInt(idString);
            // Removable entries start in mode 2 and are always marked writable.
            vmd.mode = 2;
            vmd.able2Write = true;
         } else if (evt.getActionCommand().startsWith("SmartCard")) {
            vmd = new VMData();
            vmd.type = 5;
            JMenuItem mi = (JMenuItem)evt.getSource();
            vmd.path = mi.getText();
            String idString = evt.getActionCommand().substring("SmartCard".length());
            vmd.index = Integer.parseInt(idString);
            vmd.mode = 0;
         } else if (evt.getActionCommand().equalsIgnoreCase("Folder")) {
            File file = DialogUtil.chooseFolder(this, 2, 2);
            if (file != null) {
               if (VMBean.getInstance().isFileAllowed(file)) {
                  vmd = new VMData();
                  vmd.type = 1;
                  vmd.path = file.getPath();
                  vmd.mode = 0;
                  File f = file;
                  boolean kvm = false;
                  if (this.parentFrame.getDeviceInfo() != null) {
                     kvm = this.parentFrame.getDeviceInfo().accessMode == 2;
                  }

                  // A folder is writable only when the file system allows writing and the device
                  // info reports access mode 2; without device info it stays read-only.
                  if (f.canWrite() && kvm) {
                     vmd.able2Write = true;
                  }
               } else {
                  JOptionPane.showMessageDialog(this, "Invalid Driver or path.");
               }
            }
         } else if (evt.getActionCommand().startsWith("EXTRA")) {
            path = evt.getActionCommand().substring("EXTRA".length());
            vmd = new VMData();
            vmd.type = 2;
            vmd.mode = 0;
            vmd.index = Integer.parseInt(path);
            // Marks the extra device mounted as soon as it is added, or every grouped device if it
            // belongs to the group, so the next Add menu disables it.
            ExtraDevice ed = (ExtraDevice)this.extraDevices.devices.get(vmd.index);
            if (ed.isGrouped()) {
               this.setExtrasMounted(true);
            } else {
               ed.setMounted(true);
            }

            vmd.path = ed.name;
         } else {
            // Any unrecognised command adds a Host entry of type 2 without setting an index.
            vmd = new VMData();
            vmd.type = 2;
            vmd.path = "Host";
            vmd.mode = 0;
         }
      }

      if (vmd != null) {
         this.dataList.add(vmd);
         this.refreshTable();
         // Three entries is the limit: Add is disabled here and re-enabled only by onRemove.
         if (this.dataList.size() == 3) {
            this.addButton.setEnabled(false);
         }
      }

   }
}
