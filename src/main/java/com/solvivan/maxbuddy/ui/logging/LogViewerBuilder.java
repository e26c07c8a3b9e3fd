/*
 * Builds the log window: a list of captured logging events filtered by level, with optional
 * autoscroll, a right-click action that copies the selected rows, and a button that zips the log
 * directory. Events come from a LoggingListModel created together with the builder, which installs
 * a root logger appender at construction; that appender stays active until the frame closes and
 * the window listener uninstalls it. Every row, both on screen and on the clipboard, is formatted
 * by createText, which pads a timestamp and level prefix to a common width. Because closing the
 * frame uninstalls the model, one builder serves one frame.
 */
package com.solvivan.maxbuddy.ui.logging;

import com.solvivan.maxbuddy.Icons;
import com.solvivan.maxbuddy.UIUtils;
import com.solvivan.maxbuddy.launcher.Launcher;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.settings.AbstractRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class LogViewerBuilder {

    private static final Log    log = LogFactory.getLog(LogViewerBuilder.class);

    private JFrame              _frame;
    /**
     * Created with the builder, so events are collected from construction on, before buildFrame is
     * called.
     */
    private LoggingListModel    _mdlLog = new LoggingListModel();
    
    /**
     * Medium time style of the default locale, e.g. "14:05:33"; only the date part of the
     * timestamp is dropped.
     */
    private final DateFormat    TIME = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    public LogViewerBuilder() {
    }

    public JFrame buildFrame() {
        _frame = new JFrame("MAX!Buddy :: Log");
        _frame.setIconImages(Icons.APP_LOGO);
        // DISPOSE_ON_CLOSE makes closing fire windowClosed, which removes the model's appender so
        // it stops receiving events.
        _frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        _frame.setSize(800, 600);
        _frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                _mdlLog.uninstall();
            }
        });
        init();
        return _frame;
    }

    private void init() {
        final JList lst = new JList(_mdlLog);
        lst.setFont(new Font("Monospaced", Font.BOLD, 12));
        // The default renderer sets colours and selection state first; the text is then replaced
        // with the formatted event.
        lst.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof LoggingEvent) {
                    LoggingEvent e = (LoggingEvent) value;
                    setText(createText(e));
                }
                return this;
            }
        });
        
        lst.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the right button opens the menu; the click does not change the selection,
                // so the copy uses rows selected earlier.
                if (e.getButton() != MouseEvent.BUTTON3) {
                    return;
                }
                JPopupMenu popup = new JPopupMenu();
                popup.add(new AbstractAction(Messages.getString("log.copy")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        StringBuilder sb = new StringBuilder();
                        // Selected rows are joined in list order, each ending with the platform
                        // line separator; with nothing selected an empty string is copied.
                        for (Object o : lst.getSelectedValues()) {
                            if (o instanceof LoggingEvent) {
                                LoggingEvent event = (LoggingEvent) o;
                                sb.append(createText(event)).append(System.getProperty("line.separator"));
                            }
                        }
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        Transferable transferable = new StringSelection(sb.toString());
                        clipboard.setContents(transferable, null);
                    }
                });
                popup.show(lst, e.getX(), e.getY());
            }
        });
        
        JScrollPane scrl = new JScrollPane(lst);
        // Starts at the newest row; on an empty list the index is -1 and nothing scrolls.
        lst.ensureIndexIsVisible(_mdlLog.getSize() - 1);
        
        JPanel selectors = new JPanel(new FlowLayout(FlowLayout.CENTER));
        final JComboBox cmbLogLevel = new JComboBox(new Object[] {Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR});
        cmbLogLevel.setRenderer(new AbstractRenderer("Log-Level") {
            @Override
            protected String getDisplayValue(Object value) {
                return value.toString();
            }
        });
        // The listener is registered before INFO is selected, so that selection calls
        // setMinimumLevel, which returns at once because the model already starts at INFO.
        cmbLogLevel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _mdlLog.setMinimumLevel((Level) cmbLogLevel.getSelectedItem());
            }
        });
        cmbLogLevel.setSelectedItem(Level.INFO);
        selectors.add(cmbLogLevel);
        selectors.add(new JSeparator(SwingConstants.VERTICAL));
        
        final JCheckBox chkAutoScroll = new JCheckBox("Autoscroll");
        chkAutoScroll.setFont(UIUtils.FONT_BOLD);
        chkAutoScroll.setFocusPainted(false);
        chkAutoScroll.setSelected(true);
        selectors.add(chkAutoScroll);
        
        _mdlLog.addListDataListener(new ListDataListener() {
            @Override
            public void intervalRemoved(ListDataEvent e) {
                scroll();
            }
            @Override
            public void intervalAdded(ListDataEvent e) {
                scroll();
            }
            @Override
            public void contentsChanged(ListDataEvent e) {
                scroll();
            }
            
            // The scroll is posted to the event queue so it runs after the list has processed the
            // model change and knows the new last index.
            private void scroll() {
                if (!chkAutoScroll.isSelected()) {
                    return;
                }
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        lst.ensureIndexIsVisible(_mdlLog.getSize() - 1);
                    }
                });
            }
        });

        selectors.add(new JSeparator(SwingConstants.VERTICAL));

        JButton btn;
        selectors.add(btn = new JButton(new AbstractAction(Messages.getString("log.save")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new FileFilter() {
                    @Override
                    public String getDescription() {
                        return "MAX!Buddy Log (*.zip)";
                    }
                    @Override
                    public boolean accept(File f) {
                        // Lists folders and .zip files only, with the extension compared
                        // case-insensitively.
                        return f.isDirectory() || FilenameUtils.getExtension(f.getName()).equalsIgnoreCase("zip");
                    }
                });
                if (chooser.showSaveDialog(_frame) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                
                File out = chooser.getSelectedFile();
                // A missing .zip extension is appended, e.g. "log" becomes "log.zip" and "log.txt"
                // becomes "log.txt.zip".
                if (!FilenameUtils.getExtension(out.getName()).equalsIgnoreCase("zip")) {
                    out = new File(out.getAbsolutePath() + ".zip");
                }
                ZipOutputStream zos = null;
                try {
                    zos = new ZipOutputStream(FileUtils.openOutputStream(out));
                    // Each file in the log directory becomes one entry named by the file name
                    // alone, with its bytes copied unchanged.
                    File dir = Launcher.LOG_DIR;
                    for (File f : dir.listFiles()) {
                        zos.putNextEntry(new ZipEntry(f.getName()));
                        FileInputStream fis = null;
                        try {
                            IOUtils.copy(fis = FileUtils.openInputStream(f), zos);
                        } finally {
                            // Each input stream is closed before the next entry, also when the
                            // copy fails.
                            IOUtils.closeQuietly(fis);
                        }
                    }
                    zos.flush();
                    // Closing writes the archive's directory; its errors are shown below.
                    zos.close();
                } catch (Exception t) {
                    // Any failure is logged, so it also shows up in this viewer, and reported to
                    // the user with its class name and message.
                    log.error("Error storing protocol", t);
                    JOptionPane.showMessageDialog(_frame, String.format(Messages.getString("mb.detailed-error"), t.getClass().getSimpleName(), t.getMessage()), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Covers paths where an exception skipped the close above; after a successful
                    // close this second close has no effect.
                    IOUtils.closeQuietly(zos);
                }
            }
        }));
        btn.setFont(UIUtils.FONT_BOLD.deriveFont(14.0f));
        
        JPanel contentPane = new JPanel(new BorderLayout(5, 5));
        contentPane.setBorder(new EmptyBorder(10, 10, 10, 10));
        contentPane.add(selectors, BorderLayout.SOUTH);
        contentPane.add(scrl);
        
        _frame.setContentPane(contentPane);
    }

    /**
     * Widest prefix produced so far; it only grows, so alignment depends on the order rows are
     * rendered.
     */
    private int _minLength = 0;
    private String createPrefix(LoggingEvent e) {
        String prefix = TIME.format(new Date(e.getTimeStamp())) + " - " + e.getLevel();
        // Pads to that width so messages line up, e.g. after "14:05:33 - DEBUG" (16 characters),
        // "14:05:34 - INFO" gets one trailing space.
        while (prefix.length() < _minLength) {
            prefix += " ";
        }
        _minLength = prefix.length();
        return prefix + " - ";
    }
    
    /**
     * The message is appended via toString; a throwable adds only its simple class name and
     * message, with no stack trace.
     */
    private String createText(LoggingEvent e) {
        String text = createPrefix(e);
        text += e.getMessage().toString();
        ThrowableInformation t = e.getThrowableInformation();
        if (t != null) {
            text += " " + t.getThrowable().getClass().getSimpleName() + ": " + t.getThrowable().getMessage();
        }
        return text;
    }
}
