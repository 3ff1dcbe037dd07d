/*
 * Plain data holder for a display text and a language string, each read and written through its
 * own getter and setter.
 */
package com.altemex.edu.oraleval.sdk.sep15;

public class OralEvalModel {

	private String DisplayText;
	
	private String Language;

	public String getDisplayText() {
		return DisplayText;
	}

	public void setDisplayText(String displayText) {
		DisplayText = displayText;
	}

	public String getLanguage() {
		return Language;
	}

	public void setLanguage(String language) {
		Language = language;
	}

}
