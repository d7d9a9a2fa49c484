// the example host: does the host server's part and no more.
// java -cp target/classes example.Login SETTINGS_FILE, then one login a line on standard input: username password [user_ip]
package example;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class Login {
	public static void main(String[] args) throws Exception {
		Radius.Start plugin = new Radius.Start();
		Properties settings = plugin.getDefaults();
		FileInputStream in = new FileInputStream(args[0]);
		settings.load(in);
		in.close();
		plugin.setSettings(settings);
		// one process serves every login, so an otp answer meets the challenge of an earlier line.
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String line = "";
		while ((line = br.readLine()) != null) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length < 2)
				continue;
			Properties info = new Properties();
			Properties user_info = new Properties();
			user_info.put("user_ip", parts.length > 2 ? parts[2] : "127.0.0.1");
			info.put("action", "login");
			info.put("username", parts[0]);
			info.put("password", parts[1]);
			info.put("user", new Properties());
			info.put("user_info", user_info);
			plugin.run(info);
			String out = "action=" + info.getProperty("action") + " plugin_message=" + user_info.getProperty("plugin_message", "");
			String[] keys = { "templateUser", "linked_vfs", "VFSItems", "permissions", "uVFS", "authenticationOnly", "ldap_logged_in" };
			for (int x = 0; x < keys.length; x++)
				if (info.get(keys[x]) != null)
					out += " " + keys[x] + "=" + info.get(keys[x]);
			System.out.println(out);
		}
	}
}
