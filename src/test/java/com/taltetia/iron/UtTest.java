/*
 * Pins down the Ut helpers: CSV round trips through toCsv and toArray or toCollection, the exact
 * RuntimeException messages toCsv throws, file extension parsing, recursive font setting on Swing
 * containers, and a modal error dialog that blocks its caller.
 */
package com.taltetia.iron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Utの規則とエラー
 */
public class UtTest {

	@Test
	public void csvSplitAndJoin() {
		// The fields hold a comma, quotes and an empty string, each of which must be quoted to
		// survive the round trip.
		String[] a = { "a,b", "say \"hi\"", "", "c" };
		assertArrayEquals(a, Ut.toArray(Ut.toCsv(a)));
		assertEquals(Arrays.asList(a), Ut.toCollection(Ut.toCsv(Arrays.asList(a))));
		// A null CSV gives an empty collection rather than an exception.
		assertTrue(Ut.toCollection(null).isEmpty());
	}

	@Test
	public void toCsvRefusesNullsAndNonStrings() {
		// The cast selects the array overload; the list cases below go through the list overload.
		assertRefused("Null value.", () -> Ut.toCsv((String[]) null));
		assertRefused("Null value included.", () -> Ut.toCsv(new String[] { "a", null }));
		assertRefused("Null value included.", () -> Ut.toCsv(Arrays.asList("a", null)));
		assertRefused("Illegal Object type.(Not String)", () -> Ut.toCsv(Arrays.asList("a", 1)));
	}

	/**
	 * Passes only if call throws a RuntimeException with exactly this message; fail throws an
	 * AssertionError, which is not a RuntimeException, so it escapes the catch.
	 */
	private static void assertRefused(String message, Runnable call) {
		try {
			call.run();
			fail(message);
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void fileExtension() {
		// Only the text after the last dot counts, and it is lower-cased; a leading-dot name or a
		// trailing dot gives null.
		assertEquals("gz", Ut.getFileExtension(new File("a.tar.GZ")));
		assertNull(Ut.getFileExtension(new File(".profile")));
		assertNull(Ut.getFileExtension(new File("name.")));
	}

	@Test
	public void setAllFontSetsNestedComponentsOnly() {
		JPanel outer = new JPanel();
		JPanel inner = new JPanel();
		JLabel label = new JLabel("x");
		inner.add(label);
		outer.add(inner);
		Font before = outer.getFont();
		Font font = new Font("Dialog", Font.BOLD, 20);
		Ut.setAllFont(outer, font);
		assertEquals(font, inner.getFont());
		assertEquals(font, label.getFont());
		// setAllFont reaches children at every depth but leaves the container it was given
		// unchanged.
		assertEquals(before, outer.getFont());
	}

	@Test
	public void showErrorDialogWaitsUntilClosed() throws Exception {
		// Runs on its own thread because showErrorDialog does not return until the dialog closes.
		Thread caller = new Thread(() -> Ut.showErrorDialog(null, "boom"));
		caller.start();
		JDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && "Error".equals(((JDialog) w).getTitle())) {
					dialog = (JDialog) w;
				}
			}
		}
		assertNotNull("dialog shown", dialog);
		assertTrue(dialog.isModal());
		assertEquals("boom", ((JOptionPane) dialog.getContentPane()).getMessage());
		// The caller still being alive while the dialog shows proves the call blocks.
		assertTrue("returns only once closed", caller.isAlive());
		final JDialog shown = dialog;
		// Hiding the modal dialog on the event thread ends its modal loop, so showErrorDialog can
		// return.
		SwingUtilities.invokeAndWait(() -> shown.setVisible(false));
		// Waits up to 5 s for the caller thread to finish.
		caller.join(5000);
		assertFalse(caller.isAlive());
	}
}
