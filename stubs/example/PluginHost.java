// Stand-in for CrushFTP (host program): loads PriroVio.Start with a settings file and logs users in through run().
package example;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import PriroVio.Start;
import crushftp.handlers.UserTools;
import crushftp.server.ServerStatus;

public class PluginHost {

	// usage: PluginHost SETTINGS_FILE USER...
	public static void main(String[] args) throws Exception{
		Start plugin = load(args[0]);
		for(int x=1;x<args.length;x++){
			System.out.println("login " + args[x]);
			Properties info = new Properties();
			info.put("action", "afterLogin");
			info.put("username", args[x]);
			info.put("user_info", new Properties());
			plugin.run(info);
			System.out.println("info " + args[x] + ": " + info);
		}
	}

	// settings over getDefaults(); group.NAME=a,b fills group NAME of the one server, linkedServer MainUsers
	public static Start load(String file) throws Exception{
		Start plugin = new Start();
		Properties settings = plugin.getDefaults();
		Properties p = new Properties();
		p.load(new FileInputStream(file));
		Properties groups = new Properties();
		for(String key : p.stringPropertyNames()){
			if(key.startsWith("group."))
				groups.put(key.substring("group.".length()), new Vector(Arrays.asList(p.getProperty(key).split(","))));
			else
				settings.put(key, p.getProperty(key));
		}
		UserTools.groups.put("MainUsers", groups);
		Properties server_item = new Properties();
		server_item.put("linkedServer", "MainUsers");
		ServerStatus.server_settings.put("server_list", new Vector(Arrays.asList(server_item)));
		plugin.setSettings(settings);
		return plugin;
	}
}
