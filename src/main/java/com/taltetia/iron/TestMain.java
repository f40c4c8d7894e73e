/*
 * Opens a small Swing window showing a "Test" label; main prints a start line and hands window
 * creation to the event dispatch thread through invokeLater.
 */
package com.taltetia.iron;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Swing の簡単な GUI 構築
 *
 */
public class TestMain {
	/**
	 * GUIの初期化
	 */
	private static void createAndShowGUI() {
		//ウィンドウを作成
		JFrame f = new JFrame("FrameDemo");
		//アプリケーション終了時の動作をセット
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
 
		//ラベルを作成
		JLabel emptyLabel = new JLabel("Test");
		// pack() sizes the frame from this preferred size of 175 by 100 pixels.
		emptyLabel.setPreferredSize(new Dimension(175, 100));
 
		//ラベルをフレームコンテントペインにセット
		f.getContentPane().add(emptyLabel, BorderLayout.CENTER);
 
		//ウィンドウを再フォーマット
		f.pack();
		//ウィンドウを可視化
		f.setVisible(true);
	}
	
	public static void main( String[] a ) {
		System.out.println("Start TestMain");
		
        // GUI操作はイベント遅延表示スレッド内で実行
        SwingUtilities.invokeLater(
        	new Runnable(){
	            public void run() {
	                createAndShowGUI();
	            }
        	}
        );
	}
}
