package com.seltavio.common.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common "About" dialog.
 */
public class AboutDialog extends JDialog {
  
  /** Default serial version UID. */
  static final long serialVersionUID = -7127730036625254688L;
  
  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(AboutDialog.class);
  
  /** Resource bundle name. */
  private static final String RESOURCE_BUNDLE = AboutDialog.class.getName();
  
  /** Resource bundle. */
  private static ResourceBundle resourceBundle =
      ResourceBundle.getBundle(RESOURCE_BUNDLE);
  
  /** Product information. */
  private final transient ResourceBundle aboutResources;
  
  /** Additional information file. */
  private final File additionalInfoFile;
  
  /** Application version number. */
  private final String applicationVersion;
  
  /**
   * Creates a new instance.
   *
   * @param owner              Owner.
   * @param aboutResources     About resources.
   * @param additionalInfoFile Additional information file.
   * @param applicationVersion Application version.
   */
  public AboutDialog(final Frame owner,
          final ResourceBundle aboutResources,
          final File additionalInfoFile,
          final String applicationVersion) {
    
    // The second argument makes the dialog modal, so showing it blocks input to the owner until
    // the dialog is disposed.
    super(owner, true);
    
    // These fields must be set before buildGUI runs, because the panel builders read them while
    // creating labels and loading the info file.
    this.aboutResources = aboutResources;
    this.additionalInfoFile = additionalInfoFile;
    this.applicationVersion = applicationVersion;
    
    // build gui
    buildGUI();
    
    // center in parent
    GUIUtils.centerComponent(owner, this);
    
  }
  
  // AboutDialog(...)
  
  /**
   * Creates a new instance.
   *
   * @param owner              Owner.
   * @param aboutResources     About resources.
   * @param additionalInfoFile Additional information file.
   * @param applicationVersion Application version.
   */
  public AboutDialog(final Dialog owner,
          final ResourceBundle aboutResources,
          final File additionalInfoFile,
          final String applicationVersion) {
    
    // This constructor follows the same sequence for a dialog owner, so an About box can also be
    // opened from another dialog.
    super(owner, true);
    
    this.aboutResources = aboutResources;
    this.additionalInfoFile = additionalInfoFile;
    this.applicationVersion = applicationVersion;
    
    // build gui
    buildGUI();
    
    // center in parent
    GUIUtils.centerComponent(owner, this);
    
  }
  
  // AboutDialog(...)
  
