/*
 * Runs UserWS, SnippetsWS and PropertiesWS against a local SnippetServer, and every test reaches
 * it through WebConnector's static server path. The session and the current user are static and
 * shared by all tests, and JUnit fixes no order for them. That is why most tests log in or out
 * before they check anything.
 */
package com.mirafen;

import static org.junit.Assert.*;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.entities.User;
import com.mirafen.stubserver.SnippetServer;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.BaseWS.PaginatedList;
import com.mirafen.wsframework.PropertiesWS;
import com.mirafen.wsframework.SnippetsWS;
import com.mirafen.wsframework.UserWS;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The client's calls, against the stand-in server on a free local port. */
public class ServerCallsTest {
	/**
	 * One server serves the whole class. It is started before the first test and stopped after the
	 * last.
	 */
	private static SnippetServer server;
	/**
	 * JUnit 4 makes a new instance for each test, so each test starts with fresh service objects
	 * whose last error is OK.
	 */
	private final UserWS users = new UserWS();
	private final SnippetsWS snippets = new SnippetsWS();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 makes the OS choose a free port, and setServerPath adds the trailing '/'.
		server = SnippetServer.start(0);
		WebConnector.setServerPath("http://localhost:" + server.getPort());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Builds an unsaved snippet (id 0) whose only property is Language=Java.
	 */
	private static Snippet snippet(String name, String descr, String code) {
		Snippet s = new Snippet();
		s.setName(name);
		s.setDescr(descr);
		s.setCode(code);
		s.setProperties(new ArrayList<SnippetProperty>(Arrays.asList(new SnippetProperty(DefaultProperty.Language, "Java"))));
		return s;
	}

	@Test
	public void loginRightWrongAndLogout() {
		// The server's data for alice holds three groups, and two of them are writable.
		User alice = users.loginUser("alice", "alice-pw");
		assertEquals("alice", alice.getNickName());
		assertSame(alice, BaseWS.getCurrentUser());
		assertTrue(WebConnector.get().isLogged());
		assertEquals(2, alice.getWritableGroups(true).size());
		assertEquals(3, alice.getGroups(false).size());

		// A failed login goes through startSession(null), which calls resetLoginStatus. So alice,
		// logged in a moment ago, is no longer the current user.
		assertNull(users.loginUser("alice", "wrong"));
		assertEquals(ErrorCodes.WRONG_INPUT, users.getLastErrorCode());
		assertNull(BaseWS.getCurrentUser());

		users.loginUser("bob", "bob-pw");
		// logout clears the session locally. The next call then carries no X-Session header and
		// comes back NOT_LOGGED_IN with null data.
		assertTrue(users.logout());
		assertNull(BaseWS.getCurrentUser());
		assertNull(users.getUserGroups());
		assertEquals(ErrorCodes.NOT_LOGGED_IN, users.getLastErrorCode());
	}

	@Test
	public void searchConditionsOperatorPagingAndMisspelling() {
		users.logout();
		// A logged-out search with a Language condition finds one C++ snippet.
		PaginatedList<Snippet> res = snippets.getSnippetsForSearch("(Language=C++) AND (sort)", 10, 0);
		assertEquals(1, res.totNum);
		assertEquals("Sort a vector in place", res.list.get(0).getName());

		res = snippets.getSnippetsForSearch("(sort list)", 10, 0);
		assertEquals("Sort a list with a comparator", res.list.get(0).getName());
		// Every result but one matches only some of the terms "sort list".
		assertEquals(res.totNum - 1, res.totNumWithNonDefOperator);
		assertTrue(Arrays.asList(res.relatedKeywords).contains("collections"));

		// A page of max 2 starting at 2 must hold the third and fourth results of the full list.
		PaginatedList<Snippet> page = snippets.getSnippetsForSearch("(sort list)", 2, 2);
		assertEquals(res.list.get(2).getId(), page.list.get(0).getId());
		assertEquals(2, page.list.size());

		// Misspelled "jva" finds nothing. Its corrections, keyed by the term in misc, begin with
		// "java".
		res = snippets.getSnippetsForSearch("(jva)", 10, 0);
		assertEquals(0, res.totNum);
		assertTrue(res.misc.get("jva").startsWith("java"));
	}

	@Test
	public void privateAndGroupSnippetsOnlyForTheirUsers() {
		// The "binary search" snippet is visible only to alice, and so is her "jdbc" snippet found
		// through Context=Groups. carol sees neither.
		users.logout();
		assertEquals(0, snippets.getSnippetsForSearch("(binary search)", 10, 0).totNum);
		users.loginUser("alice", "alice-pw");
		assertEquals(1, snippets.getSnippetsForSearch("(binary search)", 10, 0).totNum);
		assertEquals(1, snippets.getSnippetsForSearch("(Context=Groups) AND (jdbc)", 10, 0).totNum);
		users.loginUser("carol", "carol-pw");
		assertEquals(0, snippets.getSnippetsForSearch("(binary search) OR (jdbc)", 10, 0).totNum);
	}

