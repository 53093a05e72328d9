/*
 * Dialog that edits the toolbar's shared CCModeSettings: which toolbar buttons are enabled, the
 * icon and transparency style, user-number display, and the snapshot directory, format and JPEG
 * quality. The constructor builds the widgets, then loadSettings copies settings into them and
 * into iconChecked, the per-row check array that the list's renderer and input handler also hold.
 * OK runs applySettings, which validates the directory, writes the widgets back into the same
 * settings object and sets accepted before the dialog is disposed. Cancel or closing the window
 * disposes it with accepted left false. List rows map to settings.enabled through the toolbar's
 * originalIndexOf array.
 */
package aten.OSDToolBar;

import aten.AppState;
import aten.core.CCModeSettings;

import java.io.File;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class IconControlPanel extends JDialog{
   /**
    * The same object as the toolbar's sharedSettings, not a copy, so applySettings changes it in
    * place for every other holder of that reference.
    */
   private CCModeSettings  settings;
   /**
    * True only after applySettings has made every write. loadSettings resets it, and Cancel or a
    * window close never sets it, so callers read isAccepted after the dialog closes to learn
    * whether OK completed.
    */
   private boolean accepted = false;
   /**
    * One entry per list row, in list order. Row i maps to settings.enabled[originalIndexOf[i]]. The
    * renderer and input handler are handed this same array, so it must not be replaced after
    * loadSettings.
    */
   private boolean[] iconChecked; 
   /**
    * Makes the PNG and JPEG radio buttons mutually exclusive; neither is selected until
    * loadSettings picks one.
    */
   private ButtonGroup       formatGroup = new ButtonGroup();
    /**
     * Creates new form IconControlPanel
     */
    public IconControlPanel(java.awt.Frame parent, boolean modal) {
        // The order matters: the widgets from initComponents and the settings reference must both
        // exist before loadSettings, which reads them.
        super(parent, modal);
        initComponents();
        settings = OSDToolBar.getInstance().sharedSettings;
        loadSettings();
    }
    
    /**
     * Reports whether OK completed; it stays false after Cancel or a window close.
     */
    public boolean isAccepted(){ return accepted; }
    
    /**
     * Copies widget state into settings and returns whether the dialog may close. It returns
     * false, after showing a message, only when the snapshot path is not an existing directory,
     * and the caller then keeps the dialog open. Sections hidden for some device types are
     * skipped, so their settings keep their old values.
     */
    private boolean applySettings(){
        // These two are written before the directory check, so they are already changed in
        // settings even when the method returns false below.
        settings.iconEnabled = iconCheckBox.isSelected();
        settings.transparent = transparentCheckBox.isSelected();
        
        // isVisible is false when loadSettings hid the snapshot section, and then the directory,
        // format and quality are neither checked nor written.
        if (snapshotPanel.isVisible()){
            String dir = pathField.getText();
            // An empty field is checked as the working directory, but the text stored below is the
            // field's own text, not the substituted one.
            if (dir.equals("")) dir = ".";
            File    f = new File(dir);
            // isDirectory is false both for a missing path and for a path that names a regular
            // file, so both cases are rejected here.
            if (!f.isDirectory()){
                JOptionPane.showMessageDialog(this, "Invalid directory");
                return false;
            }
            settings.directory = pathField.getText();
            // Every state other than PNG selected stores JPG, including the case where neither
            // button is selected.
            if (pngButton.isSelected()) settings.imageFormat = "PNG";
            else settings.imageFormat = "JPG";
            // The quality is written even when PNG is chosen; the slider is then disabled but
            // keeps its value.
            settings.imageQuality  = qualitySlider.getValue();
        }
        // Like the snapshot section, bus info is saved only while its panel is visible.
        if (busInfoPanel.isVisible()){
            settings.showUserNumbers = showUserNumbersBox.isSelected();
        }
        
        // copy checks back to the settings
        int[] map = OSDToolBar.getInstance().originalIndexOf;
        
        // map must have at least iconChecked.length entries, and each entry must index into
        // enabled.
        for(int i=0;i<iconChecked.length;i++){
            // Example: with map[0] equal to 3, the check on list row 0 is written to
            // settings.enabled[3]. Slots of enabled that no row maps to keep their values.
            settings.enabled[map[i]] = iconChecked[i];
        }
        
        // Set last, so accepted becomes true only once every write above has happened.
        accepted = true;
        return true;
    }
    
    /**
     * Rewrites the quality section's border title. The cast relies on initComponents having given
     * qualityPanel a titled border, and the repaint is needed because changing a border's title
     * does not repaint the panel by itself.
     */
    void updateQualityTitle(int value){
        TitledBorder tb = (TitledBorder)qualityPanel.getBorder();
        tb.setTitle("JPEG Quality "+value);
        qualityPanel.repaint();
    }
    
    /**
     * Fills iconChecked and the list from the toolbar's button specs and settings.enabled, then
     * sets every other widget from settings and hides two sections for two device types. It also
     * resets accepted to false.
     */
    private void loadSettings(){

        // map turns a list row into an index of settings.enabled. It needs at least specs.length-4
        // entries, and each entry must be a valid index into enabled.
        int[] map = OSDToolBar.getInstance().originalIndexOf;
        
        // establish the check-state 
        Object[][]  specs = OSDToolBar.getInstance().getButtonSpecs();
        
        // Only the first specs.length-4 button specs get a list row; for example, 20 specs give
        // rows 0 to 15. Fewer than 4 specs make the size negative and the allocation throws.
        iconChecked = new boolean[specs.length-4];
        Vector<Object> iconTextList = new Vector<Object>();
        
        // index 0 is text, index 2 is the image
        for(int i=0;i<iconChecked.length;i++){
            iconTextList.add(specs[i][0]);
            // Row i takes its check from settings.enabled[map[i]], the same slot that
            // applySettings writes back through.
            iconChecked[i]  = settings.enabled[map[i]];
        }
        
        // Both objects receive the iconChecked array itself. Any change to an entry is therefore
        // what the renderer paints and what applySettings later copies out.
        IconListCellRenderer       cr = new IconListCellRenderer(iconChecked);
        IconListInputHandler       ih = new IconListInputHandler(iconList, iconChecked);
        iconList.addMouseListener(ih);
        iconList.addKeyListener(ih);
        // setListData installs a new model holding these texts and replaces the placeholder
        // SampleListModel from initComponents. List row indexes now match spec indexes, which the
        // renderer relies on when it fetches images.
        iconList.setListData(iconTextList);
        iconList.setCellRenderer(cr);
        iconList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        accepted = false;
        // A stored "." is shown as an empty field, and applySettings in turn validates an empty
        // field as the working directory.
        if (!settings.directory.equals(".")){
            pathField.setText(settings.directory);
        }
        else{
            pathField.setText("");
        }
        // The comparison is exact and case-sensitive. Only "PNG" selects PNG and disables the
        // slider; any other value, such as "png" or "JPG", selects JPEG.
        if (settings.imageFormat.equals("PNG")){
            pngButton.setSelected(true);
            qualitySlider.setEnabled(false);
        }
        else{
            jpegButton.setSelected(true);
            qualitySlider.setEnabled(true);
        }
        // setValue keeps the slider inside its 20 to 100 range, which is the minimum set in
        // initComponents and the JSlider default maximum; a stored 10, for example, shows as 20.
        qualitySlider.setValue(settings.imageQuality);
        updateQualityTitle(settings.imageQuality);

        if (settings.iconEnabled){
            iconCheckBox.setSelected(true);
        }
        else{
            iconCheckBox.setSelected(false);
        }
        transparentCheckBox.setSelected(settings.transparent);
        
        if (settings.showUserNumbers){
            showUserNumbersBox.setSelected(true);
        }
        else{
            showUserNumbersBox.setSelected(false);
        }
        
        // product models 100 and 101 hide the bus info and snapshot sections
        if (AppState.deviceType == 100 || AppState.deviceType == 101){
            // Because these panels are hidden, applySettings skips their fields, so on these
            // devices showUserNumbers, directory, format and quality keep their stored values.
            busInfoPanel.setVisible(false);
            snapshotPanel.setVisible(false);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Creates every widget and its layout and attaches each button, checkbox and slider to a
        // small handler object. It sets only placeholder values, most of which loadSettings
        // overwrites.
        listScrollPane = new javax.swing.JScrollPane();
        iconList = new javax.swing.JList();
        stylePanel = new javax.swing.JPanel();
        iconCheckBox = new javax.swing.JCheckBox();
        transparentCheckBox = new javax.swing.JCheckBox();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        busInfoPanel = new javax.swing.JPanel();
        showUserNumbersBox = new javax.swing.JCheckBox();
        snapshotPanel = new javax.swing.JPanel();
        pathLabel = new javax.swing.JLabel();
        pathField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        formatPanel = new javax.swing.JPanel();
        pngButton = new javax.swing.JRadioButton();
        jpegButton = new javax.swing.JRadioButton();
        qualityPanel = new javax.swing.JPanel();
        qualitySlider = new javax.swing.JSlider();
        lowestLabel = new javax.swing.JLabel();
        highestLabel = new javax.swing.JLabel();
        qualityValueLabel = new javax.swing.JLabel();

        // Closing the window disposes the dialog without calling applySettings, so it has the same
        // effect as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // pack at the end of this method sizes the dialog from this preferred size.
        setPreferredSize(new java.awt.Dimension(778, 552));

        listScrollPane.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Control Panel"));

        // A five-item placeholder model, replaced by setListData in loadSettings.
        iconList.setModel(new SampleListModel(this));
        listScrollPane.setViewportView(iconList);

        stylePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Control Panel Style"));

        iconCheckBox.setText("Icon");

        transparentCheckBox.setText("Transparent");

        okButton.setText("OK");
        // OK and Cancel each go through a listener object that calls back onOk or onCancel on this
        // dialog.
        okButton.addActionListener(new OkActionListener(this));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new CancelActionListener(this));

        busInfoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Bus Info"));

        showUserNumbersBox.setText("Show User Numbers");
        showUserNumbersBox.addActionListener(new PanelActionListener(this));

        javax.swing.GroupLayout busInfoPanelLayout = new javax.swing.GroupLayout(busInfoPanel);
        busInfoPanel.setLayout(busInfoPanelLayout);
        busInfoPanelLayout.setHorizontalGroup(
            busInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(busInfoPanelLayout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addComponent(showUserNumbersBox)
                .addContainerGap(223, Short.MAX_VALUE))
        );
        busInfoPanelLayout.setVerticalGroup(
            busInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(showUserNumbersBox)
        );

        snapshotPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Snapshot"));

        pathLabel.setText("Path:");

        // Placeholder text; loadSettings always replaces it with the stored directory or an empty
        // string.
        pathField.setText("jTextField1");

        browseButton.setText("Browse");
        browseButton.addActionListener(new PanelActionRelay(this));

        formatPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Format"));

        formatGroup.add(pngButton);
        pngButton.setText("PNG");
        pngButton.addChangeListener(new PanelChangeForwarder(this));

        formatGroup.add(jpegButton);
        jpegButton.setText("JPEG");
        jpegButton.addChangeListener(new PanelStateForwarder(this));

        javax.swing.GroupLayout formatPanelLayout = new javax.swing.GroupLayout(formatPanel);
        formatPanel.setLayout(formatPanelLayout);
        formatPanelLayout.setHorizontalGroup(
            formatPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(formatPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(formatPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pngButton)
                    .addComponent(jpegButton))
                .addContainerGap(14, Short.MAX_VALUE))
        );
        formatPanelLayout.setVerticalGroup(
            formatPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(formatPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pngButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jpegButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        qualityPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "JPEG Quality "));

        // The range is 20 to 100, using JSlider's default maximum. The value 75 and the matching
        // label text below are starting values until loadSettings applies settings.imageQuality.
        qualitySlider.setMinimum(20);
        qualitySlider.setValue(75);
        qualitySlider.addChangeListener(new PanelLayoutForwarder(this));

        lowestLabel.setText("Lowest");

        highestLabel.setText("Highest");

        qualityValueLabel.setText("75");

        javax.swing.GroupLayout qualityPanelLayout = new javax.swing.GroupLayout(qualityPanel);
        qualityPanel.setLayout(qualityPanelLayout);
        qualityPanelLayout.setHorizontalGroup(
            qualityPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, qualityPanelLayout.createSequentialGroup()
                .addGroup(qualityPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(qualitySlider, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE)
                    .addGroup(qualityPanelLayout.createSequentialGroup()
                        .addGap(16, 16, 16)
                        .addComponent(lowestLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 66, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 101, Short.MAX_VALUE)
                        .addComponent(highestLabel))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, qualityPanelLayout.createSequentialGroup()
                        .addGap(72, 72, 72)
                        .addComponent(qualityValueLabel)))
                .addContainerGap())
        );
        qualityPanelLayout.setVerticalGroup(
            qualityPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(qualityPanelLayout.createSequentialGroup()
                .addComponent(qualityValueLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(qualitySlider, javax.swing.GroupLayout.PREFERRED_SIZE, 19, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(qualityPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lowestLabel)
                    .addComponent(highestLabel))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout snapshotPanelLayout = new javax.swing.GroupLayout(snapshotPanel);
        snapshotPanel.setLayout(snapshotPanelLayout);
        snapshotPanelLayout.setHorizontalGroup(
            snapshotPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(snapshotPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(snapshotPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(snapshotPanelLayout.createSequentialGroup()
                        .addComponent(formatPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(qualityPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(snapshotPanelLayout.createSequentialGroup()
                        .addComponent(pathLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(pathField, javax.swing.GroupLayout.PREFERRED_SIZE, 181, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(browseButton)))
                .addContainerGap())
        );
        snapshotPanelLayout.setVerticalGroup(
            snapshotPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(snapshotPanelLayout.createSequentialGroup()
                .addGroup(snapshotPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(pathField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(browseButton)
                    .addComponent(pathLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(snapshotPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(formatPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(qualityPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout stylePanelLayout = new javax.swing.GroupLayout(stylePanel);
        stylePanel.setLayout(stylePanelLayout);
        stylePanelLayout.setHorizontalGroup(
            stylePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, stylePanelLayout.createSequentialGroup()
                .addGroup(stylePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(stylePanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 113, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 102, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(stylePanelLayout.createSequentialGroup()
                        .addGap(14, 14, 14)
                        .addComponent(transparentCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 99, Short.MAX_VALUE)
                        .addComponent(iconCheckBox)))
                .addGap(133, 133, 133))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, stylePanelLayout.createSequentialGroup()
                .addComponent(busInfoPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(stylePanelLayout.createSequentialGroup()
                .addComponent(snapshotPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        stylePanelLayout.setVerticalGroup(
            stylePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(stylePanelLayout.createSequentialGroup()
                .addGroup(stylePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(iconCheckBox)
                    .addComponent(transparentCheckBox))
                .addGap(29, 29, 29)
                .addComponent(busInfoPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(snapshotPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(stylePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addGap(53, 53, 53))
        );

        busInfoPanel.getAccessibleContext().setAccessibleName("");

        // Top level: the list sits on the left at 253 by 493 pixels, and the style panel fills the
        // rest, with a 108-pixel gap on the right.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(listScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 253, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(stylePanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(108, 108, 108))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(stylePanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(listScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 493, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 33, Short.MAX_VALUE)))
                .addContainerGap())
        );

        pack();
    }
    
    /**
     * Disposes only when applySettings succeeds. On an invalid directory the message has already
     * been shown, and the dialog stays open so the path can be corrected.
     */
    void onOk(java.awt.event.ActionEvent evt) {
        if (applySettings()){
           dispose();
        }
    }

    /**
     * Closes without writing anything, so accepted keeps the false value set by loadSettings.
     */
    void onCancel(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /**
     * Opens a directory-only chooser that starts at the stored settings.directory, not at the
     * field's current text. A choice updates only the field, and settings change only on OK;
     * cancelling the chooser leaves the field as it was.
     */
    void onBrowse(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File(settings.directory));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){
            pathField.setText(chooser.getSelectedFile().getPath());
        }
    }

    /**
     * The quality slider is enabled exactly when PNG is not selected, the same rule loadSettings
     * applies at start.
     */
    void onFormatChanged(javax.swing.event.ChangeEvent evt) {
        boolean enabled = true;
        if (pngButton.isSelected()){
            enabled = false;
        }
        qualitySlider.setEnabled(enabled);
    }

    /**
     * Same rule as onFormatChanged: the slider is enabled only while PNG is not selected.
     */
    void onFormatSelectionChanged(javax.swing.event.ChangeEvent evt) {
        boolean enabled = true;
        if (pngButton.isSelected()){
            enabled = false;
        }
        qualitySlider.setEnabled(enabled);
    }

    /**
     * Shows the slider's current value in the label above it; the border title is changed
     * separately by updateQualityTitle.
     */
    void onQualityChanged(javax.swing.event.ChangeEvent evt) {
        qualityValueLabel.setText(""+qualitySlider.getValue());
    }

    final void onShowUserNumbers(java.awt.event.ActionEvent evt) {
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        try {
            // Uses Nimbus when it is installed. Otherwise the loop ends without a change, and the
            // default look and feel stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each failure is logged at SEVERE without a message, and startup goes on with the
            // current look and feel.
            java.util.logging.Logger.getLogger(IconControlPanel.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(IconControlPanel.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(IconControlPanel.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(IconControlPanel.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        // The panel edits the toolbar's shared settings, which the agent otherwise loads.
        OSDToolBar.sharedSettings = new CCModeSettings();
        // PanelLauncher runs later on the event dispatch thread, after the shared settings object
        // above exists.
        java.awt.EventQueue.invokeLater(new PanelLauncher());
    }
    
    // components
    private javax.swing.JButton browseButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel formatPanel;
    private javax.swing.JLabel highestLabel;
    private javax.swing.JCheckBox iconCheckBox;
    private javax.swing.JList iconList;
    private javax.swing.JRadioButton jpegButton;
    private javax.swing.JScrollPane listScrollPane;
    private javax.swing.JLabel lowestLabel;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel pathLabel;
    private javax.swing.JTextField pathField;
    private javax.swing.JRadioButton pngButton;
    private javax.swing.JPanel qualityPanel;
    private javax.swing.JSlider qualitySlider;
    private javax.swing.JLabel qualityValueLabel;
    /**
     * The visibility of busInfoPanel and snapshotPanel is what applySettings tests to decide
     * whether their fields are saved.
     */
    private javax.swing.JPanel busInfoPanel;
    private javax.swing.JPanel snapshotPanel;
    private javax.swing.JCheckBox showUserNumbersBox;
    private javax.swing.JPanel stylePanel;
    private javax.swing.JCheckBox transparentCheckBox;
}
