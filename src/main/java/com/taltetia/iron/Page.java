/*
 * Builds page bodies from item search results. getPages splits the text into non-blank lines, and
 * getPage sends one ItemSearch request per line and parses the XML reply with JDOM. Each Item that
 * passes the filter and NG-word checks fills contentsTemplate by replacing $childName$ markers.
 * Its details are also stored in the shared items map, keyed by itemCode, which getItems returns
 * once getPages has run. A failure on one line is logged through the Worker and gives an empty
 * page for that line, so later lines still run.
 */
package com.taltetia.iron;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

/**
 * 楽天の商品検索でページの中身を作るクラス（1サイトに1つ）
 */
public class Page {

	// 商品検索APIのアドレス。システムプロパティ rakuten.api があればそちらを使う。
	private static final String API = "https://api.rakuten.co.jp/rws/3.0/rest";

	private Main.Worker main;
	private String contentsTemplate; // 商品1件分のテンプレート
	private String devId;
	private String affId;

	// このサイトの全商品。itemCode => {itemName, affiliateUrl, mediumImageUrl, itemPrice, shopName, shopUrl}
	private Map items = new LinkedHashMap();

	/**
	 * コンストラクタ（uidはここでは使わない）
	 */
	public Page(Main.Worker main, String contentsTemplate, String devId, String affId, String uid) {
		this.main = main;
		this.contentsTemplate = contentsTemplate;
		this.devId = devId;
		this.affId = affId;
	}

	/**
	 * textの空でない行ごとに検索して、1行1ページの中身を返す
	 */
	public String[] getPages(String text, String filter, String ng, String[] sWord, String option, int maxLength) {
		// Ut.toArray turns the ng text into the word list that hasNg checks against every item
		// name.
		String[] ngWords = Ut.toArray(ng);
		List ret = new ArrayList();
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			// Blank lines are skipped, so there can be fewer pages than lines; "\n静岡 緑茶\n\n鹿児島
			// 緑茶\n" gives two pages.
			if (Ut.isBlank(lines[i])) { continue; }
			ret.add(getPage(lines[i].trim(), filter, ngWords, sWord, option, maxLength));
		}
		return (String[]) ret.toArray(new String[ret.size()]);
	}

	/**
	 * 1ページ分：検索結果の商品ごとにcontentsTemplateを埋めてつなげる。失敗した場合は空。
	 */
	private String getPage(String word, String filter, String[] ngWords, String[] sWord, String option, int maxLength) {
		StringBuffer ret = new StringBuffer();
		try {
			StringBuffer keyword = new StringBuffer(word);
			// Each extra word is appended after a space, e.g. word "茶" with sWord {"宇治"} gives
			// keyword "茶 宇治".
			for (int i = 0; i < sWord.length; i++) {
				keyword.append(" ").append(sWord[i]);
			}
			// option is appended raw after the encoded keyword, so it must carry its own leading &
			// and encoding; the rakuten.api property replaces the base address.
			URL url = new URL(System.getProperty("rakuten.api", API)
				+ "?developerId=" + URLEncoder.encode(devId, "UTF-8")
				+ "&affiliateId=" + URLEncoder.encode(affId, "UTF-8")
				+ "&operation=ItemSearch"
				+ "&keyword=" + URLEncoder.encode(keyword.toString(), "UTF-8")
				+ option);
			Document doc = new SAXBuilder().build(url);

			for (Iterator it = doc.getDescendants(new ElementFilter("Item")); it.hasNext();) {
				Element item = (Element) it.next();
				String name = item.getChildText("itemName");
				// A blank filter keeps every name; otherwise only names containing the filter text
				// pass.
				if (!Ut.isBlank(filter) && name.indexOf(filter) < 0) { continue; }
				if (hasNg(name, ngWords)) { continue; }

				// $子要素名$ をその値で置換する。itemCaptionはmaxLength文字まで。
				String row = contentsTemplate;
				for (Iterator itc = item.getChildren().iterator(); itc.hasNext();) {
					Element child = (Element) itc.next();
					String value = child.getText();
					// A negative maxLength turns the cut off; with 10, a 15-character caption
					// keeps its first 10 characters.
					if (child.getName().equals("itemCaption") && maxLength >= 0 && value.length() > maxLength) {
						value = value.substring(0, maxLength);
					}
					// Every child element's name is a marker, so template text such as $itemName$
					// or $itemCaption$ takes this item's value.
					row = Ut.replace(row, "$" + child.getName() + "$", value);
				}
				ret.append(row);

				// A repeated itemCode overwrites the earlier array but keeps its first position in
				// the LinkedHashMap; readers of getItems rely on this fixed array order.
				items.put(item.getChildText("itemCode"), new String[] {
					name
					,item.getChildText("affiliateUrl")
					,item.getChildText("mediumImageUrl")
					,item.getChildText("itemPrice")
					,item.getChildText("shopName")
					,item.getChildText("shopUrl")});
			}
		} catch (Exception e) {
			// The search line prefixes the message so the log shows which page failed; rows
			// already built for it are dropped.
			main.log(word + ": " + e.getMessage());
			return "";
		}
		return ret.toString();
	}

	/**
	 * NGワードを含むか
	 */
	private boolean hasNg(String name, String[] ngWords) {
		for (int i = 0; i < ngWords.length; i++) {
			// Plain substring match, so an empty NG word would match every name.
			if (name.indexOf(ngWords[i]) >= 0) { return true; }
		}
		return false;
	}

	/**
	 * このサイトの全商品を返す
	 */
	public Map getItems() {
		// Returns the live map rather than a copy, so callers see items from every getPage call so
		// far.
		return items;
	}
}
