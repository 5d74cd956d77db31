/*
 * Builds an encrypted request: parameters collect in a JSON object, which starts with the method
 * name. build serialises it, encrypts it with a password salted by a fresh random 8-character
 * prefix, and puts that prefix in front of the ciphertext, the form ResponseParser splits apart.
 */
package unnamed;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SignedRequest {

	public String method;
	private JSONObject params = new JSONObject();
	
	public SignedRequest(String _method) throws JSONException {
		
		method = _method;
		// The method name is sent as a "method" parameter inside the encrypted JSON as well as
		// kept in the field.
		addParam("method", method);
	}
	
	public SignedRequest addParam(String key, Object value) throws JSONException {
		
		params.put(key, value);
		// Returns this, so calls can be chained.
		return this;
	}
	
	private String randomPrefix() {
		
		char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*".toCharArray();
	    StringBuilder sb = new StringBuilder();
	    Random random = new Random();
	    // Exactly 8 characters, drawn from the 70-character set above; the receiving side splits
	    // on that same length.
	    for (int i = 0; i < 8; i++) {
	        char c = chars[random.nextInt(chars.length)];
	        sb.append(c);
	    }
	    return sb.toString();
	}
	
	public String build() {
		
        String json = params.toString();
        
        String rndPrefix = randomPrefix();
        
        // The random prefix is sent in clear and also salts the encryption password
        return rndPrefix + CryptoUtils.encrypt(json, "PASSWORD_PREFIX" + rndPrefix);
	}
}
