/*
 * Shows a console window for one script and registers itself as that script's observer, so debug
 * output and script errors are appended as coloured monospaced lines. Every observer method only
 * queues work with EventQueue.invokeLater, so the text pane is changed on the event dispatch
 * thread whichever thread reports. The constructor clears the console through reset. Closing the
 * window detaches it from the script if it is still the listener.
 */
package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.Icons;
import com.solvivan.maxbuddy.scripts.IScriptObserver;
import com.solvivan.maxbuddy.scripts.JavaScript;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.script.ScriptException;
import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
class ScriptDebuggerFrame extends JFrame implements IScriptObserver {

    private static final Log log = LogFactory.getLog(ScriptDebuggerFrame.class);

    private final JavaScript _script;

    private JScrollPane jScrollPane1;
    private JTextPane txtConsole;

    public ScriptDebuggerFrame(JavaScript script) {
        super("MAX!Buddy :: Debugger [" + script.getScriptFile().getName() + "]");
        _script = script;
        setIconImages(Icons.APP_LOGO);
        initComponents();
        // Replaces whatever listener the script had, such as an earlier console for the same
        // script. Only the frame registered last receives output.
        _script.setListener(this);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                // windowClosed fires after DISPOSE_ON_CLOSE disposes the frame. Clearing the
                // listener here stops the script from pushing output into a disposed window; a
                // console opened later for the same script keeps it.
                e.getWindow().removeWindowListener(this);
                if (_script.getListener() == ScriptDebuggerFrame.this)
                    _script.setListener(null);
            }
        });
        // Queued like the other observer calls, so the clear runs on the event dispatch thread
        // after construction has finished.
        reset();
    }

    @Override
    public void reset() {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                txtConsole.setText("");
            }
        });
    }

    @Override
    public void pushDebug(final String text) {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                insertText(text, false);
            }
        });
    }

    @Override
    public void pushException(final ScriptException ex) {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                String message = ex.getMessage();
                // Strips the evaluator exception prefix, the ") in " joiner and the "<Unknown
                // source>" marker, so the line shows mostly the script's own message. The result
                // gets a "Script-Error: " prefix and the error colour.
                message = message.replace("sun.org.mozilla.javascript.internal.EvaluatorException: ", "");
                message = message.replace(") in ", "");
                message = message.replace("<Unknown source>", "");
                insertText("Script-Error: " + message, true);
            }
        });
    }

    private void insertText(String text, boolean error) {
        // The attribute sets are rebuilt on each call: white bold 12 point monospaced text for
        // normal output, and a copy of it with a light red foreground for errors.
        final SimpleAttributeSet sas = new SimpleAttributeSet();
        StyleConstants.setForeground(sas, Color.WHITE);
        StyleConstants.setFontFamily(sas, "Monospaced");
        StyleConstants.setFontSize(sas, 12);
        StyleConstants.setBold(sas, true);

        final SimpleAttributeSet err = new SimpleAttributeSet(sas);
        StyleConstants.setForeground(err, new Color(0xFF7F7F));

        final Document doc = txtConsole.getDocument();
        try {
            // Appending at doc.getLength() with a trailing newline puts each message on its own
            // line at the end. That offset is always valid, so the catch only logs.
            doc.insertString(doc.getLength(), text + "\n", error ? err : sas);
        } catch (BadLocationException e) {
            log.error(e);
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        txtConsole = new JTextPane();

        // DISPOSE_ON_CLOSE is what makes windowClosed fire when the user closes the console, which
        // runs the listener cleanup set up in the constructor.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setPreferredSize(new Dimension(640, 480));

        txtConsole.setEditable(false);
        jScrollPane1.setViewportView(txtConsole);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 417, Short.MAX_VALUE)
                .addContainerGap()
            )
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE)
                .addContainerGap()
            )
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

}
