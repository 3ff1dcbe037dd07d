/*
 * Holds request settings for a multi-answer evaluation: the given core type, rank 100, precision
 * 1, attachAudioUrl 1 and an empty quest_ans. Each question is wrapped twice, once in lm and once
 * in key, in input order.
 */
package com.lanvifen.engine.singsound;

import java.util.ArrayList;
import java.util.List;

public class SingsoundMultiAnswersData {
	
	private String coreType;
	private int rank;
	private float precision;
	private String quest_ans;
	private int attachAudioUrl;
	private String para;
	
	private List<Answer> lm;
	private List<Answer> key;
	
	public SingsoundMultiAnswersData(String coreType, List<String> questions) {
		this.coreType = coreType;
		this.rank = 100;
		this.precision = 1f;
		this.quest_ans = "";
		this.attachAudioUrl = 1;
		StringBuilder builder = new StringBuilder();
		this.lm = new ArrayList<Answer>(questions.size());
		this.key = new ArrayList<Answer>(questions.size());
		for (String item : questions) {
			// para joins the questions, each followed by ". ", e.g. ["A","B"] gives "A. B. ".
			builder.append(item).append(". ");
			this.lm.add(new Answer(item));
			this.key.add(new Answer(item));
		}
		para = builder.toString();
	}

	private class Answer {

		private String text;

		public Answer(String text) {
			this.text = text;
		}
	}
}
