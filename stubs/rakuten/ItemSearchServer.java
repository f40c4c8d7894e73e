/*
 * Stand-in for the shop's item search web service, which is not reachable here:
 * a small HTTP server on 127.0.0.1 that answers ItemSearch requests from a catalog file
 * (stubs/items.xml). Page is pointed at it with the system property rakuten.api.
 */
package rakuten;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ItemSearchServer {

	/** Starts the server on 127.0.0.1 (port 0 picks a free one) over the Item elements of catalog. */
	public static HttpServer start(int port, File catalog) throws Exception {
		final List items = new SAXBuilder().build(catalog).getRootElement().getChildren("Item");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					byte[] body = search(items, query(ex.getRequestURI().getRawQuery()));
					ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
					ex.sendResponseHeaders(200, body.length);
					OutputStream out = ex.getResponseBody();
					out.write(body);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ex.close();
				}
			}
		});
		server.start();
		return server;
	}

	private static Map query(String raw) throws Exception {
		Map ret = new HashMap();
		if (raw == null) { return ret; }
		String[] pairs = raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int p = pairs[i].indexOf('=');
			if (p > 0) {
				ret.put(pairs[i].substring(0, p), URLDecoder.decode(pairs[i].substring(p + 1), "UTF-8"));
			}
		}
		return ret;
	}

	/** The catalog items whose itemName or itemCaption holds every keyword, at most hits (30). */
	private static byte[] search(List items, Map q) throws Exception {
		String keyword = (String) q.get("keyword");
		String[] words = keyword == null ? new String[0] : keyword.trim().split("\\s+");
		int hits = q.containsKey("hits") ? Integer.parseInt((String) q.get("hits")) : 30;
		Element found = new Element("Items");
		for (Iterator it = items.iterator(); it.hasNext() && found.getChildren().size() < hits;) {
			Element item = (Element) it.next();
			String text = item.getChildText("itemName") + " " + item.getChildText("itemCaption");
			boolean all = true;
			for (int i = 0; i < words.length; i++) {
				all &= text.indexOf(words[i]) >= 0;
			}
			if (all) {
				Element copy = (Element) item.clone();
				copy.addContent(new Element("affiliateUrl").setText(
					item.getChildText("itemUrl") + "?affiliateId=" + q.get("affiliateId")));
				found.addContent(copy);
			}
		}
		Element body = new Element("Body").addContent(new Element("ItemSearch").addContent(found));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLOutputter().output(new Document(new Element("Response").addContent(body)), out);
		return out.toByteArray();
	}

	/** args: port, catalog file */
	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("item search stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
