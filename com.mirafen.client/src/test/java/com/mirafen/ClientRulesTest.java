/*
 * Checks client rules that need no server: turning a search context, filters and text into a
 * query, picking static methods out of a Java file, ranking and reloading search history, validity
 * and edit rights of snippets, and tags and indented code for insertion. Only the history test
 * touches shared static state, through SearchHistoryManager, and it filters by its own word so it
 * sees only the entries it added.
 */
package com.mirafen;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.mirafen.codeanalysis.FileParser;
import com.mirafen.entities.Group;
import com.mirafen.entities.ShareOption;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.User;
import com.mirafen.utils.IS2CGUIFilter;
import com.mirafen.utils.SearchContext;
import com.mirafen.utils.SearchHistoryManager;
import com.mirafen.utils.SearchUtils;
import com.mirafen.utils.Utils;
import com.mirafen.wsframework.PropertiesWS;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules that the jobs rest on, without a server. */
public class ClientRulesTest {

	/**
	 * Builds a filter whose selected values come from name and id pairs read two at a time; an odd
	 * count throws ArrayIndexOutOfBoundsException when it reads valueIds[i + 1]. setDefaultValues
	 * does nothing.
	 */
	private static IS2CGUIFilter filter(String name, Object... valueIds) {
		Map<String, Object> selected = new LinkedHashMap<String, Object>();
		for (int i = 0; i < valueIds.length; i += 2)
			selected.put((String) valueIds[i], valueIds[i + 1]);
		return new IS2CGUIFilter() {
			public String getFilterName() { return name; }
			public Map<String, Object> getSelectedValues() { return selected; }
			public void setDefaultValues(String[] values) { }
		};
	}

	@Test
	public void queryFromContextFiltersAndText() {
		// Java and C++ have null ids and are joined by OR, OS has no selection and is dropped, and
		// Channel goes in by its id 301, not its name. The text is trimmed and comes last, after
		// the My_Own context clause.
		List<IS2CGUIFilter> filters = Arrays.asList(filter("Language", "Java", null, "C++", null), filter("OS"), filter("Channel", "Java tips", 301));
		assertEquals("(Context=My_Own) AND (Language=Java OR Language=C++) AND (Channel=301) AND (sort list)",
				SearchUtils.buildQuery(SearchContext.My_Own, filters, " sort list "));
		// Context All adds no clause, and a null filter list with blank text gives an empty query.
		assertEquals("(Language=Java) AND (sort list)", SearchUtils.buildQuery(SearchContext.All, Arrays.asList(filter("Language", "Java", null)), "sort list"));
		assertEquals("", SearchUtils.buildQuery(SearchContext.All, null, "  "));
		// Each context's friendly name, without " Snippets" and with spaces turned into
		// underscores, must map back to the same constant.
		for (SearchContext c : SearchContext.values())
			assertEquals(c, SearchContext.valueOf(c.toFriendlyString().replace(" Snippets", "").replace(' ', '_')));
	}

	@Test
	public void fileParserTakesStaticMethodsOnly() throws Exception {
		// Tools.java holds one public static method with a doc comment and one instance method.
		// Only add is expected: its signature is the name, the doc text is the description, the
		// code loses its four-space indent, and the language property is Java.
		File dir = Files.createTempDirectory("parse").toFile();
		File java = new File(dir, "Tools.java");
		Files.writeString(java.toPath(), "class Tools {\n" + "    /** Adds two numbers. */\n" + "    public static int add(int a, int b) {\n"
				+ "        return a + b;\n" + "    }\n" + "    int twice(int a) { return 2 * a; }\n" + "}\n");
		List<Snippet> found = FileParser.findSnippets(java.getPath());
		assertEquals(1, found.size());
		assertEquals("public static int add(int a, int b)", found.get(0).getName());
		assertEquals("Adds two numbers.", found.get(0).getDescr());
		assertEquals("public static int add(int a, int b) {\n    return a + b;\n}", found.get(0).getCode());
		assertEquals("Java", found.get(0).getPropertyValue("language"));

		// Source that cannot be parsed gives null, while notes.txt, which is never written, gives
		// an empty list.
		File broken = new File(dir, "Broken.java");
		Files.writeString(broken.toPath(), "class Broken { static void f( }");
		assertNull(FileParser.findSnippets(broken.getPath()));
		assertTrue(FileParser.findSnippets(new File(dir, "notes.txt").getPath()).isEmpty());
	}

