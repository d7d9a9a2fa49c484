package Radius;

import com.crushftp.client.File_U;
import com.crushftp.client.VRL;
import com.crushftp.utils.fips.Fips;

import crushftp.handlers.Common;
import crushftp.handlers.Log;
import crushftp.handlers.UserTools;
import crushftp.server.AdminControls;
import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is a CrushFTP plugin that checks logins against a RADIUS server over UDP, using PAP, CHAP,
 * MS-CHAPv1/v2, EAP-MD5 or EAP-MS-CHAPv2. It also handles a two-step Access-Challenge (OTP). All
 * static state is shared by every instance and every thread.
 */
public class Start implements Serializable {
	Properties settings = new Properties();
	String version = "5.3";

	// otp round-trips a login.  when the server challenges us (code=11) the login page just prompts for a password,
	// and that "second password" is the OTP.
	// so: the first login asks the server to authenticate the password (code=1).  the server answers with
	// an access-challenge (code=11) and no final answer.  remember the challenge status for a while.
	// then, if the same username logs in again, send it to the server as the challenge response (OTP)
	// using the State the server sent as an attribute.  the server then says accept or reject.
	//
	// if the password is different in the second login, then it is probably an OTP.  
	// so if the same password is sent, ask for the password again so the OTP could be manually entered.
	static Properties pending_otp = new Properties();
 
	// randomness for packet ids, authenticators and challenges.
	static SecureRandom random = new SecureRandom();
	/**
	 * The packet identifier is shared by all instances. It is read and changed only through
	 * nextPacketId.
	 */
	static int packet_id = 0;

	// per-call tagging, so log lines from different logins can be told apart.
	// startCall() sets the tag for the current thread.
	static int call_counter = 0;
	/**
	 * This holds the per-call log tag as a String. run() removes it in finally, so a reused thread
	 * doesn't carry one login's tag into the next.
	 */
	static ThreadLocal call_tag = new ThreadLocal();

	static final int ACCESS_REQUEST = 1;
	static final int ACCESS_ACCEPT = 2;
	static final int ACCESS_REJECT = 3;
	static final int ACCESS_CHALLENGE = 11;
	
	static final int A_USER_NAME = 1;
	static final int A_USER_PASSWORD = 2;
	static final int A_CHAP_PASSWORD = 3;
	static final int A_NAS_IP_ADDRESS = 4;
	static final int A_NAS_PORT = 5;
	static final int A_STATE = 24;
	static final int A_CLASS = 25;
	static final int A_VENDOR_SPECIFIC = 26;
	static final int A_CHAP_CHALLENGE = 60;
	static final int A_NAS_PORT_TYPE = 61;
	static final int A_EAP_MESSAGE = 79;
	static final int A_MESSAGE_AUTHENTICATOR = 80;

	static final int VENDOR_MICROSOFT = 311;
	static final int MS_CHAP_RESPONSE = 1;
	static final int MS_CHAP_CHALLENGE = 11;
	static final int MS_CHAP2_RESPONSE = 25;
	
	static final int EAP_REQUEST = 1;
	static final int EAP_RESPONSE = 2;

	static final int EAP_TYPE_IDENTITY = 1;
	static final int EAP_TYPE_MD5 = 4;
	static final int EAP_TYPE_MSCHAPV2 = 26;

	static final long CHALLENGE_EXPIRES = 5 * 60 * 1000L;
	
	// attribute dictionary: type:name:kind.
	// an attribute that isn't listed here is reported as "attribute-<type>" with its value in hex,
	// so nothing is just dropped on the floor when a server is configured for something unusual.
	static final String ATTR_DICT = "1:User-Name:S|2:User-Password:B|3:CHAP-Password:B|4:NAS-IP-Address:A|5:NAS-Port:I|6:Service-Type:I|7:Framed-Protocol:I|8:Framed-IP-Address:A|9:Framed-IP-Netmask:A|10:Framed-Routing:I|11:Filter-Id:S|12:Framed-MTU:I|13:Framed-Compression:I|14:Login-IP-Host:A|15:Login-Service:I|16:Login-TCP-Port:I|18:Reply-Message:S|19:Callback-Number:S|20:Callback-Id:S|22:Framed-Route:S|23:Framed-IPX-Network:I|24:State:B|25:Class:B|26:Vendor-Specific:B|27:Session-Timeout:I|28:Idle-Timeout:I|29:Termination-Action:I|30:Called-Station-Id:S|31:Calling-Station-Id:S|32:NAS-Identifier:S|33:Proxy-State:B|34:Login-LAT-Service:S|35:Login-LAT-Node:S|36:Login-LAT-Group:B|37:Framed-AppleTalk-Link:I|38:Framed-AppleTalk-Network:I|39:Framed-AppleTalk-Zone:S|60:CHAP-Challenge:B|61:NAS-Port-Type:I|62:Port-Limit:I|63:Login-LAT-Port:S|64:Tunnel-Type:I|65:Tunnel-Medium-Type:I|66:Tunnel-Client-Endpoint:S|67:Tunnel-Server-Endpoint:S|69:Tunnel-Password:B|70:ARAP-Password:B|71:ARAP-Features:B|77:Connect-Info:S|78:Configuration-Token:S|79:EAP-Message:B|80:Message-Authenticator:B|81:Tunnel-Private-Group-Id:S|82:Tunnel-Assignment-Id:S|83:Tunnel-Preference:I|85:Acct-Interim-Interval:I|87:NAS-Port-Id:S|88:Framed-Pool:S|89:Chargeable-User-Identity:S|90:Tunnel-Client-Auth-Id:S|91:Tunnel-Server-Auth-Id:S|95:NAS-IPv6-Address:B|96:Framed-Interface-Id:B|97:Framed-IPv6-Prefix:B";
	static Properties attr_names = new Properties();
	static Properties attr_types = new Properties(); // S=string, A=address, I=integer, B=binary/hex
	static {
		// Each entry must have exactly three ':' parts, or class setup fails. Keys are decimal
		// strings, so lookups use "" + type.
		String[] dict = ATTR_DICT.split("\\|");
		for (int x = 0; x < dict.length; x++) {
			String[] parts = dict[x].split(":");
			attr_names.put(parts[0], parts[1]);
			attr_types.put(parts[0], parts[2]);
		}
	}
 
	
	static {
		// Starting at a random value means ids don't repeat the same sequence after every restart.
		packet_id = random.nextInt(256);
	}

	//--------------------------------------------------------------------------------------------------------------
	// crushftp system methods
	//--------------------------------------------------------------------------------------------------------------

	// default settings for a new instance
	public Properties getDefaults() {
		Properties p = new Properties();

		p.put("enabled", "false");
		p.put("debug", "false");
		p.put("authenticationOnly", "false");

		// the authentication method -> PAPAuthenticator, CHAPAuthenticator, MSCHAPv1Authenticator, MSCHAPv2Authenticator, or one starting with EAP.
		p.put("authenticator", "CHAPAuthenticator");
		
		// template user for the virtual user; blank means "default".
		p.put("usernameTemplate", "");
		
		// permissions given to the local home folder when a local directory is used.
		p.put("permissions", "(read)(write)(view)(delete)(resume)(rename)(makedir)(deletedir)");
		
		p.put("server_item", "All");
		p.put("radius_host", "localhost");
		p.put("radius_port", "1812");
		p.put("nas_port", "10");
		p.put("nas_ip", "");
		p.put("retries", "5"); // number of sends per round trip.
		p.put("timeout", "1"); // timeout in seconds, per send.
		p.put("home_folder", "");
		p.put("shared_secret", "");
		p.put("version", version);
		p.put("useLocalDirectory", "false");
		p.put("createFolder", "true");
		
		p.put("appendUsername", "true");
		p.put("additional_paths", "");
		p.put("overwrite_vfs", "true");
		
		// true=with authenticationOnly and no existing User Manager user, the login fails,
		// false=fall through and create a virtual user from the radius attrs.
		p.put("remote_plugin_call", "true");
		p.put("ldap_roles", "");

		return p;
	}


	public void setSettings(Properties p) throws Exception {
		this.settings = p;
	}


	public Properties getSettings() {
		// The running version is always written over whatever was saved.
		settings.put("version", version);
		return settings;
	}


	//--------------------------------------------------------------------------------------------------------------
	// main interface for the crushFTP system
	//--------------------------------------------------------------------------------------------------------------

