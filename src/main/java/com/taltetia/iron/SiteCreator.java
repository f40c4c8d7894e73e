/*
 * Generates static HTML and PHP files for every site listed in an XML site definition by filling
 * text templates through placeholder replacement. run first loads shared templates from a bundled
 * resource definition, then reads the given file's global settings into instance fields that all
 * later methods read. For each site element, site() overwrites the per-site fields, gets page
 * bodies from Page, and writes page, sitemap, item, about, top and search files into a folder
 * under localBaseFolder. Link and RSS snippets gathered across all sites are logged through main
 * after the loop. The call order matters because getContents and the helpers read fields set
 * earlier.
 */
package com.taltetia.iron;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SiteCreator {

	// 定義ファイル
	private static final String SITE_DEF_SYS = "siteDef-sys_1.xml";

	// ファイルリスト出力フォルダ
	private static final String SITE_LIST_FOLDER = "D:\\Project\\iron\\src\\com\\fiverworks\\iron\\";
	
	//// 定数項目 ////
	private static final String TCSTART = "<!-- [tcstart] -->";
	/**
	 * TCSTART and TCEND bracket the top-page block that writeFileIfNoExists swaps out in an
	 * existing index.html; lines are matched with startsWith, so a marker must begin its line.
	 */
	private static final String TCEND = "<!-- [tcend] -->";
	private static final String E_ID1 = "userIdが違います";
	private static final String E_ID2 = "affIdまたはdevIdが正しくありません";
	private static final String TOOL = "　(Powered By <a href='http://seo.tool-site.example/modules/affiliate/'>楽天ツール</a>)";

	/**
	 * md joins this to a site's folder name by plain string concatenation, with no separator
	 * added.
	 */
	private String localBaseFolder; // ローカルの出力先。最後は\で終わる。

	//// global ////
	private String domain;
	/**
	 * Full page template whose #{...} placeholders getContents fills for each page.
	 */
	private String template; // まるごと。
	private String contentsTemplate; // コンテンツのテンプレート。Page.java用。
	private String sitemapTemplate; // サイトマップ
	private String aboutTemplate;
	private String itemTemplate; // item.php
	private String tableTemplate;
	private String toppageBottomTemplate;
	private String toppageTopContentsTemplate;
	private String toppageContentsTemplate;
	/**
	 * Maps an adContents id to its text; it stays null when the site file's global has no <ad>
	 * element.
	 */
	private Map adMap; // 広告文
	private String adTemplate;
	private String linkTemplate; // リンクのテンプレート
	private String searchForm; // 検索用サイドメニューのテンプレート
	private String searchCode;
	private String searchMainContents;
	private String copyright;
	private String footer;
	private String affId;
	private String devId;
	private String uid;
	
	//// site ////
	private String adId; // どの広告文を使うか
	/**
	 * Per-site fields are overwritten by each site() call, so getContents, createLink and addRss
	 * see the values of the site being processed.
	 */
	private String title;
	private String title20;
	private String keyword;
	private String description;
	private String d30;
	private String leftMenu;
	private String footerMenu;

	//// column ////
	private String folder;
	private String url;
	private String outerLinkText;
	/**
	 * Keeps the literal $url$, which getContents later replaces with the site URL.
	 */
	private String topicPathToTop; // トピックパス。最後にページごとのが付く。
	
	// リンクリスト作成
	private List linkList;
	
	// RSS
	private boolean rss;
	/**
	 * rssList1 gets one rdf:li per site and rssList2 one item block per site; run logs all of list
	 * 1 and then all of list 2, so the two groups come out separately.
	 */
	private List rssList1;
	private List rssList2;
	
	// メインクラス
	private Main.Worker main;
	
	/**
	 * コンストラクタ
	 */
	public SiteCreator(Main.Worker main) {
		this.main = main;
	}
	
	/**
	 * 実行するメソッド
	 */
	private void run(String filePath) {
		run(filePath, false);
	}

	private void run(String filePath, boolean isGenerateSys) {
		
		InputStream is = null;
		
		try {
			ClassLoader cl = this.getClass().getClassLoader();
			
			// リソースの定義ファイルを読み込む
			is = cl.getResourceAsStream("res/" + SITE_DEF_SYS);
			
        	// The bundled definition supplies the templates shared by every site; the site file
        	// parsed next supplies ids, folders and the site list.
        	SAXBuilder builder = new SAXBuilder();
        	Document doc = builder.build(is);
        	Element rootEl = doc.getRootElement();
        	
        	// globalの読み込み（テンプレート類）
        	Element global = rootEl.getChild("global");
        		
        	template = global.getChildText("template");
        	searchForm = global.getChildText("searchForm");
        	contentsTemplate = global.getChildText("contentsTemplate");
        	sitemapTemplate = global.getChildText("sitemapTemplate");
        	itemTemplate = global.getChildText("itemTemplate");
        	tableTemplate = global.getChildText("tableTemplate");
        	toppageContentsTemplate = global.getChildText("toppageContentsTemplate");
        	toppageTopContentsTemplate = global.getChildText("toppageTopContentsTemplate");
        	linkTemplate = global.getChildText("linkTemplate");

        	searchCode = global.getChildText("searchCode");
        	searchMainContents = global.getChildText("searchMainContents");
        		
        	// サイト定義ファイル読み込み
        	is.close();
        	is = new FileInputStream(filePath);

        	builder = new SAXBuilder();
        	doc = builder.build(is);
        	rootEl = doc.getRootElement();
        	
        	global = rootEl.getChild("global");
            	
    		// A site file without an ironAffiliate or rakuten element makes getChild return null,
    		// and the run ends in the catch block below.
    		uid = global.getChild("ironAffiliate").getAttributeValue("userId");
        	        	
        	// 楽天関連のチェック
			devId = global.getChild("rakuten").getAttributeValue("devId");
        	affId = global.getChild("rakuten").getAttributeValue("affId");
			// Both ids are required; a blank one stops the run before any file is written.
			if (Ut.isBlank(affId) || Ut.isBlank(devId)) {
				throw new RuntimeException(E_ID2);
			}
			
            // userIdのチェック
            if (!Ut.isBlank(uid) && uid.startsWith("jba") && uid.length() == 7) {
            	// An accepted userId is "jba" plus four characters that parse as an int once "1"
            	// is put in front; "jba0123" gives "10123" and passes, while "jba-123" gives
            	// "1-123" and throws E_ID1. Any id not of that shape sets Main.idon instead of
            	// failing.
            	String chk = "1" + uid.substring(3);
            	try {
            		Integer.parseInt(chk);
            	} catch(NumberFormatException e) {
            		throw new RuntimeException(E_ID1);
            	}
            	
            } else {
            	
            	// userIdが指定の形式でない場合
            	Main.idon = true;
            	
            }
            System.out.println("car:"+Main.idon);

        	// 共通
        	localBaseFolder = global.getChildText("localBaseFolder");
        	toppageBottomTemplate = global.getChildText("toppageBottomTemplate");
        	copyright = global.getChildText("copyright"); // ここで「(Powered By 楽天ツール)」を付け足してます。
        	copyright += (Main.idon ? TOOL : "");
        	footer = global.getChildText("footer");
        	aboutTemplate = global.getChildText("aboutTemplate");
        	
        	// RSS出力するか。globalに<rss />とある場合はする。
        	rss = global.getChild("rss") != null;
        	
        	// adContentsの読み込み
        	if (global.getChild("ad") != null) {
	        	// Ads are keyed by their id attribute; a duplicate id keeps the last text, since
	        	// HashMap.put replaces the earlier value.
	        	List adContentsList = global.getChild("ad").getChildren("adContents");
	        	adMap = new HashMap();
	        	for (Iterator itc = adContentsList.iterator(); itc.hasNext();) {
	        		Element ad = (Element) itc.next();
	        		adMap.put(ad.getAttributeValue("id"), ad.getText());
	        	}
        	}
        	
        	// リンクリスト、RSSリスト初期化
        	linkList = new ArrayList();
        	// The lists are reset once per run, not per site, so they collect one entry per site.
        	rssList1 = new ArrayList();
        	rssList2 = new ArrayList();
        	
        	// サイトの数だけ繰り返す
        	List siteList = rootEl.getChild("sites").getChildren("site");
        	Element site = null;
        	// Sites are processed in document order; each call replaces the per-site fields, and
        	// only the lists carry data between sites.
        	for (Iterator it = siteList.iterator(); it.hasNext();) {
        		site = (Element) it.next();
        		site(site);
        	}
        	
        	// リンクHTMLの出力
        	for (Iterator it = linkList.iterator(); it.hasNext();) {
        		// Link HTML is only logged, not written to a file.
        		main.log((String) it.next());
        	}
        	
        	// RSSの出力
        	if (rss) {
            	for (Iterator it = rssList1.iterator(); it.hasNext();) {
            		main.log((String) it.next());
            	}
            	for (Iterator it = rssList2.iterator(); it.hasNext();) {
            		main.log((String) it.next());
            	}
        	}
        	
        	// 終了
        	main.log("終了.");
        	
        } catch (Exception e) {
        	// An exception from any site stops the remaining sites, while files already written
        	// for earlier sites stay in place.
        	e.printStackTrace();
        	main.log(e.getMessage());
        	
        } finally {
        	// By this point `is` refers to the site file stream; the resource stream was closed
        	// before the site file was opened.
        	if (is != null) {
        		try {
        			is.close();
        			
        		} catch (Exception e) {}
        	}
        }
    }

	/**
	 * siteの読み込み
	 */
	void site(Element site) {
		
		adId = site.getAttributeValue("ad");
		folder = site.getChildText("folder");
		url = site.getChildText("url");
		// The local File shadows the field from here on: getFileContents and writeFile get this
		// File, while this.folder still holds the name. mkdir inside md creates only the last
		// directory level.
		File folder = md(this.folder);
		title = site.getChildText("title");
		title20 = site.getChildText("title20");
		// The $url$ placeholder is left for getContents to fill.
		topicPathToTop = "<a href='$url$'>" + title20 + " - トップ</a>";
		keyword = site.getChildText("keyword");
		description = site.getChildText("description");
		d30 = site.getChildText("d30");
		leftMenu = site.getChildText("leftMenu");
		// The search form is put in the left menu here, and its $q_str$, $plow_s and $phigh_s
		// placeholders are filled per page by getContents.
		leftMenu = Ut.replace(leftMenu, "$search$", searchForm);
		footerMenu = site.getChildText("footerMenu");
		String[] siteKeyword = Ut.toArray(site.getChildText("siteKeyword"));
		String maxLengthS = site.getChild("pages").getAttributeValue("maxLength");
		// -1 is passed to getPages when maxLength is absent; a non-numeric value throws and aborts
		// the run.
		int maxLength = maxLengthS == null ? -1 : Integer.parseInt(maxLengthS);
		
		// 外部リンク
		List outerLinkList = getList(site.getChild("links"));
		StringBuffer outerLinkTextB = new StringBuffer();
		// Each non-blank line of <links> becomes one copy of linkTemplate numbered from 1; two
		// URLs give $outer_site_no$ values 1 and 2.
		for (int i = 0; i < outerLinkList.size(); i++) {
			outerLinkTextB.append(
				Ut.replace(
					Ut.replace(
						this.linkTemplate
						,"$outer_url$"
						,(String) outerLinkList.get(i))
					,"$outer_site_no$"
					,Integer.toString(i+1)));
		}
		outerLinkText = outerLinkTextB.toString();
		
		List pageList = site.getChild("pages").getChildren("page");
		
		// ページの処理
		Page pageobj = new Page(main, contentsTemplate, devId, affId, uid);
		Element page = null;
		StringBuffer sitemap = new StringBuffer(); // サイトマップ作成用
		
		// ページ>ファイル処理
		List firstList = new ArrayList();
		// firstList keeps the first page of each non-include page in order, and the top-page loop
		// below reads it with a counter, so both loops must walk pageList in the same order and
		// skip the same include pages.
		String[] pages;
		String prefix = null;
		String pagetitle = null;
		String inc2 = null;
		String contents = null;
		String tmp = null;
		for (Iterator it2 = pageList.iterator(); it2.hasNext();) {
			page = (Element) it2.next();
			
			prefix = page.getAttributeValue("prefix");
			pagetitle = page.getAttributeValue("title");
			if (Ut.isBlank(pagetitle)) { pagetitle = prefix; }
			
			// include
			String inc = (Main.idon ? null : page.getAttributeValue("include"));
			
			// includeファイルがある場合、それをそのまま出力する
			if (!Ut.isBlank(inc)) {
				// The include file is read as EUC-JP from the site folder and written as a single
				// page without page navigation; the sitemap links it once, labelled 0.
				inc2 = getFileContents(folder, inc);
				
				// ページファイル作成（includeの場合はページがひとつ）
				contents = getContents( // ファイル作成用
						pagetitle
						,getTopicPath(pagetitle, prefix, 0) 
						,inc2
						,getPageNavi(pagetitle, prefix, 0, 1, false));
				writeFile(folder, prefix + ".html", contents);
				
				// サイトマップ（includeの場合はページがひとつ）
				sitemap.append(Ut.replace(Ut.replace(this.sitemapTemplate, "$pagetitle$", pagetitle)
					,"$list$", "<a href='" + prefix + ".html'>0</a>"));
				
				
				
			} else {
				
				// 読み込む必要があるなら読み込む
	            String filter = page.getAttributeValue("filter");
	            String ng = page.getAttributeValue("ng");
	            String pageKeyword = page.getAttributeValue("pageKeyword");
	            String option = page.getAttributeValue("option");
	            // A missing option becomes an empty string before it reaches getPages.
	            if (option == null) { option = ""; }
	            
				// ページコンテントの取得
				pages = pageobj.getPages(page.getText(), filter, ng, getSWord(siteKeyword, pageKeyword), option, maxLength);
				// pages[0] is kept for the top page, so getPages must return at least one element.
				firstList.add(pages[0]);
				
				String pageName = null;
				for (int i = 0; i < pages.length; i++) {
					// Page 0 is named after the prefix and later pages get "_i"; prefix "cam" with
					// three pages writes cam.html, cam_1.html and cam_2.html.
					pageName = (i == 0 ? prefix : (prefix + "_" + i));
					tmp = 
						Ut.replace(
							Ut.replace(this.tableTemplate, "$pagetitle$", pagetitle)
							,"$contents$"
							,pages[i]);
					contents = getContents( // ファイル作成用
							pagetitle
							,getTopicPath(pagetitle, prefix, i) 
							,tmp
							,getPageNavi(pagetitle, prefix, i, pages.length, false));
					writeFile(folder, pageName + ".html", contents);
				}
				
				// サイトマップ
				sitemap.append(Ut.replace(Ut.replace(this.sitemapTemplate, "$pagetitle$", pagetitle)
					,"$list$", getPageNavi(pagetitle, prefix, -1, pages.length, true)));
			}
			
		}
		
		// サイトマップ（ファイル作成）
		String sitemap2 = Ut.replace(Ut.replace(this.tableTemplate, "$pagetitle$", "サイトマップ")
			,"$contents$", sitemap.toString());
		contents = getContents( // ファイル作成用
				"サイトマップ"
				,topicPathToTop + "&nbsp;&gt;&nbsp;サイトマップ&nbsp;&nbsp;"
				,sitemap2
				, "<!-- no navi -->"
				);
		// The sitemap is built after all pages, so it lists each page group in pageList order.
		writeFile(folder, "sitemap.html", contents);
		
		// ItemをPHPファイルに出力
		Map item = pageobj.getItems();
		StringBuffer link = new StringBuffer();
		String[] toLink;
		// Each item value must hold at least six strings; the fourth is written unquoted and the
		// rest are quoted, and every entry ends with ",\n".
		for (String key : (Set<String>) item.keySet())  {
			toLink = (String[]) item.get(key);
			link.append("\"" + key + "\" => ").append("array(\"" + toLink[0] + "\",\"");
			link.append(toLink[1] + "\",\"" + toLink[2] + "\",");
			link.append(toLink[3] + ",\"" + toLink[4] + "\",\"");
			link.append(toLink[5] + "\"),\n");
		}
		// ファイル出力
		if (link.length() >= 2) {
			// Cutting two characters removes the final ",\n"; when Page returned no items,
			// item.php is not written.
			tmp = Ut.replace(this.itemTemplate, "$link$", link.substring(0, link.length() - 2));
			writeFile(folder, "item.php", tmp);
		}
		
		// SiteInfo
		contents = getContents( // ファイル作成用
				"このサイトについて"
				,topicPathToTop + "&nbsp;&gt;&nbsp;このサイトについて&nbsp;&nbsp;"
				,aboutTemplate
				,"<!-- no navi -->");
		writeFile(folder, "about.html", contents);
		
		// トップページ編集
		String tmpTopContents = Ut.replace(Ut.replace(this.toppageBottomTemplate, "$url$", url), "$title$", title);
		
		// toppageContents
		StringBuffer toppageNavi = new StringBuffer();
		// Each anchor targets the fragment "pagetitle(title20)", built from the same two values
		// that fill $pageTitle$ and $title20$ in each block.
		toppageNavi.append("<span id='toppagenavi'>");
		StringBuffer toppageContents = new StringBuffer();
		int listcount = 0;
		for (Iterator it2 = pageList.iterator(); it2.hasNext();) {
			page = (Element) it2.next();
			
			prefix = page.getAttributeValue("prefix");
			pagetitle = page.getAttributeValue("title");
			if (Ut.isBlank(pagetitle)) { pagetitle = prefix; }
			tmp = Ut.replace(Ut.replace(this.toppageContentsTemplate, "$pageTitle$", pagetitle), "$title20$", title20);
			toppageNavi.append("<a href='#" + pagetitle + "(" + title20 + ")" + "'>" + pagetitle +"</a>&nbsp;&nbsp;");
			inc2 = null;
			
			// include
			String inc = (Main.idon ? null : page.getAttributeValue("include"));
			
			if (Ut.isBlank(inc)) { 
				// The block shows the first page cut through its first "</tr>" (5 characters,
				// hence +5); with no "</tr>", indexOf gives -1 and only the first 4 characters
				// remain.
				inc2 = (String) firstList.get(listcount++);
				tmp = Ut.replace(tmp, "$contents$", inc2.substring(0, inc2.indexOf("</tr>")+5));
			}
			toppageContents.append(tmp);
		}
		// index.html is written in full only when it does not exist; otherwise only the
		// TCSTART–TCEND block is swapped for toppageContents, so the rest of the file keeps its
		// current text.
		toppageNavi.append("</span>");
		
		// ファイル作成（index.htmlが既にある場合はコンテンツ部分のみ差し替え）
		writeFileIfNoExists(
			folder
			,"index.html"
			, getContents( // ファイル作成用
				"トップページ"
				, topicPathToTop + "&nbsp;&nbsp;"
				, this.toppageTopContentsTemplate + "\n" + TCSTART + "\n" + toppageContents.toString() + "\n" + TCEND + "\n" + tmpTopContents
				, "<!-- no navi -->"
				, toppageNavi.toString()
				, false
				, true)
			, toppageContents.toString()
			);
		
		// 検索結果ページを作成
		contents = getContents( // ファイル作成用
				"検索結果"
				, topicPathToTop + "&nbsp;&gt;&nbsp;検索結果&nbsp;&nbsp;"
				, this.searchMainContents
				, "<!-- no navi -->"
				, ""
				, true
				, false);
		// The search page is built with isSearchPage true, so it gets the PHP header, searchCode
		// and PHP-filled form fields.
		writeFile(folder, "search.php", contents);
		
		// リンクHTMLの追加
		linkList.add(createLink());
		
		// RSSデータの作成
		if (rss) {
			addRss();
		}
	}
	
	/**
	 * ファイルの中身を読み込んで返す
	 */
	private String getFileContents(File folder, String file) {
		// Each line gets "\n" appended, so CRLF input comes out as LF; on error the message is
		// logged and the text read so far, possibly empty, is returned.
		BufferedReader br = null;
		StringBuffer ret = new StringBuffer();
		try {
			br = new BufferedReader(
				new InputStreamReader(
					new FileInputStream(folder.getPath() + File.separator + file), "EUC-JP"
				)
			);
			
			String line;
			while ((line = br.readLine()) != null) {
				ret.append(line + "\n");
			}
			
		} catch (Exception e) {
			main.log(e.getMessage());
		
		} finally {
			if (br != null) { try { br.close(); } catch (Exception e) {} }
		}
		
		return ret.toString();
	}

	/**
	 * RSSファイル作成
	 */
	private void addRss() {
		// Adds one entry to each RSS list for the current site, using its url and title.
		String url = getUrl();
        // リンク1
        rssList1.add("<rdf:li rdf:resource='" + url + "' />");
        
        // リンク2
		StringBuffer s = new StringBuffer();
		s.append("<item rdf:about='" + url + "'>\n");
		s.append("<title>" + title + "</title>\n");
		s.append("<link>" + url + "</link>\n");
		s.append("<description>サイト更新</description>\n");
		s.append("<dc:creator></dc:creator>\n");
		s.append("<dc:date>2008-02-01T14:17:17+09:00</dc:date>\n");
		s.append("</item>\n\n");
		rssList2.add(s.toString());
	}

	/**
	 * ページ内容を作成して返す 
	 */
	private String getContents(String pagetitle, String topicPath, String mainContents, String pageNavi, String toppageNavi, boolean isSearchPage, boolean title_nj) {
		// Works on local copies so that the fields keep their unfilled placeholders for the next
		// page. #{url} and $url$ are replaced after topicPath and mainContents are inserted, so
		// $url$ inside those, such as in topicPathToTop, is filled too.
		String template2 = this.template;
		String leftMenu2 = this.leftMenu;
		
		// 検索ページ用のコード
		if (!isSearchPage) {
			// Normal pages get a plain XML declaration, an empty #{searchcode} and empty search
			// form values.
			template2 = Ut.replace(Ut.replace(template2, "#{xmldec}", "<?xml version='1.0' encoding='euc-jp'?>"), "#{searchcode}", "");

			// 検索フォームの修正
			leftMenu2 = Ut.replace(leftMenu2, "$q_str$", "");
			leftMenu2 = Ut.replace(leftMenu2, "$plow_s$", "");
			leftMenu2 = Ut.replace(leftMenu2, "$phigh_s$", "");
			
		} else {
			// The search page gets the declaration through a PHP echo after session_start, and
			// searchCode in place of #{searchcode}.
			template2 = Ut.replace(Ut.replace(template2, "#{xmldec}", "<?php session_start();echo \"<?xml version='1.0' encoding='euc-jp'?>\"; ?>"), "#{searchcode}", searchCode);
			
			// 検索フォームの修正
			leftMenu2 = Ut.replace(leftMenu2, "$q_str$", "<?=$q_str ?>");
			leftMenu2 = Ut.replace(leftMenu2, "$plow_s$", "<?=$plow_s ?>");
			leftMenu2 = Ut.replace(leftMenu2, "$phigh_s$", "<?=$phigh_s ?>");
		}

		
		template2 = Ut.replace(template2, "#{toppagenavi}", toppageNavi);
		template2 = Ut.replace(template2, "#{footer}", this.footer);
		template2 = Ut.replace(template2, "#{title}", this.title);
		template2 = Ut.replace(template2, "#{pagetitle}", pagetitle);
		// pagetitleにタイトルを含まないタイプのページの場合は
		if (title_nj) {
			template2 = Ut.replace(template2, "#{titleX}", this.title);
		} else {
			template2 = Ut.replace(template2, "#{titleX}", this.title + " - " + pagetitle);
		}
		template2 = Ut.replace(template2, "#{keyword}", this.keyword);
		template2 = Ut.replace(template2, "#{description}", this.description);
		template2 = Ut.replace(template2, "#{leftmenu}", leftMenu2);
		template2 = Ut.replace(template2, "#{topicpath}", topicPath);
		template2 = Ut.replace(template2, "#{mainContents}", mainContents);
		template2 = Ut.replace(template2, "#{pagenavi}", pageNavi);
		template2 = Ut.replace(template2, "#{footermenu}", this.footerMenu);
		template2 = Ut.replace(template2, "#{copyright}", this.copyright);
		template2 = Ut.replace(template2, "#{url}", getUrl());
		template2 = Ut.replace(template2, "$url$", getUrl());
		

		
		String ad = "";
		// 広告チェック
		if (adId == null || adId.equals("off")) {
			ad = "<!-- no ad -->";
			
		} else {
			ad = getAd();
		}
		template2 = Ut.replace(template2, "#{ad}", ad);
		
		// The links block appears only when the site has at least one outer link line.
		if (!Ut.isBlank(this.outerLinkText)) {
			template2 = Ut.replace(
					template2
					,"#{links}"
					,"リンク（※当サイトとは関連ありません）"
					+ this.outerLinkText
					+ "&nbsp;&nbsp;&nbsp;&nbsp;<br />");
		} else {
			template2 = Ut.replace(
					template2
					,"#{links}"
					,"");
		}
		
		return template2;
	}

	/**
	 * ページ内容を作成して返す 
	 */
	private String getContents(String pagetitle, String topicPath, String mainContents, String pageNavi) {
		// This short form gives no top navi, a normal page and a #{titleX} that includes the page
		// title.
		return getContents(pagetitle, topicPath, mainContents, pageNavi, "", false, false);
	}
	
	/**
	 * 指定した広告のHTMLを返す
	 */
	private String getAd() {
		// adMap is built by run only when global has an <ad> element; without it, or for an
		// unknown id, this gives "".
		String ret = (adMap == null ? null : (String) adMap.get(adId));
		// A missing map, an unknown id or blank ad text all give "".
		if (Ut.isBlank(ret)) {
			return "";
		} else {
			return ret;
		}
	}
	
	/**
	 * トピックパスを返す
	 */
	private String getTopicPath(String pagetitle, String prefix, int i) {
		String ret = "";
		// The page-group link always points to page 0, the prefix-only file.
		ret = topicPathToTop + "&nbsp;&gt;&nbsp;";
		ret += "<a href='" + prefix + ".html'>" + pagetitle + "</a>";
		// Page numbers appear only past page 0, e.g. i=2 ends the path with "&nbsp;&gt;&nbsp;2".
		ret += (i == 0 ? "" : ("&nbsp;&gt;&nbsp;" + i));
		return ret;
	}

	/**
	 * ページナビを返す（一覧付き）
	 */
	private String getPageNavi(String pagetitle, String prefix, int pIndex, int pageLength, boolean isSitemap) {
		
		// ※ここではページタイトルは使用しない。ページ名だけ使う。
		if (pageLength == 1 && !isSitemap) {
			return "<!-- No more page -->";
		}
		
		// The sitemap passes pIndex -1, so no index matches and every number becomes a link, with
		// no "Page" label. For pIndex 1 of 3 with prefix "cam", the result is "Page", then a link
		// 0 to cam.html, a plain 1, and a link 2 to cam_2.html, each after a full-width space.
		StringBuffer ret = new StringBuffer();
		
		if (!isSitemap) {
			ret.append("Page");
		}
		
		for (int i = 0; i < pageLength; i++) {
			ret.append("　");
			if (i == pIndex) {
				ret.append(i);
			} else {
				String suf = (i == 0 ? "" : "_" + i);
				ret.append("<a href='" + prefix + suf + ".html" + "'>" + i + "</a>");
			}
		}
		return ret.toString();
	}

	/**
	 * サイトキーワードとページキーワードを合わせる
	 */
	private String[] getSWord(String[] siteKeyword, String pageKeyword) {
		// Site and page keywords are merged through a HashSet, so duplicates are dropped and order
		// is not kept.
		String[] sWord2 = Ut.toArray(pageKeyword);
		Set  set = new HashSet();
		for (int i = 0; i < siteKeyword.length; i++) {
			set.add(siteKeyword[i]);
		}
		for (int i = 0; i < sWord2.length; i++) {
			set.add(sWord2[i]);
		}
		return (String[]) set.toArray(new String[0]);
	}

	/**
	 * フォルダの作成
	 */
	private File md(String folder) {
		// Creates only the last directory level and returns the File whether or not it already
		// existed.
		File ret = new File(this.localBaseFolder + folder);
		if (! ret.exists()) { ret.mkdir(); }
		return ret;
	}
	

	/**
	 * ファイルの作成
	 */
	private void writeFile(File folder, String file, String contents) {
		// Overwrites any existing file with EUC-JP text; on failure it logs the message and
		// returns.
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(
				new OutputStreamWriter(
					new FileOutputStream(folder.getPath() + File.separator + file), "EUC-JP"
				)
			);
			
			bw.write(contents);
			
		} catch (Exception e) {
			main.log(e.getMessage());
		
		} finally {
			if (bw != null) { try { bw.close(); } catch (Exception e) { } }
		}
	}

	/**
	 * なければファイルの作成
	 */
	private void writeFileIfNoExists(File folder, String file, String newContents, String oldContents) {
		// For an existing file, lines are copied, but everything between a TCSTART line and the
		// next TCEND line is replaced by the fourth argument, which site() passes as the fresh
		// top-page contents.
		File file2 = new File(folder.getPath() + File.separator + file);
		// ファイルが存在する場合は<!-- [tcstart] -->と<!-- [tcend] -->以外は読み込むだけ
		if (file2.exists()) {
			main.log("index.html がすでに存在します.");
			BufferedReader br = null;
			try {
				br = new BufferedReader(
					new InputStreamReader(
						new FileInputStream(file2), "EUC-JP"
					)
				);
				
				StringBuffer ret = new StringBuffer();
				String line;
				while ((line = br.readLine()) != null) {
					if (line.startsWith(TCSTART)) {
						ret.append(line + "\n");
						String tcLine;
						while ((tcLine = br.readLine()) != null) {
							if (tcLine.startsWith(TCEND)) {
								ret.append(oldContents + "\n");
								ret.append(TCEND + "\n");
								// The line after TCEND is read here so the common step below
								// appends it; when TCEND is the last line, this gives null and
								// nothing more is added.
								line = br.readLine();
								break;
							}
						}
					}
					// TCENDが最終行の場合は何も追加しない
					if (line != null) {
						ret.append(line + "\n");
					}
				}
				
				// The whole file is rewritten with the merged text.
				writeFile(folder, file, ret.toString());
				
			} catch (Exception e) {
				main.log(e.getMessage());
			
			} finally {
				if (br != null) { try { br.close(); } catch (Exception e) {} }
			}
			
		// 存在しない場合は新規作成
		} else {
			writeFile(folder, file, newContents);
		}
	}

	/**
	 * このカラムのURLを返す
	 */
	private String getUrl() {
		return this.url;
	}
	
	/**
	 * リンクタグの作成
	 */
	private String createLink() {
		// Builds a dt/dd pair with the current site's URL, title and description; run logs one per
		// site.
		return 
		"<dt><a href='" 
			+ getUrl() 
			+ "'>" 
			+ title 
			+ "</a></dt>\n"
			+ "<dd>"
			+ description
			+ "<br /><br /></dd>";
	}

	/**
	 * 渡ってきたElementのTextを行ごとにListで読み出す
	 */
	private List getList(Element el) {
		// Returns the trimmed, non-blank lines of the element's text, or an empty list when the
		// element is missing or blank.
		List ret = new ArrayList();
		if (el == null || Ut.isBlank(el.getText())) {
			return ret;
		}
		
		String line;
		BufferedReader br = new BufferedReader(new StringReader(el.getText()));
		try {
			while ((line = br.readLine()) != null){
				if (line.trim().equals("")) { continue; }
				ret.add(line.trim());
			}
		} catch (Exception e) { 
			main.log(e.getMessage()); 
		} finally {
			if (br != null) {
				try { br.close(); } catch (Exception e){}
			}
		}
		return ret;
	}	
	
	/**
	 * mainメソッド
	 */
    public static void main(String[] args) {
    	// The site definition path must be the first command-line argument.
    	new SiteCreator(new Main.Worker()).exec(new File(args[0]));
    }
    
    public void exec(File siteFile) {
    	// run receives the absolute path, so a relative argument is resolved against the working
    	// directory.
    	run(siteFile.getAbsolutePath());
    }
}
