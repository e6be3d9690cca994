// Stand-in for Duo's Auth API (a sign-in service): HTTPS on localhost, checks the v2 signature, answers preauth, auth and auth_status.
package duo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Properties;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class DuoServer {
	String ikey, skey;
	Properties users, txids = new Properties();

	// users: name -> "allow" or "deny" (the answer to a push), optionally ",PASSCODE"
	public DuoServer(String ikey, String skey, Properties users){
		this.ikey = ikey;
		this.skey = skey;
		this.users = users;
	}

	public String start() throws Exception{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(DuoServer.class.getResourceAsStream("localhost.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		return "localhost:" + server.getAddress().getPort();
	}

	/**
	 * auth_status answers allow or deny at once, unlike Duo, which answers waiting until the user
	 * has responded.
	 */
	void handle(HttpExchange ex) throws IOException{
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String query = method.equals("GET") ? ex.getRequestURI().getRawQuery() : new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
		TreeMap params = new TreeMap();
		for(String pair : (query == null ? "" : query).split("&"))
			if(pair.indexOf("=") > 0)
				params.put(URLDecoder.decode(pair.substring(0, pair.indexOf("=")), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf("=") + 1), "UTF-8"));
		String canon = "";
		for(Object key : params.keySet())
			canon += (canon.equals("") ? "" : "&") + encode(key.toString()) + "=" + encode(params.get(key).toString());
		canon = ex.getRequestHeaders().getFirst("Date") + "\n" + method.toUpperCase() + "\n" + ex.getRequestHeaders().getFirst("Host").toLowerCase() + "\n" + path + "\n" + canon;
		String user = (String)params.getOrDefault("username", txids.getProperty("" + params.get("txid"), ""));
		String[] answer = (users.getProperty(user, "deny") + ",").split(",");
		JSONObject response = new JSONObject();
		if(!("Basic " + Base64.getEncoder().encodeToString((ikey + ":" + sign(canon)).getBytes("UTF-8"))).equals(ex.getRequestHeaders().getFirst("Authorization")))
			send(ex, 401, "Invalid signature in request credentials", null);
		else if(path.equals("/auth/v2/preauth"))
			send(ex, 200, null, response.put("result", users.containsKey(user) ? "auth" : "enroll"));
		else if(path.equals("/auth/v2/auth") && "passcode".equals(params.get("factor")))
			send(ex, 200, null, response.put("result", answer.length > 1 && answer[1].equals(params.get("passcode")) ? "allow" : "deny"));
		else if(path.equals("/auth/v2/auth") && "1".equals(params.get("async"))){
			// A txid sent by the client is kept as given, unlike Duo, which makes its own; the
			// verified push test depends on this.
			String txid = (String)params.getOrDefault("txid", UUID.randomUUID().toString());
			txids.put(txid, user);
			send(ex, 200, null, response.put("txid", txid));
		}else if(path.equals("/auth/v2/auth"))
			send(ex, 200, null, response.put("result", answer[0]));
		else if(path.equals("/auth/v2/auth_status") && txids.containsKey(params.getOrDefault("txid", "")))
			send(ex, 200, null, response.put("result", answer[0]));
		else
			send(ex, 400, "Invalid request parameters", null);
	}

	String sign(String text){
		try{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(skey.getBytes("UTF-8"), "HmacSHA1"));
			String hex = "";
			for(byte b : mac.doFinal(text.getBytes("UTF-8")))
				hex += Integer.toHexString((b & 0xff) | 0x100).substring(1);
			return hex;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	// RFC 3986: unreserved characters stay, every other UTF-8 byte becomes %XX
	static String encode(String s) throws IOException{
		String out = "";
		for(byte b : s.getBytes("UTF-8"))
			out += (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || "-._~".indexOf(b) >= 0 ? "" + (char)b : String.format("%%%02X", b & 0xff);
		return out;
	}

	void send(HttpExchange ex, int code, String message, JSONObject response) throws IOException{
		JSONObject json = response == null ? new JSONObject().put("stat", "FAIL").put("code", code * 100).put("message", message) : new JSONObject().put("stat", "OK").put("response", response);
		byte[] body = json.toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