	public Object run(Properties info) {
		// This always returns null. The outcome is reported only by setting info action to
		// "success", or through user_info plugin_message.
		String action = info.getProperty("action", "");
		boolean enabled = get("enabled", "false").equalsIgnoreCase("true");
		boolean override_enabled = info.getProperty("override_enabled", "false").equals("true");

		// only login is handled, unless another plugin invoked this instance with override_enabled.
		if (!action.equals("login") && !override_enabled)
			return null;

		// time the whole plugin run, no matter which of the return paths is taken.
		long start = System.currentTimeMillis();
		// The tag is set before the first msg so that every line of this call carries it. The
		// finally block removes it on every path.
		startCall(info);
		try {
			msg("run() called.  action=" + action + " username=" + info.getProperty("username", "") + " instance_enabled=" + enabled + " override_enabled=" + override_enabled + " ran_other_plugin=" + info.getProperty("ran_other_plugin", "false") + " thread=" + Thread.currentThread().getName());
			if (!enabled && !override_enabled) {
				msg("Skipping: this instance is disabled and was not invoked through another plugin (override_enabled is not true).  If it is meant to be called as Plugin~Instance from another plugin, that plugin didn't call it for this login.");
				return null;
			}
 
			if (!action.equals("login")) {
				msg("Skipping: action '" + action + "' is not 'login'.  Only login is handled, so info action is left as '" + action + "'.");
				return null;
			}
 
			Properties user_info = (Properties) info.get("user_info");
			if (user_info == null) user_info = new Properties(); // treat a missing user_info as an empty one.
  
  
			// check the server_item.  bind_ip_config will be an ip 
			// address, bind_port will be the port, and the server item will be ip_port.
			String server_item = get("server_item").trim();
			String this_item = user_info.getProperty("bind_ip_config", "") + "_" + user_info.getProperty("bind_port", "");
			if (server_item.equalsIgnoreCase("All") || server_item.length() == 0 || this_item.equals(server_item)) {
				msg("Server Item check passed.  configured='" + server_item + "' this_login='" + this_item + "'");
				loadUser(info);
			} else {
				msg("Plugin instance skipped because the Server Item didn't match.  configured='" + server_item + "' this_login='" + this_item + "'");
			}
			return null;
		} finally {
			// always log how the call ended.
			Properties user_info = (Properties) info.get("user_info");
			// This re-reads user_info because the finally block also runs after an exception, when
			// the local variable isn't in scope.
			msg("run() finished in " + (System.currentTimeMillis() - start) + "ms.  info action=" + info.getProperty("action", "") + " plugin_message='" + (user_info == null ? "(no user_info)" : user_info.getProperty("plugin_message", "")) + "'");
			call_tag.remove();
		}
	}

  
	// check that this server has an enterprise license.
	public boolean isEnterprise() {
		try {
			Common common_code = new Common();
			String name = ServerStatus.SG("registration_name");
			String email = ServerStatus.SG("registration_email");
			String code = ServerStatus.SG("registration_code");

			common_code.register(name, email, code);

			// A non-numeric level throws and is caught, and a level of 0 or less also ends up
			// false.
			int enterpriseLevel = Integer.parseInt(common_code.getRegistrationAccess("E", ServerStatus.SG("registration_code")));
			if (enterpriseLevel <= 0)
				throw new Exception("Not enterprise:" + enterpriseLevel);
			msg("Enterprise license check passed.");
			return true;
		} catch (Exception ee) {
			msg("" + ee.getMessage());
			Common.debug(0, ee);
		}
		return false;
	}


	// replace the user variables in a template string
	public String replace_user_vars(String s, String username, String password, String user_ip, boolean encode) {
		// With encode true, values are URL-encoded first. For example, "/home/{username}/" with
		// "bob" becomes "/home/bob/".
		s = Common.replace_str(s, "{user_name}", encode ? Common.url_encode(username) : username);
		s = Common.replace_str(s, "{user}", encode ? Common.url_encode(username) : username);
		s = Common.replace_str(s, "{username}", encode ? Common.url_encode(username) : username);

		s = Common.replace_str(s, "{user_pass}", encode ? Common.url_encode(password) : password);
		s = Common.replace_str(s, "{user_password}", encode ? Common.url_encode(password) : password);
		s = Common.replace_str(s, "{password}", encode ? Common.url_encode(password) : password);
		s = Common.replace_str(s, "{pass}", encode ? Common.url_encode(password) : password);

		s = Common.replace_str(s, "{user_ip}", encode ? Common.url_encode(user_ip) : user_ip);

		return s;
	}


