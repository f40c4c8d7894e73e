/*
 * Stand-in for the CSV tokenizer library that Ut imports, which no package registry serves.
 * Only what Ut calls: the fields of one CSV line.
 */
package jp.ac.wakhok.tomoharu.csv;

public class CSVTokenizer {

	private final String line;
	private int pos; // start of the next field; -1 when none is left

	public CSVTokenizer(String line) {
		this.line = line;
		this.pos = line.length() == 0 ? -1 : 0;
	}

	public boolean hasMoreTokens() {
		return pos >= 0;
	}

	/** The next field: split at commas; in double quotes a comma is kept and "" is one quote. */
	public String nextToken() {
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int i = pos;
		for (; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				break;
			} else {
				field.append(c);
			}
		}
		pos = i < line.length() ? i + 1 : -1;
		return field.toString();
	}
}
