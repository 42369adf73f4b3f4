package com.obravan.plugins.ad;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's ad config, or one of its per-type sub-configs:
 * {"adId", "width", "height", "adTypes": [types turned on, or types a sub-config is for],
 * "tags": [member tags a sub-config is for], "ext": {"s", "i", "b", "n", "r"}}.
 */
public class ADConfig {

	private JSONObject json;

	public static ADConfig parse(JSONObject json) {
		ADConfig config = new ADConfig();
		config.json = json;
		return config;
	}

	public String getAdId() {
		return json.optString("adId");
	}

	public int getWidth() {
		return json.optInt("width");
	}

	public int getHeight() {
		return json.optInt("height");
	}

	public JSONObject getExtConfig() {
		return json.optJSONObject("ext");
	}

	public JSONArray getAdTypes() {
		return json.optJSONArray("adTypes");
	}

	public JSONArray getTags() {
		return json.optJSONArray("tags");
	}

	boolean hasAdType(int adType) {
		return contains(getAdTypes(), adType);
	}

	static boolean contains(JSONArray array, Object value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (String.valueOf(value).equals(array.optString(i))) return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "ADConfig" + json;
	}
}