	// authentication triggered.
	public void loadUser(Properties info) {
		msg("loadUser: plugin version=" + version + " authenticator=" + get("authenticator", "") + " authenticationOnly=" + get("authenticationOnly", "false") + " useLocalDirectory=" + get("useLocalDirectory", "false") + " home_folder=" + get("home_folder", "") + " usernameTemplate=" + get("usernameTemplate", "") + " remote_plugin_call=" + get("remote_plugin_call", "true") + " ldap_roles_lines=" + countLines(get("ldap_roles", "")));
		// no home folder, stop here.
		if (get("home_folder").equals("") && get("authenticationOnly", "false").equals("false")) {
			msg("No home folder specified.  Stopping...set a Home folder location, or enable 'Radius only used for Authentication'.");
			return;
		}

		if (!isEnterprise()) {
			msg("Stopping: the Radius plugin requires an Enterprise license and this server's registration didn't pass that check (see the line above).");
			return;
		}

		if ("true".equalsIgnoreCase(System.getProperty("crushftp.fips", "").trim())) {
			try {
				Fips.refuse("plugin.radius");
			} catch (RuntimeException e) {
				msg("Stopping: " + e.getMessage());
				// refuse the login.  log it at most once a minute per user, so the logs stay readable when servers get hammered.
				String who = info.getProperty("username", "");
				Long last = (Long) fips_said.get(who);
				if (last == null || (System.currentTimeMillis() - last) > 60000) {
					// Clearing the whole map lets a user be logged again within the minute, but it
					// keeps the map at no more than about 1000 names.
					if (fips_said.size() > 1000)
						fips_said.clear();// keep the map from growing without bound.
					fips_said.put(who, System.currentTimeMillis());
					Log.log("SERVER", 0, "Radius: the login of " + who + " is refused. " + e.getMessage());
				}
				return;
			}
		}

		boolean found_user = false;
		// info must carry a user Properties. It is marked virtualUser before Radius is asked, even
		// if the login then fails.
		Properties user = (Properties) info.get("user");
		String username2 = info.getProperty("username");
		String password2 = info.getProperty("password");
		// user_info is where a plugin returns anything for the login page (plugin_message).
		Properties user_info = (Properties) info.get("user_info");
		if (user_info == null) {
			msg("Warning: info has no user_info...a challenge (OTP prompt) would have nowhere to be reported.");
			user_info = new Properties();
		}

		// the client address is normally {user_ip}; fall back to loopback when it isn't known.
		String nas_ip = replace_user_vars(get("nas_ip"), username2, password2, user_info.getProperty("user_ip", "127.0.0.1"), false);
		user.put("virtualUser", "true");
		msg("Version " + version + " Validating user:" + username2 + " Authenticaiton only=" + get("authenticationOnly", "false") + " AuthenticationOnlyExists=" + info.getProperty("authenticationOnlyExists", ""));
		msg("Login details: user_ip=" + user_info.getProperty("user_ip", "") + " password_length=" + (password2 == null ? "null" : "" + password2.length()) + " password_contains_|||OTP|||=" + (password2 != null && password2.indexOf("|||OTP|||") >= 0) + " ldap_logged_in=" + info.getProperty("ldap_logged_in", "") + " ran_other_plugin=" + info.getProperty("ran_other_plugin", "false") + " plugin_message_before='" + user_info.getProperty("plugin_message", "") + "'");
		// Radius is asked only when the username is non-blank, isn't anonymous in any case, isn't
		// SAML_SSO, and the password is non-blank.
		if (username2 != null && password2 != null && !username2.equalsIgnoreCase("anonymous") && !username2.equals("") && !username2.equals("SAML_SSO") && !password2.equals("")) {
			Properties result = radiusAuth(username2, password2, nas_ip);

			// null means radius couldn't be reached (or timed out).  leave info action as it is.
			if (result == null) {
				msg("No response from Radius attempt...skipping rest of logic.  info action stays '" + info.getProperty("action", "") + "'.");
				return;
			}

			// the server wants more before deciding.  plugin_message makes the login page prompt for the OTP,
			// so the next login attempt comes in with the OTP as the password and the saved State behind it.
			if (result.getProperty("challenge", "false").equals("true")) {
				user_info.put("plugin_message", "CHALLENGE:Provide OTP.");
				msg("Set user_info plugin_message='CHALLENGE:Provide OTP.' so the login page will prompt for the OTP.  Server Reply-Message was '" + result.getProperty("reply_message", "") + "'.");
				msg("finished.  Returning failure...waiting on the challenge response.");
				return;
			}

			try {

				found_user = result.getProperty("found_user", "").equals("true");
				Properties all_attributes = (Properties) result.get("all_attributes");

				// in authenticationOnly mode with an existing user, CrushFTP uses that user's own settings.
				msg("FoundUser=" + found_user + "...authenticationOnly=" + get("authenticationOnly") + "...authenticationOnlyExists=" + info.getProperty("authenticationOnlyExists", "") + "...remote_plugin_call=" + get("remote_plugin_call", "true"));
				// Only authenticationOnlyExists equal to exactly "false" takes the second branch.
				// A missing value with authenticationOnly=true falls through to building a virtual
				// user.
				if (found_user && get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("true")) {
					msg("Branch: accepted, authenticationOnly=true and the User Manager user exists...CrushFTP will use that user's own settings (info authenticationOnly=true).");
					info.put("authenticationOnly", "true");
				} else if (found_user && get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("false") && get("remote_plugin_call", "true").equals("true")) {
					// remote_plugin_call=true: a missing User Manager user is treated as a failed login.
					msg("Branch: accepted by Radius, but authenticationOnly=true, no User Manager user exists, and remote_plugin_call=true...treating the login as failed (ldap_logged_in=false).");
					found_user = false;
					info.put("ldap_logged_in", "false");
				} else if (found_user) {
					msg("Branch: accepted...building a virtual user from the Radius result.");
					// create the virtual user
					Vector VFSItems = new Vector();
					Properties permissions = new Properties();
					// crushftp.plugins is expected to end with a path separator, since nothing is
					// added between it and "plugins/".
					String users_path = System.getProperty("crushftp.plugins") + "plugins/CrushLDAP_VFS/" + username2;
					String localPath = null;
					boolean foundHomeDir = false;
					if (get("useLocalDirectory").equalsIgnoreCase("true")) {
						// the home folder, with the username appended if so configured.
						localPath = get("home_folder", System.getProperty("crushftp.plugins") + "plugins/CrushLDAPUsers/");
						if (localPath.endsWith("/") == false)
							localPath += "/";
						// base_path is taken before the username is appended. This is so isWithin
						// can reject a username that climbs out of the home folder. For example,
						// "/data/" + "../etc/" resolves to "/etc" and throws.
						String base_path = replace_user_vars(localPath, username2, password2, user_info.getProperty("user_ip", "127.0.0.1"), false);
						if (get("appendUsername", "true").equals("true"))
							localPath += username2 + "/";
						localPath = replace_user_vars(localPath, username2, password2, user_info.getProperty("user_ip", "127.0.0.1"), false);
						// The exception is caught below, so the login fails with the action
						// unchanged.
						if (!isWithin(base_path, localPath))
							throw new Exception("Home folder " + localPath + " is not inside " + base_path);

						// make the directory, if it doesn't exist.
						if (get("createFolder", "true").equals("true")) {
							Properties request = new Properties();
							request.put("name", new File_U(localPath).getName());
							request.put("path", Common.all_but_last(localPath));
							AdminControls.newFolder(request, "(CONNECT)", true);
						}
						// make sure folder exists...
						foundHomeDir = new File_U(localPath).exists();
						msg("Local folder exists:" + foundHomeDir);
						msg("Using local folder:" + localPath);
					}
					if (foundHomeDir == true) {
						// link up any additional paths with custom permissions to the VFS.
						BufferedReader br = new BufferedReader(new StringReader(get("additional_paths", "")));
						String line = "";
						// Each line reads "path:privs". For example, with home "/data/bob/", the
						// line "/reports:(read)(view)" stores "(read)(view)" under "/BOB/REPORTS/"
						// and creates that folder under the home. A line without ':' still creates
						// a folder but adds no permission entry.
						while ((line = br.readLine()) != null) {
							if (line.replace('\\', '/').startsWith("/"))
								line = line.substring(1);
							if (line.indexOf(":") >= 0) {
								String priv = line.substring(line.indexOf(":") + 1).trim();
								line = line.substring(0, line.indexOf(":")).replace('\\', '/');
								if (line.endsWith("/"))
									line = line.substring(0, line.length() - 1);
								permissions.put("/" + new File_U(localPath).getName().toUpperCase() + "/" + line.toUpperCase() + "/", priv);
							}
							line = localPath + "/" + line;

							// setup the additional folders.
							Properties request = new Properties();
							request.put("name", new File_U(line).getName());
							request.put("path", Common.all_but_last(line));
							AdminControls.newFolder(request, "(CONNECT)", true);
						}

					}

					// Role lines read "role:user1;user2". Spaces are removed from both sides and
					// roles are compared case-sensitively against each ';' part of filter-id. For
					// example, filter-id "staff;admins" and the line "admins: teamA;teamB" link
					// teamA and teamB.
					msg("Role mapping: Radius filter-id='" + all_attributes.getProperty("filter-id", "") + "' checked against " + countLines(get("ldap_roles", "")) + " ldap_roles line(s).");
					Vector linked_vfs = new Vector();
					info.put("linked_vfs", linked_vfs);
					BufferedReader br = new BufferedReader(new StringReader(get("ldap_roles", "")));
					String data = "";
					boolean negative_role = false;
					// A DISABLED mapping ends the read of further lines, and the login is then
					// refused.
					while ((data = br.readLine()) != null && negative_role == false) {
						// entries look like this: role:user1;user2
						if (data.indexOf(":") >= 0) {
							String map_role = Common.replace_str(data.split(":")[0].trim(), " ", "");
							String[] radius_roles = Common.replace_str(all_attributes.getProperty("filter-id", ""), " ", "").split(";");
							for (int xx = 0; xx < radius_roles.length; xx++) {
								msg("Checking role mapping for " + map_role + " vs. " + radius_roles[xx].trim());
								if (map_role.equals(radius_roles[xx].trim())) {
									String s = data.split(":")[1].trim();
									for (int x = 0; x < s.split(";").length; x++) {
										String local_user_mapping = s.split(";")[x].trim();
										// check for a DISABLED user.
										if (local_user_mapping.equalsIgnoreCase("DISABLED")) {
											msg("User is being blocked due to a negative role that disabled their access.");
											negative_role = true;
											break;
										}
										if (UserTools.isValidUsername(local_user_mapping)) {
											msg("Adding linked VFS " + local_user_mapping + " because user matched filter-id of " + radius_roles[xx].trim());
											linked_vfs.addElement(local_user_mapping);
										} else {
											msg("Skipping invalid username mapping of " + local_user_mapping);
										}
									}
								}
							}
						}
					}
					if (negative_role)
						found_user = false;
					else {

						info.put("VFSItems", VFSItems);
						info.put("permissions", permissions);

						// "default" is written into this instance's settings, so later logins see
						// it too.
						if (get("usernameTemplate").equals("")) {
							settings.put("usernameTemplate", "default");
						}

						info.put("templateUser", get("usernameTemplate"));

						user.put("root_dir", "/");

						if (localPath != null) {
							String buildPrivs = replace_user_vars(get("permissions", ""), username2, password2, user_info.getProperty("user_ip", "127.0.0.1"), false);
							// The home folder's permissions are stored under its uppercase name,
							// for example "/BOB/". User variables are replaced in the permissions
							// setting first.
							permissions.put("/" + new File_U(localPath).getName().toUpperCase() + "/", buildPrivs);

							Properties dir_item = new Properties();
							dir_item.put("url", VRL.fileFix(new File_U(localPath).toURI().toURL().toExternalForm()));
							dir_item.put("type", "dir");
							Vector v = new Vector();
							v.addElement(dir_item);
							Properties p = new Properties();
							p.put("dir", "/");
							p.put("name", new File_U(localPath).getName());
							p.put("data", v);
							VFSItems.addElement(p);

							msg("Configuring VFS.");
							info.put("uVFS", users_path);
							info.put("overwrite_vfs", get("overwrite_vfs"));
						}
						msg("User loaded.");
					}
				}
				if (found_user) {
					// success.
					msg("finished.  Returning success (info action=success).  templateUser=" + info.getProperty("templateUser", "") + " linked_vfs=" + info.get("linked_vfs") + " uVFS=" + info.getProperty("uVFS", "") + " VFS_items=" + (info.get("VFSItems") == null ? 0 : ((Vector) info.get("VFSItems")).size()) + " authenticationOnly=" + info.getProperty("authenticationOnly", ""));
					// This is the only place that reports success to CrushFTP.
					info.put("action", "success");
				} else {
					msg("finished.  Returning failure (found_user=false).  info action stays '" + info.getProperty("action", "") + "'.");
				}
			} catch (Throwable e) {
				if (e.getCause() != null)
					msg(e.getCause());
				msg(e);
			}
		} else if (username2 == null || password2 == null) {
			msg("Stopping: info is missing the " + (username2 == null ? "username" : "password") + ".");
		} else {
			msg("Stopping: username '" + username2 + "' is anonymous, blank or SAML_SSO, or the password is blank...Radius is not consulted.");
		}
	}




	//--------------------------------------------------------------------------------------------------------------
	// radius lookup engine
	//--------------------------------------------------------------------------------------------------------------

