// Stand-in for CrushFTP's crushftp.handlers.Common (host program): its log and its registration, which always refuses.
package crushftp.handlers;

public class Common {

	public static void debug(int level, Object o){
		System.out.println(o);
	}

	public void register(String name, String email, String code){
	}

	public String getRegistrationAccess(String key, String code){
		return "0";
	}
}
