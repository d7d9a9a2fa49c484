package Radius;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// each job of the plug-in, run as the host server runs it, against the tests' own freeradius (src/test/radius).
public class StartTest {
	static Process server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		new File("target").mkdirs();
		// -f keeps freeradius in the foreground so destroy() stops the server itself, -l stdout
		// sends its log into the pipe read below, and -d points it at the tests' configuration;
		// merging stderr lets one reader see every line.
		server = new ProcessBuilder("freeradius", "-f", "-l", "stdout", "-d", "src/test/radius").redirectErrorStream(true).start();
		final BufferedReader br = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line = "";
		// Startup output is echoed until the ready line; if the process exits first, readLine
		// gives null and the assertion below fails with its message.
		while ((line = br.readLine()) != null && line.indexOf("Ready to process requests") < 0)
			System.out.println(line);
		assertNotNull("freeradius did not start", line);
		// Later output is read and thrown away so freeradius never blocks on a full pipe and its
		// lines never reach a stdout() capture; as a daemon the thread does not keep the JVM
		// alive.
		Thread drain = new Thread() {
			public void run() {
				try {
					while (br.readLine() != null) {
					}
				} catch (Exception e) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	// settings as the host hands them over: defaults plus this instance's values.
	static Start plugin(boolean licensed, String... kv) throws Exception {
		// The licensed case overrides isEnterprise to return true, while the unlicensed one keeps
		// Start's own answer, which the precondition test expects to refuse.
		Start s = licensed ? new Start() {
			public boolean isEnterprise() {
				return true;
			}
		} : new Start();
		Properties p = s.getDefaults();
		// Every instance points at the local freeradius and its client secret, and uses PAP
		// instead of the CHAP default.
		p.put("enabled", "true");
		p.put("radius_host", "127.0.0.1");
		p.put("radius_port", "18120");
		p.put("shared_secret", "testing123");
		p.put("authenticator", "PAPAuthenticator");
		p.put("retries", "2");
		p.put("authenticationOnly", "true");
		// kv pairs are applied last, so plugin(true, "radius_port", "4000") replaces only the
		// 18120; an odd count of arguments throws at kv[x + 1].
		for (int x = 0; x < kv.length; x += 2)
			p.put(kv[x], kv[x + 1]);
		s.setSettings(p);
		return s;
	}

	/**
	 * run() changes the map in place; the tests read an action of success as accepted and an
	 * unchanged login as refused or passed over.
	 */
	static Properties login(Start s, String username, String password, Object... kv) {
		Properties info = new Properties();
		info.put("action", "login");
		info.put("username", username);
		info.put("password", password);
		info.put("user", new Properties());
		info.put("user_info", new Properties());
		info.put("authenticationOnlyExists", "true");
		// Extra pairs go in after the entries above, so they can replace user_info or
		// authenticationOnlyExists; values may be any object, but each key must be a String or the
		// cast throws.
		for (int x = 0; x < kv.length; x += 2)
			info.put((String) kv[x], kv[x + 1]);
		s.run(info);
		return info;
	}

	static String message(Properties info) {
		// The plug-in reports through user_info, so a challenge shows here as CHALLENGE: followed
		// by the server's prompt; no message reads as an empty string.
		return ((Properties) info.get("user_info")).getProperty("plugin_message", "");
	}

	static void assertNothingSent(DatagramSocket sock) throws Exception {
		// Passes only if no datagram arrives within 200 ms; the calls under test have already
		// returned, so any request they sent is already waiting on the socket.
		sock.setSoTimeout(200);
		try {
			sock.receive(new DatagramPacket(new byte[4096], 4096));
			fail("a request reached the server");
		} catch (SocketTimeoutException e) {
		}
	}

	static String stdout(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Standard output is swapped for the whole process; the finally restores it even when an
		// assertion inside r throws.
		System.setOut(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}

	@Test
	public void defaultsAndVersion() throws Exception {
		Start s = new Start();
		Properties p = s.getDefaults();
		assertEquals("false", p.getProperty("enabled"));
		assertEquals("CHAPAuthenticator", p.getProperty("authenticator"));
		assertEquals("1812", p.getProperty("radius_port"));
		assertEquals("All", p.getProperty("server_item"));
		// setSettings overwrites the version put here, and assertSame shows the instance keeps
		// this very Properties object.
		p.put("version", "1.0");
		s.setSettings(p);
		assertSame(p, s.getSettings());
		assertEquals("5.3", p.getProperty("version"));
	}

	@Test
	public void runHandlesOnlyEnabledLoginsOnTheirServerItem() throws Exception {
		assertEquals("success", login(plugin(true), "alice", "secret").getProperty("action"));
		// override_enabled in the request turns a disabled instance on for that login, but a
		// logout never becomes success, even with the override.
		assertEquals("login", login(plugin(true, "enabled", "false"), "alice", "secret").getProperty("action"));
		assertEquals("success", login(plugin(true, "enabled", "false"), "alice", "secret", "override_enabled", "true").getProperty("action"));
		assertEquals("logout", login(plugin(true), "alice", "secret", "action", "logout").getProperty("action"));
		assertEquals("logout", login(plugin(true), "alice", "secret", "action", "logout", "override_enabled", "true").getProperty("action"));
		Properties user_info = new Properties();
		user_info.put("bind_ip_config", "127.0.0.1");
		user_info.put("bind_port", "2121");
		assertEquals("login", login(plugin(true, "server_item", "127.0.0.2_2121"), "alice", "secret", "user_info", user_info).getProperty("action"));
		assertEquals("success", login(plugin(true, "server_item", "127.0.0.1_2121"), "alice", "secret", "user_info", user_info).getProperty("action"));
	}

	@Test
	public void preconditionsStopBeforeRadiusIsAsked() throws Exception {
		// Port 0 lets the system pick a free port, where any request lands instead of at
		// freeradius and nothing answers.
		DatagramSocket sock = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		String port = "" + sock.getLocalPort();
		try {
			// the host stand-in's licence always refuses.
			assertEquals("login", login(plugin(false, "radius_port", port), "alice", "secret").getProperty("action"));
			assertNothingSent(sock);
			assertEquals("login", login(plugin(true, "radius_port", port, "authenticationOnly", "false"), "alice", "secret").getProperty("action"));
			assertNothingSent(sock);
			// ANONYMOUS, SAML_SSO, an empty username and an empty password are each left as login
			// without a packet.
			String[][] skipped = { { "ANONYMOUS", "secret" }, { "", "secret" }, { "SAML_SSO", "secret" }, { "alice", "" } };
			for (int x = 0; x < skipped.length; x++)
				assertEquals("login", login(plugin(true, "radius_port", port), skipped[x][0], skipped[x][1]).getProperty("action"));
			assertNothingSent(sock);
			final Start s = plugin(true, "radius_port", port);
			// The property is set after the instance is built, so it is read at login; the finally
			// clears it so no later test runs in that mode.
			System.setProperty("crushftp.fips", "true");
			try {
				String out = stdout(new Runnable() {
					public void run() {
						assertEquals("login", login(s, "fipsuser", "secret").getProperty("action"));
						assertEquals("login", login(s, "fipsuser", "secret").getProperty("action"));
					}
				});
				// split with limit -1 keeps trailing empty pieces, so pieces minus one counts
				// every occurrence, even one at the very end; two refused logins must log the
				// refusal once.
				assertEquals(out, 1, out.split("the login of fipsuser is refused", -1).length - 1);
			} finally {
				System.clearProperty("crushftp.fips");
			}
			assertNothingSent(sock);
		} finally {
			sock.close();
		}
	}

	static void assertAuthenticates(String authenticator, String username) throws Exception {
		Start s = plugin(true, "authenticator", authenticator);
		// A wrong password must still bring a reply with found_user false; no reply gives null,
		// and the second getProperty would throw.
		assertEquals(authenticator, "true", s.radiusAuth(username, "secret", "").getProperty("found_user"));
		assertEquals(authenticator, "false", s.radiusAuth(username, "wrong", "").getProperty("found_user"));
	}

	@Test
	public void pap() throws Exception {
		assertAuthenticates("PAPAuthenticator", "alice");
	}

	@Test
	public void chap() throws Exception {
		assertAuthenticates("CHAPAuthenticator", "alice");
	}

	@Test
	public void msChapV1() throws Exception {
		assertAuthenticates("MSCHAPv1Authenticator", "alice");
	}

	@Test
	public void msChapV2() throws Exception {
		assertAuthenticates("MSCHAPv2Authenticator", "alice");
	}

	@Test
	public void eapMd5() throws Exception {
		assertAuthenticates("EAPAuthenticator", "alice");
	}

	@Test
	public void eapMsChapV2() throws Exception {
		// the server asks emma for ms-chapv2, which ends with the success acknowledgement round.
		assertAuthenticates("EAPAuthenticator", "emma");
	}

	@Test
	public void otpChallengeThenAnswer() throws Exception {
		Start s = plugin(true);
		// Carol's password brings a challenge, so the action stays login and the prompt goes to
		// plugin_message.
		Properties info = login(s, "carol", "carolpw");
		assertEquals("login", info.getProperty("action"));
		assertEquals("CHALLENGE:Provide OTP.", message(info));
		DatagramSocket sock = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try {
			// the same password again re-prompts without asking the server.
			s.settings.put("radius_port", "" + sock.getLocalPort());
			assertEquals("CHALLENGE:Provide OTP.", message(login(s, "carol", "carolpw")));
			assertNothingSent(sock);
			// after 5 minutes the challenge is forgotten, and the server is asked again.
			Properties pending = (Properties) Start.pending_otp.get("carol");
			// Moving ts back by exactly CHALLENGE_EXPIRES makes the stored challenge count as
			// expired.
			pending.put("ts", "" + (System.currentTimeMillis() - Start.CHALLENGE_EXPIRES));
			// One retry keeps the unanswered wait short; the receive below times out, failing the
			// test, unless a request really was sent.
			s.settings.put("retries", "1");
			assertNull(s.radiusAuth("carol", "carolpw", ""));
			sock.setSoTimeout(200);
			sock.receive(new DatagramPacket(new byte[4096], 4096));
		} finally {
			sock.close();
		}
		s.settings.put("radius_port", "18120");
		assertEquals("CHALLENGE:Provide OTP.", message(login(s, "carol", "carolpw")));
		// A wrong code is refused and clears the prompt, and the password must be sent again for a
		// fresh challenge before the right code succeeds.
		info = login(s, "carol", "111111");
		assertEquals("login", info.getProperty("action"));
		assertEquals("", message(info));
		assertEquals("CHALLENGE:Provide OTP.", message(login(s, "carol", "carolpw")));
		assertEquals("success", login(s, "carol", "424242").getProperty("action"));
	}

	@Test
	public void wrongSecretGivesNoReply() throws Exception {
		// With a secret freeradius does not share, no valid reply comes back, so radiusAuth waits
		// out both retries, at least 2000 ms here, returns null, and run() leaves the action as
		// login.
		Start s = plugin(true, "shared_secret", "not-the-secret");
		long start = System.currentTimeMillis();
		assertNull(s.radiusAuth("alice", "secret", ""));
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals("login", login(s, "alice", "secret").getProperty("action"));
	}

	// an access-accept for the request, signed with the given secret.
	static byte[] accept(byte[] req, int id, String secret, String reply_message, boolean bad_msgauth) throws Exception {
		// Bytes 4 to 19 of the request are its authenticator.
		byte[] req_auth = new byte[16];
		System.arraycopy(req, 4, req_auth, 0, 16);
		ByteArrayOutputStream ab = new ByteArrayOutputStream();
		Start.addAttr(ab, 18, reply_message.getBytes("UTF8"));
		// Attribute 18 is Reply-Message; offset skips it and the Message-Authenticator's 2-byte
		// header, so "genuine" (a 9-byte attribute) gives 11.
		int offset = ab.size() + 2;
		Start.addAttr(ab, Start.A_MESSAGE_AUTHENTICATOR, new byte[16]);
		byte[] pkt = new Start().buildPacket(Start.ACCESS_ACCEPT, id, req_auth, ab.toByteArray(), secret.getBytes("UTF8"), offset);
		if (bad_msgauth)
			pkt[20 + offset] ^= 1;
		// The response authenticator is MD5 over the packet, still holding the request
		// authenticator in bytes 4 to 19, then the secret; the digest replaces those bytes.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(pkt);
		md5.update(secret.getBytes("UTF8"));
		System.arraycopy(md5.digest(), 0, pkt, 4, 16);
		return pkt;
	}

	@Test
	public void invalidRepliesAreIgnored() throws Exception {
		final DatagramSocket sock = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread responder = new Thread() {
			public void run() {
				try {
					DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
					sock.receive(in);
					byte[] req = in.getData();
					// & 255 turns the signed byte into an identifier from 0 to 255.
					int id = req[1] & 255;
					byte[] bad_length = accept(req, id, "testing123", "forged", false);
					// Adding 1 to the low byte of the length field makes it disagree with the
					// datagram's size.
					bad_length[3] += 1;
					// The replies are a 2-byte fragment, a wrong length, a wrong identifier, a
					// wrong secret, a corrupted Message-Authenticator, then the genuine one; the
					// plug-in must discard each bad one and keep listening.
					byte[][] replies = { new byte[] { 2, (byte) id }, bad_length, accept(req, id + 1, "testing123", "forged", false), accept(req, id, "other", "forged", false), accept(req, id, "testing123", "forged", true), accept(req, id, "testing123", "genuine", false) };
					for (int x = 0; x < replies.length; x++)
						sock.send(new DatagramPacket(replies[x], replies[x].length, in.getSocketAddress()));
				} catch (Exception e) {
				}
			}
		};
		responder.start();
		try {
			Start s = plugin(true, "radius_port", "" + sock.getLocalPort());
			Properties result = s.radiusAuth("alice", "secret", "");
			assertEquals("true", result.getProperty("found_user"));
			assertEquals("genuine", ((Properties) result.get("all_attributes")).getProperty("reply-message"));
		} finally {
			sock.close();
		}
	}

	@Test
	public void virtualUserWithHomeFolder() throws Exception {
		String home = tmp.getRoot() + "/home/";
		// additional_paths holds one folder per line under the user's home, with optional
		// :permissions; scratch is created but gets no permission entry, hence the two entries
		// below.
		Start s = plugin(true, "authenticationOnly", "false", "useLocalDirectory", "true", "home_folder", home, "additional_paths", "/reports:(read)(view)\nscratch");
		Properties info = login(s, "alice", "secret");
		assertEquals("success", info.getProperty("action"));
		assertTrue(new File(home + "alice/reports").isDirectory());
		assertTrue(new File(home + "alice/scratch").isDirectory());
		Properties permissions = (Properties) info.get("permissions");
		// Permission keys are upper-cased paths ending in a slash; the user root takes the default
		// permissions.
		assertEquals(s.getDefaults().getProperty("permissions"), permissions.getProperty("/ALICE/"));
		assertEquals("(read)(view)", permissions.getProperty("/ALICE/REPORTS/"));
		assertEquals(2, permissions.size());
		Properties item = (Properties) ((Vector) info.get("VFSItems")).elementAt(0);
		assertEquals("alice", item.getProperty("name"));
		assertEquals(new File(home + "alice").toURI().toURL().toExternalForm(), ((Properties) ((Vector) item.get("data")).elementAt(0)).getProperty("url"));
		assertEquals("default", info.getProperty("templateUser"));
		assertTrue(info.getProperty("uVFS").endsWith("/alice"));
		assertEquals("true", info.getProperty("overwrite_vfs"));
		assertEquals("true", ((Properties) info.get("user")).getProperty("virtualUser"));
		// a username that climbs out of the home folder is refused.
		assertEquals("login", login(s, "../escape", "secret").getProperty("action"));
		assertFalse(new File(tmp.getRoot() + "/escape").exists());
	}

	@Test
	public void filterIdMapsRolesToLinkedUsers() throws Exception {
		// Each line maps a role to ';'-separated linked users: bob's login gives only teamA, as
		// bad/name is dropped and the nobody line adds nothing.
		String roles = "admins: teamA; bad/name\nnobody:teamB";
		Properties info = login(plugin(true, "authenticationOnly", "false", "home_folder", "/unused/", "ldap_roles", roles), "bob", "bobpw");
		assertEquals("success", info.getProperty("action"));
		assertEquals("[teamA]", "" + info.get("linked_vfs"));
		// Adding a staff line mapped to DISABLED turns the same login into a refusal.
		info = login(plugin(true, "authenticationOnly", "false", "home_folder", "/unused/", "ldap_roles", "staff: DISABLED\n" + roles), "bob", "bobpw");
		assertEquals("login", info.getProperty("action"));
	}

	@Test
	public void authenticationOnlyBranches() throws Exception {
		Properties info = login(plugin(true), "alice", "secret");
		assertEquals("success", info.getProperty("action"));
		assertEquals("true", info.getProperty("authenticationOnly"));
		// Without authenticationOnlyExists the login stays refused with ldap_logged_in false,
		// unless remote_plugin_call is false, when the user gets the default template and no
		// authenticationOnly flag.
		info = login(plugin(true), "alice", "secret", "authenticationOnlyExists", "false");
		assertEquals("login", info.getProperty("action"));
		assertEquals("false", info.getProperty("ldap_logged_in"));
		info = login(plugin(true, "remote_plugin_call", "false"), "alice", "secret", "authenticationOnlyExists", "false");
		assertEquals("success", info.getProperty("action"));
		assertEquals("default", info.getProperty("templateUser"));
		assertNull(info.getProperty("authenticationOnly"));
	}

	@Test
	public void loggingFollowsDebug() throws Exception {
		final Start quiet = plugin(true);
		String out = stdout(new Runnable() {
			public void run() {
				login(quiet, "alice", "secret");
			}
		});
		// Without debug one login prints exactly one line; (default) stands where the subItem name
		// goes, as radius1 shows below.
		assertTrue(out, out.matches("Radius:\\(default\\):#\\d+:alice: Radius result for alice: ACCEPT in \\d+ms \\(PAPAuthenticator to 127.0.0.1:18120\\)\\.\\R"));
		final Start loud = plugin(true, "debug", "true", "subItem", "radius1");
		out = stdout(new Runnable() {
			public void run() {
				login(loud, "alice", "secret");
			}
		});
		assertTrue(out, out.indexOf("Radius:radius1:#") >= 0 && out.indexOf("Access-Accept: the Radius server accepted alice.") >= 0);
	}
}
