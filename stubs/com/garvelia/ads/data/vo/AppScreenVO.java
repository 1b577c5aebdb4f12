// Stand-in for the ad framework's screen configuration: set by a run, empty by default.
package com.garvelia.ads.data.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The networks of one screen, in the order named, and the options each network has for the
 * screen. SCREENS holds the screens by activity class name; while it has none for an activity, that
 * activity runs with no network.
 */
public class AppScreenVO {

	public static final String NETWORK = "network";
	public static final String BANNER = "banner";
	public static final String INTRO = "intro";
	public static final String EXIT = "exit";

	public static final Map<String, AppScreenVO> SCREENS = new HashMap<String, AppScreenVO>();

	private final List<String> networkCodes = new ArrayList<String>();
	private final Map<String, OptionVO> options = new HashMap<String, OptionVO>();

	// Names the network for this screen (if not yet named) and gives it the option of the kind.
	public AppScreenVO setOption(String code, String kind, OptionVO optionVO) {
		if (!this.networkCodes.contains(code)) {
			this.networkCodes.add(code);
		}
		this.options.put(code + "/" + kind, optionVO);
		return this;
	}

	public List<String> getNetworkCodes() {
		return this.networkCodes;
	}

	// null when the network has no option of that kind
	public OptionVO getOptionVO(String code, String kind) {
		return this.options.get(code + "/" + kind);
	}
}