	// make a radius request, and see what comes back.
	public Properties radiusAuth(String username, String password, String nas_ip) {
		// This returns null when no valid reply came back or an exception occurred. Otherwise it
		// returns found_user and challenge flags plus the last reply's attributes.
		long start = System.currentTimeMillis();
		String outcome = "ERROR";
		Properties result = new Properties();
		Properties all_attributes = new Properties();
		result.put("all_attributes", all_attributes);
		result.put("found_user", "false");
		result.put("challenge", "false");
		DatagramSocket sock = null;
		try {
			String secret = com.crushftp.client.Common.encryptDecrypt(get("shared_secret"), false);
			byte[] secret_b = secret.getBytes("UTF8");

			String host_name = get("radius_host", "").trim();
			InetAddress host = InetAddress.getByName(host_name);
			int port = num("radius_port", 1812);
			// Both values are raised to at least 1. For example, retries=5 and timeout=1 allow
			// about 5 s per round trip, and at most 12 round trips are made.
			int retries = Math.max(1, num("retries", 5));
			int timeout = Math.max(1, num("timeout", 1));
			int nas_port = num("nas_port", 0);
			// default to pap.
			String auth_type = get("authenticator", "PAPAuthenticator").trim();
			if (auth_type.equals("")) auth_type = "PAPAuthenticator";
			// Whether to send NAS-IP is decided from the raw setting, while the address sent is
			// the caller's value with {user_ip} and the other variables replaced.
			boolean send_nas_ip = !get("nas_ip", "").trim().equals("");

			// these settings are the thing that most often needs to be corrected, so say what will actually be used.
			msg("Radius settings: server=" + host_name + (host_name.equals(host.getHostAddress()) ? "" : " resolved to " + host.getHostAddress()) + " port=" + port + " authenticator=" + auth_type + " retries=" + retries + " timeout=" + timeout + "s (up to " + (retries * timeout) + "s per round trip) nas_port=" + nas_port + " nas_ip=" + (send_nas_ip ? nas_ip.trim() : "(not sent)") + " shared_secret_length=" + secret_b.length);
			if (secret_b.length == 0)
				msg("Warning: the shared secret is EMPTY...every reply will fail validation.");
			if (!secret.equals(secret.trim()))
				msg("Warning: the shared secret has leading or trailing whitespace...make sure that matches the Radius server exactly.");

			// state and class come from an earlier access-challenge for this user, if there is one.
			byte[] state = null;
			byte[] class_attr = null;
			boolean otp_round = false;
			Properties pending = (Properties) pending_otp.get(username);
			if (pending == null)
				msg("No Access-Challenge is pending for " + username + "...this is a first-factor login.");
			else {
				// A missing ts parses as 0, so the age is huge and the entry is treated as
				// expired. CHALLENGE_EXPIRES is 300000 ms, which is 5 minutes.
				long age = System.currentTimeMillis() - Long.parseLong(pending.getProperty("ts", "0"));
				msg("Found a pending Access-Challenge for " + username + ": age=" + (age / 1000) + "s of " + (CHALLENGE_EXPIRES / 1000) + "s, saved State=" + (pending.getProperty("state", "").length() / 2) + " bytes, repeats so far=" + pending.getProperty("repeats", "0") + ".");
				if (age >= CHALLENGE_EXPIRES) {
					pending_otp.remove(username);
					pending = null;
					msg("Discarding an expired Access-Challenge state for " + username + "...treating this as a fresh first-factor login.");
				}
			}
			if (pending != null) {
				// if it's the same password, go ahead and ask again.  that makes it possible for the user
				// to "type in" their OTP for the second prompt.
				if (pending.getProperty("password_hash", "").equals(sha256(password))) {
					int repeats = Integer.parseInt(pending.getProperty("repeats", "0")) + 1;
					pending.put("repeats", "" + repeats);
					msg("Access-Challenge still pending for " + username + "...the supplied password matches the one that started the challenge, so this is a repeat of the first login, not the OTP.  Not contacting the server; asking for the OTP again (repeat #" + repeats + ").");
					result.put("challenge", "true");
					outcome = "CHALLENGE (repeat of the first login, still waiting on the OTP)";
					return result;
				}
				// a different password is taken as the OTP.
				pending_otp.remove(username);
				// hexToBytes gives null for an empty string, so a challenge that had no State or
				// Class sends none back.
				state = hexToBytes(pending.getProperty("state", ""));
				class_attr = hexToBytes(pending.getProperty("class", ""));
				otp_round = true;
				msg("Answering the pending Access-Challenge for " + username + "...the supplied password differs from the one that started the challenge, so it is sent as the challenge response (OTP) along with the saved State.");
			}

			// The OTP answer never uses EAP, even when an EAP authenticator is configured.
			boolean eap = auth_type.toUpperCase().startsWith("EAP") && !otp_round;

			// answering a challenge means the state exchange has started, and that has to continue...
			// as PAP, not the configured EAP.
			if (otp_round && auth_type.toUpperCase().startsWith("EAP")) {
				auth_type = "PAPAuthenticator";
				msg("Configured for an EAP authenticator, but this answers a non-EAP challenge...sending the OTP as a PAP User-Password.");
			}

			// A new socket with an ephemeral local port is opened for each call and closed in
			// finally.
			sock = new DatagramSocket();
			sock.setSoTimeout(timeout * 1000);
			msg("Attempting radius connection to:" + host.getHostAddress() + ":" + port + " using " + auth_type + " from local UDP port " + sock.getLocalPort() + ".");

			// eap starts with an identity response.
			byte[] out_eap = null;
			if (eap) {
				out_eap = buildEap(EAP_RESPONSE, random.nextInt(256), EAP_TYPE_IDENTITY, username.getBytes("UTF8"));
				msg("Starting the EAP conversation with an EAP-Response/Identity for " + username + ".");
			}

			// up to 12 round trips...plenty for an eap conversation, and stops a confused
			// server from looping us forever.
			for (int round = 0; round < 12; round++) {
				// Every round gets a new identifier and request authenticator. Resends inside
				// sendReceive reuse the identical packet, so any resend's reply can match the id
				// and authenticator checked there.
				int id = nextPacketId();
				byte[] req_auth = new byte[16];
				random.nextBytes(req_auth);

				// build the attribute list.  with eap, the credentials already ride inside the eap
				// messages...no user-password, no chap.
				ByteArrayOutputStream ab = new ByteArrayOutputStream();
				addAttr(ab, A_USER_NAME, username.getBytes("UTF8"));
				addAttr(ab, A_NAS_PORT_TYPE, intBytes(15));
				addAttr(ab, A_NAS_PORT, intBytes(nas_port));
				if (send_nas_ip)
					addAttr(ab, A_NAS_IP_ADDRESS, InetAddress.getByName(nas_ip.trim()).getAddress());
				// class is echoed back if the access-challenge sent it.
				if (class_attr != null && class_attr.length > 0)
					addAttr(ab, A_CLASS, class_attr);
				// echo the state from the previous challenge.
				if (state != null && state.length > 0)
					addAttr(ab, A_STATE, state);
				// With EAP the credentials go only inside EAP-Message, so no User-Password or CHAP
				// attribute is sent in that case.
				if (out_eap != null)
					addAttrSplit(ab, A_EAP_MESSAGE, out_eap);
				else
					addCredentials(ab, auth_type, username, password, req_auth, secret_b);
				// message-authenticator is added last.
				int msgauth_offset = ab.size() + 2;
				addAttr(ab, A_MESSAGE_AUTHENTICATOR, new byte[16]);

				// The packet is built only after all attributes are written, because the HMAC
				// covers all of them.
				byte[] packet = buildPacket(ACCESS_REQUEST, id, req_auth, ab.toByteArray(), secret_b, msgauth_offset);
				msg("Round " + (round + 1) + ": Message-Authenticator included as the last attribute, same as the old jRadius plugin." + (class_attr != null && class_attr.length > 0 ? "  Class echoed from the challenge (" + class_attr.length + " bytes)." : ""));
				msg("Round " + (round + 1) + ": sending " + describePacket(packet, packet.length));
				long round_start = System.currentTimeMillis();
				byte[] reply = sendReceive(sock, host, port, packet, retries, secret_b, req_auth, id);
				if (reply == null) {
					msg("Timeout.  Round " + (round + 1) + " got no valid reply after " + (System.currentTimeMillis() - round_start) + "ms.");
					outcome = "NO RESPONSE (nothing valid came back from " + host.getHostAddress() + ":" + port + ")";
					return null; // caller says "Radius did not respond"
				}

				int rcode = reply[0] & 255;
				int rlen = ((reply[2] & 255) << 8) | (reply[3] & 255);
				Vector rattrs = parseAttrs(reply, rlen);
				// all_attributes is refilled from each reply, so the result carries only the
				// attributes of the last reply.
				all_attributes.clear();
				decodeAttrs(rattrs, all_attributes);
				msg("Round " + (round + 1) + ": received " + describePacket(reply, rlen) + " after " + (System.currentTimeMillis() - round_start) + "ms.");
				if (all_attributes.containsKey("reply-message"))
					msg("Reply Message: " + all_attributes.getProperty("reply-message"));
				msg("All Attributes:" + all_attributes);
			
				if (rcode == ACCESS_ACCEPT) {
					msg("Access-Accept: the Radius server accepted " + username + (otp_round ? " (the OTP was correct)." : "."));
					result.put("found_user", "true");
					outcome = "ACCEPT" + (otp_round ? " of the OTP" : "");
					return result;
				}

				if (rcode == ACCESS_REJECT) {
					msg("Access-Reject: the Radius server refused " + username + (otp_round ? "...this was the OTP answer, so the OTP was wrong or the server no longer recognized the State." : "...wrong password, unknown user, or this client/NAS isn't allowed on the server."));
					outcome = "REJECT" + (otp_round ? " of the OTP" : "") + (all_attributes.containsKey("reply-message") ? " (" + all_attributes.getProperty("reply-message") + ")" : "");
					return result;
				}

				if (rcode != ACCESS_CHALLENGE) {
					msg("Unexpected reply code " + rcode + " from the Radius server.");
					outcome = "UNEXPECTED REPLY " + codeName(rcode);
					return result;
				}

				// access-challenge.  save the class and state for next time and then see what to do.
				state = getAttr(rattrs, A_STATE);
				class_attr = getAttr(rattrs, A_CLASS);
				msg("Access-Challenge: Class=" + (class_attr == null ? "none" : class_attr.length + " bytes, will be echoed back with State") + ".");
				byte[] in_eap = concatAttr(rattrs, A_EAP_MESSAGE);
				msg("Access-Challenge: State=" + (state == null ? "MISSING (the server will have no way to match our answer to this challenge)" : state.length + " bytes") + " EAP-Message=" + (in_eap == null ? "none" : in_eap.length + " bytes") + ".");
				// A challenge with no EAP-Message, or one shorter than the 5-byte EAP header, is
				// treated as a prompt for the user. It is stored under the username and overwrites
				// any earlier pending entry.
				if (in_eap == null || in_eap.length < 5) {
					if (eap)
						msg("Configured for EAP, but this challenge carries no EAP-Message...treating it as an interactive challenge for the user.");
					Properties p = new Properties();
					p.put("ts", "" + System.currentTimeMillis());
					p.put("state", state == null ? "" : bytesToHex(state));
					p.put("class", class_attr == null ? "" : bytesToHex(class_attr));
					p.put("password_hash", sha256(password));
					pending_otp.put(username, p);
					result.put("challenge", "true");
					result.put("reply_message", all_attributes.getProperty("reply-message", ""));
					msg("Access-Challenge received...saved the State for " + username + ".  The next login for this user with a different password is sent back as the challenge response; the same password again just re-prompts.  Expires in " + (CHALLENGE_EXPIRES / 1000) + "s.  Pending challenges now: " + pending_otp.size() + ".");
					outcome = "CHALLENGE (OTP requested" + (all_attributes.containsKey("reply-message") ? ": " + all_attributes.getProperty("reply-message") : "") + ")";
					return result;
				}

				// A null from handleEap ends the exchange with found_user still false.
				out_eap = handleEap(in_eap, username, password);
				if (out_eap == null) {
					outcome = "EAP FAILED";
					return result;
				}
			}
			msg("Gave up after too many Radius rounds without a final answer.");
			outcome = "TOO MANY ROUNDS";
			return result;
		} catch (Throwable t) {
			outcome = "ERROR " + t;
			msg("Exception during the Radius exchange: " + t);
			if (t.getCause() != null)
				msg(t.getCause());
			msg(t);
		} finally {
			try {
				if (sock != null)
					sock.close();
			} catch (Exception ee) {
			}
			// the one line that should show up in the log even when debug is off...
			msg_always("Radius result for " + username + ": " + outcome + " in " + (System.currentTimeMillis() - start) + "ms (" + get("authenticator", "") + " to " + get("radius_host", "") + ":" + get("radius_port", "") + ").");
		}
		// This is reached only after an exception. A null return means the caller leaves the info
		// action untouched.
		return null;
	}

