// Stand-in for CrushFTP's com.crushftp.client.Common (host program): stored-secret encoding and wildcard search.
package com.crushftp.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

public class Common {

	public static String encryptDecrypt(String s, boolean encrypt){
		if(encrypt)
			return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
		return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}

	public static boolean do_search(String pattern, String text, boolean b, int i){
		String regex = "";
		for(char c : pattern.toCharArray())
			regex += c == '*' ? ".*" : c == '?' ? "." : Pattern.quote("" + c);
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
	}
}