  /**
   * Build the GUI.
   */
  private void buildGUI() {
    
    Container container = this.getContentPane();
    
    // Grid layout: column 0 holds the splash image across rows 0 and 1, column 1 holds heading
    // (row 0), additional info (row 1) and warning (row 2), and row 3 holds the buttons across
    // both columns.
    container.setLayout(new GridBagLayout());
    
    GridBagConstraints constraints = new GridBagConstraints();
    
    int row = 0;
    
    // ========================================================================
    
    // Line 1
    constraints.gridx = 0;
    constraints.gridy = row;
    // A grid height of 2 lets the splash panel span the heading and additional-info rows; with
    // fill NONE the image keeps its natural size, pinned to the top-left corner.
    constraints.gridheight = 2;
    constraints.gridwidth = 1;
    constraints.weightx = 0;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = new Insets(5, 5, 0, 0);
    
    container.add(createSplashPanel(), constraints);
    
    // ========================================================================
    
    constraints.gridx = 1;
    constraints.gridy = row;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    // A horizontal weight of 1 gives column 1 all extra width, and a vertical weight of 0 keeps
    // the heading at its preferred height.
    constraints.weightx = 1;
    constraints.weighty = 0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(5, 5, 0, 5);
    
    container.add(createHeadingPanel(), constraints);
    
    row++;
    
    // ========================================================================
    
    constraints.gridx = 1;
    constraints.gridy = row;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    // This is the row that grows: weighty 1 with fill BOTH makes the additional-info panel absorb
    // extra height and width when the dialog is taller than its contents need.
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = new Insets(5, 5, 0, 5);
    
    container.add(createAdditionalInfoPanel(), constraints);
    
    row++;
    
    // ========================================================================
    
    constraints.gridx = 1;
    constraints.gridy = row;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    // The warning row takes no extra height, so it stays directly below the info panel at its
    // preferred size.
    constraints.weighty = 0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(5, 5, 0, 5);
    
    container.add(createWarningPanel(), constraints);
    
    row++;
    
    // ========================================================================
    
    constraints.gridx = 0;
    constraints.gridy = row;
    constraints.gridheight = 1;
    // A grid width of 2 spans the button row under both the splash column and the text column; the
    // bottom inset of 5 is the only one among the rows, leaving a margin at the dialog's lower
    // edge.
    constraints.gridwidth = 2;
    constraints.weightx = 1;
    constraints.weighty = 0;
    constraints.anchor = GridBagConstraints.SOUTH;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(5, 5, 5, 5);
    
    container.add(createButtonPanel(), constraints);
    
    // ========================================================================
    
    this.setTitle(MessageFormat.format(resourceBundle.getString("TitleFormat"),
            aboutResources.getString("ApplicationName")));
    
    // Width and Height are parsed as integers from the about bundle and fix the dialog size; a
    // missing key or non-numeric value makes getString or Integer.valueOf throw out of the
    // constructor, so no dialog is created.
    int width = Integer.valueOf(aboutResources.getString("Width")).intValue();
    int height = Integer.valueOf(aboutResources.getString("Height")).intValue();
    this.setSize(width, height);
    
    // Disposing on the title-bar close matches what the OK button does, so both paths release the
    // dialog the same way.
    this.addWindowListener(new WindowAdapter() {
      
      @Override
      public void windowClosing(final WindowEvent e) {
        AboutDialog.this.dispose();
      }
    });
    
  }
  
  // buildGUI(...)
  
  /**
   * Creates the splash panel.
   *
   * @return Splash panel.
   */
  private JPanel createSplashPanel() {
    
    GridBagConstraints constraints = new GridBagConstraints();
    
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = new Insets(5, 5, 5, 5);
    
    JPanel panel = new JPanel(new GridBagLayout());
    
    // The SplashImage value is looked up as a classpath resource through the class loader, so it
    // is a resource path inside the classpath, not a filesystem path.
    ImageIcon image = new ImageIcon(getClass().getClassLoader()
            .getResource(aboutResources.getString("SplashImage")));
    JLabel label = new JLabel(image);
    label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    
    panel.add(label, constraints);
    
    return panel;
    
  }
  
  // createSplashPanel(...)
  
  /**
   * Creates the heading panel.
   *
   * @return Heading panel.
   */
  private JPanel createHeadingPanel() {
    
    int row = 0;
    
    // The default label font is captured so the text areas below can be given the same font and
    // read like ordinary labels.
    Font font = (new JLabel()).getFont();
    
    JPanel panel = new JPanel(new GridBagLayout());
    
    GridBagConstraints constraints = new GridBagConstraints();
    
    // ========================================================================
    
    constraints.gridx = 0;
    constraints.gridy = row;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(5, 5, 0, 5);
    
    // The heading format receives the application name as argument 0 and the version as argument
    // 1; for a format such as "{0} {1}" with name "Tool" and version "2.1" the label reads "Tool
    // 2.1", then is shown in bold.
    Object[] params = new Object[] {aboutResources.getString("ApplicationName"),
        applicationVersion};
    JLabel label = new JLabel(
            MessageFormat.format(resourceBundle.getString("HeadingFormat"), params));
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    panel.add(label, constraints);
    
    row++;
    
    // ========================================================================
    
    constraints.gridx = 0;
    constraints.gridy = row;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(5, 5, 0, 5);
    
    label = new JLabel(aboutResources.getString("CopyrightText"));
    panel.add(label, constraints);
    
    row++;
    
    // ========================================================================
    
    constraints.gridx = 0;
    constraints.gridy = row;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(0, 0, 0, 0);
    
    label = new JLabel(" ");
    panel.add(label, constraints);
    
    row++;
    
    // ========================================================================
    
    constraints.gridx = 0;
    constraints.gridy = row;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(0, 5, 0, 5);
    
    // A text area is used instead of a label so the trademark text wraps at word boundaries;
    // making it read-only, transparent and borderless with the label font makes it look like a
    // label.
    JTextArea textArea = new JTextArea(aboutResources.getString("TrademarkText"));
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setFont(font);
    textArea.setOpaque(false);
    textArea.setBorder(BorderFactory.createEmptyBorder());
    // java.awt.Color(int r, int g, int b, int alpha)
    textArea.setBackground(new java.awt.Color(0, 0, 0, 0));
    
    panel.add(textArea, constraints);
    
    return panel;
    
  }
  
