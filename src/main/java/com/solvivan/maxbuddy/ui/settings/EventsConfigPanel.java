/*
 * Builds the settings tab that lists every script in Scripts.SCRIPTS as a row with an enable
 * checkbox and an underlined, clickable name. Toggling a checkbox writes the enabled flag straight
 * to the script. Clicking a name highlights that row, shows the script's description in the
 * read-only text area and remembers it as the active script. The console button stays disabled
 * until a name has been clicked, so it only opens a ScriptDebuggerFrame for a selected script. The
 * folder button asks the desktop to open the script directory.
 */
package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.launcher.Launcher;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.scripts.JavaScript;
import com.solvivan.maxbuddy.scripts.Scripts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.VerticalLayout;

@SuppressWarnings("serial")
class EventsConfigPanel extends AbstractConfigurationPanel {

    private static final Log log = LogFactory.getLog(EventsConfigPanel.class);

    /**
     * Script whose name was clicked last. It is null until the first click, which is also when
     * btnConsole becomes enabled, so the console handler never sees it unset through the button.
     */
    private JavaScript _activeScript;

    private JButton btnConsole;
    private JButton btnOpenScriptFolder;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSeparator jSeparator1;
    private JPanel pnlScriptPanel;
    private JPanel pnlScriptList;
    private JTextArea txtInfo;

