/*
 * Adds a Duo two-factor check to server logins as a plugin: the host reads getDefaults, passes
 * configuration through setSettings, then calls run for each login or event. run filters by server
 * item and action and hands off to validateLogin, which applies the username filter and the
 * enterprise license check. It then either accepts a cached success, finishes a challenge left in
 * user_info on an earlier round (typed passcode or polled push), or starts a new one through
 * preauth and sendDuoAuth. The outcome goes back into info as allowLogin and action. settings and
 * duo_txid_cache are instance state shared by every call, and setSettings is expected to precede
 * run because run and msg read settings keys directly.
 */
package PriroVio;

import crushftp.handlers.Common;
import crushftp.handlers.UserTools;
import crushftp.server.ServerStatus;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class Start implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Everything starts disabled; a prirovio_cache_time of "0" turns off caching of successful
     * logins.
     */
    public Properties getDefaults(){
    	
    	Properties p = new Properties();
    	p.put("enabled", "false");
    	p.put("debug", "false");
    	p.put("duo_host", "api-XXXXXXXX.duosecurity.com");
    	p.put("ikey", ""); 
    	p.put("skey", ""); 
    	p.put("factor", "auto");
    	p.put("device", "auto");
    	p.put("event_only", "false");
    	
    	p.put("username_filter", "*");
    	p.put("server_item", "All");
    	p.put("prirovio_cache_time", "0");
    	p.put("fail_only_on_duo_deny", "false");
    	p.put("version", version);
    	return p;
    }
    
    /**
     * Keeps the given object as the live settings rather than merging it into the defaults.
     */
    public void setSettings(Properties p) throws Exception{
		settings = p;
	}
	
	/**
	 * Writes the current version into the shared settings object on every read.
	 */
	public Properties getSettings(){
		settings.put("version",version);
		return settings;
	}
    
    /**
     * Registers with the stored registration fields and parses the "E" access level; a level of
     * zero or below, a parse failure or any other exception is logged and gives false.
     */
    public boolean isEnterprise(){
        try{
        	Common common_code = new Common();
        	String name = ServerStatus.SG("registration_name");
            String email = ServerStatus.SG("registration_email");
            String code = ServerStatus.SG("registration_code");
            common_code.register(name, email, code);
            int enterpriseLevel = Integer.parseInt(common_code.getRegistrationAccess("E", ServerStatus.SG("registration_code")));
        	if(enterpriseLevel<=0)
        		throw new Exception("Not enterprise:"+enterpriseLevel);
        	return true;
        }catch(Exception ee){
        	msg(ee);
        }
		return false;
    }
    
    public Object run(Properties info){
    	// Returns null unless the plugin is enabled or the caller sets override_enabled to "true".
    	if(!settings.getProperty("enabled").equalsIgnoreCase("true") && !info.getProperty("override_enabled", "false").equals("true"))
    		return null;
    	Properties user_info = (Properties)info.get("user_info");
    	if(user_info==null) user_info = new Properties();
    	boolean found = false;
		String[] server_items = get("server_item").trim().split(",");
    	for(int x=0;x<server_items.length;x++){
    		String s = server_items[x];
    		if(s.trim().equalsIgnoreCase("All") || s.trim().length()==0 || (user_info.getProperty("bind_ip_config", "") +"_"+user_info.getProperty("bind_port", "")).equals(s.trim())){
    			found = true;
    		}
    	}
    	// When another plugin has already produced the result, this one does nothing.
    	if(user_info.getProperty("ran_other_plugin_result", "").equals("true"))
    		return null;
    	// The first two branches differ only in fail_only_on_duo_deny, so afterLogin reaches
    	// validateLogin whenever the server matched and event_only is false; event calls run only
    	// when event_only is true and ignore the server match.
    	if (info.getProperty("action", "").equals("afterLogin") && found && this.get("event_only").equalsIgnoreCase("false") && settings.getProperty("fail_only_on_duo_deny", "false").equalsIgnoreCase("false")) {
    		validateLogin(info);
    	} else if (info.getProperty("action", "").equals("afterLogin") && found && this.get("event_only").equalsIgnoreCase("false")) {
    		validateLogin(info);
    	} else if (info.getProperty("action", "").equals("event") && this.get("event_only").equalsIgnoreCase("true")) {
    		validateLogin(info);
    	}
        return null;
    }
    
    public void validateLogin(Properties info){
    	String username = info.getProperty("username");

    	Properties user_info = (Properties)info.get("user_info");
    	// Event calls may carry the name only in user_info.
    	if(username==null && this.get("event_only").equalsIgnoreCase("true")){
    		username = user_info.getProperty("user_name");
    	}
    	if(username.equalsIgnoreCase("") || username.equalsIgnoreCase("anonymous"))
    		return;
    	
    	// process the username_filter
    	String[] filters_str = get("username_filter").split(",");
    	Vector filters = new Vector();
    	
    	for(int x=0;x<filters_str.length;x++){
    		String cur_filter = filters_str[x].trim();
    		// An entry such as "...admins" expands to the members of group "admins", matched
    		// case-insensitively, on each server's linked server; the server list is cloned before
    		// iterating.
    		if(cur_filter.indexOf("...")==0){
    			Vector the_list = (Vector)((Vector)ServerStatus.server_settings.get("server_list")).clone();
    			for(int xx=0;xx<the_list.size();xx++){
	    			final Properties server_item = (Properties)the_list.elementAt(xx);
	    			Properties groups = UserTools.getGroups(server_item.getProperty("linkedServer"));
	    			java.util.Enumeration keys = groups.keys();
	    			while(keys.hasMoreElements()){
	    				String key = keys.nextElement().toString();
	    				if(key.equalsIgnoreCase(cur_filter.substring("...".length()).trim())){
	    					filters.addAll((Vector)groups.get(key));
	    					break;
	    				}
	    			}
    			}
    		}else{
    			filters.addElement(cur_filter);
    		}
    	}
    	// done processsing
    	boolean ok = check_username(filters, username);
    	// A username matching no filter returns without touching info, leaving the login decision
    	// to the host.
    	if(!ok)
    		return;
    	
		try{

			if(!isEnterprise()){
                msg("PriroVio plugin is an enterprise license feature.  Skipping plugin configuration.");
            	return;
            }
			
			// Prunes before the cache is read so expired entries are not honoured.
			pruneTxidCache();
			
			// if password was denied already, there is no reason to check duo...
			if(settings.getProperty("fail_only_on_duo_deny", "false").equalsIgnoreCase("false") && !user_info.getProperty("plugin_user_auth_info", "").equals("") && user_info.getProperty("plugin_user_auth_info", "").equals("Password incorrect.")){
				denyLogin(info, user_info);
				if(username==null){
					username = user_info.getProperty("user_name");
				}
				msg("Error: Incorrect passord for user "+username+"!");
				return;
			}
			{/*CACHE TIME*/

				// The key is user_ip_bind_ip_config_username and the value a millisecond
				// timestamp; with a cache time of 5, a success at T accepts logins up to T+300000
				// ms, after which the entry is removed and the full check runs.
				if (!duo_txid_cache.getProperty(user_info.getProperty("user_ip","") + "_" + user_info.getProperty("bind_ip_config", "")+"_"+username, "").equals("")){
					long cache = Long
							.parseLong(settings.getProperty("prirovio_cache_time", "2")) * 60000l;
					if ((System.currentTimeMillis() - Long.parseLong(duo_txid_cache
							.getProperty(user_info.getProperty("user_ip","") + "_" + user_info.getProperty("bind_ip_config", "") + "_" + username, "0"))) <= cache) {
						info.put("allowLogin", "true");
						info.put("action", "success");
						return;
					}
					duo_txid_cache.remove(user_info
							.getProperty("user_ip","") + "_" + user_info.getProperty("bind_ip_config", "") + "_" + username);
				}
			}
			
			// A stored duo_txid means this login answers a challenge from the previous round; it
			// is removed so it is used once.
			if(!user_info.getProperty("duo_txid","").equals("")){
				// previous attempt.
				
				msg("Validating DUO txid..."+username);
				String verification_code = "";
				String txid = user_info.remove("duo_txid").toString();
				Properties response = new Properties();
				// "1" marks passcode mode (set in the new-attempt path); the code follows
				// "|||OTP|||" in the password, so "secret|||OTP|||123456" sends "123456". Without
				// the marker the response stays empty and the login is denied.
				if(txid.equals("1")){
					if(user_info.getProperty("current_password").indexOf("|||OTP|||") >= 0) {
						verification_code = user_info.getProperty("current_password");
						verification_code = verification_code.substring(verification_code.indexOf("|||OTP|||")+"|||OTP|||".length()).trim();
						DuoSend ds = new DuoSend(
								"POST", 
								get("duo_host"), 
								"/auth/v2/auth",
								get("ikey"),
								com.crushftp.client.Common.encryptDecrypt(settings.getProperty("skey"), false)
						);
						ds.addParam("factor", settings.getProperty("factor", ""));
						ds.addParam("username", username);
						ds.addParam("passcode", verification_code);
						response = ds.executeRequest();
					}
				}
				else {
					// Push mode polls auth_status once a second while the result is "waiting", at
					// most 60 times.
					verification_code = user_info.remove("duo_verification_code").toString();
					response.put("result", "waiting");
					int loops = 0;
					while(response.getProperty("result", "").equals("waiting") && loops++ < 60){
						response = getAuthStatus(username, txid, verification_code, user_info);
						Thread.sleep(1000);
					}
				}
				if(response.getProperty("result", "").equalsIgnoreCase("allow")){
    				info.put("allowLogin", "true");
    				info.put("action", "success");
    			}else{
    				denyLogin(info, user_info);
    			}
				
				// put in cache?
				if(info.getProperty("allowLogin", "false").equals("true") && !settings.getProperty("prirovio_cache_time", "0").equals("0")){
					duo_txid_cache.put(user_info.getProperty("user_ip","") + "_" + user_info.getProperty("bind_ip_config", "")+"_"+username, ""+System.currentTimeMillis());
				}
				return;
			}
			
			msg("Processing DUO login attempt..."+username);
			// Preauth checks whether the user may authenticate and which txid and verification
			// code apply.
			DuoSend ds_preauth = new DuoSend(
					"POST", 
					get("duo_host"), 
					"/auth/v2/preauth",
					get("ikey"),
					com.crushftp.client.Common.encryptDecrypt(settings.getProperty("skey"), false)
			);
			ds_preauth.addParam("username", username);
			if(settings.getProperty("factor", "").equalsIgnoreCase("push") || settings.getProperty("factor", "").equalsIgnoreCase("auto"))
				ds_preauth.addParam("client_supports_verified_push", "1");
			Properties preauth_result = ds_preauth.executeRequest();
			
			// A "deny" or "enroll" result throws, and the catch below denies the login.
			if(preauth_result.getProperty("result", "").indexOf("deny") >= 0 || preauth_result.getProperty("result", "").indexOf("enroll") >= 0){
				msg("Result for auth attempt:"+preauth_result);
				throw new Exception("The DUO user : "+username+"is not permitted to authenticate!");
			}
			// Passcode factors store the "1" marker and a prompt so the next round reads the code
			// from the password; sendDuoAuth overwrites these fields when preauth returned a txid.
			if(settings.getProperty("factor", "").equalsIgnoreCase("passcode") || settings.getProperty("factor", "").equalsIgnoreCase("mobile_otp")){
				// OTP text
				
				user_info.put("duo_txid", "1");
				user_info.put("duo_verification_code", "");
				user_info.put("plugin_message", "CHALLENGE_CODE:Enter DUO verification code:");
			}
			// Sent asynchronously with device "auto", so a returned txid is kept in user_info for
			// the polling branch.
			Properties response = sendDuoAuth(username, preauth_result.getProperty("txid"), preauth_result.getProperty("verification_code"), user_info, true, "auto");

			if(response.getProperty("result", "").equalsIgnoreCase("allow")){
				info.put("allowLogin", "true");
				info.put("action", "success");
			}else{
				denyLogin(info, user_info);
			}
			// put in cache?
			if(info.getProperty("allowLogin", "false").equals("true") && !settings.getProperty("prirovio_cache_time", "0").equals("0")){
				duo_txid_cache.put(user_info.getProperty("user_ip","") + "_" + user_info.getProperty("bind_ip_config", "")+"_"+username, ""+System.currentTimeMillis());
			}
		}catch(Exception e){
			// Any failure, including Duo or network errors, denies the login.
			denyLogin(info, user_info);
			msg(e);
		}
    }
    
    /**
     * The secret key is stored encrypted and decrypted for each request; the factor is lowercased.
     * With a txid and async set, the txid, verification code and a challenge message showing the
     * code are stored in user_info for the next login round.
     */
    public Properties sendDuoAuth(String username, String txid, String verification_code, Properties user_info, boolean async, String device) throws Exception{
    	DuoSend ds = new DuoSend(
				"POST", 
				get("duo_host"), 
				"/auth/v2/auth",
				get("ikey"),
				com.crushftp.client.Common.encryptDecrypt(settings.getProperty("skey"), false)
				);
		ds.addParam("username", username);
		ds.addParam("factor", settings.getProperty("factor", "auto").toLowerCase());
		ds.addParam("device", device);
		if(txid != null){
			ds.addParam("txid", txid);
			if(async){
				ds.addParam("async", "1");
				user_info.put("duo_txid", txid);
				user_info.put("duo_verification_code", verification_code);
				user_info.put("plugin_message", "CHALLENGE_CODE:Enter DUO verification code:"+verification_code);
			}
		}
		Properties response = ds.executeRequest();
		return response;
    }
    
    /**
     * Queries the status of one transaction by txid; its result field drives the polling loop in
     * validateLogin.
     */
    public Properties getAuthStatus(String username, String txid, String verification_code, Properties user_info) throws Exception{
    	DuoSend ds = new DuoSend(
				"GET",
				get("duo_host"), 
				"/auth/v2/auth_status",
				get("ikey"),
				com.crushftp.client.Common.encryptDecrypt(settings.getProperty("skey"), false)
				);
		ds.addParam("txid", txid);
		Properties response = ds.executeRequest();
		return response;
    }
    
    /**
     * True on the first filter that matches by do_search; an empty filter list gives false, which
     * skips the Duo check.
     */
    public boolean check_username(Vector filters, String username){
    	for(int x=0;x<filters.size();x++){
    		if(com.crushftp.client.Common.do_search(filters.elementAt(x).toString(), username, false, 0)){
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Maps the session key to the time of the last allowed login, shared across all calls.
     */
    Properties duo_txid_cache = new Properties();
	long last_txid_prune = 0;
	/**
	 * Runs at most once a minute; an unparseable cache time gives a max age of 0, and an
	 * unparseable timestamp reads as 0, so such entries are dropped.
	 */
	void pruneTxidCache(){
		long now = System.currentTimeMillis();
		if(now-last_txid_prune < 60000)// 1 minute prunings
			return;
		last_txid_prune = now;
		long max_age = 0;
		try{
			max_age = Long.parseLong(settings.getProperty("prirovio_cache_time", "2").trim()) * 60000l;
		}catch (NumberFormatException e) {}
		Enumeration keys = duo_txid_cache.keys();
		while(keys.hasMoreElements()){
			Object key = keys.nextElement();
			long time = 0;
			try{
				time = Long.parseLong(duo_txid_cache.getProperty(key.toString(), "0"));
			}catch (NumberFormatException e) {}
			if(now-time > max_age){// remove key!
				duo_txid_cache.remove(key);
			}
		}
	}
    
    /**
     * Marks the login failed; user_logged_in is set to "false" only when no txid is pending in
     * user_info.
     */
    private void denyLogin(Properties info, Properties user_info){
		info.put("allowLogin", "false");
		info.put("action", "failed");
		if(user_info!=null && user_info.getProperty("duo_txid","").equals(""))
			user_info.put("user_logged_in", "false");
	}

    String version = "8.1.0";

    Properties settings = new Properties();
    
    /**
     * Missing keys read as "".
     */
    public String get(String key){
    	return settings.getProperty(key, "");
    }
    
    /**
     * Output appears only when debug is "true".
     */
    public void msg(String s){
    	if(settings.getProperty("debug").equals("true")){
    		Common.debug(0, "PriroVio:" + s);
    	}
    }
    
    public void msg(Exception e){
    	if(settings.getProperty("debug").equals("true")){
    		Common.debug(0, e);
    	}
    }
}
