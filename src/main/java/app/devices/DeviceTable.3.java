package app.devices;

public abstract class DeviceTable {
	
	/**
	 * Each call returns a new, currently empty array, so a caller changing it never affects later
	 * calls.
	 */
	public static String[] getBlockedModels() {
		return new String[]{
		};
	}
	
	public static String[] getBlockedDevices() {
		return new String[]{
		};
	}
	
	/**
	 * @return entries of the form "model|device|number"
	 */
	public static String[] getKnownDevices() {
		// A model can appear with several device values (J9110 with J9110_EEA and J9110_RU), and
		// one device can appear under two model strings (lake_n), so look up the full model and
		// device pair. Models contain spaces, so split on '|' only; String.split takes a regex, so
		// escape it.
		return new String[]{"801SO|801SO|10", "A6013|OnePlus6T|10", "ELE-L29|ELE-L29EEA|10",
				"GM1903|OnePlus7_EEA|10", "GM1910|OnePlus7Pro|10", "GM1917|OnePlus7Pro|10", "H8166|H8166|10",
				"H8266|H8266|10", "H8314|H8314|10", "H8324|H8324|10", "H9493|H9493|10", "HD1900|OnePlus7T|10",
				"HD1903|OnePlus7T|10", "HRY-LX1|HRY-LX1RU|10", "HRY-LX1T|HRY-LX1TRU|10", "J9110|J9110_EEA|10",
				"J9110|J9110_RU|10", "J9210|J9210_EEA|10", "JSN-L21|JSN-L21|10", "JSN-L21|JSN-L21RU|10",
				"LM-G710N|judyln_lao_com|10", "LM-G820|alphalm_lao_com|10", "LM-V500N|flashlmdd_lao_com|10",
				"LYA-L29|LYA-L29|10", "MAR-LX1A|MAR-LX1AEEA|10", "MAR-LX1M|MAR-LX1MRU|10", "MI 8|dipper|10",
				"Mi A2|jasmine|10", "Mi A3|laurel_sprout|10", "moto g(7) plus|lake_n|10", "moto z4|foles_vzw|10",
				"motorola moto g(7) plus|lake_n|10", "motorola one action|troika|10", "motorola one power|chef|10",
				"motorola one vision|kane_sprout|10", "PCT-L29|PCT-L29RU|10", "Pixel 2|walleye|10", "Pixel 3 XL|crosshatch|10",
				"Pixel 3|blueline|10", "Pixel 3a|sargo|10", "Pixel 4 XL|coral|10", "POT-LX1|POT-LX1|10",
				"RMX1971|RMX1971EEA|10", "SM-A515F|a51nsxx|10", "SM-A600FN|a6ltexx|10", "SM-A705FN|a70qeea|10",
				"SM-G9600|starqltezh|10", "SM-G960F|starlteser|10", "SM-G960F|starltexx|10", "SM-G960U|starqltesq|10",
				"SM-G9650|star2qltezh|10", "SM-G965F|star2lteser|10", "SM-G965F|star2ltexx|10", "SM-G965U|star2qltesq|10",
				"SM-G970F|beyond0lteeea|10", "SM-G970F|beyond0lteser|10", "SM-G973F|beyond1lteser|10",
				"SM-G973U|beyond1qltesq|10", "SM-G975F|beyond2lteeea|10", "SM-G975F|beyond2lteser|10",
				"SM-G975F|beyond2ltexx|10", "SM-G975U|beyond2qltesq|10", "SM-N9600|crownqltezh|10",
				"SM-N960F|crownltexx|10", "SM-N960U|crownqltesq|10", "SM-N975F|d2seea|10", "SM-N975F|d2sxx|10",
				"SM-N975U|d2qsq|10", "SNE-LX1|SNE-LX1|10", "SO-01L|SO-01L|10", "SO-01M|SO-01M|10", "SO-03K|SO-03K|10",
				"STK-L21|STK-L21M|10", "STK-LX1|STK-L21HNRU|10", "VOG-L29|VOG-L29|10", "VOG-L29|VOG-L29EEA|10",
				"YAL-L21|YAL-L21RU|10", "YAL-L41|YAL-L41RU|10"
		};
	}
	
}
