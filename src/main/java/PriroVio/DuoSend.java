/*
 * Builds one signed HTTPS call to Duo's Auth API and returns the fields of its answer. Parameters
 * collect in a sorted map. executeRequest turns them into a single encoded query string and signs
 * it along with a UTC date, the method, the host and the path. For GET it sends that same string
 * in the URL, otherwise as a form body. A reply whose stat is not OK becomes an exception.
 */
package PriroVio;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.json.JSONTokener;

// A request to Duo's Auth API v2, signed with the integration's ikey and skey.
public class DuoSend {
	String method, host, path, ikey, skey;
	/**
	 * Kept sorted by name, the order both the signature and the server's canonical form need; a
	 * repeated name keeps only its last value, and a null value fails at toString in
	 * executeRequest.
	 */
	TreeMap params = new TreeMap();

	public DuoSend(String method, String host, String path, String ikey, String skey){
		this.method = method.toUpperCase();
		this.host = host.toLowerCase();
		this.path = path;
		this.ikey = ikey;
		this.skey = skey;
	}

	public void addParam(String name, String value){
		params.put(name, value);
	}

	public Properties executeRequest() throws Exception{
		String query = "";
		Iterator keys = params.keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next().toString();
			// For example username=alice and factor=push give factor=push&username=alice; this one
			// string is both signed and sent.
			query += (query.equals("") ? "" : "&") + encode(key) + "=" + encode(params.get(key).toString());
		}
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss '-0000'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Formatted once because the same text goes into the signature and the Date header; the
		// zone is UTC to match the literal -0000.
		String date = sdf.format(new Date());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(skey.getBytes("UTF-8"), "HmacSHA1"));
		String sig = "";
		// %02x on a byte gives two lowercase hex digits even for a negative byte, so the 20-byte
		// HMAC-SHA1 becomes 40 characters.
		for(byte b : mac.doFinal((date + "\n" + method + "\n" + host + "\n" + path + "\n" + query).getBytes("UTF-8")))
			sig += String.format("%02x", b);

		boolean get = method.equals("GET");
		HttpURLConnection conn = (HttpURLConnection)new URL("https://" + host + path + (get && !query.equals("") ? "?" + query : "")).openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Date", date);
		conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((ikey + ":" + sig).getBytes("UTF-8")));
		if(!get){
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		// Status 400 and above is read from the error stream, since getInputStream throws there,
		// so Duo's JSON failure body still reaches the stat check.
		JSONObject json = new JSONObject(new JSONTokener(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()));
		if(!json.optString("stat").equals("OK"))
			throw new Exception(json.optString("message", json.toString()));
		JSONObject response = json.getJSONObject("response");
		Properties p = new Properties();
		for(String key : response.keySet())
			p.put(key, response.get(key).toString());
		return p;
	}

	static String encode(String s) throws Exception{
		// URLEncoder gives form encoding; the swaps make space %20 and * %2A and keep ~, so a b*~
		// becomes a%20b%2A~.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
