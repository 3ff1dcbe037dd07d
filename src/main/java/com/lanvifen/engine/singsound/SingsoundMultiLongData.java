/*
 * Holds request settings for a multi-long-answer evaluation: the given core type, rank 100,
 * precision 1, attachAudioUrl 1, and one lm entry per question in order.
 */
package com.lanvifen.engine.singsound;

import java.util.ArrayList;
import java.util.List;

public class SingsoundMultiLongData {
	
	private String coreType;
	private int rank;
	private float precision;
	private int attachAudioUrl;
	
	private List<Answer> lm;
	
	public SingsoundMultiLongData(String coreType, List<String> questions) {
		this.coreType = coreType;
		this.rank = 100;
		this.precision = 1f;
		this.attachAudioUrl = 1;
		this.lm = new ArrayList<Answer>(questions.size());
		for (String item : questions) {
			this.lm.add(new Answer(item));
		}
	}

	private class Answer {

		private String text;

		public Answer(String text) {
			this.text = text;
		}
	}

}
