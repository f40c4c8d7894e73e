/*
 * Runs SiteCreator.exec end to end against a local HTTP item search server that answers from
 * stubs/items.xml. The server is reached through the rakuten.api system property, which is set
 * before any test runs. Each run writes a site definition XML into a temporary folder and collects
 * log lines through a Worker subclass. generate checks the tail of the log and returns the
 * produced site folder. The tests then read the generated files as EUC-JP, serve them with a php
 * process to exercise item.php and search.php, and check that a bad affId or userId stops
 * generation before any folder is written.
 */
package com.taltetia.iron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import rakuten.ItemSearchServer;

/**
 * サイト作成：商品検索の代用サーバーに対してSiteCreator.execを動かす
 */
public class SiteCreatorTest {

	/**
	 * One temporary folder serves the whole class and is deleted after all tests; each call to
	 * newFolder gives a fresh subfolder, so runs do not see each other's files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static HttpServer server;

	@BeforeClass
	public static void startItemSearch() throws Exception {
		// Port 0 lets the system choose a free port; the real port is read back from getAddress
		// for the property.
		server = ItemSearchServer.start(0, new File("stubs/items.xml"));
		// Page reads rakuten.api on every search, so this must be set before SiteCreator runs;
		// requests then go to path "/" with the query appended.
		System.setProperty("rakuten.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterClass
	public static void stopItemSearch() {
		server.stop(0);
	}

	/** サイト定義を書いてSiteCreatorを動かし、ログを返す */
	private static List<String> run(File base, String affId, String userId) throws Exception {
		// The definition covers an ng word on tea, a name filter on coffee, include and
		// pageKeyword on hojicha, maxLength 10 for captions, and blank lines in both the page text
		// and the links.
		String def = "<?xml version='1.0' encoding='UTF-8'?>\n<siteDef><global>"
			+ "<ironAffiliate userId='" + userId + "' /><rakuten devId='test-dev' affId='" + affId + "' />"
			+ "<localBaseFolder>" + base.getPath() + File.separator + "</localBaseFolder>"
			+ "<toppageBottomTemplate>BOTTOM $title$</toppageBottomTemplate>"
			+ "<copyright>COPY</copyright><footer>FOOT</footer><aboutTemplate>ABOUT</aboutTemplate><rss />"
			+ "<ad><adContents id='a1'>AD-TEXT</adContents></ad>"
			+ "</global><sites><site ad='a1'>"
			+ "<folder>site</folder><url>http://tea.test.example/</url><title>お茶</title><title20>茶</title20>"
			+ "<keyword>k</keyword><description>DESC</description><leftMenu>$search$</leftMenu><footerMenu>F</footerMenu>"
			+ "<pages maxLength='10'>"
			+ "<page prefix='tea' title='緑茶' ng='訳あり'>\n静岡 緑茶\n\n鹿児島 緑茶\n</page>"
			+ "<page prefix='coffee' filter='豆'>コーヒー</page>"
			+ "<page prefix='hojicha' include='inc.html' pageKeyword='宇治'>茶</page>"
			+ "</pages><links>\nhttp://one.example/\n\nhttp://two.example/\n</links></site></sites></siteDef>";
		File file = new File(base, "site.xml");
		Files.write(file.toPath(), def.getBytes(StandardCharsets.UTF_8));
		final List<String> log = new ArrayList<String>();
		// The anonymous Worker collects each log line in the list instead of printing it, so tests
		// can assert on the log.
		new SiteCreator(new Main.Worker() {
			public void log(String line) {
				log.add(line);
			}
		}).exec(file);
		return log;
	}

	private static String read(File f) throws Exception {
		// Generated files are decoded as EUC-JP; every Japanese-text assertion depends on this
		// matching the output encoding.
		return new String(Files.readAllBytes(f.toPath()), "EUC-JP");
	}

	private static File generate() throws Exception {
		File base = tmp.newFolder();
		List<String> log = run(base, "test-aff", "guest");
		// Passing log.toString() as the message prints every line when the entry is missing.
		assertTrue(log.toString(), log.contains("<dt><a href='http://tea.test.example/'>お茶</a></dt>\n<dd>DESC<br /><br /></dd>"));
		assertTrue(log.contains("<rdf:li rdf:resource='http://tea.test.example/' />"));
		// The RSS item for the site is second to last and the finishing message is last, so the
		// order of the log tail is checked.
		assertTrue(log.get(log.size() - 2).startsWith("<item rdf:about='http://tea.test.example/'>\n<title>お茶</title>"));
		assertEquals("終了.", log.get(log.size() - 1));
		return new File(base, "site");
	}