	// add the credential attributes for a non-eap authentication...
	// the password never goes out in the clear.
	public void addCredentials(ByteArrayOutputStream ab, String auth_type, String username, String password, byte[] req_auth, byte[] secret_b) throws Exception {
		// Names are matched ignoring case, and any unrecognised authenticator is sent as PAP.
		if (auth_type.equalsIgnoreCase("CHAPAuthenticator")) {
			// chap password is md5(id + password + challenge)
			byte[] challenge = new byte[16];
			random.nextBytes(challenge);
			// The CHAP ident and challenge are random and separate from the packet identifier. The
			// challenge goes out in its own CHAP-Challenge attribute.
			byte chap_id = (byte) random.nextInt(256);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(chap_id);
			md5.update(password.getBytes("UTF8"));
			md5.update(challenge);
			byte[] hash = md5.digest();
			byte[] cp = new byte[17];
			cp[0] = chap_id;
			System.arraycopy(hash, 0, cp, 1, 16);
			addAttr(ab, A_CHAP_CHALLENGE, challenge);
			addAttr(ab, A_CHAP_PASSWORD, cp);
		} else if (auth_type.equalsIgnoreCase("MSCHAPv1Authenticator")) {
			byte[] challenge = new byte[8];
			random.nextBytes(challenge);
			// The NT hash is MD4 over the UTF-16LE password. The layout is ident at 0, flags at 1,
			// zero LM response at 2..25, and NT response at 26..49.
			byte[] nt = challengeResponse(challenge, md4(password.getBytes("UTF-16LE")));
			// 50 octets: ident, flags(1=use NT), LM response(24, zeros here), NT response(24)
			byte[] resp = new byte[50];
			resp[0] = (byte) random.nextInt(256);
			resp[1] = 1;
			System.arraycopy(nt, 0, resp, 26, 24);
			addVsa(ab, VENDOR_MICROSOFT, MS_CHAP_CHALLENGE, challenge);
			addVsa(ab, VENDOR_MICROSOFT, MS_CHAP_RESPONSE, resp);
		} else if (auth_type.equalsIgnoreCase("MSCHAPv2Authenticator")) {
			byte[] auth_challenge = new byte[16];
			random.nextBytes(auth_challenge);
			byte[] peer_challenge = new byte[16];
			random.nextBytes(peer_challenge);
			byte[] nt = generateNTResponse(auth_challenge, peer_challenge, username, password);
			// 50 octets: ident, flags, peer-challenge(16), reserved(8), NT response(24)
			byte[] resp = new byte[50];
			resp[0] = (byte) random.nextInt(256);
			resp[1] = 0;
			System.arraycopy(peer_challenge, 0, resp, 2, 16);
			System.arraycopy(nt, 0, resp, 26, 24);
			addVsa(ab, VENDOR_MICROSOFT, MS_CHAP_CHALLENGE, auth_challenge);
			addVsa(ab, VENDOR_MICROSOFT, MS_CHAP2_RESPONSE, resp);
		} else {
			// pap: the user-password is hidden with the shared secret.
			addAttr(ab, A_USER_PASSWORD, encodePapPassword(password, req_auth, secret_b));
		}
	}

	// answer one eap packet the server sent us.  returns null to give up.
	public byte[] handleEap(byte[] in_eap, String username, String password) throws Exception {
		// The caller checked that in_eap holds at least 5 bytes, so the code and type bytes are
		// present.
		int code = in_eap[0] & 255;
		int id = in_eap[1] & 255;
		msg("EAP from server: code=" + code + " (" + (code == EAP_REQUEST ? "Request" : code == 3 ? "Success" : code == 4 ? "Failure" : "?") + ") id=" + id + " type=" + (in_eap.length > 4 ? ((in_eap[4] & 255) + " (" + eapTypeName(in_eap[4] & 255) + ")") : "none") + " length=" + in_eap.length);
		if (code != EAP_REQUEST) {
			msg("EAP packet code " + code + " is not a request...ending the EAP conversation.");
			return null;
		}
		int type = in_eap[4] & 255;
		if (type == EAP_TYPE_MD5) {
			// general shape of the md5 challenge...which should be size of 'value', then 'value'.
			int vsize = in_eap[5] & 255;
			if (6 + vsize > in_eap.length)
				vsize = in_eap.length - 6;
			byte[] challenge = new byte[vsize];
			System.arraycopy(in_eap, 6, challenge, 0, vsize);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// The EAP-MD5 response uses the request's identifier both in the hash and in the reply
			// header.
			md5.update((byte) id);
			md5.update(password.getBytes("UTF8"));
			md5.update(challenge);
			byte[] hash = md5.digest();
			byte[] data = new byte[1 + hash.length];
			data[0] = (byte) hash.length;
			System.arraycopy(hash, 0, data, 1, hash.length);
			msg("Answering the EAP MD5-Challenge.");
			return buildEap(EAP_RESPONSE, id, EAP_TYPE_MD5, data);
		} else if (type == EAP_TYPE_MSCHAPV2) {
			int opcode = in_eap[5] & 255;
			if (opcode == 1) { // challenge
				int ms_id = in_eap[6] & 255;
				// ms-length(2) at 7..8, value-size at 9
				int vsize = in_eap[9] & 255;
				if (10 + vsize > in_eap.length)
					vsize = in_eap.length - 10;
				byte[] auth_challenge = new byte[vsize];
				System.arraycopy(in_eap, 10, auth_challenge, 0, vsize);
				byte[] peer_challenge = new byte[16];
				random.nextBytes(peer_challenge);
				byte[] nt = generateNTResponse(auth_challenge, peer_challenge, username, password);
				byte[] name = username.getBytes("UTF8");
				// opcode(1) id(1) ms-len(2) value-size(1) value(49) name
				int ms_len = 4 + 50 + name.length;
				byte[] data = new byte[ms_len];
				data[0] = 2; // response
				data[1] = (byte) ms_id;
				data[2] = (byte) (ms_len >>> 8);
				data[3] = (byte) ms_len;
				data[4] = 49; // value size
				System.arraycopy(peer_challenge, 0, data, 5, 16);
				System.arraycopy(nt, 0, data, 29, 24);
				data[53] = 0; // flags
				System.arraycopy(name, 0, data, 54, name.length);
				msg("Answering the EAP MS-CHAPv2 challenge.");
				return buildEap(EAP_RESPONSE, id, EAP_TYPE_MSCHAPV2, data);
			} else if (opcode == 3) { // success
				msg("EAP MS-CHAPv2 reported success...acknowledging it.");
				// The success acknowledgement carries only the opcode byte, so the whole EAP
				// packet is 6 bytes.
				return buildEap(EAP_RESPONSE, id, EAP_TYPE_MSCHAPV2, new byte[] { 3 });
			} else {
				// failure
				String why = in_eap.length > 9 ? new String(in_eap, 9, in_eap.length - 9, "UTF8") : "";
				msg("EAP MS-CHAPv2 returned opcode " + opcode + (opcode == 4 ? " (Failure)" : "") + "...authentication failed." + (why.equals("") ? "" : "  Server said: " + why));
				return null;
			}
		} else {
			msg("The Radius server asked for EAP type " + type + " (" + eapTypeName(type) + ") which this plugin doesn't implement" + (type == 13 || type == 21 || type == 25 ? "...that type needs a TLS tunnel.  Point this client at a server policy that allows plain EAP-MD5 or EAP-MSCHAPv2, or use PAP/CHAP/MSCHAP." : "."));
			return null;
		}
	}

