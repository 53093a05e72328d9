package com.jalvoro.javaclient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Non-modal chat and lock panel. It mirrors the lock state that arrives through handleMessage and
 * sends this user's own toggles through the connection.
 */
public class MessageBoardDialog extends JDialog {

    int defaultId = (-1);
    ApplicationFrame owner;
    public DefaultListModel userListModel = new DefaultListModel();
    boolean chatEnabled = true;
    /**
     * These lock flags are true when anyone holds the lock, not only this client. lockHolderId
     * names the holder, and it is reset to -1 when a user list is rebuilt.
     */
    boolean kvmLocked = false;
    boolean kmLocked = false;
    int lockHolderId = -1;
    /**
     * Taken from the user-list entry whose isType4() is true. Until that entry arrives, outgoing
     * packets carry -1 as the sender.
     */
    int selfId = -1;
    String ownerName = "";
    Document messageDocument;
    SimpleAttributeSet[] styles;
    String lockMessage;
    private JPanel leftPanel;
    private JPanel inputPanel;
    private JScrollPane userScroll;
    private JScrollPane inputScroll;
    private JScrollPane historyScroll;
    private JSplitPane splitPane;
    private JToolBar toolBar;
    public JButton chatToggleButton;
    public JButton kmLockButton;
    public JButton kvmLockButton;
    private JButton sendButton;
    private JList userList;
    private JTextPane historyPane;
    private JTextArea inputArea;
    Product connection;

    /**
     * initComponents must run first, because the model, renderer and styled document attach to
     * components it creates.
     */
    public MessageBoardDialog(ApplicationFrame owner) {
        super(owner, "", false);
        this.owner = owner;
        this.connection = this.owner.getHandler();
        initComponents();
        userList.setModel(userListModel);
        userList.setCellRenderer(new UserListRenderer());
        messageDocument = historyPane.getStyledDocument();
        initStyles();
        lockMessage = "";

        // Ctrl+Enter gets the default Enter action, Enter sends the message
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        KeyStroke ks2 = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
        // The old Enter binding is read before line 82 overwrites it. If those steps were swapped,
        // Ctrl+Enter would get the send action and a newline could no longer be typed.
        Object tempAction = inputArea.getInputMap().get(ks);
        Action anAction = (Action) (inputArea.getActionMap().get(tempAction));
        inputArea.getInputMap().put(ks2, tempAction);
        SendKeyAction sendKeyAction = new SendKeyAction(this);
        inputArea.getInputMap().put(ks, sendKeyAction);

        ApplicationRegistry.forSession(this.owner.getSession().getTargetId()).register(this);
        ApplicationRegistry.forSession(this.owner.getSession().getTargetId()).addMessageListener(this);
    }

    /**
     * The index is the style code. handleMessage uses styles[message.repeat], so incoming codes
     * must stay in 0..6 or insertion throws ArrayIndexOutOfBoundsException. Style 0 is used for
     * this user's own echoed messages.
     */
    protected void initStyles() {
        styles = new SimpleAttributeSet[7];
        for (int i = 0; i < styles.length; i++) {
            styles[i] = new SimpleAttributeSet();
        }
        StyleConstants.setForeground(styles[0], Color.blue);
        StyleConstants.setForeground(styles[1], Color.black);
        StyleConstants.setForeground(styles[2], Color.green);
        StyleConstants.setForeground(styles[3], Color.red);
        StyleConstants.setForeground(styles[3], Color.pink);
        StyleConstants.setForeground(styles[5], Color.black);
        StyleConstants.setForeground(styles[4], Color.black);
    }

