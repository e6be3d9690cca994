// Stand-in for CrushFTP's crushftp.handlers.UserTools (host program): the groups of each server group, filled by the host.
package crushftp.handlers;

import java.util.Properties;

public class UserTools {
	public static Properties groups = new Properties();

	public static Properties getGroups(String serverGroup){
		return (Properties)groups.getOrDefault(serverGroup, new Properties());
	}
}
