/*
 * Static helpers: turning an "HH:MM" string into minutes, mapping a route name from the times feed
 * to its GTFS short name when the selected database is 1, and testing whether a string is a
 * decimal number.
 */
package it.midanix.busitalia;

import it.midanix.busitalia.singletons.SettingsManager;

public class Helper {
	/**
	 * Expects a two-digit hour, a separator, then minutes: "07:45" gives 7 * 60 + 45 = 465; a
	 * string shorter than two characters or with non-digits throws.
	 */
	public static int convertStringToMinutes(String time) {
		int hour = Integer.parseInt(time.substring(0, 2));
		int minutes = Integer.parseInt(time.substring(3));
		return hour * 60 + minutes;
	}
	
	public static String convertToGTFSRouteShortNameFromTimesXML(String timesRouteShortName)
	{
		SettingsManager sm = SettingsManager.getInstance();
		// Only database 1 gets the mapping; any other selection returns the name unchanged.
		return sm.getCurrentlySelectedDatabase() == 1 ?  
	    convertToGTFSRouteShortNameFromTimesXML_Turin(timesRouteShortName) :
    		timesRouteShortName;
	}
	
	private static String convertToGTFSRouteShortNameFromTimesXML_Turin(String timesRouteShortName)
	{
    	// Matches are exact and case-sensitive; any name not listed passes through unchanged.
    	if (timesRouteShortName.equals("NightBuster1arancio")) {
    		timesRouteShortName = "1a";
    	}
    	else if (timesRouteShortName.equals("NightBuster4rossa")) {
    		timesRouteShortName = "4r";
    	}
    	else if (timesRouteShortName.equals("NightBuster4azzurra")) {
    		timesRouteShortName = "4a";
    	}
    	else if (timesRouteShortName.equals("NightBusterviola5")) {
    		timesRouteShortName = "5v";	
    	}
    	else if (timesRouteShortName.equals("NightBuster10gialla")) {
    		timesRouteShortName = "10g";	
    	}
    	else if (timesRouteShortName.equals("NightBuster15rosa")) {
    		timesRouteShortName = "15r";	
    	}
    	else if (timesRouteShortName.equals("NightBuster18blu")) {
    		timesRouteShortName = "18b";	
    	}
    	else if (timesRouteShortName.equals("NightBuster57oro")) {
    		timesRouteShortName = "N57";	
    	}
    	else if (timesRouteShortName.equals("NightBuster60argento")) {
    		timesRouteShortName = "60a";
    	}
    	else if (timesRouteShortName.equals("NightBusterverde68")) {
    		timesRouteShortName = "68v";
    	}
    	return timesRouteShortName;
	}
	
	/**
	 * Accepts "12" and "-3.5"; rejects "+3", "3." and ".5".
	 */
	public static boolean isNumeric(String str)
	{
	  return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}
}