	@Test
	public void saveValidatesAndKeepsEditRights() {
		// A save while logged out returns 0 with NOT_LOGGED_IN, and the two-letter name "Hi" is
		// refused with WRONG_INPUT.
		users.logout();
		assertEquals(0, snippets.saveSnippet(snippet("Print hello", "Says hello", "System.out.println(\"hello\");")));
		assertEquals(ErrorCodes.NOT_LOGGED_IN, snippets.getLastErrorCode());

		User alice = users.loginUser("alice", "alice-pw");
		assertEquals(0, snippets.saveSnippet(snippet("Hi", "Says hello", "System.out.println(\"hello\");")));
		assertEquals(ErrorCodes.WRONG_INPUT, snippets.getLastErrorCode());

		// A save with id 0 creates the snippet. Once the new id is set on it, saving again updates
		// that same id.
		Snippet s = snippet("Print hello", "Says hello", "System.out.println(\"hello\");");
		s.setTargetGroupID(alice.getPersonalGroupID());
		long id = snippets.saveSnippet(s);
		assertTrue(id > 0);
		s.setId(id);
		s.setName("Print hello world");
		assertEquals(id, snippets.saveSnippet(s));

		// bob cannot update alice's snippet: the server answers FAIL, and canByEdited agrees on
		// the client side.
		users.loginUser("bob", "bob-pw");
		assertEquals(0, snippets.saveSnippet(s));
		assertEquals(ErrorCodes.FAIL, snippets.getLastErrorCode());
		assertFalse(s.canByEdited(BaseWS.getCurrentUser(), false));
	}

	@Test
	public void publishAddsChannelsAndMakesPublic() {
		User alice = users.loginUser("alice", "alice-pw");
		Snippet s = snippet("Join strings with a comma", "Joins the parts", "String.join(\",\", parts);");
		s.setTargetGroupID(alice.getPersonalGroupID());
		long id = snippets.saveSnippet(s);
		// After publishing on channels 301 and 302, deleting the Channel property "302" leaves
		// only 301.
		assertTrue(snippets.publishSnippet(id, Arrays.asList(301, 302)));
		assertTrue(snippets.deleteSnippetProperty(id, DefaultProperty.Channel, "302"));

		users.logout();
		// A logged-out search finds the published snippet on channel 301 with target group 0. A
		// publish without a session fails.
		Snippet found = snippets.getSnippetsForSearch("(Channel=301) AND (join strings)", 10, 0).list.get(0);
		assertEquals(id, found.getId());
		assertEquals(Arrays.asList(301), found.getChannels());
		assertEquals(0, found.getTargetGroupID());
		assertFalse(snippets.publishSnippet(1, Arrays.asList(301)));

		// Saving the found snippet again must not add channel 301 a second time.
		users.loginUser("alice", "alice-pw");
		found.setName("Join strings with commas");
		assertEquals(id, snippets.saveSnippet(found));
		found = snippets.getSnippetsForSearch("(Channel=301) AND (join strings)", 10, 0).list.get(0);
		assertEquals("a saved snippet lists its channel once", Arrays.asList(301), found.getChannels());
	}

	@Test
	public void defaultPropertiesAndCounters() {
		// The Language default property must offer C++ among its values. A hit on snippet 1 is
		// counted and one on snippet 4 is refused.
		assertTrue(new PropertiesWS().getDefaultProperties().get(DefaultProperty.Language).getPossibleValues().contains("C++"));
		assertTrue(snippets.storeHit(1));
		assertFalse(snippets.storeHit(4));
	}

	@Test
	public void oneAllTokenSignedInOnThePopupLogsIn() throws Exception {
		// Opening the server's OneAll sign-in page for tok1 as bob signs bob in first, so the
		// polling loop gets login data on its first call.
		String base = WebConnector.getServerPath();
		try (InputStream in = new URL(base + "Access/OneAllSignIn?identToken=tok1&username=bob&password=bob-pw").openStream()) {
			in.readAllBytes();
		}
		assertEquals("bob", users.loginUserWithOneAll("tok1").getNickName());
		// The session is alive, so CurrentUser answers OK and loginWithOneAll returns the current
		// user without logging in again.
		assertSame(BaseWS.getCurrentUser(), WebConnector.get().loginWithOneAll("tok1"));
	}

	@Test
	public void unreachableServerIsACommunicationError() throws Exception {
		// Binding port 0 and closing the socket at once gives a port that most likely has no
		// listener.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String closed = "http://localhost:" + port + "/";
		assertFalse(WebConnector.get().pingServer(closed));
		assertTrue(WebConnector.get().pingServer(WebConnector.getServerPath()));
		String before = WebConnector.getServerPath();
		// While the path points at the closed port, the refused connection is an IOException, so
		// login returns null with COMMUNICATION_ERROR. The finally block puts the path back for
		// the tests that follow.
		WebConnector.setServerPath(closed);
		try {
			assertNull(users.loginUser("alice", "alice-pw"));
			assertEquals(ErrorCodes.COMMUNICATION_ERROR, users.getLastErrorCode());
		} finally {
			WebConnector.setServerPath(before);
		}
	}
}
