// Stand-in for CrushFTP's crushftp.server.ServerStatus (host program): the server's settings.
package crushftp.server;

import java.util.Properties;

public class ServerStatus {
	public static Properties server_settings = new Properties();

	public static String SG(String key){
		return server_settings.getProperty(key, "");
	}
}
