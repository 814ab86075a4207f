/*
 * Holds one alert GUID, fixed at construction.
 */
package com.belbevik.currenseek.custom;

	public class AlertSet {
	    public final String alertGuid;
	    
	
		public AlertSet(String alertGuid) {
	        this.alertGuid = alertGuid;
	    }
}
