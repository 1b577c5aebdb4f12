// Stand-in for the ad framework's option VO: the named params of one network, banner, intro or exit option.
package com.garvelia.ads.data.vo;

import java.util.HashMap;
import java.util.Map;

public class OptionVO {

	private final Map<String, String> params = new HashMap<String, String>();

	public OptionVO put(String name, String value) {
		this.params.put(name, value);
		return this;
	}

	public String getParamValue(String name) {
		return this.params.get(name);
	}
}
