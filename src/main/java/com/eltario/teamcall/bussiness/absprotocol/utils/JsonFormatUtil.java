/*
 * Pretty-prints JSON text one character at a time. A line break follows each opening brace,
 * opening bracket and comma, and each new line is indented with one tab per open nesting level.
 */
package com.eltario.teamcall.bussiness.absprotocol.utils;

public final class JsonFormatUtil {

	private JsonFormatUtil() {

	}

	public static String format(String json) {
		StringBuilder result = new StringBuilder();
		int level = 0;
		for (int index = 0; index < json.length(); index++) {
			char ch = json.charAt(index);
			if (level > 0
					&& '\n' == result.charAt(result.length() - 1)) {
				result.append(getLevelStr(level));
			}
			switch (ch) {
			case '{':
			case '[':
				result.append(ch);
				result.append("\n");
				level++;
				break;
			case ',':
				result.append(ch);
				result.append("\n");
				break;
			case '}':
			case ']':
				// A closing bracket starts its own line, indented one level shallower. For "{}"
				// the lazy indent above has already written one tab, so the output is the brace, a
				// line holding only a tab, then the closing brace.
				result.append("\n");
				level--;
				result.append(getLevelStr(level));
				result.append(ch);
				break;
			default:
				result.append(ch);
			}
		}
		return result.toString();
	}

	private static String getLevelStr(int level) {
		StringBuilder levelStr = new StringBuilder();
		for (int levelNum = 0; levelNum < level; levelNum++) {
			levelStr.append("\t");
		}
		return levelStr.toString();
	}

}