  // createHeadingPanel(...)
  
  /**
   * Creates the additional information panel.
   *
   * @return Additional information panel.
   */
  private JPanel createAdditionalInfoPanel() {
    
    GridBagConstraints constraints = new GridBagConstraints();
    
    String additionalInfo = null;
    // A null or missing file leaves the text null, and setText(null) then shows an empty area, so
    // the panel is still built.
    if ((additionalInfoFile != null) && (additionalInfoFile.exists())) {
      try {
        // The file is read with the platform default encoding; a read failure is logged and the
        // dialog still opens with an empty info area.
        additionalInfo = FileUtils.readFileToString(additionalInfoFile);
      } catch (IOException e) {
        LOGGER.error("Failed to read additional info file \""
                + additionalInfoFile.getAbsolutePath() + "\"", e);
      } // catch
    }
    // if
    
    JPanel panel = new JPanel(new GridBagLayout());
    
    TitledBorder border = BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(),
            resourceBundle.getString("AdditionalInformation"));
    panel.setBorder(border);
    
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = new Insets(5, 5, 5, 5);
    
    JTextArea textArea = new JTextArea();
    textArea.setText(additionalInfo);
    textArea.setEditable(false);
    // Line wrap is off so the file keeps its original line layout, and long lines scroll
    // horizontally inside the scroll pane.
    textArea.setLineWrap(false);
    // Putting the caret at offset 0 makes the scroll pane show the start of the file.
    textArea.setCaretPosition(0);
    
    JScrollPane sp = new JScrollPane(textArea);
    panel.add(sp, constraints);
    
    return panel;
    
  }
  
  // createAdditionalInfoPanel(...)
  
  /**
   * Creates the warning panel.
   *
   * @return Warning panel.
   */
  private JPanel createWarningPanel() {
    
    Font font = (new JLabel()).getFont();
    
    GridBagConstraints constraints = new GridBagConstraints();
    
    JPanel panel = new JPanel(new GridBagLayout());
    
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(5, 5, 0, 5);
    
    // The warning text uses the same label-like text area setup as the trademark text, so it wraps
    // to the width of column 1.
    JTextArea textArea = new JTextArea(aboutResources.getString("WarningText"));
    textArea.setEditable(false);
    textArea.setOpaque(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setFont(font);
    textArea.setOpaque(false);
    textArea.setBorder(BorderFactory.createEmptyBorder());
    // java.awt.Color(int r, int g, int b, int alpha)
    textArea.setBackground(new Color(0, 0, 0, 0));
    
    panel.add(textArea, constraints);
    
    return panel;
    
  }
  
  // createWarningPanel(...)
  
  /**
   * Creates the button panel.
   *
   * @return Button panel.
   */
  private JPanel createButtonPanel() {
    
    JPanel panel = new JPanel(new GridBagLayout());
    
    GridBagConstraints constraints = new GridBagConstraints();
    
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = new Insets(5, 5, 5, 5);
    
    // The OK button only disposes the dialog; it returns no result to the caller.
    JButton button = new JButton(resourceBundle.getString("OK"));
    
    button.addActionListener(new ActionListener() {
      
      @Override
      public void actionPerformed(final ActionEvent e) {
        AboutDialog.this.dispose();
      }
    });
    
    panel.add(button, constraints);
    
    return panel;
    
  }
  
  // createButtonPanel(...)
  
} // class AboutDialog
