/*
 * Holds request settings for one reference text: core type, refText and typeThres as given, with
 * rank 100 and attachAudioUrl and symbol both 1.
 */
package com.lanvifen.engine.singsound;

public class SingsoundStringData {
	
	private String coreType;
	private int typeThres;
	private String refText;
	private int rank;
	private int attachAudioUrl;
	private int symbol;
	
	public SingsoundStringData(String coreType, String refText, int typeThres) {
		this.coreType = coreType;
		this.refText = refText;
		this.rank = 100;
		this.attachAudioUrl = 1;
		this.symbol = 1;
		this.typeThres = typeThres;
	}

}
