/*
 * Builds the settings page as a tabbed pane holding six configuration panels, each registered with
 * addSubPanel and shown as a localized tab. Any tab change asks the parent to refresh. In
 * SettingsWindowBuilder, that saves and then reloads the whole page, so a tab shows values entered
 * on another.
 */
package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.UIUtils;
import com.solvivan.maxbuddy.launcher.Messages;

import javax.swing.GroupLayout;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
class SettingsContentPanel extends AbstractConfigurationPanel {

    private final BasicConfigPanel _basicConfigPanel;
    private final AllRoomsConfigPanel _roomsConfigPanel;
    private final VirtualRoomConfigPanel _virtualRoomsConfigPanel;
    private final TemperatureProviderConfigPanel _tempProviderConfigPanel;
    private final AgentsConfigPanel _agentsConfigPanel;
    private final EventsConfigPanel _eventsConfigPanel;

    private JTabbedPane tabPane;

    public SettingsContentPanel(IConfigParent parent) {
        super(parent);
        // The sub-panels are created and registered before initComponents runs, so they exist when
        // the tabs are added below. They all share the same parent.
        addSubPanel(_basicConfigPanel = new BasicConfigPanel(parent));
        addSubPanel(_roomsConfigPanel = new AllRoomsConfigPanel(parent));
        addSubPanel(_virtualRoomsConfigPanel = new VirtualRoomConfigPanel(parent));
        addSubPanel(_tempProviderConfigPanel = new TemperatureProviderConfigPanel(parent));
        addSubPanel(_agentsConfigPanel = new AgentsConfigPanel(parent));
        addSubPanel(_eventsConfigPanel = new EventsConfigPanel(parent));
        initComponents();
        tabPane.setFont(UIUtils.FONT_BOLD);
        // Adding the first tab selects it and fires the change listener while this constructor is
        // still running. SettingsWindowBuilder.requestRefresh ignores that call because its
        // _mainPage field is assigned only after this constructor returns.
        tabPane.addTab(Messages.getString("settings.general"), _basicConfigPanel);
        tabPane.addTab(Messages.getString("settings.rooms"), _roomsConfigPanel);
        tabPane.addTab(Messages.getString("settings.virtual-rooms"), _virtualRoomsConfigPanel);
        tabPane.addTab(Messages.getString("settings.sensors"), _tempProviderConfigPanel);
        tabPane.addTab(Messages.getString("settings.tasks"), _agentsConfigPanel);
        tabPane.addTab(Messages.getString("settings.scripts"), _eventsConfigPanel);
        // Index 0 is already selected after the first addTab, so this call does not fire another
        // change event.
        tabPane.setSelectedIndex(0);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        tabPane = new JTabbedPane();

        tabPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                tabChange(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabPane, GroupLayout.DEFAULT_SIZE, 625, Short.MAX_VALUE)
                .addContainerGap()
            )
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabPane, GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE)
                .addContainerGap()
            )
        );
    }// </editor-fold>//GEN-END:initComponents
    /**
     * Runs on every selection change, including ones caused by code. The event itself is not used.
     */
    private void tabChange(ChangeEvent evt) {
        _parent.requestRefresh();
    }

}
