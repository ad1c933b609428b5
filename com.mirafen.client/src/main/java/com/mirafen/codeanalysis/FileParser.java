package com.mirafen.codeanalysis;

import com.github.javaparser.ParseProblemException;
import com.github.javaparser.Position;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.utils.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Finds the snippets of a source file: every static method of a Java file.
 */
public class FileParser {
	private static Logger log = Logger.getLogger(FileParser.class);

	/**
	 * @param path the file to read
	 * @return one snippet per static method (its signature as name, its Javadoc as description,
	 *         its source as code, Language=Java); none for a file that is not Java source; null
	 *         when the file cannot be read or parsed
	 */
	public static ArrayList<Snippet> findSnippets(String path) {
		ArrayList<Snippet> res = new ArrayList<Snippet>();
		if (path == null || !path.toLowerCase().endsWith(".java"))
			return res;
		try {
			String source = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
			CompilationUnit unit = StaticJavaParser.parse(source);
			String[] lines = Utils.splitByLines(source);
			for (MethodDeclaration method : unit.findAll(MethodDeclaration.class)) {
				if (!method.isStatic() || !method.getBody().isPresent() || !method.getRange().isPresent())
					continue;
				Snippet snip = new Snippet();
				snip.setName(method.getDeclarationAsString(true, false, true));
				snip.setDescr(method.getJavadoc().map(doc -> doc.getDescription().toText().trim()).orElse(""));
				snip.setCode(sourceOf(lines, method.getRange().get().begin, method.getRange().get().end));
				List<SnippetProperty> props = new ArrayList<SnippetProperty>();
				props.add(new SnippetProperty(DefaultProperty.Language, "Java"));
				snip.setProperties(props);
				res.add(snip);
			}
			return res;
		} catch (IOException | ParseProblemException e) {
			log.warn("Cannot parse " + path + ": " + e.getMessage());
			return null;
		}
	}

	/** The text between the positions, less the indentation of the first line on the others. */
	private static String sourceOf(String[] lines, Position begin, Position end) {
		int indent = begin.column - 1;
		StringBuilder code = new StringBuilder();
		for (int line = begin.line; line <= end.line; line++) {
			String text = lines[line - 1];
			if (line == end.line)
				text = text.substring(0, Math.min(end.column, text.length()));
			if (line == begin.line) {
				text = text.substring(Math.min(indent, text.length()));
			} else {
				int cut = 0;
				while (cut < indent && cut < text.length() && Character.isWhitespace(text.charAt(cut)))
					cut++;
				text = text.substring(cut);
				code.append('\n');
			}
			code.append(text);
		}
		return code.toString();
	}
}
