/*
 * Exercises the plugin's Duo calls against a local DuoServer started once for the whole class, so
 * every test shares its users and the txids it remembers. plugin builds a Start aimed at that
 * server with a chosen skey, and send signs raw POSTs so passcode and preauth can be checked
 * directly.
 */
package PriroVio;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import duo.DuoServer;

public class DuoTest {
	/**
	 * Set to localhost:PORT by startDuo before any test runs.
	 */
	static String host;

	@BeforeClass
	public static void startDuo() throws Exception{
		Properties users = new Properties();
		// Push answer first, then the passcode; bob has none, so any passcode for him is denied.
		users.put("alice", "allow,123456");
		users.put("bob", "deny");
		host = new DuoServer("DIKEY", "duo secret", users).start();
	}

	static Start plugin(String skey) throws Exception{
		Start plugin = new Start();
		Properties settings = plugin.getDefaults();
		settings.put("duo_host", host);
		settings.put("ikey", "DIKEY");
		// Stored in the encoded form Common.encryptDecrypt gives; passing wrong makes the
		// signature fail at the server.
		settings.put("skey", com.crushftp.client.Common.encryptDecrypt(skey, true));
		plugin.setSettings(settings);
		return plugin;
	}

	// a request as validateLogin builds it
	static Properties send(String path, String... params) throws Exception{
		DuoSend ds = new DuoSend("POST", host, path, "DIKEY", "duo secret");
		// Arguments pair up as name, value; an odd count throws ArrayIndexOutOfBoundsException.
		for(int x=0;x<params.length;x+=2)
			ds.addParam(params[x], params[x + 1]);
		return ds.executeRequest();
	}

	@Test
	public void pushGivesTheUsersAnswer() throws Exception{
		Start plugin = plugin("duo secret");
		assertEquals("allow", plugin.sendDuoAuth("alice", null, null, new Properties(), false, "auto").getProperty("result"));
		assertEquals("deny", plugin.sendDuoAuth("bob", null, null, new Properties(), false, "auto").getProperty("result"));
	}

	@Test
	public void verifiedPushLeavesTheChallengeAndStatusGivesTheAnswer() throws Exception{
		Start plugin = plugin("duo secret");
		Properties user_info = new Properties();
		// The server keeps the txid it is sent, so tx 1, whose space travels as %20, finds alice
		// again in getAuthStatus.
		assertEquals("tx 1", plugin.sendDuoAuth("alice", "tx 1", "4321", user_info, true, "auto").getProperty("txid"));
		assertEquals("tx 1", user_info.getProperty("duo_txid"));
		assertEquals("4321", user_info.getProperty("duo_verification_code"));
		assertEquals("CHALLENGE_CODE:Enter DUO verification code:4321", user_info.getProperty("plugin_message"));
		assertEquals("allow", plugin.getAuthStatus("alice", "tx 1", "4321", user_info).getProperty("result"));
	}

	@Test
	public void passcodeAndPreauth() throws Exception{
		assertEquals("allow", send("/auth/v2/auth", "factor", "passcode", "username", "alice", "passcode", "123456").getProperty("result"));
		assertEquals("deny", send("/auth/v2/auth", "factor", "passcode", "username", "alice", "passcode", "654321").getProperty("result"));
		assertEquals("auth", send("/auth/v2/preauth", "username", "alice", "client_supports_verified_push", "1").getProperty("result"));
		// carol is not among the server's users, so preauth answers enroll.
		assertEquals("enroll", send("/auth/v2/preauth", "username", "carol").getProperty("result"));
	}

	@Test
	public void wrongSkeyOrTxidFailsWithDuosMessage() throws Exception{
		try{
			plugin("wrong").sendDuoAuth("alice", null, null, new Properties(), false, "auto");
			fail();
		}catch(Exception e){
			assertEquals("Invalid signature in request credentials", e.getMessage());
		}
		try{
			// A txid the server never saw gets its 400 reply, whose message becomes the
			// exception's.
			plugin("duo secret").getAuthStatus("alice", "unknown", "", new Properties());
			fail();
		}catch(Exception e){
			assertEquals("Invalid request parameters", e.getMessage());
		}
	}

	@Test
	public void pruneTxidCacheDropsOnlyOldEntries() throws Exception{
		Start plugin = plugin("duo secret");
		plugin.settings.put("prirovio_cache_time", "2");
		// Entries hold a start time in milliseconds as text; this one is 180000 ms old and must go
		// at a cache time of 2, while fresh, 0 ms old, stays.
		plugin.duo_txid_cache.put("old", "" + (System.currentTimeMillis() - 3 * 60000));
		plugin.duo_txid_cache.put("fresh", "" + System.currentTimeMillis());
		plugin.pruneTxidCache();
		assertNull(plugin.duo_txid_cache.get("old"));
		assertNotNull(plugin.duo_txid_cache.get("fresh"));
	}
}
