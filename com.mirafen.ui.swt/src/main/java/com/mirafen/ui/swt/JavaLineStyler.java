/*
 * Styles one line of a StyledText on request by tokenising the whole text from offset 0 up to that
 * line's end. Only tokens overlapping the requested line become StyleRanges, clipped to its
 * bounds. The colours come from SWTResourceManager's shared cache.
 */
package com.mirafen.ui.swt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;

/**
 * Colours the code of a snippet as Java: keywords, string and character literals, and comments
 * (block comments may span lines).
 */
public class JavaLineStyler implements LineStyleListener {
	/**
	 * Reserved words plus the literals true, false, null and the words var and record; all are
	 * drawn bold in the KEYWORD colour.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("abstract", "assert", "boolean", "break", "byte",
			"case", "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
			"finally", "float", "for", "if", "implements", "import", "instanceof", "int", "interface", "long", "native", "new",
			"package", "private", "protected", "public", "return", "short", "static", "super", "switch", "synchronized", "this",
			"throw", "throws", "transient", "try", "void", "volatile", "while", "var", "record", "true", "false", "null"));
	private static final Color KEYWORD = SWTResourceManager.getColor(127, 0, 85);
	private static final Color STRING = SWTResourceManager.getColor(42, 0, 255);
	private static final Color COMMENT = SWTResourceManager.getColor(63, 127, 95);

	@Override
	public void lineGetStyle(LineStyleEvent event) {
		String text = ((StyledText) event.widget).getText();
		// Absolute offsets of the requested line within the full text.
		int start = event.lineOffset, end = start + event.lineText.length();
		List<StyleRange> styles = new ArrayList<StyleRange>();
		int i = 0;
		// scanned from the text's start, so that a block comment opened on an earlier line is seen
		while (i < end) {
			char c = text.charAt(i);
			int tokenEnd;
			Color color = null;
			int fontStyle = SWT.NORMAL;
			if (text.startsWith("/*", i)) {
				int close = text.indexOf("*/", i + 2);
				tokenEnd = close < 0 ? text.length() : close + 2;
				color = COMMENT;
			} else if (text.startsWith("//", i)) {
				tokenEnd = lineEnd(text, i);
				color = COMMENT;
			} else if (c == '"' || c == '\'') {
				tokenEnd = i + 1;
				while (tokenEnd < text.length() && text.charAt(tokenEnd) != c && text.charAt(tokenEnd) != '\n')
					tokenEnd += text.charAt(tokenEnd) == '\\' ? 2 : 1;
				tokenEnd = Math.min(text.length(), tokenEnd + 1);
				color = STRING;
			} else if (Character.isJavaIdentifierStart(c)) {
				tokenEnd = i + 1;
				while (tokenEnd < text.length() && Character.isJavaIdentifierPart(text.charAt(tokenEnd)))
					tokenEnd++;
				if (KEYWORDS.contains(text.substring(i, tokenEnd))) {
					color = KEYWORD;
					fontStyle = SWT.BOLD;
				}
			} else {
				tokenEnd = i + 1;
			}
			if (color != null && tokenEnd > start) {
				int from = Math.max(i, start);
				StyleRange style = new StyleRange(from, Math.min(tokenEnd, end) - from, color, null);
				style.fontStyle = fontStyle;
				styles.add(style);
			}
			// Every branch sets tokenEnd past i, so the scan always advances.
			i = tokenEnd;
		}
		event.styles = styles.toArray(new StyleRange[0]);
	}

	/**
	 * Offset of the next newline at or after from, or the text length; a line comment stops before
	 * its newline.
	 */
	private static int lineEnd(String text, int from) {
		int nl = text.indexOf('\n', from);
		return nl < 0 ? text.length() : nl;
	}
}