	@Test
	public void historyRoundTripAndRanking() throws Exception {
		// The third entry becomes "zeta list" once its spaces are collapsed, so that text is added
		// twice and ranks above "zeta sort". The prefix match ignores case ("ZETA"), and an entry
		// of only blanks returns null.
		SearchHistoryManager.addSearchHistoryEntry("zeta sort");
		SearchHistoryManager.addSearchHistoryEntry("zeta list");
		String saved = SearchHistoryManager.addSearchHistoryEntry("  zeta   list ");
		assertNull(SearchHistoryManager.addSearchHistoryEntry(" "));
		assertEquals(Arrays.asList("zeta list", "zeta sort"), SearchHistoryManager.getTopHistoryStrings(5, "ZETA"));
		assertEquals(Arrays.asList("zeta list"), SearchHistoryManager.getTopHistoryStrings(1, "zeta"));

		// The text returned by the last add, with "zeta" changed to "eta", is written to a file
		// and loaded back, and the same ranking is expected.
		File file = File.createTempFile("searchHistory", ".bin");
		Utils.saveToFile(file.getPath(), saved.replace("zeta", "eta").getBytes());
		SearchHistoryManager.loadSearchHistoryFromFile(file);
		assertEquals(Arrays.asList("eta list", "eta sort"), SearchHistoryManager.getTopHistoryStrings(5, "eta"));
	}

	@Test
	public void validityAndEditRights() throws Exception {
		// Padding around "abc" makes the name invalid where "abcd" passes; a blank description,
		// null code and a 51-character property value all fail.
		assertFalse(Snippet.snippetNameIsValid(" abc "));
		assertTrue(Snippet.snippetNameIsValid("abcd"));
		assertFalse(Snippet.snippetDescrIsValid("  "));
		assertFalse(Snippet.snippetCodeIsValid(null));
		assertFalse(com.mirafen.entities.SnippetProperty.valueIsValid("x".repeat(51)));

		// User 7 may write to group 50. Creator 8's snippet in group 50 can be edited only once it
		// is Protected, and its visibility can change only after the creator is 7.
		User me = user(7);
		Snippet s = new Snippet();
		s.setCreatorID(8);
		s.setOwnerGroupID(50);
		assertFalse(s.canByEdited(null, false));
		assertFalse(s.canByEdited(me, false));
		s.setVisib(ShareOption.Protected);
		assertTrue(s.canByEdited(me, false));
		assertFalse(s.isAllowedToChangeVisibility(me, false));
		s.setCreatorID(7);
		assertTrue(s.isAllowedToChangeVisibility(me, false));
	}

	/** A user with id and one writable group 50, as if the server had sent them. */
	private static User user(int id) throws Exception {
		// Fields are set by reflection; group 50 is writable, and group 60 has no writable key.
		User u = new User();
		set(u, "id", id);
		set(u, "groups", new ArrayList<Group>(Arrays.asList(new Gson().fromJson("[{id:50,name:team,writable:true},{id:60,name:readers}]", Group[].class))));
		return u;
	}

	/**
	 * getDeclaredField looks only at the runtime class, so a field declared in a superclass throws
	 * NoSuchFieldException.
	 */
	private static void set(Object o, String field, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test
	public void tagsWithQuotedWordsAndInsertedCode() {
		// The second "socket" is dropped and the quoted words make one tag. stringTags puts the
		// quotes back around the tag that holds a space.
		List<String> tags = Utils.buildTagList("socket \"read USB\" tcp socket");
		assertEquals(Arrays.asList("socket", "read USB", "tcp"), tags);
		Snippet s = new Snippet();
		s.setTags(tags);
		assertEquals("socket \"read USB\" tcp", s.stringTags());
		// The expected text implies the lines "a();", "b();" and "", so only "b();" gets the
		// "\t\t" indent and the empty last line ends with a bare separator.
		assertEquals("a();" + Utils.LINE_SEPARATOR + "\t\tb();" + Utils.LINE_SEPARATOR,
				new PropertiesWS().getCodeToCopy(1, "a();\nb();\n", "Java", "\t\t"));
	}
}
