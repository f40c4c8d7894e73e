/*
 * Holds the flag idon and Worker, whose log prints each line to standard output; tests subclass
 * Worker to capture the lines.
 */
package com.taltetia.iron;

/**
 * SiteCreatorを動かすメインクラス
 */
public class Main {

	// userIdが指定の形式でない場合にtrue（SiteCreatorがセットする）
	public static boolean idon = false;

	/**
	 * ログを受け取るクラス
	 */
	public static class Worker {

		/**
		 * 1行を標準出力に出す
		 */
		public void log(String line) {
			System.out.println(line);
		}
	}
}