    private void initComponents() {

        splitPane = new javax.swing.JSplitPane();
        userScroll = new javax.swing.JScrollPane();
        userList = new javax.swing.JList();
        leftPanel = new javax.swing.JPanel();
        inputPanel = new javax.swing.JPanel();
        inputScroll = new javax.swing.JScrollPane();
        inputArea = new javax.swing.JTextArea();
        sendButton = new javax.swing.JButton();
        historyScroll = new javax.swing.JScrollPane();
        historyPane = new javax.swing.JTextPane();
        toolBar = new javax.swing.JToolBar();
        chatToggleButton = new javax.swing.JButton();
        kvmLockButton = new javax.swing.JButton();
        kmLockButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Message Board");
        setCursor(new Cursor(0));
        getContentPane().setLayout(new BorderLayout(2, 2));

        splitPane.setDividerLocation(300);
        splitPane.setDividerSize(8);
        splitPane.setForeground(Color.black);
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(true);
        userScroll.setViewportView(userList);
        splitPane.setRightComponent(userScroll);
        leftPanel.setLayout(new BorderLayout(2, 2));

        inputPanel.setLayout(new BorderLayout(2, 2));

        inputArea.setColumns(10);
        inputArea.setRows(3);
        inputScroll.setViewportView(inputArea);
        inputPanel.add(inputScroll, BorderLayout.CENTER);

        sendButton.setText("Send");
        sendButton.addActionListener(new SendButtonListener(this));
        inputPanel.add(sendButton, BorderLayout.EAST);

        leftPanel.add(inputPanel, BorderLayout.SOUTH);

        historyScroll.setViewportView(historyPane);
        leftPanel.add(historyScroll, BorderLayout.CENTER);

        splitPane.setLeftComponent(leftPanel);

        getContentPane().add(splitPane, BorderLayout.CENTER);

        toolBar.setFloatable(false);
        toolBar.setBorderPainted(false);
        chatToggleButton.setIcon(new ImageIcon(getClass().getResource("/res/chaten.PNG"))); // NOI18N
        chatToggleButton.setToolTipText("Enable/Disable Chat");
        chatToggleButton.setDisabledIcon(new ImageIcon(getClass().getResource("/res/nochaten.PNG"))); // NOI18N
        chatToggleButton.setDisabledSelectedIcon(new ImageIcon(getClass().getResource("/res/nochaten.PNG"))); // NOI18N
        chatToggleButton.addActionListener(new ActionForwarderC(this));

        toolBar.add(chatToggleButton);

        kvmLockButton.setIcon(new ImageIcon(getClass().getResource("/res/kvmlock.PNG"))); // NOI18N
        kvmLockButton.setToolTipText("Occupy Keyboard/Mouse/Video");
        kvmLockButton.addActionListener(new ActionForwarderB(this));

        toolBar.add(kvmLockButton);

        kmLockButton.setIcon(new ImageIcon(getClass().getResource("/res/kmlock.PNG"))); // NOI18N
        kmLockButton.setToolTipText("Occupy Keyboard/Mouse");
        kmLockButton.addActionListener(new ActionForwarderA(this));

        toolBar.add(kmLockButton);

        getContentPane().add(toolBar, BorderLayout.NORTH);

        setSize(new Dimension(488, 411));
        setLocationRelativeTo(null);
    }

    /**
     * The flag is flipped before the packet is built, so the packet carries the new state: cols 1
     * takes the keyboard/mouse lock and 0 releases it. Type 5 is the same code handleMessage reads
     * for keyboard/mouse lock updates.
     */
    final void toggleKmLock(ActionEvent evt) {
        PacketData data = new PacketData();
        data.type = 5;
        data.rows = this.selfId;
        this.kmLocked = !this.kmLocked;
        if (this.kmLocked) {
            data.cols = 1;
        } else {
            data.cols = 0;
        }
        this.connection.handleKey(data);
        updateLockButtons();
        userList.repaint();
    }

    /**
     * Same scheme as toggleKmLock, using packet type 4 for the keyboard/mouse/video lock.
     */
    final void toggleKvmLock(ActionEvent evt) {
        PacketData data = new PacketData();
        data.type = 4;
        data.rows = this.selfId;
        this.kvmLocked = !this.kvmLocked;
        if (this.kvmLocked) {
            data.cols = 1;
        } else {
            data.cols = 0;
        }
        this.connection.handleKey(data);
        updateLockButtons();
        userList.repaint();
    }

    /**
     * Type 3 packet, where cols 1 means chat is now on. While chat is off, incoming chat text is
     * not added to the history.
     */
    final void toggleChat(ActionEvent evt) {
        PacketData data = new PacketData();
        data.type = 3;
        data.rows = this.selfId;
        this.chatEnabled = !this.chatEnabled;
        if (this.chatEnabled) {
            data.cols = 1;
        } else {
            data.cols = 0;
        }
        this.connection.handleKey(data);
        updateLockButtons();
        userList.repaint();
    }

