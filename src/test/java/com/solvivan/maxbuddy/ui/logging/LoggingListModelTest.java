/*
 * Checks that LoggingListModel shows events logged both before and after it was created, and
 * filters them again when setMinimumLevel changes. The model is created and changed on the event
 * thread and uninstalled in finally.
 */
package com.solvivan.maxbuddy.ui.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvivan.maxbuddy.TestSupport;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class LoggingListModelTest {

	/** The log viewer shows captured and new events at or above the chosen level. */
	@Test
	void eventsBelowTheMinimumLevelAreHidden() throws Exception {
		TestSupport.init();
		LogCapture.getInstance().init();
		// ALL lets the debug event be recorded at all; the first assertion shows the model's
		// starting minimum hides DEBUG but shows WARN.
		Logger.getLogger("LogViewerTest").setLevel(Level.ALL);
		Log log = LogFactory.getLog("LogViewerTest");
		log.debug("lv-debug");
		log.warn("lv-warn");
		// A one-element array lets the lambda assign the model.
		LoggingListModel[] model = new LoggingListModel[1];
		EventQueue.invokeAndWait(() -> model[0] = new LoggingListModel());
		try {
			log.error("lv-error");
			// Waits for everything queued on the event thread so far, so a model update queued by
			// the error event is applied before the check.
			EventQueue.invokeAndWait(() -> {
			});
			assertEquals(List.of("lv-warn", "lv-error"), shown(model[0]));
			EventQueue.invokeAndWait(() -> model[0].setMinimumLevel(Level.DEBUG));
			assertEquals(List.of("lv-debug", "lv-warn", "lv-error"), shown(model[0]));
			EventQueue.invokeAndWait(() -> model[0].setMinimumLevel(Level.ERROR));
			assertEquals(List.of("lv-error"), shown(model[0]));
		} finally {
			model[0].uninstall();
		}
	}

	/** This test's messages in the model, each once (LogCapture.init may have run before). */
	private static List<String> shown(LoggingListModel model) {
		List<String> messages = new ArrayList<>();
		for (int i = 0; i < model.getSize(); i++) {
			String m = model.getElementAt(i).getRenderedMessage();
			// Keeps only this test's messages and drops repeats, since the capture may hold the
			// same event more than once.
			if (m.startsWith("lv-") && !messages.contains(m))
				messages.add(m);
		}
		return messages;
	}
}