	// send, and then only accept a valid reply.  a reply from another host/port than the one we sent to is noted in the log.
	public byte[] sendReceive(DatagramSocket sock, InetAddress host, int port, byte[] packet, int retries, byte[] secret_b, byte[] req_auth, int id) throws Exception {
		// The same outgoing packet is sent again on every attempt. buf is reused for every
		// receive, so each reply is copied out before the next read.
		DatagramPacket out = new DatagramPacket(packet, packet.length, host, port);
		byte[] buf = new byte[8192];
		for (int attempt = 0; attempt < retries; attempt++) {
			long sent = System.currentTimeMillis();
			sock.send(out);
			msg("Sent " + packet.length + " bytes to " + host.getHostAddress() + ":" + port + " (attempt " + (attempt + 1) + " of " + retries + "), waiting up to " + (sock.getSoTimeout() / 1000) + "s for the reply...");
			// keep reading until this attempt times out, so junk answers are ignored instead of throwing away the
			// real answer (a lenient server or something else transmitting UDP to the open port).
			while (true) {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				try {
					sock.receive(in);
				} catch (SocketTimeoutException toe) {
					msg("No reply within " + (System.currentTimeMillis() - sent) + "ms on attempt " + (attempt + 1) + " of " + retries + ".");
					break;
				} catch (Exception ee) {
					msg("Error while waiting for the reply on attempt " + (attempt + 1) + ": " + ee);
					// Any receive error other than a timeout ends this attempt and goes on to the
					// next send.
					break;
				}
				String from = in.getAddress().getHostAddress() + ":" + in.getPort();
				byte[] reply = new byte[in.getLength()];
				System.arraycopy(buf, 0, reply, 0, reply.length);
				msg("Received " + reply.length + " bytes from " + from + " after " + (System.currentTimeMillis() - sent) + "ms.");
				// A reply from another address or port is only logged. It still has to pass the
				// identifier and authenticator checks below.
				if (!in.getAddress().equals(host) || in.getPort() != port) {
					msg("Note: that reply came from " + from + ", but the request went to " + host.getHostAddress() + ":" + port + ".");
				}

				// reasons to reject a reply.
				if (reply.length < 20) {
					msg("Ignoring it: too short to be a Radius packet.  raw=" + hexDump(reply, reply.length));
					continue;
				}
				int rlen = ((reply[2] & 255) << 8) | (reply[3] & 255);
				// The header length may be shorter than the datagram, and trailing bytes are then
				// ignored. It may never be longer.
				if (rlen < 20 || rlen > reply.length) {
					msg("Ignoring it: the length header says " + rlen + " bytes but " + reply.length + " arrived.  raw=" + hexDump(reply, reply.length));
					continue;
				}
				if ((reply[1] & 255) != id) {
					msg("Ignoring it: " + codeName(reply[0] & 255) + " has identifier " + (reply[1] & 255) + " but our request was " + id + " (probably a late answer to an earlier request).");
					continue;
				}
				// check the authenticators, so a wrong shared secret
				// shows up as one clear message instead of a timeout.
				if (!verifyResponseAuthenticator(reply, rlen, req_auth, secret_b)) {
					msg("Ignoring it: " + codeName(reply[0] & 255) + " failed the Response Authenticator check.  This almost always means the shared secret here doesn't match the one the Radius server has for this client.  raw=" + hexDump(reply, rlen));
					continue;
				}
				boolean has_msgauth = getAttr(parseAttrs(reply, rlen), A_MESSAGE_AUTHENTICATOR) != null;
				if (!verifyMessageAuthenticator(reply, rlen, req_auth, secret_b)) {
					msg("Ignoring it: " + codeName(reply[0] & 255) + " failed the Message-Authenticator check (shared secret mismatch, or the server computes it incorrectly).  raw=" + hexDump(reply, rlen));
					continue;
				}
				msg("Reply passed validation: identifier ok, Response Authenticator ok, " + (has_msgauth ? "Message-Authenticator ok." : "no Message-Authenticator in the reply."));
				return reply;
			}
		}
		msg("Giving up: no valid reply after " + retries + " attempt(s).");
		return null;
	}


