/*
 * Reads fields from device JSON replies. A reply counts as successful only when STATUS.RESULT
 * equals SUCCESS ignoring case, and the token getters return a value only for successful replies.
 */
package tv.belsario.model.controllers.services.smartcast;

import org.json.JSONObject;

public class SmartcastResponseParser {

	public boolean isResultSuccess(JSONObject responseJson) {

		boolean isSuccess = false;

		// Step 1: Fetch result value from STATUS.RESULT
		if (null != responseJson) {
			JSONObject statusJson = responseJson.optJSONObject("STATUS");
			if (null != statusJson) {
				String result = statusJson.optString("RESULT");
				if ("SUCCESS".equalsIgnoreCase(result)) {
					isSuccess = true;
				}
			}
		}

		return isSuccess;
	}
	
	public int getPairingRequestToken(JSONObject responseJson) {
		
		// Token is read from ITEM.PAIRING_REQ_TOKEN
		if (!isResultSuccess(responseJson)) {
			return 0;
		}
		
		if (null != responseJson) {
			JSONObject itemJson = responseJson.optJSONObject("ITEM");
			if (null != itemJson) {
				return itemJson.optInt("PAIRING_REQ_TOKEN", 0);
			}
		}
		
		return 0;
	}
	
	public String getAuthToken(JSONObject responseJson) {
		
		// Token is read from ITEM.AUTH_TOKEN
		if (!isResultSuccess(responseJson)) {
			return null;
		}
		
		if (null != responseJson) {
			JSONObject itemJson = responseJson.optJSONObject("ITEM");
			if (null != itemJson) {
				return itemJson.optString("AUTH_TOKEN", null);
			}
		}
		
		return null;
	}

}
