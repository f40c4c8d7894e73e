/*
 * Stand-in for the CSV line builder library that Ut imports, which no package registry serves.
 * Only what Ut calls: items joined into one CSV line.
 */
package jp.ac.wakhok.tomoharu.csv;

public class CSVLine {

	private final StringBuilder line = new StringBuilder();
	private boolean first = true;

	/** Adds an item; an empty one or one holding a comma, quote or line break is quoted, its quotes doubled. */
	public void addItem(String item) {
		if (!first) {
			line.append(',');
		}
		first = false;
		if (item.length() == 0 || item.indexOf(',') >= 0 || item.indexOf('"') >= 0 || item.indexOf('\n') >= 0 || item.indexOf('\r') >= 0) {
			line.append('"').append(item.replace("\"", "\"\"")).append('"');
		} else {
			line.append(item);
		}
	}

	public String getLine() {
		return line.toString();
	}
}