    /**
     * Nothing is sent unless the text is 1 to 512 characters and at least one user is selected.
     * Either failure shows a notice and leaves the typed text in place.
     */
    final void sendMessage() {
        String message;
        message = this.inputArea.getText();
        int languageId = owner.getSession().getTargetId();
        if (message.length() == 0 || message.length() > 512) {
            DialogUtil.showMessage(this,
                    "Please input message with length from 1 to 512 characters.",
                    "Message",
                    JOptionPane.INFORMATION_MESSAGE,
                    languageId);
            return;
        }

        Object[] ids;
        ids = this.userList.getSelectedValues();

        if ((ids == null) || (ids.length == 0)) {
            DialogUtil.showMessage(this,
                    "Please select user.",
                    "Message",
                    JOptionPane.INFORMATION_MESSAGE,
                    languageId);
            return;
        }
        // Each line gets a two-space indent and CRLF endings, so "hi\nyo" becomes "  hi\r\n
        // yo\r\n". The length was checked earlier, so the sent text can be longer than 512
        // characters.
        message = "  " + message;
        message = message.replaceAll("\n", "\r\n  ");
        message += "\r\n";
        PacketData data = new PacketData();
        data.type = 2;
        data.rows = this.selfId;
        data.args = ids;
        data.name = message;
        this.connection.handleKey(data);

        // The local echo is skipped when any selected entry is type 8, has port 255, or is this
        // user. Otherwise the text is written to the history under ownerName in style 0.
        boolean containSelf = false;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] instanceof ServerInfo) {
                ServerInfo info = (ServerInfo) ids[i];
                if (info.isType8() || (info.port == 255) || (info.port == this.selfId)) {
                    containSelf = true;
                    break;
                }
            }
        }
        if (!containSelf) {
            try {
                message = ownerName + ":\r\n" + data.name;// NoLocalize
                this.messageDocument.insertString(this.messageDocument.getLength(), message,
                        styles[0]);
                scrollHistoryToEnd();
            } catch (BadLocationException ex) {
                Logger.getLogger(MessageBoardDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Cleared only after a send; both validation failures return above with the text intact.
        inputArea.setText("");// NoLocalize
        inputArea.requestFocusInWindow();
    }

    final void onSendAction(ActionEvent e) {
        sendMessage();
    }

    public void scrollHistoryToEnd() {
        Document doc = historyPane.getDocument();
        historyPane.setCaretPosition(doc.getLength());
    }

    /**
     * True only when a KVM lock exists and someone other than this user holds it. A
     * keyboard/mouse-only lock does not count.
     */
    public boolean isKvmLockedByOther() {
        if ((this.kvmLocked) && (this.lockHolderId != this.selfId)) {
            return true;
        }
        return false;
    }

    /**
     * Reset on every call, and an entry with isType4() set (this user) never produces text. When
     * both locks are set, the KM text replaces the KVM text.
     */
    void updateLockMessage(ServerInfo user) {
        lockMessage = "";//NOI18N
        if ((this.kvmLocked) && (!user.isType4())) {
            int languageId = owner.getSession().getTargetId();
            lockMessage = user + " " + Localizer.forSession(languageId).translate(" occupied KVM.");// NoLocalize
        }
        if ((this.kmLocked) && (!user.isType4())) {
            int languageId = owner.getSession().getTargetId();
            lockMessage = user + " " + Localizer.forSession(languageId).translate(" occupied KM.");// NoLocalize
        }
    }

    public String getLockMessage() {
        return this.lockMessage;
    }

    /**
     * Sets the icons and enabled state of all three buttons from chatEnabled, the two lock flags,
     * lockHolderId and feature 16 of the connection.
     */
    public void updateLockButtons() {
        if (this.chatEnabled) {
            this.chatToggleButton.setIcon(new ImageIcon(getClass().getResource("/res/chaten.PNG")));  // NoLocalize
        } else {
            this.chatToggleButton.setIcon(new ImageIcon(getClass().getResource("/res/nochaten.PNG")));  // NoLocalize
        }

        boolean allowLock = connection.isFeatureEnabled(16);

        if ((allowLock)
                && (!(this.kvmLocked))
                && (!this.kmLocked)) {
            //Here all buttons enable and not locked by anyone
            this.kmLockButton.setEnabled(true);
            this.kvmLockButton.setEnabled(true);
            this.kvmLockButton.setIcon(new ImageIcon(getClass().getResource("/res/kvmlock.PNG")));  // NoLocalize 
            this.kmLockButton.setIcon(new ImageIcon(getClass().getResource("/res/kmlock.PNG")));  // NoLocalize
        } else {
            boolean locked_by_other = false;
            boolean locked_by_self_kvm = false;
            boolean locked_by_self_km = false;
            // When this user holds the lock and both flags are set, only the KVM branch applies.
            if ((this.kmLocked) || (this.kvmLocked)) {
                if (this.lockHolderId != this.selfId) {
                    locked_by_other = true;
                } else {
                    if (this.kvmLocked) {
                        locked_by_self_kvm = true;
                    } else if (this.kmLocked) {
                        locked_by_self_km = true;
                    }
                }
            }

            // Only the holder can release its own lock: that button shows the unlock icon and the
            // other button is disabled. If feature 16 is off or another user holds a lock, both
            // buttons are disabled.
            if (allowLock && !(locked_by_other)) {
                if (locked_by_self_km) {
                    this.kmLockButton.setEnabled(true);
                    this.kmLockButton.setIcon(new ImageIcon(getClass().getResource("/res/kmunlock.PNG")));  // NoLocalize
                    this.kvmLockButton.setEnabled(false);
                }
                if (locked_by_self_kvm) {
                    this.kmLockButton.setEnabled(false);
                    this.kvmLockButton.setEnabled(true);
                    this.kvmLockButton.setIcon(new ImageIcon(getClass().getResource("/res/kvmunlock.PNG")));  // NoLocalize
                }
            } else {
                this.kmLockButton.setEnabled(false);
                this.kvmLockButton.setEnabled(false);
            }
        }
    }

    /**
     * Dispatches on packet type. Types 2 to 5 are the same codes this dialog sends.
     */
    void handleMessage(PacketData message) {
        switch (message.type) {
            case 1: // user list
                // A user list replaces all lock state; the flags and holder are rebuilt from the
                // per-user flags below.
                this.kvmLocked = false;
                this.kmLocked = false;
                this.lockHolderId = -1;
                lockMessage = "";
                Vector<ServerInfo> tempVector = message.items;
                this.userListModel.clear();
                int count = tempVector.size();
                for (int i = 0; i < count; i++) {
                    ServerInfo user = (ServerInfo) tempVector.get(i);
                    this.userListModel.addElement(user);
                    if (user.isType4()) {
                        this.selfId = user.port;
                        this.ownerName = user.name;
                    }
                    boolean kvm = false;
                    if ((user.isSelected()) || (user.isBusy())) {
                        kvm = true;
                    }
                    boolean km = false;
                    if ((user.isLocked()) || (user.isChecked())) {
                        km = true;
                    }
                    this.kvmLocked = ((this.kvmLocked) || (kvm));
                    this.kmLocked = ((this.kmLocked) || (km));
                    // If several users report a lock, the last one in the list becomes
                    // lockHolderId and supplies lockMessage.
                    if ((kvm) || (km)) {
                        updateLockMessage(user);
                        this.lockHolderId = user.port;
                    }
                }
                // Gives sendMessage a default recipient. On an empty list JList leaves nothing
                // selected.
                this.userList.setSelectedIndex(0);
                updateLockButtons();
                break;

            case 2: // chat message
                try {
                    // Text that arrives while chat is off is dropped, not queued. message.repeat
                    // picks the style and must be in 0..6.
                    if (this.chatEnabled) {
                        this.messageDocument.insertString(this.messageDocument.getLength(),
                                message.name, styles[message.repeat]);
                    }
                } catch (BadLocationException ex) {
                    Logger.getLogger(MessageBoardDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
                // The text is already in the document; scrolling only happens while the dialog is
                // shown.
                if (isVisible()) {
                    scrollHistoryToEnd();
                }
                break;
            case 3: // chat toggle
                repaint();
                break;
            case 4: // keyboard/mouse/video lock
                // The holder is updated even when no server entry is attached; in that case the
                // flag keeps its old value.
                this.lockHolderId = message.rows;
                if (message.server != null) {
                    this.kvmLocked = ((message.server.isSelected()) || (message.server.isBusy()));
                    updateLockMessage(message.server);
                }
                updateLockButtons();
                repaint();
                break;
            case 5: // keyboard/mouse lock
                this.lockHolderId = message.rows;
                if (message.server != null) {
                    this.kmLocked = ((message.server.isLocked()) || (message.server.isChecked()));
                    updateLockMessage(message.server);
                }
                updateLockButtons();
                repaint();
                break;
            // Sets both flags from one entry and leaves lockHolderId as it was.
            case 6:
                //For both lock/unlock              
                if (message.server != null) {
                    this.kmLocked = ((message.server.isLocked()) || (message.server.isChecked()));
                    this.kvmLocked = ((message.server.isSelected()) || (message.server.isBusy()));
                    updateLockMessage(message.server);
                }
                updateLockButtons();
                repaint();
                break;
            default:
                break;
        }
    }
}
