/*
 * Drives Start.run the way the host does, with settings loaded by PluginHost, and reads stdout as
 * the plugin's log. The stub registration always answers 0. So a login that gets past every filter
 * ends at the licence message without being let in, and each skipped case must log nothing.
 */
package PriroVio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

import example.PluginHost;

public class StartTest {

	// what run() logs for one login as the host makes it; info gets what came back
	static String login(Start plugin, Properties info, String username){
		info.put("username", username);
		info.putIfAbsent("action", "afterLogin");
		info.putIfAbsent("user_info", new Properties());
		// stdout is swapped for a buffer and restored in finally, so a run that throws does not
		// leave it redirected.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try{
			plugin.run(info);
		}finally{
			System.setOut(old);
		}
		return out.toString();
	}

	static final String LICENCE = "PriroVio:PriroVio plugin is an enterprise license feature.  Skipping plugin configuration.";

	@Test
	public void filteredUsersReachTheLicenceCheckAndAreNotLetIn() throws Exception{
		Start plugin = PluginHost.load("stubs/example/prirovio.properties");
		assertEquals("8.1.0", plugin.getSettings().getProperty("version"));
		assertEquals("...admins,c*", plugin.getSettings().getProperty("username_filter"));
		for(String user : new String[]{"alice", "Carl"}){
			Properties info = new Properties();
			String log = login(plugin, info, user);
			// Carl's capital C still fits c* because the stub search ignores case; the 0 is the
			// stub registration's answer.
			assertTrue(log, log.contains("Not enterprise:0") && log.contains(LICENCE));
			assertNull(info.get("allowLogin"));
		}
		for(String user : new String[]{"bob", "anonymous", ""})
			assertEquals("", login(plugin, new Properties(), user));
		// With debug off even a login that reaches the licence check prints nothing.
		plugin.getSettings().put("debug", "false");
		assertEquals("", login(plugin, new Properties(), "alice"));
	}

	@Test
	public void runSkipsLoginsItIsNotFor() throws Exception{
		Start plugin = PluginHost.load("stubs/example/prirovio.properties");
		Properties other = new Properties();
		// A result already left by another plugin makes this one step aside.
		other.put("ran_other_plugin_result", "true");
		Properties info = new Properties();
		info.put("user_info", other);
		assertEquals("", login(plugin, info, "alice"));
		info = new Properties();
		info.put("action", "event");
		assertEquals("", login(plugin, info, "alice"));
		plugin.getSettings().put("server_item", "lan_2121");
		assertEquals("", login(plugin, new Properties(), "alice"));
		plugin.getSettings().put("server_item", "All");
		// With event_only on, afterLogin is turned away while the event login below gets through.
		plugin.getSettings().put("event_only", "true");
		assertEquals("", login(plugin, new Properties(), "alice"));
		// Reuses the event info from above, which now also holds the user_info that earlier login
		// added.
		assertTrue(login(plugin, info, "alice").contains(LICENCE));
		plugin.getSettings().put("enabled", "false");
		assertEquals("", login(plugin, info, "alice"));
		info.put("override_enabled", "true");
		assertTrue(login(plugin, info, "alice").contains(LICENCE));
	}
}
