/*
 * Calls TestMain.main, then polls Frame.getFrames every 50 ms, up to 100 times (about 5 s), for a
 * showing frame titled FrameDemo. It checks that the frame's first content component is a JLabel
 * reading Test, then disposes it.
 */
package com.taltetia.iron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * Swingのデモ画面（Xvfbの下で動かす）
 */
public class TestMainTest {

	@Test
	public void showsFrameDemoWithItsLabel() throws Exception {
		TestMain.main(new String[0]);
		JFrame frame = null;
		for (int i = 0; i < 100 && frame == null; i++) {
			for (Frame f : Frame.getFrames()) {
				if ("FrameDemo".equals(f.getTitle()) && f.isShowing()) {
					frame = (JFrame) f;
				}
			}
			Thread.sleep(50);
		}
		assertNotNull("FrameDemo showing", frame);
		assertEquals("Test", ((JLabel) frame.getContentPane().getComponent(0)).getText());
		frame.dispose();
	}
}
