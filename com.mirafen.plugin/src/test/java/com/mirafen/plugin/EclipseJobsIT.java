/*
 * Builds a run directory under target/eclipse-it, copies the test fragment's files and compiled
 * classes into it, and stores alice's login in the preferences. It then starts a local
 * SnippetServer and runs Eclipse through run.sh. The jobs write their outcome to
 * workspace/it-results.properties, which is read once Eclipse exits and checked for login at
 * start, content assist and logout.
 */
package com.mirafen.plugin;

import static org.junit.Assert.*;

import com.mirafen.stubserver.SnippetServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts Eclipse with run.sh, the plug-in and a fragment whose JobsRunner runs the plug-in's jobs
 * there: the stored login coming back at start, content assist in a Java editor, logout.
 */
public class EclipseJobsIT {

	@Test
	public void storedLoginContentAssistAndLogout() throws Exception {
		Path base = new File("target/eclipse-it").getAbsoluteFile().toPath();
		// Walking in reverse order deletes the files before their directories, so each directory
		// is empty by the time it is deleted.
		if (Files.exists(base))
			Files.walk(base).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		Path fragment = base.resolve("com.mirafen.plugin.it");
		// Files under src/test/bundle keep their relative paths inside the fragment.
		for (Path src : Files.walk(Path.of("src/test/bundle")).filter(Files::isRegularFile).toArray(Path[]::new))
			copy(src, fragment.resolve(Path.of("src/test/bundle").relativize(src)));
		Path classes = Path.of("target/test-classes/com/mirafen/plugin/it");
		for (Path c : Files.list(classes).toArray(Path[]::new))
			copy(c, fragment.resolve("com/mirafen/plugin/it").resolve(c.getFileName()));
		// With a null source, copy only creates the parent directories, so writeString can then
		// create the preferences file.
		copy(null, base.resolve("configuration/.settings/com.mirafen.prefs.prefs"));
		Files.writeString(base.resolve("configuration/.settings/com.mirafen.prefs.prefs"),
				"username=alice\npsw=alice-pw\nidentTok=\nuseOneAll=false\n");

		SnippetServer server = SnippetServer.start(0);
		try {
			// run.sh is resolved from the working directory. The environment gives it the run
			// directory, the server port and the test flag, and all output goes to eclipse.log.
			ProcessBuilder pb = new ProcessBuilder("bash", "../run.sh", fragment.toString()).redirectErrorStream(true)
					.redirectOutput(base.resolve("eclipse.log").toFile());
			pb.environment().put("MIRAFEN_RUN_DIR", base.toString());
			pb.environment().put("MIRAFEN_PORT", "" + server.getPort());
			pb.environment().put("MIRAFEN_TEST_RUN", "1");
			Process eclipse = pb.start();
			// If Eclipse has not finished after ten minutes it is killed and the test fails. The
			// server is stopped either way.
			if (!eclipse.waitFor(10, TimeUnit.MINUTES)) {
				eclipse.destroyForcibly();
				fail("Eclipse did not finish; see " + base.resolve("eclipse.log"));
			}
		} finally {
			server.stop();
		}
		Properties r = new Properties();
		try (InputStream in = new FileInputStream(base.resolve("workspace/it-results.properties").toFile())) {
			r.load(in);
		}
		// At start the stored login must be restored. The password must move out of the plain
		// preferences into secure storage, and the secure_storage file must not hold it as plain
		// text.
		assertNull(r.getProperty("error"));
		assertEquals("alice(1)", r.getProperty("startUser"));
		assertEquals("loggedIn", r.getProperty("startState"));
		assertEquals("the password left the preferences", "", r.getProperty("clearPassword"));
		assertEquals("alice-pw", r.getProperty("securePassword"));
		assertFalse(Files.readString(base.resolve("secure_storage")).contains("alice-pw"));

		// Proposals come from JDT's default category, starting with the header entry. The file's
		// language keeps the C++ snippet out, and the inserted code must follow the editor's
		// indentation.
		assertEquals("org.eclipse.jdt.ui.defaultProposalCategory", r.getProperty("computer"));
		String proposals = r.getProperty("proposals");
		assertTrue(proposals, proposals.startsWith("  Select a snippet from MiraFen|Sort a list with a comparator|"));
		assertTrue(proposals, proposals.contains("|Reverse a linked list|"));
		assertFalse("the file's language joins the query", proposals.contains("Sort a vector in place"));
		assertTrue(r.getProperty("document"), r.getProperty("document").startsWith(
				"class Demo {\n\tNode prev = null;\n\twhile (head != null) {\n\t    Node next = head.next;\n"));

		// After logout no user is current and neither the user name nor the password is stored.
		assertEquals("null", r.getProperty("logoutUser"));
		assertEquals("loggedOut", r.getProperty("logoutState"));
		assertEquals("", r.getProperty("storedUser"));
		assertEquals("", r.getProperty("storedPassword"));
	}

	/**
	 * Creates the parent directories of dest, and copies src over any existing file only when src
	 * is not null.
	 */
	private static void copy(Path src, Path dest) throws Exception {
		Files.createDirectories(dest.getParent());
		if (src != null)
			Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
	}
}
