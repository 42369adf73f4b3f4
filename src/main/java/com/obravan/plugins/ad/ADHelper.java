package com.obravan.plugins.ad;

import com.obravan.account.GameUserProfile;

public class ADHelper {

	/**
	 * A config applies unless it names ad types without this one, or member tags without the
	 * current member's.
	 */
	public static boolean checkAdConfigRules(GameUserProfile profile, int adType, ADConfig config) {
		if (config.getAdTypes() != null && !config.hasAdType(adType)) {
			return false;
		}
		return config.getTags() == null || (profile != null && ADConfig.contains(config.getTags(), profile.getTag()));
	}
}
