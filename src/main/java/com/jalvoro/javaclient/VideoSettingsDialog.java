/*
 * Builds and runs a modal dialog that edits a DisplaySettings object. It covers screen nudging,
 * RGB gains with grayscale, a performance level that drives quality and tolerance, the refresh
 * interval, transparency, color depth, enhanced text mode and a gamma curve picked from a set of
 * tables. The constructor builds the widgets at fixed pixel bounds, loads the stored values into
 * them and attaches a GammaView fed from the settings' gamma tables, and only then marks itself
 * initialized. Most edits stay in the widgets and the held gammaTables array until OK; RGB gains
 * go to the ColorListener whenever a gain slider is released. OK checks the refresh interval and
 * writes the widget values back before disposing with accepted true, while Cancel and closing the
 * window restore the stored gains and curve and leave accepted false.
 */
package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Dialog for modifying various display settings
 */

public class VideoSettingsDialog extends javax.swing.JDialog {
  /**
   * Tolerance values chosen by the tolerance slider, whose value 0 to 10 is an index here;
   * indexOfTolerance maps a value back, so 12 gives index 5.
   */
  int[] tolerancePresets = new int[]{1, 2, 3, 4, 8, 12, 16, 20, 24, 28, 32};
  /**
   * Band names shown under the performance slider, indexed by its value 0 to 4; value 2 shows 10M
   * Ethernet.
   */
  String[] networkNames = new String[]{"56K Modem", "512K ADSL", "10M Ethernet", "100M Ethernet", "1G Ethernet"};
  /**
   * Basic-mode size, set in the constructor to 325 by 310 and restored by onAdvancedToggled when
   * the dialog collapses.
   */
  private int windowWidth;
  private int windowHeight;
  /**
   * Size used while the advanced panel is shown, set to 640 by 600 in the constructor.
   */
  private int expandedWidth;
  private int expandedHeight;
  /**
   * Settings being edited: read into the widgets on open, written back on OK, and read again by
   * Cancel to revert gains and the gamma curve.
   */
  DisplaySettings settings;
  /**
   * Gamma tables indexed like the gammaPresetCombo entries, taken from the settings when the view
   * is built; Save As and saveCurrent write into it and OK passes it back to the settings.
   */
  int[][][] gammaTables;
  /**
   * Curve editor whose table 0 shows the selected gamma table; its model is read back by Save As
   * and saveCurrent.
   */
  GammaView gammaView;
  /**
   * True only after OK passes the interval check; callers read it through isAccepted.
   */
  boolean accepted = false;
  int expandedY; // y coord of bottom panel when expanded
  /**
   * Whether the advanced panel is shown; the dialog opens collapsed and onAdvancedToggled flips
   * it.
   */
  private boolean expanded = false;
  /**
   * Receives live RGB gains in applyToDevice; when null, gains reach the settings only through OK.
   */
  private ColorListener listener = null;
  /**
   * Raised while applyGammaPreset moves the quality, tolerance and grayscale controls, so
   * selectCustom leaves the Preset radio selected.
   */
  private boolean updatingPreset = false;
  private ApplicationFrame mainWindow;
  /**
   * Session target id used for localization, message boxes and window opacity; it is -1 until the
   * constructor reads it.
   */
  private int monitorIndex = -1;
  /**
   * Transparency preview; stays null when option 1006 is not supported or no image is loaded.
   */
  private ImagePanel imagePanel;
  /**
   * False while the constructor loads values, so onPerformanceChanged cannot apply a preset over
   * the stored quality and tolerance.
   */
  boolean initialized = false;

  /**
   * Creates the video settings dialog.
   */
  public VideoSettingsDialog(ApplicationFrame frame, DisplaySettings ds, ColorListener l) {
    super(frame, "Video Settings", true);
    listener = l;
    mainWindow = frame;
    settings = ds;
    // The widgets must exist before any of the steps below read, move or localize them.
    buildComponents();
    monitorIndex = mainWindow.getSession().getTargetId();
    // The whole dialog is localized unless the language id is 3; onAdvancedToggled makes the same
    // test when it relabels its button.
    if (Localization.forIndex(monitorIndex).getLanguageId() != 3) {
      ClientResources.forIndex(mainWindow.getSession().getTargetId()).getLocalizer().localize(
          this);
    }

    windowWidth = 325;
    windowHeight = 310;
    expandedWidth = 640;
    expandedHeight = 600;

    // Show the transparency preview only if feature 1006 is supported
    if (!frame.getHandler().isOptionSupported(1006)) {
      transparencyPanel.setVisible(false);
      // The transparency panel is hidden, so the bottom panel is lifted by 70 pixels and the
      // advanced panel shortened by 70 pixels to close the gap.
      bottomPanel.setLocation(bottomPanel.getX(), bottomPanel.getY() - 70);
      advancedPanel.setSize(advancedPanel.getWidth(), advancedPanel.getHeight() - 70);
    } else {
      // The preview image path comes from the target's resources and is loaded from the class
      // path.
      String imagePath = ClientResources.forIndex(frame.getSession().getTargetId()).getImages().getTransparencyPreviewPath();
      ImageIcon icon = new ImageIcon(getClass().getResource(imagePath));
      Image img = icon.getImage();
      if (img != null) {
        imagePanel = new ImagePanel(img);
        // Two pixels wider than the image and as tall as it, set as both size and preferred size
        // so the layout keeps it.
        Dimension s = new Dimension(img.getWidth(null) + 2, img.getHeight(null));
        imagePanel.setSize(s);
        imagePanel.setPreferredSize(s);

        transparencyImagePanel.add(imagePanel);
        // The slider and the preview alpha start from the stored transparency: slider 3 gives (10
        // - 3) / 10 = 0.7, and the range 0 to 9 spans alpha 1.0 down to 0.1.
        transparencySlider.setValue(settings.getTransparency());
        int value = 10 - transparencySlider.getValue();
        imagePanel.setAlpha((float) value / 10.0f);
      }
    }

    // Initialize the enhanced text mode according to the current setting
    enhancedTextCheck.setSelected(settings.isEnhancedTextMode());

    // When setting 2015 is enabled the color depth controls are hidden, but their loaded values
    // are still written back on OK.
    if (frame.getConfig().getOptions().isSettingEnabled(2015)) {
      colorDepthPanel.setVisible(false);
    }

    // Runs before initialized is true, so change events from the performance slider do not apply a
    // preset here.
    loadSettings();
    // The ColorListener doubles as the gamma view's GammaData source, so its type must be
    // assignable to GammaData.
    initGammaView(l);

    DialogUtil.setDefaultButtons(getRootPane(), okButton, cancelButton);
    setSize(windowWidth, windowHeight);
    setResizable(false);
    setLocationRelativeTo(frame);
    accepted = false;

    // A nonzero grayState hides the grayscale box; its loaded value is still saved on OK.
    if (frame.getDeviceInfo().grayState != 0)
      grayscaleCheck.setVisible(false);


    // The dialog opens in basic mode with the advanced panel hidden.
    advancedPanel.setVisible(false);
    // In the collapsed placement, the bottom panel sits one advanced-panel height above its
    // expanded row. With the bounds from buildComponents, y 530 gives expandedY 520 and a
    // collapsed y of 520 - 270 = 250. When the transparency panel is hidden the bottom panel
    // starts at 460 and the advanced panel is 200 high, giving 450 and 250.
    expandedY = bottomPanel.getY() - 10;
    bottomPanel.setLocation(bottomPanel.getX(), expandedY - advancedPanel.getHeight());
    // The band label is set by hand because onPerformanceChanged returned early for the value set
    // in loadSettings; a value not below networkNames.length leaves the label empty.
    String networkBand = "";
    if (performanceSlider.getValue() < networkNames.length)
      networkBand = networkNames[performanceSlider.getValue()];
    networkBandLabel.setText(networkBand);

    // The tolerance panel is kept hidden
    tolerancePanel.setVisible(false);

    // From here on, moving the performance slider applies presets.
    initialized = true;
  }