	@Test
	public void generatesTheSiteAndKeepsIndexOutsideTheMarkers() throws Exception {
		File site = generate();

		String tea = read(new File(site, "tea.html"));
		assertTrue(tea.contains("item.php?id=teashop:10001"));
		assertFalse("ng word", tea.contains("teashop:10002"));
		// maxLength 10 cuts the caption to 10 characters, which here end at 深.
		assertTrue("caption cut", tea.contains("<br />静岡県産の一番茶を深<br />"));
		// The current page number is plain text and the others are links, counting from 0 at
		// tea.html; the second search line becomes tea_1.html.
		assertTrue(tea.contains("Page　0　<a href='tea_1.html'>1</a>"));
		assertTrue("credit for this userId", tea.contains("COPY　(Powered By"));
		String tea1 = read(new File(site, "tea_1.html"));
		assertTrue(tea1.contains("item.php?id=kagotea:201"));
		assertTrue(tea1.contains("<a href='tea.html'>0</a>　1"));

		String coffee = read(new File(site, "coffee.html"));
		assertTrue(coffee.contains("beans:b500") && coffee.contains("beans:m200"));
		assertFalse("filter", coffee.contains("tools:mill1"));
		String hojicha = read(new File(site, "hojicha.html"));
		// No inc.html is written, yet the page is still built with its items.
		assertTrue("include ignored", hojicha.contains("ujicha:55"));
		// pageKeyword 宇治 is added to the search, so only items matching both 茶 and 宇治 remain and
		// teashop:10001 drops out.
		assertFalse("pageKeyword", hojicha.contains("teashop:10001"));
		assertTrue("ad", tea.contains("AD-TEXT"));
		// The blank line in links is skipped, and the links are numbered from 1 with &nbsp;
		// separators.
		assertTrue(tea.contains("リンク（※当サイトとは関連ありません）&nbsp;&nbsp;<a href=\"http://one.example/\">1</a>"
			+ "&nbsp;&nbsp;<a href=\"http://two.example/\">2</a>"));

		String sitemap = read(new File(site, "sitemap.html"));
		assertTrue(sitemap.contains("<a href='tea_1.html'>1</a>") && sitemap.contains("<a href='coffee.html'>0</a>"));
		// item.php holds a PHP array from itemCode to the stored fields; the affiliateUrl comes
		// from the search server, which appends the affId to itemUrl.
		assertTrue(read(new File(site, "item.php")).contains(
			"\"kagotea:201\" => array(\"鹿児島 知覧 緑茶 100g\",\"http://item.shop.example/kagotea/201/?affiliateId=test-aff\","));
		assertTrue(read(new File(site, "about.html")).contains("ABOUT"));
		assertTrue(read(new File(site, "search.php")).startsWith("<?php session_start();"));

		File index = new File(site, "index.html");
		String top = read(index);
		// Generated index content follows the tcstart marker, with anchors named title(title20).
		assertTrue(top.contains("<!-- [tcstart] -->\n<h3><a name=\"緑茶(茶)\">"));
		assertTrue(top.contains("<a href='#緑茶(茶)'>緑茶</a>"));
		assertTrue(top.contains("teashop:10001") && top.contains("beans:b500") && top.contains("BOTTOM お茶"));

		// 2回目：マーカーの外に書き足した行は残る
		Files.write(index.toPath(), top.replace("BOTTOM", "<p>KEEP</p>\nBOTTOM").getBytes("EUC-JP"));
		// Using the same base folder makes the second run find the existing index.html.
		List<String> log = run(site.getParentFile(), "test-aff", "guest");
		assertTrue(log.contains("index.html がすでに存在します."));
		String top2 = read(index);
		assertTrue(top2.contains("<p>KEEP</p>") && top2.contains("teashop:10001"));
		// split with limit -1 keeps trailing empty parts, so length minus one counts the markers;
		// exactly one means the block was replaced, not appended.
		assertEquals(1, top2.split("<!-- \\[tcstart\\] -->", -1).length - 1);
	}

	@Test
	public void generatedPhpRedirectsAndSearches() throws Exception {
		File site = generate();
		// Binding port 0 finds a free port, which is released again for php to take.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		// Needs a php binary on the PATH; -t makes the generated site folder the document root,
		// and output goes to php.log.
		Process php = new ProcessBuilder("php", "-S", "127.0.0.1:" + port, "-t", site.getPath())
			.redirectErrorStream(true).redirectOutput(new File(site, "php.log")).start();
		try {
			// Waits up to about 5 seconds (50 tries, 100 ms apart) for php to accept connections.
			for (int i = 0; i < 50; i++) {
				try {
					new Socket("127.0.0.1", port).close();
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			HttpURLConnection item = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + port + "/item.php?id=beans:m200").openConnection();
			// Redirects are not followed, so the 302 status and its Location header can be
			// checked.
			item.setInstanceFollowRedirects(false);
			assertEquals(302, item.getResponseCode());
			assertEquals("http://item.shop.example/beans/m200/?affiliateId=test-aff", item.getHeaderField("Location"));

			// The query is EUC-JP encoded to match the pages; plow 1000 and phigh 1900 keep the
			// 1500 yen item and leave out any item priced above 1900.
			InputStream in = new URL("http://127.0.0.1:" + port + "/search.php?q="
				+ URLEncoder.encode("コーヒー", "EUC-JP") + "&plow=1000&phigh=1900").openStream();
			String found = new String(in.readAllBytes(), "EUC-JP");
			in.close();
			assertTrue(found.contains("value=\"コーヒー\""));
			assertTrue(found.contains("モカ コーヒー豆 200g</a></td><td>1500円"));
			assertFalse("price over phigh", found.contains("ブラジル"));
			assertFalse("name without q", found.contains("緑茶 100g</a>"));
		} finally {
			// destroy in finally stops php even when an assertion fails.
			php.destroy();
		}
	}

	@Test
	public void checksBeforeGenerating() throws Exception {
		File base = tmp.newFolder();
		// An affId of a single space is refused, and nothing is written.
		assertTrue(run(base, " ", "guest").contains("affIdまたはdevIdが正しくありません"));
		assertFalse("nothing written", new File(base, "site").exists());
		// A userId in a form that is not accepted is also refused before anything is written.
		assertTrue(run(base, "test-aff", "jba-042").contains("userIdが違います"));
		assertFalse(new File(base, "site").exists());
	}
}
