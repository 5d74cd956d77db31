/*
 * Decrypts a server response and parses it as JSON, and records an error message either when that
 * fails or when the JSON carries a non-empty "error" field.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	private JSONObject json;
	private String error;
	
	public ResponseParser(String responseString) {
		
		json = null;
		
		try {
			
			// The first 8 characters are a clear-text prefix that completes the password; for
			// "ab12cd34XYZ…" the password is "PASSWORD_PREFIXab12cd34" and "XYZ…" is the
			// ciphertext.
			String password = "PASSWORD_PREFIX" + responseString.substring(0, 8);
			String data = responseString.substring(8);
			String responseJsonString = CryptoUtils.decrypt(data, password);
			json = new JSONObject(responseJsonString);
		} catch (Exception e) {

			e.printStackTrace();
		}

		if (json == null)
			error = "Error decrypting data";
		else {

			if (getValue("error").length() > 0)
				error = getValue("error");
		}
	}
	
	/**
	 * Returns "" when the key is missing or not convertible to a string, so callers test for
	 * emptiness rather than null.
	 */
	public String getValue(String key) {
		
		String returnValue = "";
		try {
			returnValue = json.getString(key);
		}
		catch (JSONException e) { 

			;
		}
		return returnValue; 
	}
	
	public JSONObject getJson() {
		
		return json;
	}
	
	public String getError() {
		return error;
	}
}