    /**
     * Creates new form EventsConfigPanel
     */
    public EventsConfigPanel(IConfigParent parent) {
        super(parent);
        initComponents();

        // These localized captions overwrite the fixed captions initComponents gives both buttons,
        // so they must come after that call.
        btnConsole.setText(Messages.getString("settings.open-console"));
        btnOpenScriptFolder.setText(Messages.getString("settings.open-script-folder"));

        // Replaces the GroupLayout that initComponents installs on the list panel, stacking rows
        // vertically with a 10 pixel gap. If this ran before initComponents, the generated layout
        // would win.
        pnlScriptList.setLayout(new VerticalLayout(10));

        // Every row panel is collected here so any name click can first clear the highlight on all
        // rows. The list is shared by all the mouse listeners built in the loop.
        final List<JPanel> panels = new LinkedList<>();
        Scripts.checkScripts();
        for (final JavaScript script : Scripts.SCRIPTS) {
            final JCheckBox chkEnabler = new JCheckBox();
            chkEnabler.setFocusPainted(false);
            chkEnabler.setOpaque(false);
            // The checkbox starts from the script's current state, and each click pushes the new
            // state to the script at once. This panel keeps no pending copy to save later.
            chkEnabler.setSelected(script.isEnabled());
            chkEnabler.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    script.setEnabled(chkEnabler.isSelected());
                }
            });

            final JPanel pnl = new JPanel(new BorderLayout());
            // This is read before any listener runs, so it holds the row's original colour.
            // Repeated clicks on the same name give the same highlight instead of brightening
            // again.
            final Color background = pnl.getBackground();
            pnl.add(chkEnabler, BorderLayout.WEST);
            panels.add(pnl);
            final JLabel lblScriptName = new JLabel(script.getInfo().getName());

            final Map<TextAttribute, Object> fontAttributes = new HashMap<>();
            fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

            lblScriptName.setFont(lblScriptName.getFont().deriveFont(fontAttributes));
            lblScriptName.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lblScriptName.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {

                    // Making every row transparent lets the list panel's background show through,
                    // which removes the previous highlight. The colour set on an earlier row stays
                    // but is no longer painted.
                    for (JPanel p : panels) {
                        p.setOpaque(false);
                    }

                    pnl.setOpaque(true);
                    // The highlight colour is derived from the row's first background. It only
                    // shows because the row was made opaque just above.
                    pnl.setBackground(background.brighter());

                    // Repaints the whole panel, not just this row, so the row that lost its
                    // highlight is redrawn too.
                    repaint();

                    _activeScript = script;

                    txtInfo.setText(_activeScript.getInfo().getDescription());

                    // The button stays enabled from now on, since every later click also sets a
                    // non-null active script.
                    btnConsole.setEnabled(true);
                }
            });

            pnl.add(lblScriptName, BorderLayout.CENTER);
            pnlScriptList.add(pnl);
        }

    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jSeparator1 = new JSeparator();
        jScrollPane1 = new JScrollPane();
        pnlScriptList = new JPanel();
        pnlScriptPanel = new JPanel();
        jScrollPane2 = new JScrollPane();
        txtInfo = new JTextArea();
        jPanel1 = new JPanel();
        btnConsole = new JButton();
        btnOpenScriptFolder = new JButton();

        jSeparator1.setOrientation(SwingConstants.VERTICAL);

        jScrollPane1.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        pnlScriptList.setPreferredSize(new Dimension(200, 100));

        GroupLayout pnlScriptListLayout = new GroupLayout(pnlScriptList);
        pnlScriptList.setLayout(pnlScriptListLayout);
        pnlScriptListLayout.setHorizontalGroup(
            pnlScriptListLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 358, Short.MAX_VALUE)
        );
        pnlScriptListLayout.setVerticalGroup(
            pnlScriptListLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 359, Short.MAX_VALUE)
        );

        jScrollPane1.setViewportView(pnlScriptList);

        pnlScriptPanel.setLayout(new BorderLayout());

        jScrollPane2.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        // The info area is read-only, wraps at word boundaries and is transparent, so it blends
        // into the panel background.
        txtInfo.setEditable(false);
        txtInfo.setColumns(20);
        txtInfo.setLineWrap(true);
        txtInfo.setRows(5);
        txtInfo.setWrapStyleWord(true);
        txtInfo.setOpaque(false);
        jScrollPane2.setViewportView(txtInfo);

        pnlScriptPanel.add(jScrollPane2, BorderLayout.CENTER);

        jPanel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        jPanel1.setLayout(new GridLayout(0, 1, 0, 10));

        btnConsole.setText("Konsole öffnen");
        btnConsole.setEnabled(false);
        btnConsole.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnConsoleActionPerformed(evt);
            }
        });
        jPanel1.add(btnConsole);

        btnOpenScriptFolder.setText("Skript-Ordner anzeigen");
        btnOpenScriptFolder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnOpenScriptFolderActionPerformed(evt);
            }
        });
        jPanel1.add(btnOpenScriptFolder);

        pnlScriptPanel.add(jPanel1, BorderLayout.PAGE_END);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 360, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(pnlScriptPanel, GroupLayout.DEFAULT_SIZE, 449, Short.MAX_VALUE)
                .addContainerGap()
            )
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1)
                    .addComponent(pnlScriptPanel, GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
                    .addComponent(jSeparator1, GroupLayout.Alignment.LEADING)
                )
                .addContainerGap()
            )
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Desktop.getDesktop throws when the platform lacks desktop support, and open throws when the
     * directory is missing or cannot be opened. Any such exception is logged, and its message is
     * inserted into the localized error text shown in a dialog.
     */
    private void btnOpenScriptFolderActionPerformed(ActionEvent evt) {
        try {
            Desktop.getDesktop().open(Launcher.SCRIPT_DIR);
        } catch (Exception e) {
            log.error("Error opening directory", e);
            JOptionPane.showMessageDialog(this,
                    String.format(Messages.getString("settings.dir-open-error"), e.getMessage()),
                    Messages.getString("mb.error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void btnConsoleActionPerformed(ActionEvent evt) {
        // Each click opens a new console window. The frame registers itself as the script's
        // listener, so the newest console receives the script's output. Its size is fixed at 640
        // by 480, and it is centred over the window that contains this panel.
        final ScriptDebuggerFrame frame = new ScriptDebuggerFrame(_activeScript);
        frame.setSize(640, 480);
        frame.setLocationRelativeTo(SwingUtilities.getWindowAncestor(this));
        frame.setVisible(true);
    }

}