  /**
   * Creates every widget, gives each a handler object holding this dialog, and places them in
   * contentPanel. contentPanel has no layout manager, so the setBounds calls are the pixel
   * positions that the constructor and onAdvancedToggled later shift. Inner panels use GroupLayout
   * from the jdesktop layout library.
   */
  private void buildComponents() {
    presetGroup = new javax.swing.ButtonGroup();
    contentPanel = new javax.swing.JPanel();
    screenPositionPanel = new javax.swing.JPanel();
    upArrowLabel = new javax.swing.JButton();
    leftArrowLabel = new javax.swing.JButton();
    rightArrowLabel = new javax.swing.JButton();
    downArrowLabel = new javax.swing.JButton();
    rgbPanel = new javax.swing.JPanel();
    redGainLabel = new javax.swing.JLabel();
    greenGainLabel = new javax.swing.JLabel();
    blueGainLabel = new javax.swing.JLabel();
    redSlider = new javax.swing.JSlider();
    greenSlider = new javax.swing.JSlider();
    grayscaleCheck = new javax.swing.JCheckBox();
    blueSlider = new javax.swing.JSlider();
    resetRgbButton = new javax.swing.JButton();
    bottomPanel = new javax.swing.JPanel();
    okButton = new javax.swing.JButton();
    cancelButton = new javax.swing.JButton();
    advancedButton = new javax.swing.JButton();
    autoSyncButton = new javax.swing.JButton();
    presetRadio = new javax.swing.JRadioButton();
    customRadio = new javax.swing.JRadioButton();
    performanceLabel = new javax.swing.JLabel();
    excellentLabel = new javax.swing.JLabel();
    fairLabel = new javax.swing.JLabel();
    performanceSlider = new javax.swing.JSlider();
    gammaPanel = new javax.swing.JPanel();
    gammaPresetCombo = new javax.swing.JComboBox<>();
    gammaViewHolder = new javax.swing.JPanel();
    gammaButtonsPanel = new javax.swing.JPanel();
    userGammaCombo = new javax.swing.JComboBox<>();
    saveAsButton = new javax.swing.JButton();
    resetGammaButton = new javax.swing.JButton();
    lowLabel = new javax.swing.JLabel();
    highLabel = new javax.swing.JLabel();
    qualityTitle = new javax.swing.JLabel();
    networkBandLabel = new javax.swing.JLabel();
    colorDepthPanel = new javax.swing.JPanel();
    advancedPanel = new javax.swing.JPanel();
    colorDepthCheck = new javax.swing.JCheckBox();
    colorDepthSlider = new javax.swing.JSlider();
    colorDepthLowLabel = new javax.swing.JLabel();
    colorDepthHighLabel = new javax.swing.JLabel();
    transparencyPanel = new javax.swing.JPanel();
    transparencySlider = new javax.swing.JSlider();
    transparencyLowLabel = new javax.swing.JLabel();
    transparencyHighLabel = new javax.swing.JLabel();
    transparencyImagePanel = new javax.swing.JPanel();
    qualityPanel = new javax.swing.JPanel();
    qualityLabel = new javax.swing.JLabel();
    qualityMinLabel = new javax.swing.JLabel();
    qualitySlider = new javax.swing.JSlider();
    qualityMaxLabel = new javax.swing.JLabel();
    refreshPanel = new javax.swing.JPanel();
    refreshCheck = new javax.swing.JCheckBox();
    refreshEveryLabel = new javax.swing.JLabel();
    refreshField = new javax.swing.JTextField();
    secondsLabel = new javax.swing.JLabel();
    textModePanel = new javax.swing.JPanel();
    enhancedTextCheck = new javax.swing.JCheckBox();
    tolerancePanel = new javax.swing.JPanel();
    detectToleranceLabel = new javax.swing.JLabel();
    toleranceSlider = new javax.swing.JSlider();
    toleranceHighLabel = new javax.swing.JLabel();
    autoBalanceCheck = new javax.swing.JCheckBox();
    toleranceLowLabel = new javax.swing.JLabel();

    // Window closing goes to a handler object; onWindowClosing holds the same revert steps as
    // Cancel.
    addWindowListener(
        new VideoSettingsDialogWindowClosingHandler(this));
    getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.LINE_AXIS));

    // With a null layout, each child's setBounds is its final position.
    contentPanel.setLayout(null);

    screenPositionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Screen Position"));

    // Each arrow button gets an icon from the class path and its own click handler; the onUp,
    // onLeft, onRight and onDown methods pass a one-unit offset to the main window.
    upArrowLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UpArrow.jpg")));
    upArrowLabel.addActionListener(
        new VideoSettingsDialogUpClickedHandler(this));

    leftArrowLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/LeftArrow.jpg")));
    leftArrowLabel.addActionListener(
        new VideoSettingsDialogLeftClickedHandler(this));

    rightArrowLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/RightArrow.jpg")));
    rightArrowLabel.addActionListener(
        new VideoSettingsDialogRightClickedHandler(this));

    downArrowLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/DownArrow.jpg")));
    downArrowLabel.addActionListener(
        new VideoSettingsDialogDownClickedHandler(this));


    GroupLayout basePanelLayout;
    basePanelLayout = new GroupLayout(screenPositionPanel);
    screenPositionPanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, basePanelLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(18, 18, 18).add(upArrowLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)).add(basePanelLayout.createSequentialGroup().add(leftArrowLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).add(18, 18, 18).add(rightArrowLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)).add(basePanelLayout.createSequentialGroup().add(19, 19, 19).add(downArrowLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))).add(19, 19, 19)));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(upArrowLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(rightArrowLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).add(leftArrowLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(downArrowLabel).add(38, 38, 38)));

    contentPanel.add(screenPositionPanel);
    screenPositionPanel.setBounds(200, 10, 110, 100);

    rgbPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "RGB"));
    redGainLabel.setText("Red Gain:");

    greenGainLabel.setText("Green Gain:");

    blueGainLabel.setText("Blue Gain:");

    // Gains run from -128 to 128 and snap to multiples of 32, so a slider settles on one of nine
    // values.
    redSlider.setMajorTickSpacing(64);
    redSlider.setMaximum(128);
    redSlider.setMinimum(-128);
    redSlider.setMinorTickSpacing(32);
    redSlider.setPaintTicks(true);
    redSlider.setSnapToTicks(true);
    // Gains are wired through mouse listeners, and the slider-released methods push all three
    // gains together.
    redSlider.addMouseListener(
        new VideoSettingsDialogRedSliderReleasedHandler(this));

    greenSlider.setMajorTickSpacing(64);
    greenSlider.setMaximum(128);
    greenSlider.setMinimum(-128);
    greenSlider.setMinorTickSpacing(32);
    greenSlider.setPaintTicks(true);
    greenSlider.setSnapToTicks(true);
    greenSlider.addMouseListener(
        new VideoSettingsDialogGreenSliderReleasedHandler(this));

    grayscaleCheck.setText("Set To Grayscale");
    // Grayscale changes go to an item handler; onPresetItemChanged switches to Custom unless a
    // preset is being applied.
    grayscaleCheck.addItemListener(
        new VideoSettingsDialogPresetItemChangedHandler(this));

    blueSlider.setMajorTickSpacing(64);
    blueSlider.setMaximum(128);
    blueSlider.setMinimum(-128);
    blueSlider.setMinorTickSpacing(32);
    blueSlider.setPaintTicks(true);
    blueSlider.setSnapToTicks(true);
    blueSlider.addMouseListener(
        new VideoSettingsDialogBlueSliderReleasedHandler(this));

    resetRgbButton.setText("Reset");
    resetRgbButton.addActionListener(
        new VideoSettingsDialogResetRgbClickedHandler(this));


    basePanelLayout = new GroupLayout(rgbPanel);
    rgbPanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().addContainerGap().add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(basePanelLayout.createParallelGroup(GroupLayout.LEADING, false).add(greenGainLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(blueGainLabel).add(redGainLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.RELATED).add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(greenSlider, 0, 217, Short.MAX_VALUE).add(blueSlider, GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE).add(redSlider, GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE))).add(basePanelLayout.createSequentialGroup().add(grayscaleCheck).add(30, 30, 30).add(resetRgbButton, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(redGainLabel).add(redSlider, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(greenGainLabel).add(greenSlider, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(blueGainLabel).add(blueSlider, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.UNRELATED).add(basePanelLayout.createParallelGroup(GroupLayout.BASELINE).add(grayscaleCheck).add(resetRgbButton)).addContainerGap()));

    contentPanel.add(rgbPanel);
    // The RGB panel and the gamma panel below it sit at x 330, beyond the collapsed width of 325,
    // so they are seen only in the expanded size.
    rgbPanel.setBounds(330, 10, 310, 130);

    okButton.setText("OK");
    okButton.addActionListener(
        new VideoSettingsDialogOkClickedHandler(this));

    cancelButton.setText("Cancel");
    cancelButton.addActionListener(
        new VideoSettingsDialogCancelClickedHandler(this));

    advancedButton.setText("Advanced >>");
    advancedButton.addActionListener(
        new VideoSettingsDialogAdvancedToggledHandler(this));


    basePanelLayout = new GroupLayout(bottomPanel);
    bottomPanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().addContainerGap().add(okButton, GroupLayout.PREFERRED_SIZE, 76, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.UNRELATED).add(cancelButton, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.UNRELATED).add(advancedButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(18, 18, 18)));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(basePanelLayout.createParallelGroup(GroupLayout.BASELINE).add(okButton).add(cancelButton).add(advancedButton)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

    contentPanel.add(bottomPanel);
    // The bottom row starts at y 530; the constructor derives expandedY from this and lifts the
    // row for the collapsed view.
    bottomPanel.setBounds(10, 530, 300, 30);

    autoSyncButton.setText("Auto Sync");
    autoSyncButton.addActionListener(
        new VideoSettingsDialogSyncClickedHandler(this));

    contentPanel.add(autoSyncButton);
    autoSyncButton.setBounds(50, 30, 98, 25);

    // presetGroup keeps Preset and Custom exclusive; only Preset gets an action handler, and
    // loadSettings disables both until the dialog is expanded.
    presetGroup.add(presetRadio);
    presetRadio.setText("Preset");
    presetRadio.addActionListener(
        new VideoSettingsDialogPerformanceAppliedHandler(this));

    contentPanel.add(presetRadio);
    presetRadio.setBounds(10, 110, 70, 25);

    presetGroup.add(customRadio);
    customRadio.setText("Custom");
    contentPanel.add(customRadio);
    customRadio.setBounds(80, 110, 80, 25);

    performanceLabel.setText("Performance:");
    contentPanel.add(performanceLabel);
    performanceLabel.setBounds(20, 160, 80, 16);

    excellentLabel.setText("Excellent");
    contentPanel.add(excellentLabel);
    excellentLabel.setBounds(260, 140, 60, 16);

    fairLabel.setText("Fair");
    contentPanel.add(fairLabel);
    fairLabel.setBounds(100, 140, 30, 16);

    // Values 0 to 4 in whole steps, one for each networkNames entry and each fillGammaGains case.
    performanceSlider.setMajorTickSpacing(1);
    performanceSlider.setMaximum(4);
    performanceSlider.setMinorTickSpacing(1);
    performanceSlider.setSnapToTicks(true);
    performanceSlider.addChangeListener(
        new VideoSettingsDialogPerformanceChangedHandler(this));

    contentPanel.add(performanceSlider);
    performanceSlider.setBounds(100, 160, 190, 20);
    performanceSlider.getAccessibleContext().setAccessibleName("");

    gammaPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Gamma"));
    // Entry order is index order into gammaTables: 0 Default, 1 to 10 the presets, 11 to 14
    // Userdef 1 to 4, and 15 Userset.
    gammaPresetCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Default", "Preset 1", "Preset 2", "Preset 3", "Preset 4", "Preset 5", "Preset 6", "Preset 7", "Preset 8", "Preset 9", "Preset 10", "Userdef 1", "Userdef 2", "Userdef 3", "Userdef 4", "Userset"}));
    gammaPresetCombo.addItemListener(
        new VideoSettingsDialogGammaPresetSelectedHandler(this));

    gammaViewHolder.setLayout(new javax.swing.BoxLayout(gammaViewHolder, javax.swing.BoxLayout.LINE_AXIS));

    // Its index 0 to 3 is offset by 11 in onSaveAsClicked to reach the Userdef rows of the preset
    // list.
    userGammaCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Userdef 1", "Userdef 2", "Userdef 3", "Userdef 4"}));
    saveAsButton.setText("Save As");
    saveAsButton.addActionListener(
        new VideoSettingsDialogSaveAsClickedHandler(this));

    resetGammaButton.setText("Reset");
    resetGammaButton.addActionListener(
        new VideoSettingsDialogResetGammaClickedHandler(this));


    basePanelLayout = new GroupLayout(gammaButtonsPanel);
    gammaButtonsPanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(userGammaCombo, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(saveAsButton, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(resetGammaButton, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE).addContainerGap()));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(basePanelLayout.createParallelGroup(GroupLayout.BASELINE).add(userGammaCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(saveAsButton).add(resetGammaButton)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));


    basePanelLayout = new GroupLayout(gammaPanel);
    gammaPanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().addContainerGap().add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(gammaPresetCombo, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE).add(gammaViewHolder, GroupLayout.PREFERRED_SIZE, 266, GroupLayout.PREFERRED_SIZE)).addContainerGap(22, Short.MAX_VALUE)).add(gammaButtonsPanel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().addContainerGap().add(gammaPresetCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(11, 11, 11).add(gammaViewHolder, GroupLayout.PREFERRED_SIZE, 267, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.UNRELATED).add(gammaButtonsPanel, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE).addContainerGap()));

    contentPanel.add(gammaPanel);
    gammaPanel.setBounds(330, 140, 310, 380);

    lowLabel.setText("Low");

    contentPanel.add(lowLabel);
    lowLabel.setBounds(100, 190, 30, 16);

    highLabel.setText("High");

    contentPanel.add(highLabel);
    highLabel.setBounds(260, 190, 30, 16);

    qualityTitle.setHorizontalAlignment(0);
    qualityTitle.setText("<Video Quality>");

    contentPanel.add(qualityTitle);
    qualityTitle.setBounds(140, 130, 110, 16);

    networkBandLabel.setHorizontalAlignment(0);
    networkBandLabel.setText("< Network Band >");

    contentPanel.add(networkBandLabel);
    networkBandLabel.setBounds(140, 190, 110, 16);

    colorDepthPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Color depth control"));
    colorDepthCheck.setText("Enabled");
    colorDepthSlider.setMajorTickSpacing(1);
    colorDepthSlider.setMaximum(10);
    colorDepthSlider.setMinorTickSpacing(1);
    colorDepthLowLabel.setText("Low");

    colorDepthHighLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    colorDepthHighLabel.setText("High");

    basePanelLayout = new GroupLayout(colorDepthPanel);
    colorDepthPanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().addContainerGap().add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(colorDepthCheck, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE).add(16, 16, 16).add(colorDepthLowLabel, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE).add(43, 43, 43).add(colorDepthHighLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).add(GroupLayout.TRAILING, colorDepthSlider, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE)).addContainerGap()));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(colorDepthSlider, 0, 26, Short.MAX_VALUE).add(colorDepthCheck)).addPreferredGap(LayoutStyle.RELATED, 8, Short.MAX_VALUE).add(basePanelLayout.createParallelGroup(GroupLayout.BASELINE).add(colorDepthLowLabel).add(colorDepthHighLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))));

    transparencyPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Transparency"));
    transparencySlider.setMajorTickSpacing(1);
    // Transparency 0 to 9; ten minus the value, over ten, gives both the preview alpha and the
    // window opacity set on OK.
    transparencySlider.setMaximum(9);
    transparencySlider.addChangeListener(
        new VideoSettingsDialogTransparencyChangedHandler(this));

    transparencyLowLabel.setLabelFor(transparencySlider);
    transparencyLowLabel.setText("Low");

    transparencyHighLabel.setLabelFor(transparencySlider);
    transparencyHighLabel.setText("High");


    basePanelLayout = new GroupLayout(transparencyImagePanel);
    transparencyImagePanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(0, 53, Short.MAX_VALUE));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(0, 0, Short.MAX_VALUE));

    basePanelLayout = new GroupLayout(transparencyPanel);
    transparencyPanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(basePanelLayout.createParallelGroup(GroupLayout.LEADING, false).add(transparencySlider, GroupLayout.PREFERRED_SIZE, 154, GroupLayout.PREFERRED_SIZE).add(basePanelLayout.createSequentialGroup().addContainerGap().add(transparencyLowLabel).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(transparencyHighLabel))).add(26, 26, 26).add(transparencyImagePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(44, 44, 44)));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(transparencySlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(basePanelLayout.createParallelGroup(GroupLayout.BASELINE).add(transparencyLowLabel).add(transparencyHighLabel))).add(transparencyImagePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).add(8, 8, 8)));

    qualityLabel.setText("Video Quality:");
    qualityMinLabel.setText("Min");
    // Quality 25 to 95 in steps of 5; the preset qualities 25, 45, 55, 75 and 95 all land on these
    // ticks.
    qualitySlider.setMajorTickSpacing(10);
    qualitySlider.setMaximum(95);
    qualitySlider.setMinimum(25);
    qualitySlider.setMinorTickSpacing(5);
    qualitySlider.setSnapToTicks(true);
    qualitySlider.addChangeListener(
        new VideoSettingsDialogGammaSliderChangedHandler(this));

    qualityMaxLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    qualityMaxLabel.setText("Max");


    basePanelLayout = new GroupLayout(qualityPanel);
    qualityPanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().addContainerGap().add(qualityLabel, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(qualitySlider, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE).addContainerGap()).add(basePanelLayout.createSequentialGroup().add(120, 120, 120).add(qualityMinLabel, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE).add(26, 26, 26).add(qualityMaxLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(18, 18, 18)));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().addContainerGap().add(basePanelLayout.createParallelGroup(GroupLayout.BASELINE).add(qualityMinLabel).add(qualityMaxLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(qualitySlider, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).add(qualityLabel)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

    refreshCheck.setText("Enable Refresh");
    refreshCheck.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
    refreshCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
    refreshCheck.addActionListener(
        new VideoSettingsDialogRefreshToggledHandler(this));

    refreshEveryLabel.setText("Refresh every");
    // Placeholder text; loadSettings installs a new document and sets the stored interval.
    refreshField.setText("2");
    secondsLabel.setText("seconds");


    basePanelLayout = new GroupLayout(refreshPanel);
    refreshPanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(refreshCheck).add(9, 9, 9).add(refreshEveryLabel, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE).add(10, 10, 10).add(refreshField, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(secondsLabel).addContainerGap(23, Short.MAX_VALUE)));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(basePanelLayout.createParallelGroup(GroupLayout.BASELINE).add(refreshCheck, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).add(refreshEveryLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).add(secondsLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).add(refreshField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));


    basePanelLayout = new GroupLayout(advancedPanel);
    advancedPanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().addContainerGap().add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createParallelGroup(GroupLayout.TRAILING, false).add(GroupLayout.LEADING, qualityPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(GroupLayout.LEADING, colorDepthPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(GroupLayout.LEADING, transparencyPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).add(refreshPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(21, Short.MAX_VALUE)));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().addContainerGap().add(qualityPanel, GroupLayout.PREFERRED_SIZE, 56, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(refreshPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(18, 18, 18).add(transparencyPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(1, 1, 1).add(colorDepthPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));

    contentPanel.add(advancedPanel);
    // The advanced panel covers y 240 to 510 and is 270 high; that height is how far the bottom
    // row moves when the dialog collapses.
    advancedPanel.setBounds(0, 240, 320, 270);

    enhancedTextCheck.setText("Enhanced Text Mode");

    basePanelLayout = new GroupLayout(textModePanel);
    textModePanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(18, 18, 18).add(enhancedTextCheck).addContainerGap(135, Short.MAX_VALUE)));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, basePanelLayout.createSequentialGroup().add(0, 7, Short.MAX_VALUE).add(enhancedTextCheck, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)));

    contentPanel.add(textModePanel);
    // The enhanced text row sits just above the advanced panel and is not hidden in either mode.
    textModePanel.setBounds(0, 210, 280, 30);

    tolerancePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Tolerance"));
    detectToleranceLabel.setText("Detect Tolerance:");
    toleranceSlider.setMajorTickSpacing(1);
    // Range 0 to 10 matches the eleven tolerancePresets indices.
    toleranceSlider.setMaximum(10);
    toleranceSlider.setMinorTickSpacing(1);
    toleranceSlider.addChangeListener(
        new VideoSettingsDialogToleranceChangedHandler(this));

    toleranceHighLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    toleranceHighLabel.setText("High");

    autoBalanceCheck.setText("Auto Balance Tolerance");
    toleranceLowLabel.setText("Low");


    basePanelLayout = new GroupLayout(tolerancePanel);
    tolerancePanel.setLayout(basePanelLayout);
    basePanelLayout.setHorizontalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(4, 4, 4).add(detectToleranceLabel)).add(basePanelLayout.createSequentialGroup().add(136, 136, 136).add(toleranceLowLabel, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE))).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(toleranceHighLabel, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE).add(5, 5, 5)).add(autoBalanceCheck).add(basePanelLayout.createSequentialGroup().add(116, 116, 116).add(toleranceSlider, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))).addContainerGap()));
    basePanelLayout.setVerticalGroup(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(detectToleranceLabel).add(toleranceSlider, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(basePanelLayout.createParallelGroup(GroupLayout.LEADING).add(basePanelLayout.createSequentialGroup().add(toleranceLowLabel).addPreferredGap(LayoutStyle.UNRELATED).add(autoBalanceCheck)).add(toleranceHighLabel))));

    contentPanel.add(tolerancePanel);
    // Placed at the lower right and later hidden by the constructor; its slider still carries the
    // tolerance saved on OK.
    tolerancePanel.setBounds(340, 530, 289, 22);

    getContentPane().add(contentPanel);

  }

  /**
   * The interval field is editable only while refresh is enabled, and OK reads it only in that
   * case.
   */
  void onRefreshToggled(java.awt.event.ActionEvent evt) {
    if (refreshCheck.isSelected())
      refreshField.setEditable(true);
    else {
      refreshField.setEditable(false);
    }

  }

  /**
   * Switches to Custom once a tolerance drag ends, unless applyGammaPreset is moving the slider.
   */
  void onToleranceChanged(javax.swing.event.ChangeEvent evt) {
    if (toleranceSlider.getValueIsAdjusting() == false)
      selectCustom();
  }

  /**
   * Shared by the tolerance, quality and grayscale reactions; while updatingPreset is true it does
   * nothing, so a preset's own control changes keep Preset selected.
   */
  private void selectCustom() {
    if (!updatingPreset)
      customRadio.setSelected(true);
  }

  /**
   * gammaTables and gammaView are set before the stored combo index is selected, because
   * onGammaPresetSelected reads both. The view works on a 256 by 256 grid with levels up to 255.
   */
  private void initGammaView(GammaData gd) {
    gammaTables = settings.getGammaTables();
    gammaView = new GammaView();
    gammaView.setSource(gd);
    gammaView.setGridSize(256, 256);
    gammaView.initAxes();
    gammaView.initCurve();
    gammaView.setMaxLevel(255);
    gammaViewHolder.add(gammaView);

    gammaPresetCombo.setSelectedIndex(settings.getGammaIndex());
  }

  /**
   * Copies stored values into the widgets. Setting slider and checkbox values fires their
   * listeners, which may select Custom, so presetRadio is set after them to let a stored preset
   * mode win.
   */
  private void loadSettings() {
    // The new document is installed before setText, so the stored interval is entered through it.
    refreshField.setDocument(new IntegerDocument(2, 2));
    qualitySlider.setValue(settings.getQuality());
    // The stored tolerance becomes a slider index; a value not found in tolerancePresets falls
    // back to index 0.
    toleranceSlider.setValue(indexOfTolerance(settings.getTolerance()));
    refreshCheck.setSelected(settings.isRefreshEnabled());
    refreshField.setText(settings.getRefreshInterval() + "");

    // Disable field if checkbox deselected
    if (refreshCheck.isSelected())
      refreshField.setEditable(true);
    else
      refreshField.setEditable(false);

    blueSlider.setValue(settings.getBlueGain());
    redSlider.setValue(settings.getRedGain());
    greenSlider.setValue(settings.getGreenGain());
    grayscaleCheck.setSelected(settings.isGrayscale());

    colorDepthCheck.setSelected(settings.isColorDepthEnabled());
    colorDepthSlider.setValue(settings.getColorDepth());
    // The performance listener returns early here because initialized is still false.
    performanceSlider.setValue(settings.getPerformance());
    autoBalanceCheck.setSelected(settings.isAutoBalance());
    presetRadio.setSelected(settings.isPresetMode());

    // The radios can be used only in expanded mode, where onAdvancedToggled enables them.
    presetRadio.setEnabled(false);
    customRadio.setEnabled(false);

    // Short pause before the dialog is sized
    DialogUtil.sleep(100L);

    setSize(windowWidth, windowHeight);

  }

  /**
   * Linear search for the first matching preset: 16 gives 6, and 5 gives 0, the same index as the
   * first entry.
   */
  public int indexOfTolerance(int value) {
    for (int i = 0; i < tolerancePresets.length; i++)
      if (tolerancePresets[i] == value)
        return i;
    return 0;
  }

  /**
   * Writes a grayscale flag (1 on, 0 off), a quality and a tolerance for performance levels 0 to
   * 4, and leaves the buffer untouched for any other level. Level 0 gives grayscale, quality 25
   * and tolerance 32; level 4 gives color, quality 95 and tolerance 4.
   */
  static void fillGammaGains(int preset, int[] buffer) {
    switch (preset) {
      case 0:
        buffer[0] = 1;
        buffer[1] = 25;
        buffer[2] = 32;
        break;
      case 1:
        buffer[0] = 0;
        buffer[1] = 45;
        buffer[2] = 28;
        break;
      case 2:
        buffer[0] = 0;
        buffer[1] = 55;
        buffer[2] = 16;
        break;
      case 3:
        buffer[0] = 0;
        buffer[1] = 75;
        buffer[2] = 12;
        break;
      case 4:
        buffer[0] = 0;
        buffer[1] = 95;
        buffer[2] = 4;
        break;
    }
  }

  /**
   * Applies a performance level to the quality slider, the tolerance slider and the grayscale box,
   * taking the values from fillGammaGains over the slider readings. Level 2 gives grayscale off,
   * quality 55 and tolerance 16, which indexOfTolerance turns into slider index 6.
   */
  void applyGammaPreset(int value) {
    int quality = 96;
    quality = qualitySlider.getValue();
    int tolerance = tolerancePresets[toleranceSlider.getValue()];
    int bandwidth = -1;

    int[] buffer = new int[3];
    fillGammaGains(value, buffer);

    quality = buffer[1];
    tolerance = buffer[2];

    // Raised before any control moves so their listeners' selectCustom calls do nothing, and
    // cleared only after both sliders are set.
    updatingPreset = true;

    // A flag of 1 checks grayscale; any other value except -1 clears it.
    if (buffer[0] != -1) {
      if (buffer[0] == 1)
        grayscaleCheck.setSelected(true);
      else
        grayscaleCheck.setSelected(false);
    }

    qualitySlider.setValue(quality);
    toleranceSlider.setValue(indexOfTolerance(tolerance));
    updatingPreset = false;
  }

  /**
   * Reads the quality slider; once a drag ends it switches to Custom unless a preset is being
   * applied.
   */
  void onGammaSliderChanged(javax.swing.event.ChangeEvent evt) {
    if (qualitySlider.getValueIsAdjusting() == false)
      selectCustom();
  }

  /**
   * Negative y moves up and negative x moves left, one unit per click.
   */
  void onUpClicked(java.awt.event.ActionEvent evt) {
    mainWindow.scrollBy(0, -1);
  }

  void onLeftClicked(java.awt.event.ActionEvent evt) {
    mainWindow.scrollBy(-1, 0);
  }

  void onRightClicked(java.awt.event.ActionEvent evt) {
    mainWindow.scrollBy(1, 0);
  }

  final void onDownClicked(java.awt.event.ActionEvent evt) {
    mainWindow.scrollBy(0, 1);
  }

  final void onSyncClicked(java.awt.event.ActionEvent evt) {
    // sync video
    mainWindow.showDialog(this);
  }

  /**
   * Brings the gamma view into line with the stored selection. Without force, it compares the
   * view's table 0 with the stored table at the settings' gamma index. On any difference it copies
   * the view's table into the last slot of both the settings' tables and gammaTables, then selects
   * and stores that slot. In every case the view is then reloaded from gammaTables at the chosen
   * index. Every row is walked using the length of row 0.
   */
  void saveCurrent(boolean force) {
    int[][][] tables = settings.getGammaTables();
    int selected = settings.getGammaIndex();

    if (force == false) {
      boolean same = true;
      int[][] srcTable;
      srcTable = gammaView.getModel().getTable(0);

      for (int i = 0; i < srcTable.length; i++) {
        for (int j = 0; j < srcTable[0].length; j++) {
          if (srcTable[i][j] != tables[selected][i][j]) {
            same = false;
            // This ends only the inner loop; later rows are still scanned, but same stays false.
            break;
          }
        }
      }

      if (same == false) {
        for (int i = 0; i < srcTable.length; i++) {
          for (int j = 0; j < srcTable[0].length; j++) {
            tables[tables.length - 1][i][j] = srcTable[i][j];
            gammaTables[tables.length - 1][i][j] = srcTable[i][j];
          }
        }

        // The last slot becomes the selection; with 16 tables that is index 15, the Userset entry
        // of the preset list.
        selected = tables.length - 1;
        settings.setGammaIndex(selected);
        settings.setGammaTables(tables);
      }
    }

    // With force, as Cancel and close pass it, this only reloads the stored selection's curve into
    // the view, dropping unsaved edits there.
    gammaView.setTable(0, gammaTables[selected]);
  }

  /**
   * Puts the stored gains back on the sliders and pushes them, undoing any gains applied live
   * while editing.
   */
  void restoreSettings() {
    blueSlider.setValue(settings.getBlueGain());
    redSlider.setValue(settings.getRedGain());
    greenSlider.setValue(settings.getGreenGain());
    applyToDevice();
  }

  public boolean isAccepted() {
    return accepted;
  }

  /**
   * Checks the refresh interval, then writes the widget values into the settings. With refresh
   * off, seconds stays 2 and is saved as the interval. An empty field shows a message and keeps
   * the dialog open, and a parsed value outside 1 to 99 does the same through the else branch.
   */
  final void onOkClicked(java.awt.event.ActionEvent evt) {
    int seconds = 2;
    if (refreshCheck.isSelected()) {
      if (refreshField.getText().length() == 0) {
        DialogUtil.showMessage(this, "Please enter an integer between 1 and 99.", "Message", JOptionPane.INFORMATION_MESSAGE, monitorIndex);
        return;
      }
      seconds = Integer.parseInt(refreshField.getText());
    }
    if (seconds > 0 && seconds <= 99) {

      settings.setRefreshEnabled(refreshCheck.isSelected());
      settings.setRefreshInterval(seconds);

      settings.setBlueGain(blueSlider.getValue());
      settings.setRedGain(redSlider.getValue());
      settings.setGreenGain(greenSlider.getValue());
      // The tables and the combo index are stored before saveCurrent, which compares the view's
      // curve against the table at this index.
      settings.setGammaTables(gammaTables);
      settings.setGammaIndex(gammaPresetCombo.getSelectedIndex());
      settings.setGrayscale(grayscaleCheck.isSelected());

      settings.setPerformance(performanceSlider.getValue());
      settings.setPresetMode(presetRadio.isSelected());

      int quality = qualitySlider.getValue();
      // The slider index goes back to a tolerance value: index 4 stores 8.
      int tolerance = tolerancePresets[toleranceSlider.getValue()];
      settings.setQuality(quality);
      settings.setTolerance(tolerance);
      settings.setEnhancedTextMode(enhancedTextCheck.isSelected());

      boolean colorDepthEnabled = false;
      if (colorDepthCheck.isSelected()) {
        colorDepthEnabled = true;
      }
      int colorDepth = colorDepthSlider.getValue();
      settings.setColorDepthEnabled(colorDepthEnabled);
      settings.setColorDepth(colorDepth);
      settings.setTransparency(transparencySlider.getValue());
      settings.setAutoBalance(autoBalanceCheck.isSelected());
      // May move the stored gamma index to the last slot when the curve was edited without Save
      // As.
      saveCurrent(false);
      // Uses the same mapping as the preview: transparency 3 gives opacity 0.7.
      WindowOpacity.forIndex(monitorIndex).setOpacity((10 - settings.getTransparency()) / 10.0f);
      dispose();
      // Set after dispose; callers read it through isAccepted.
      accepted = true;
    } else {
      DialogUtil.showMessage(this, "Please enter an integer between 1 and 99.", "Message", JOptionPane.INFORMATION_MESSAGE, monitorIndex);
      return;
    }

  }

  /**
   * Switches between basic and expanded mode. It resizes the dialog, relabels the toggle, and
   * shows or hides the advanced panel. It moves the bottom row between expandedY and the collapsed
   * row one panel height above it, and enables the radios only when expanded. Finally it centres
   * the dialog on the main window again, since the size changed.
   */
  final void onAdvancedToggled(java.awt.event.ActionEvent evt) {
    expanded = !expanded;

    int newWidth = windowWidth;
    int newHeight = windowHeight;
    int monitor = mainWindow.getSession().getTargetId();
    if (expanded) {
      newWidth = expandedWidth;
      newHeight = expandedHeight;
      if (Localization.forIndex(monitor).getLanguageId() != 3)
        advancedButton.setText(Localization.forIndex(monitor).translate("Basic <<"));
      else
        advancedButton.setText("Basic <<");


      advancedPanel.setVisible(true);
      bottomPanel.setLocation(bottomPanel.getX(), expandedY);
      presetRadio.setEnabled(true);
      customRadio.setEnabled(true);
    } else {
      if (Localization.forIndex(monitor).getLanguageId() != 3)
        advancedButton.setText(Localization.forIndex(monitor).translate("Advanced >>"));
      else
        advancedButton.setText("Advanced >>");

      advancedPanel.setVisible(false);
      bottomPanel.setLocation(bottomPanel.getX(), expandedY - advancedPanel.getHeight());
      presetRadio.setEnabled(false);
      customRadio.setEnabled(false);
    }

    setSize(newWidth, newHeight);
    setLocationRelativeTo(mainWindow);
  }

  /**
   * Reloads the stored gamma curve, reverts the gains on the device and closes without accepting.
   */
  final void onCancelClicked(java.awt.event.ActionEvent evt) {
    saveCurrent(true);
    this.restoreSettings();
    dispose();
    accepted = false;
  }

  /**
   * Any grayscale change made outside a preset counts as leaving the preset.
   */
  void onPresetItemChanged(java.awt.event.ItemEvent evt) {
    selectCustom();
  }

  /**
   * Sends the current gains in blue, red, green order and repaints the main canvas; with no
   * listener nothing is sent or repainted.
   */
  void applyToDevice() {
    if (listener != null) {
      listener.applyGains(blueSlider.getValue(), redSlider.getValue(), greenSlider.getValue());
      mainWindow.getCanvas().repaint();
    }
  }

  /**
   * Resets only the curve in the view; gammaTables keeps its tables until Save As, or saveCurrent
   * during OK, copies the view into it.
   */
  final void onResetGammaClicked(java.awt.event.ActionEvent evt) {
    gammaView.resetCurve();
  }

  /**
   * Only the SELECTED event of each selection change acts, loading the table at the combo's index
   * into the view; that index must lie within gammaTables.
   */
  void onGammaPresetSelected(java.awt.event.ItemEvent evt) {
    if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
      int value = gammaPresetCombo.getSelectedIndex();
      gammaView.setTable(0, gammaTables[value]);
    }
  }

  /**
   * Copies the view's curve into the chosen user slot of gammaTables, so combo index 2 becomes
   * table 13, the Userdef 3 entry. Neither the preset combo nor the settings change until OK.
   */
  final void onSaveAsClicked(java.awt.event.ActionEvent evt) {
    int index = userGammaCombo.getSelectedIndex();
    DisplaySettings settings = this.settings;

    index += 11;
    int[][] srcTable;
    srcTable = gammaView.getModel().getTable(0);

    for (int i = 0; i < srcTable.length; i++) {
      for (int j = 0; j < srcTable[0].length; j++) {
        gammaTables[index][i][j] = srcTable[i][j];
      }
    }
  }

  /**
   * Releasing any gain slider pushes all three gains, not only its own.
   */
  void onGreenSliderReleased(java.awt.event.MouseEvent evt) {
    applyToDevice();
  }

  void onBlueSliderReleased(java.awt.event.MouseEvent evt) {
    applyToDevice();
  }

  void onRedSliderReleased(java.awt.event.MouseEvent evt) {
    applyToDevice();
  }

  /**
   * Updates only the preview alpha, so slider 9 gives 0.1; the window opacity changes only on OK.
   */
  void onTransparencyChanged(javax.swing.event.ChangeEvent evt) {
    int value = 10 - transparencySlider.getValue();
    imagePanel.setAlpha((float) value / (float) 10);
  }

  /**
   * Reverts in the same order as Cancel: curve first, then gains, then dispose.
   */
  void onWindowClosing(java.awt.event.WindowEvent evt) {
    saveCurrent(true);
    this.restoreSettings();
    dispose();
    accepted = false;
  }

  /**
   * All three channels return to zero gain and are pushed at once.
   */
  final void onResetRgbClicked(java.awt.event.ActionEvent evt) {
    blueSlider.setValue(0);
    redSlider.setValue(0);
    greenSlider.setValue(0);

    applyToDevice();
  }

  /**
   * Ignored until the constructor finishes. When a drag ends, the level's preset is applied and
   * Preset is selected, while the band label follows every change, including those mid-drag. Level
   * 3 sets quality 75 and tolerance index 5, and the label shows 100M Ethernet.
   */
  void onPerformanceChanged(javax.swing.event.ChangeEvent evt) {
    if (!initialized)
      return;
    if (performanceSlider.getValueIsAdjusting() == false) {
      applyGammaPreset(performanceSlider.getValue());
      presetRadio.setSelected(true);
    }
    String networkBand = "";
    if (performanceSlider.getValue() < networkNames.length)
      networkBand = networkNames[performanceSlider.getValue()];
    networkBandLabel.setText(networkBand);
  }

  /**
   * Choosing Preset applies the current level's values again.
   */
  final void onPerformanceApplied(java.awt.event.ActionEvent evt) {
    applyGammaPreset(performanceSlider.getValue());
  }

  // Variables declaration - do not modify
  private javax.swing.JPanel colorDepthPanel;
  private javax.swing.JButton advancedButton;
  private javax.swing.JPanel advancedPanel;
  private javax.swing.JButton autoSyncButton;
  private javax.swing.JCheckBox autoBalanceCheck;
  private javax.swing.JLabel blueGainLabel;
  private javax.swing.JSlider blueSlider;
  private javax.swing.JPanel bottomPanel;
  private javax.swing.JButton cancelButton;
  private javax.swing.JPanel contentPanel;
  private javax.swing.JCheckBox colorDepthCheck;
  private javax.swing.JLabel colorDepthHighLabel;
  private javax.swing.JLabel colorDepthLowLabel;
  private javax.swing.JSlider colorDepthSlider;
  private javax.swing.JLabel detectToleranceLabel;
  private javax.swing.JButton downArrowLabel;
  private javax.swing.JCheckBox enhancedTextCheck;
  private javax.swing.JLabel excellentLabel;
  private javax.swing.JLabel fairLabel;
  private javax.swing.JLabel greenGainLabel;
  private javax.swing.JSlider greenSlider;
  private javax.swing.JCheckBox grayscaleCheck;
  private javax.swing.JLabel highLabel;
  private javax.swing.JPanel gammaButtonsPanel;
  private javax.swing.JPanel gammaPanel;
  /**
   * Its selected index is an index into gammaTables and is stored as the gamma index on OK.
   */
  private javax.swing.JComboBox<String> gammaPresetCombo;
  private javax.swing.JPanel gammaViewHolder;
  private javax.swing.JButton leftArrowLabel;
  private javax.swing.JLabel lowLabel;
  private javax.swing.JLabel networkBandLabel;
  private javax.swing.JButton okButton;
  private javax.swing.JLabel performanceLabel;
  /**
   * Performance level 0 to 4, applied through applyGammaPreset.
   */
  private javax.swing.JSlider performanceSlider;
  private javax.swing.JPanel qualityPanel;
  private javax.swing.JLabel qualityLabel;
  private javax.swing.JSlider qualitySlider;
  private javax.swing.JButton resetGammaButton;
  private javax.swing.JButton resetRgbButton;
  private javax.swing.JPanel refreshPanel;
  private javax.swing.JCheckBox refreshCheck;
  /**
   * Refresh interval text, parsed on OK only while refreshCheck is selected.
   */
  private javax.swing.JTextField refreshField;
  private javax.swing.JLabel refreshEveryLabel;
  private javax.swing.JLabel redGainLabel;
  private javax.swing.JSlider redSlider;
  private javax.swing.JButton rightArrowLabel;
  private javax.swing.JPanel rgbPanel;
  private javax.swing.JButton saveAsButton;
  private javax.swing.JLabel secondsLabel;
  private javax.swing.JPanel screenPositionPanel;
  private javax.swing.JRadioButton presetRadio;
  private javax.swing.JPanel tolerancePanel;
  private javax.swing.JPanel textModePanel;
  private javax.swing.JLabel toleranceHighLabel;
  private javax.swing.JLabel toleranceLowLabel;
  /**
   * Its value is an index into tolerancePresets, not a tolerance.
   */
  private javax.swing.JSlider toleranceSlider;
  private javax.swing.JLabel transparencyHighLabel;
  private javax.swing.JLabel transparencyLowLabel;
  private javax.swing.JPanel transparencyPanel;
  private javax.swing.JSlider transparencySlider;
  private javax.swing.JLabel qualityMinLabel;
  private javax.swing.JLabel qualityMaxLabel;
  /**
   * Holds presetRadio and customRadio so that only one of them is selected.
   */
  private javax.swing.ButtonGroup presetGroup;
  private javax.swing.JLabel qualityTitle;
  /**
   * Index 0 to 3 picks tables 11 to 14 for Save As.
   */
  private javax.swing.JComboBox<String> userGammaCombo;
  private javax.swing.JButton upArrowLabel;
  private javax.swing.JRadioButton customRadio;
  private javax.swing.JPanel transparencyImagePanel;
  // End of variables declaration

}