	// build a radius packet, with the message-authenticator calculated over
	// the whole packet with it's contents set to 0.
	public byte[] buildPacket(int code, int id, byte[] req_auth, byte[] attrs, byte[] secret_b, int msgauth_offset) throws Exception {
		// The length is written big-endian into bytes 2..3. For example, 46 bytes of attributes
		// give 66, stored as 0x00 0x42. A negative msgauth_offset skips the HMAC. Otherwise the
		// HMAC covers the whole packet, including the request authenticator, while the
		// Message-Authenticator value is still all zeros, and the result is then written over
		// those zeros.
		int len = 20 + attrs.length;
		byte[] pkt = new byte[len];
		pkt[0] = (byte) code;
		pkt[1] = (byte) id;
		pkt[2] = (byte) (len >>> 8);
		pkt[3] = (byte) len;
		System.arraycopy(req_auth, 0, pkt, 4, 16);
		System.arraycopy(attrs, 0, pkt, 20, attrs.length);
		if (msgauth_offset >= 0) {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(secret_b, "HmacMD5"));
			byte[] sig = mac.doFinal(pkt);
			System.arraycopy(sig, 0, pkt, 20 + msgauth_offset, 16);
		}
		return pkt;
	}

	// the reply authenticator is md5(code + id + length + request-authenticator + attributes + secret).
	public boolean verifyResponseAuthenticator(byte[] reply, int rlen, byte[] req_auth, byte[] secret_b) throws Exception {
		// The reply is hashed with our own request authenticator standing in for bytes 4..19 of
		// the reply, so a reply only verifies against the request it answers.
		// MessageDigest.isEqual compares the full 16 bytes.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(reply, 0, 4);
		md5.update(req_auth);
		if (rlen > 20)
			md5.update(reply, 20, rlen - 20);
		md5.update(secret_b);
		byte[] calc = md5.digest();
		byte[] got = new byte[16];
		System.arraycopy(reply, 4, got, 0, 16);
		return MessageDigest.isEqual(calc, got);
	}

	// validate a message-authenticator in a reply, if there is one.  with the requester's
	// authenticator in place and the message-authenticator attribute zeroed.
	public boolean verifyMessageAuthenticator(byte[] reply, int rlen, byte[] req_auth, byte[] secret_b) throws Exception {
		// This walks the attributes with the same bounds rules as parseAttrs and stops at the
		// first malformed length. Only a Message-Authenticator of total length 18 counts, and if
		// there are several, the last one wins.
		int found = -1;
		int p = 20;
		while (p + 2 <= rlen) {
			int l = reply[p + 1] & 255;
			if (l < 2 || p + l > rlen)
				break;
			if ((reply[p] & 255) == A_MESSAGE_AUTHENTICATOR && l == 18)
				found = p + 2;
			p += l;
		}
		if (found < 0)
			return true; // no message-authenticator to validate, fine for an old server.
		byte[] got = new byte[16];
		System.arraycopy(reply, found, got, 0, 16);
		byte[] work = new byte[rlen];
		System.arraycopy(reply, 0, work, 0, rlen);
		// The HMAC is checked over a copy that has the request authenticator in bytes 4..19 and
		// the Message-Authenticator value zeroed. The received packet itself is left untouched for
		// the Response Authenticator check and for parsing.
		System.arraycopy(req_auth, 0, work, 4, 16);
		for (int x = 0; x < 16; x++)
			work[found + x] = 0;
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(secret_b, "HmacMD5"));
		return MessageDigest.isEqual(mac.doFinal(work), got);
	}

	//--------------------------------------------------------------------------------------------------------------
	// attribute encoding & decoding
	//--------------------------------------------------------------------------------------------------------------

	// radius attribute: type, length (2 for header), and value.
	public static void addAttr(ByteArrayOutputStream ab, int type, byte[] value) {
		// The length byte covers the 2 header bytes plus the value, so a value can hold at most
		// 253 bytes. Anything longer is cut to 253.
		if (value.length > 255 - 2) {
			// too long to send as one attribute...  THIS WILL BE CLIPPED!  that is why addAttrSplit is needed.
			byte[] v = new byte[255 - 2];
			System.arraycopy(value, 0, v, 0, v.length);
			value = v;
		}
		ab.write(type);
		ab.write(value.length + 2);
		ab.write(value, 0, value.length);
	}

	// split a too long value across multiple attributes, this is used for eap.
	public static void addAttrSplit(ByteArrayOutputStream ab, int type, byte[] value) {
		// For example, a 600-byte EAP message goes out as three attributes of 253, 253 and 94
		// bytes. An empty value writes nothing.
		int off = 0;
		while (off < value.length) {
			int n = Math.min(253, value.length - off);
			ab.write(type);
			ab.write(n + 2);
			ab.write(value, off, n);
			off += n;
		}
	}

	// vendor-specific attribute...
	public static void addVsa(ByteArrayOutputStream ab, int vendor, int vtype, byte[] value) {
		// The vendor id is 4 bytes big-endian, followed by the vendor type and the vendor length
		// (value + 2). For example, vendor 311 is written as 00 00 01 37. Since addAttr cuts at
		// 253 bytes, a value longer than 247 bytes is cut.
		byte[] b = new byte[6 + value.length];
		b[0] = (byte) (vendor >>> 24);
		b[1] = (byte) (vendor >>> 16);
		b[2] = (byte) (vendor >>> 8);
		b[3] = (byte) vendor;
		b[4] = (byte) vtype;
		b[5] = (byte) (value.length + 2);
		System.arraycopy(value, 0, b, 6, value.length);
		addAttr(ab, A_VENDOR_SPECIFIC, b);
	}

	// each returned entry is the attribute in it's original format, which again is attribute type (1), length (1), and data.
	public static Vector parseAttrs(byte[] pkt, int len) {
		// Parsing starts after the 20-byte header and stops at the first attribute whose length is
		// under 2 or runs past len. The attributes before that point are kept.
		Vector v = new Vector();
		int p = 20;
		while (p + 2 <= len) {
			int l = pkt[p + 1] & 255;
			if (l < 2 || p + l > len)
				break;
			byte[] a = new byte[l];
			System.arraycopy(pkt, p, a, 0, l);
			v.addElement(a);
			p += l;
		}
		return v;
	}

	public static byte[] attrValue(byte[] a) {
		// Each entry from parseAttrs is at least 2 bytes, so the value may be empty but never has
		// a negative length.
		byte[] v = new byte[a.length - 2];
		System.arraycopy(a, 2, v, 0, v.length);
		return v;
	}

	public static byte[] getAttr(Vector attrs, int type) {
		// Only the first attribute of a type is returned. Use concatAttr for split values.
		for (int x = 0; x < attrs.size(); x++) {
			byte[] a = (byte[]) attrs.elementAt(x);
			if ((a[0] & 255) == type)
				return attrValue(a);
		}
		return null;
	}

	public static byte[] concatAttr(Vector attrs, int type) {
		// All values of the type are joined in packet order, which reassembles an EAP message
		// split over several attributes. It returns null when there are none or all are empty.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int x = 0; x < attrs.size(); x++) {
			byte[] a = (byte[]) attrs.elementAt(x);
			if ((a[0] & 255) == type)
				b.write(a, 2, a.length - 2);
		}
		return b.size() == 0 ? null : b.toByteArray();
	}

	// format all the attributes of a packet, with the same name most servers use.  vendor-specific attributes are named like
	// vendor-311-1 for informative purposes in crushFTP.
	public void decodeAttrs(Vector attrs, Properties out) {
		for (int x = 0; x < attrs.size(); x++) {
			byte[] a = (byte[]) attrs.elementAt(x);
			int type = a[0] & 255;
			byte[] val = attrValue(a);
			// Each vendor sub-attribute becomes "vendor-<id>-<type>" with a hex value, for example
			// "vendor-311-11". The vendor walk stops at the first bad sub-length.
			if (type == A_VENDOR_SPECIFIC && val.length >= 6) {
				int vendor = ((val[0] & 255) << 24) | ((val[1] & 255) << 16) | ((val[2] & 255) << 8) | (val[3] & 255);
				int p = 4;
				while (p + 2 <= val.length) {
					int l = val[p + 1] & 255;
					if (l < 2 || p + l > val.length)
						break;
					byte[] vv = new byte[l - 2];
					System.arraycopy(val, p + 2, vv, 0, vv.length);
					append(out, "vendor-" + vendor + "-" + (val[p] & 255), bytesToHex(vv));
					p += l;
				}
			} else {
				// Names are lowercased, so Filter-Id is stored as "filter-id", which is the key
				// the role mapping reads. Types missing from the dictionary decode as hex.
				String name = attr_names.getProperty("" + type, "attribute-" + type);
				append(out, name.toLowerCase(), decodeValue(val, attr_types.getProperty("" + type, "B").charAt(0)));
			}
		}
	}

	// same attribute, multiple values.
	public static void append(Properties p, String key, String value) {
		// For example, two Filter-Id attributes "a" and "b" become "a;b", which the role mapping
		// splits on ';'.
		if (p.containsKey(key))
			p.put(key, p.getProperty(key) + ";" + value);
		else
			p.put(key, value);
	}

	public static String decodeValue(byte[] v, char kind) {
		try {
			if (kind == 'I' && v.length == 4)
				return "" + ((((long) (v[0] & 255)) << 24) | ((v[1] & 255) << 16) | ((v[2] & 255) << 8) | (v[3] & 255));
			if (kind == 'A' && v.length == 4)
				return (v[0] & 255) + "." + (v[1] & 255) + "." + (v[2] & 255) + "." + (v[3] & 255);
			if (kind == 'S') {
				String s = new String(v, "UTF8");
				// Trailing NUL bytes are dropped from strings. Any other kind, or a decoding
				// failure, gives hex.
				while (s.endsWith("\0"))
					s = s.substring(0, s.length() - 1);
				return s;
			}
		} catch (Exception ee) {
		}
		return bytesToHex(v);
	}

	//--------------------------------------------------------------------------------------------------------------
	// eap (rfc#3748), type eap-response-identity "etc."
	//--------------------------------------------------------------------------------------------------------------

	public static byte[] buildEap(int code, int id, int type, byte[] data) {
		// The length includes the 5-byte header. For example, an Identity response for "bob" is 8
		// bytes.
		int len = 5 + (data == null ? 0 : data.length);
		byte[] b = new byte[len];
		b[0] = (byte) code;
		b[1] = (byte) id;
		b[2] = (byte) (len >>> 8);
		b[3] = (byte) len;
		b[4] = (byte) type;
		if (data != null)
			System.arraycopy(data, 0, b, 5, data.length);
		return b;
	}

	//--------------------------------------------------------------------------------------------------------------
	// pap password encryption (rfc#2865 #5.2)
	//--------------------------------------------------------------------------------------------------------------

	public static byte[] encodePapPassword(String password, byte[] req_auth, byte[] secret_b) throws Exception {
		byte[] p = password.getBytes("UTF8");
		if (p.length > 128) {
			byte[] t = new byte[128];
			System.arraycopy(p, 0, t, 0, 128);
			p = t;
		}
		// The password is cut to 128 bytes and zero-padded to a multiple of 16, with at least one
		// block. For example, a 20-byte password becomes 32 bytes and an empty one becomes 16.
		// Each block is XORed with MD5(secret + previous ciphertext block), and the first block
		// uses the request authenticator.
		int len = Math.max(16, ((p.length + 15) / 16) * 16);
		byte[] buf = new byte[len];
		System.arraycopy(p, 0, buf, 0, p.length);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] last = req_auth;
		for (int off = 0; off < len; off += 16) {
			md5.reset();
			md5.update(secret_b);
			md5.update(last);
			byte[] b = md5.digest();
			for (int x = 0; x < 16; x++)
				buf[off + x] ^= b[x];
			// The chain uses the block after the XOR, which is the ciphertext, so a copy is taken
			// rather than the plaintext.
			last = new byte[16];
			System.arraycopy(buf, off, last, 0, 16);
		}
		return buf;
	}

	//--------------------------------------------------------------------------------------------------------------
	// ms-chap digesting (rfc#2548, rfc#2759)
	//--------------------------------------------------------------------------------------------------------------
	// ms-chapv2 response, rfc#2759 #8.
	public static byte[] generateNTResponse(byte[] auth_challenge, byte[] peer_challenge, String username, String password) throws Exception {
		// The 8-byte challenge is the first 8 bytes of SHA-1(peer challenge + authenticator
		// challenge + username in UTF-8). The password is then hashed with MD4 over its UTF-16LE
		// bytes.
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(peer_challenge);
		sha.update(auth_challenge);
		sha.update(username.getBytes("UTF8"));
		byte[] challenge = new byte[8];
		System.arraycopy(sha.digest(), 0, challenge, 0, 8);
		return challengeResponse(challenge, md4(password.getBytes("UTF-16LE")));
	}

	// the ms-chap challenge response, the password hash padded to 21 bytes, split into 3 des keys.
	public static byte[] challengeResponse(byte[] challenge, byte[] hash) throws Exception {
		// The 16-byte NT hash is padded with 5 zero bytes to 21 bytes, which is three 7-byte DES
		// keys. Each key encrypts the same 8-byte challenge, giving 8 + 8 + 8 = 24 response bytes.
		byte[] z = new byte[21];
		System.arraycopy(hash, 0, z, 0, Math.min(hash.length, 16));
		byte[] out = new byte[24];
		for (int x = 0; x < 3; x++) {
			byte[] key7 = new byte[7];
			System.arraycopy(z, x * 7, key7, 0, 7);
			System.arraycopy(desEncrypt(key7, challenge), 0, out, x * 8, 8);
		}
		return out;
	}

	// the 7 byte password part is spread across an 8 byte des key, with parity bits.
	public static byte[] desEncrypt(byte[] key7, byte[] data) throws Exception {
		// The 56 key bits are spread 7 per byte into the high bits, and the low bit of each byte
		// is then set for odd parity. data must be a multiple of 8 bytes, because the cipher uses
		// NoPadding.
		byte[] k = new byte[8];
		k[0] = (byte) (key7[0] & 0xfe);
		k[1] = (byte) (((key7[0] & 1) << 7) | ((key7[1] & 255) >> 1));
		k[2] = (byte) (((key7[1] & 3) << 6) | ((key7[2] & 255) >> 2));
		k[3] = (byte) (((key7[2] & 7) << 5) | ((key7[3] & 255) >> 3));
		k[4] = (byte) (((key7[3] & 15) << 4) | ((key7[4] & 255) >> 4));
		k[5] = (byte) (((key7[4] & 31) << 3) | ((key7[5] & 255) >> 5));
		k[6] = (byte) (((key7[5] & 63) << 2) | ((key7[6] & 255) >> 6));
		k[7] = (byte) ((key7[6] & 127) << 1);
		for (int x = 0; x < 8; x++) {
			// odd parity, as des wants for a key.
			int b = k[x] & 0xfe;
			k[x] = (byte) (b | ((Integer.bitCount(b) % 2 == 0) ? 1 : 0));
		}
		Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
		return c.doFinal(data);
	}

	// md4 word order and shift amounts for the three rounds.
	static final int[] MD4_K1 = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	static final int[] MD4_K2 = { 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15 };
	static final int[] MD4_K3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
	static final int[] MD4_S1 = { 3, 7, 11, 19 };
	static final int[] MD4_S2 = { 3, 5, 9, 13 };
	static final int[] MD4_S3 = { 3, 9, 11, 15 };

	// md4 (rfc#1320), used for the nt password hash.
	public static byte[] md4(byte[] msg) {
		// These are the standard MD4 starting values. Words are read little-endian, and the four
		// results are written out little-endian.
		int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
		int orig = msg.length;
		// The padding is 0x80 followed by zeros, bringing the length to 56 mod 64, and then the
		// 64-bit bit count little-endian. For example, a 10-byte message gets 46 pad bytes for 64
		// in total, and a 60-byte message gets 60 pad bytes for 128.
		int pad = orig % 64 < 56 ? 56 - orig % 64 : 120 - orig % 64;
		byte[] m = new byte[orig + pad + 8];
		System.arraycopy(msg, 0, m, 0, orig);
		m[orig] = (byte) 0x80;
		long bits = (long) orig * 8;
		for (int i = 0; i < 8; i++)
			m[m.length - 8 + i] = (byte) (bits >>> (8 * i));
		int[] x = new int[16];
		for (int off = 0; off < m.length; off += 64) {
			for (int i = 0; i < 16; i++)
				x[i] = (m[off + i * 4] & 255) | ((m[off + i * 4 + 1] & 255) << 8) | ((m[off + i * 4 + 2] & 255) << 16) | ((m[off + i * 4 + 3] & 255) << 24);
			int aa = a, bb = b, cc = c, dd = d;
			for (int i = 0; i < 16; i++) {
				int t = Integer.rotateLeft(a + ((b & c) | ((~b) & d)) + x[MD4_K1[i]], MD4_S1[i & 3]);
				a = d;
				d = c;
				c = b;
				b = t;
			}
			for (int i = 0; i < 16; i++) {
				// The second and third rounds add their fixed round constants to every step. The
				// first round adds none.
				int t = Integer.rotateLeft(a + ((b & c) | (b & d) | (c & d)) + x[MD4_K2[i]] + 0x5a827999, MD4_S2[i & 3]);
				a = d;
				d = c;
				c = b;
				b = t;
			}
			for (int i = 0; i < 16; i++) {
				int t = Integer.rotateLeft(a + (b ^ c ^ d) + x[MD4_K3[i]] + 0x6ed9eba1, MD4_S3[i & 3]);
				a = d;
				d = c;
				c = b;
				b = t;
			}
			a += aa;
			b += bb;
			c += cc;
			d += dd;
		}
		int[] v = { a, b, c, d };
		byte[] out = new byte[16];
		for (int i = 0; i < 4; i++)
			for (int z = 0; z < 4; z++)
				out[i * 4 + z] = (byte) (v[i] >>> (8 * z));
		return out;
	}

	//--------------------------------------------------------------------------------------------------------------
	// helpers
	//--------------------------------------------------------------------------------------------------------------

	public static synchronized int nextPacketId() {
		// The identifier is one byte, so it wraps from 255 to 0. This is the only place packet_id
		// changes after startup, and it is synchronized because all instances and threads share
		// it.
		packet_id = (packet_id + 1) % 256;
		return packet_id;
	}

	public static byte[] intBytes(int v) {
		// The value is big-endian, so 10 becomes 00 00 00 0a.
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	public static String sha256(String s) throws Exception {
		// The result is 64 lowercase hex characters, which is what pending_otp compares.
		return bytesToHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF8")));
	}

	public static String bytesToHex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < b.length; x++)
			sb.append(Character.forDigit((b[x] >> 4) & 15, 16)).append(Character.forDigit(b[x] & 15, 16));
		return sb.toString();
	}

	public static byte[] hexToBytes(String s) {
		// This returns null for null or for fewer than 2 characters. A trailing odd character is
		// ignored.
		if (s == null || s.length() < 2)
			return null;
		byte[] b = new byte[s.length() / 2];
		for (int x = 0; x < b.length; x++)
			b[x] = (byte) Integer.parseInt(s.substring(x * 2, x * 2 + 2), 16);
		return b;
	}

	public static String codeName(int code) {
		if (code == ACCESS_ACCEPT)
			return "Access-Accept";
		if (code == ACCESS_REJECT)
			return "Access-Reject";
		if (code == ACCESS_CHALLENGE)
			return "Access-Challenge";
		if (code == ACCESS_REQUEST)
			return "Access-Request";
		return "code " + code;
	}

	// one line describing a packet, and every attribute in it.
	public String describePacket(byte[] pkt, int len) {
		StringBuffer sb = new StringBuffer();
		sb.append(codeName(pkt[0] & 255)).append(" id=").append(pkt[1] & 255).append(" length=").append(len).append(" attributes=[");
		Vector attrs = parseAttrs(pkt, len);
		for (int x = 0; x < attrs.size(); x++) {
			if (x > 0)
				sb.append(", ");
			sb.append(describeAttr((byte[]) attrs.elementAt(x)));
		}
		return sb.append("]").toString();
	}

	public String describeAttr(byte[] a) {
		int type = a[0] & 255;
		byte[] val = attrValue(a);
		String name = attr_names.getProperty("" + type, "Attribute-" + type);
		// secrets, challenges, and the per-packet authenticator values aren't worth dumping.
		if (type == A_USER_PASSWORD || type == A_CHAP_PASSWORD || type == 69 || type == 70)
			return name + "=<hidden, " + val.length + " bytes>";
		if (type == A_MESSAGE_AUTHENTICATOR || type == A_CHAP_CHALLENGE)
			return name + "=<" + val.length + " bytes>";
		if (type == A_EAP_MESSAGE) {
			String s = name + "=<" + val.length + " bytes";
			if (val.length >= 5)
				s += ", EAP code=" + (val[0] & 255) + " id=" + (val[1] & 255) + " type=" + (val[4] & 255) + " " + eapTypeName(val[4] & 255);
			return s + ">";
		}
		if (type == A_VENDOR_SPECIFIC && val.length >= 6) {
			int vendor = ((val[0] & 255) << 24) | ((val[1] & 255) << 16) | ((val[2] & 255) << 8) | (val[3] & 255);
			int vtype = val[4] & 255;
			byte[] vv = new byte[val.length - 6];
			System.arraycopy(val, 6, vv, 0, vv.length);
			// ms-chap responses and mppe keys are secrets.
			boolean hidden = vendor == VENDOR_MICROSOFT && (vtype == MS_CHAP_RESPONSE || vtype == MS_CHAP2_RESPONSE || vtype == 16 || vtype == 17);
			return "Vendor-Specific(vendor=" + vendor + " type=" + vtype + ")=" + (hidden ? "<hidden, " + vv.length + " bytes>" : "0x" + bytesToHex(vv));
		}
		char kind = attr_types.getProperty("" + type, "B").charAt(0);
		String v = decodeValue(val, kind);
		if (kind == 'S')
			return name + "='" + v + "'";
		if (kind == 'B')
			return name + "=0x" + v;
		return name + "=" + v;
	}

	public static String eapTypeName(int type) {
		if (type == EAP_TYPE_IDENTITY)
			return "Identity";
		if (type == 2)
			return "Notification";
		if (type == 3)
			return "Nak";
		if (type == EAP_TYPE_MD5)
			return "MD5-Challenge";
		if (type == 6)
			return "GTC";
		if (type == 13)
			return "TLS";
		if (type == 21)
			return "TTLS";
		if (type == 25)
			return "PEAP";
		if (type == EAP_TYPE_MSCHAPV2)
			return "MS-CHAPv2";
		return "unknown";
	}

	// hex dump of a packet, for debugging servers that send garbage.
	public static String hexDump(byte[] b, int len) {
		// At most 1024 bytes are dumped, and the rest is reported only as a count.
		int n = Math.min(len, 1024);
		byte[] c = new byte[n];
		System.arraycopy(b, 0, c, 0, n);
		return bytesToHex(c) + (len > n ? "...(" + (len - n) + " more bytes)" : "");
	}

	public static int countLines(String s) {
		// This is used only for log lines. Blank input counts as 0.
		return s == null || s.trim().equals("") ? 0 : s.trim().split("\n").length;
	}

	// true when path resolves to base itself or to something below it.
	private static boolean isWithin(String base, String path) throws IOException {
		// Canonical paths resolve "..". The separator is appended so that "/data/bob" doesn't
		// count as inside "/data/bo".
		String b = new File(base).getCanonicalPath();
		String p = new File(path).getCanonicalPath();
		return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}

	public int num(String key, int def) {
		try {
			// A missing key uses def, and a non-number also falls back to def with a warning.
			return Integer.parseInt(get(key, "" + def).trim());
		} catch (Exception ee) {
			msg("Warning: setting " + key + "='" + get(key, "") + "' is not a whole number...using " + def + ".");
			return def;
		}
	}

	//--------------------------------------------------------------------------------------------------------------
	// method used to retrieve setting values.
	//--------------------------------------------------------------------------------------------------------------
	public String get(String key) {
		// This returns null when the key is absent. Callers that call equals or trim on it rely on
		// the settings holding the keys from getDefaults.
		return settings.getProperty(key);
	}

	public String get(String key, String def) {
		return settings.getProperty(key, def);
	}

	//--------------------------------------------------------------------------------------------------------------
	// fips 140 resources
	//--------------------------------------------------------------------------------------------------------------
	// username -> time the last fips refusal was logged for it.
	static final Map fips_said = Collections.synchronizedMap(new HashMap());
	
	//--------------------------------------------------------------------------------------------------------------
	// logging and status
	//--------------------------------------------------------------------------------------------------------------

	// call sequence number.
	public static synchronized int nextCallNumber() {
		// The counter is never reset, and it is synchronized so that concurrent logins get
		// distinct numbers.
		return ++call_counter;
	}

	// tag this thread's messages with the instance, a call number and the user, so repeated radius calls can be untangled in the log.
	public void startCall(Properties info) {
		// The tag looks like "(default):#7:bob". It stays on the thread until run() removes it.
		call_tag.set(instanceName() + ":#" + nextCallNumber() + ":" + info.getProperty("username", ""));
	}

	public String instanceName() {
		String s = get("subItem", "").trim();
		return s.equals("") ? "(default)" : s;
	}
	public String tag() {
		Object t = call_tag.get();
		// Outside a call there is no thread tag, so only the instance name is shown.
		return "Radius:" + (t == null ? instanceName() : t.toString()) + ": ";
	}
	public void msg(String s) {
		// debug must be exactly "true". Any other value, including "TRUE", keeps these lines out
		// of the log.
		if (get("debug", "false").equals("true"))
			Common.debug(0, tag() + s);
	}
	public void msg(Exception e) {
		msg((Throwable) e);
	}
	public void msg(Throwable e) {
		if (get("debug", "false").equals("true")) {
			Common.debug(0, tag() + "Exception: " + e);
			Common.debug(0, e);
		}
	}

	// not controlled by the debug setting.  Used for the one line summary of a Radius result.
	public void msg_always(String s) {
		// This always logs, so it is kept to the one summary line per Radius call and never
		// includes the password.
		Common.debug(0, tag() + s);
	}


}
