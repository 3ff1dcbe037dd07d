/*
 * Converts a speech-scoring engine's JSON reply into a RecordResult. parse picks a parser by type:
 * 0 for a sentence, 1 for a paragraph, 2 for a single word, and anything else for multiple
 * answers. It then tags the result with the engine and rewrites its error message. Each parser
 * reads recordId, audioUrl (with ".mp3" appended), error and errId, then the nested "result"
 * object, and returns early without it. Word fragments are found by searching each word's
 * lowercased text in the lowercased reference text from a moving cursor, so repeated words map to
 * successive occurrences. Any word scoring under 60 also has its fragment added to errChars.
 */
package com.lanvifen.engine.singsound;

import android.text.TextUtils;

import com.lanvifen.engine.PhoneticSymbols;
import com.lanvifen.engine.MarkedText.Sentence;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.engine.RecordResult.WordResult;
import com.lanvifen.util.TextConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingsoundJsonParser {
	
	/**
	 * The sentences list is used only for types 0 and 1, and only its first entry is read.
	 */
	public static RecordResult parse(JSONObject json, int type, List<Sentence> sentences) {
		RecordResult recordResult = null;
		switch (type) {
		case 0: // sentence
			recordResult = parseSentence(json, sentences);
			break;
		case 1: // paragraph
			recordResult = parseParagraph(json, sentences);
			break;
		case 2: // word test
			recordResult = parseWord(json);
			break;
		default:
			recordResult = parseMultiLongAnswers(json);
			break;
		}
		if (recordResult != null) {
			recordResult.from = RecordEngineFactory.RecordEngineType.kSingSound;
			recordResult._from = TextConverter.engineName(recordResult.from);
			// The raw error text is replaced by the standardErr message built from errorId.
			recordResult.error = standardErr(recordResult.errorId, recordResult.error);
		}
		return recordResult;
	}
	
	private static RecordResult parseSentence(JSONObject result, List<Sentence> sentences) {
		RecordResult recordResult = new RecordResult();
		try {
			Sentence sentence = null;
			if (sentences != null && sentences.size() > 0) {
				sentence = sentences.get(0);
			}
			recordResult.id = result.optString("recordId");
			recordResult.audioUrl = result.optString("audioUrl") + ".mp3";
			recordResult.error = result.optString("error");
			recordResult.errorId = result.optInt("errId");
			String referenceText = result.optString("refText");
			// The first sentence's text wins over the JSON refText and becomes the text searched
			// for word positions.
			if (sentence != null && !TextUtils.isEmpty(sentence.text)) {
				referenceText = sentence.text;
				recordResult.refText.add(sentence.text);
			} else if (!TextUtils.isEmpty(referenceText)) {
				recordResult.refText.add(referenceText);
			}
			JSONObject params = result.optJSONObject("result");
			// Without "result" (some replies carry only an error), only ids, audio, error and
			// refText are filled.
			if (params == null) { // 部分情况会报error
				return recordResult;
			}
			recordResult.begin = params.optInt("delaytime");
			// end is an offset from the same origin as begin, e.g. delaytime 300 and wavetime 2000
			// give end 2300.
			recordResult.end = recordResult.begin + params.optInt("wavetime");
			// fluency arrives either as a plain int or as an object holding "overall". getInt
			// throws for the object form, which triggers the fallback. If the key is missing,
			// fluency keeps its default.
			try {
				recordResult.fluency = params.getInt("fluency");
			} catch (JSONException e) {
				JSONObject fluencyNode = params.optJSONObject("fluency");
				if(fluencyNode != null) {
					recordResult.fluency = fluencyNode.optInt("overall");
				}
			}
			recordResult.integrity = params.optInt("integrity");
			recordResult.pronunciation = params.optInt("pron");
			recordResult.score = params.optInt("overall");
			JSONObject rhythm = params.optJSONObject("rhythm");
			JSONArray details = params.optJSONArray("details");
			recordResult.words = new ArrayList<>();
			recordResult.errChars = new ArrayList<>();
			if (details != null) {
				int size = details.length();
				JSONObject item;
				WordResult word;
				int last = 0;
				// Lowercasing both sides makes the indexOf search below case-insensitive.
				referenceText = referenceText.toLowerCase();
				for (int i = 0; i < size; ++i) {
					item = details.getJSONObject(i);
					word = recordResult.allocWordResult();
					word.text = item.optString("char");
					if (item.has("beginindex")) {
						word.fragment.start = item.optInt("beginindex");
						// endindex is inclusive, so 1 is added for an exclusive end, e.g.
						// beginindex 4 and endindex 8 give [4,9).
						word.fragment.end = item.optInt("endindex") + 1;
					} else {
						// Searching from last keeps repeated words in order. In "the cat and the
						// dog", the second "the" is searched from 11 and found at 12. Text that is
						// not found falls back to start 0.
						word.fragment.start = referenceText.indexOf(word.text.toLowerCase(), last);
						if (word.fragment.start < 0)
							word.fragment.start = 0;
						word.fragment.end = word.fragment.start + word.text.length();
						last = word.fragment.end;
					}
					// Clamping keeps fragments non-negative in length, e.g. a missing endindex
					// yields end 1, which becomes 5 when beginindex is 5.
					if (word.fragment.end < word.fragment.start)
						word.fragment.end = word.fragment.start;
					word.score = item.optInt("score");
					if (word.score < 60)
						recordResult.errChars.add(word.fragment);
					// Stress data is kept only for words with a nonzero reference. The overall
					// rhythm stress is copied whenever such a word appears.
					if (item.optInt("stressref") != 0) {
						word.stressRef = item.optInt("stressref");
						word.stress = item.optInt("stressscore");
						if (rhythm != null)
							recordResult.stress = rhythm.optInt("stress");
					}
					if (item.optInt("toneref") != 0) {
						word.toneRef = item.optInt("toneref");
						word.tone = item.optInt("tonescore");
						if (rhythm != null)
							recordResult.tone = rhythm.optInt("tone");
					}
					recordResult.words.add(word);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return recordResult;
	}
	
	/**
	 * Treats the whole refText as one word spanning [0, length) with the overall score. Phones
	 * from the first details entry become phonetic symbols.
	 */
	private static RecordResult parseWord(JSONObject result) {
		RecordResult recordResult = new RecordResult();
		try {
			recordResult.id = result.optString("recordId");
			recordResult.audioUrl = result.optString("audioUrl") + ".mp3";
			recordResult.error = result.optString("error");
			recordResult.errorId = result.optInt("errId");
			String refText = result.optString("refText");
			if (!TextUtils.isEmpty(refText)) {
				recordResult.refText.add(refText);
			}
			JSONObject params = result.optJSONObject("result");
			if (params == null) { // 部分情况会报error
				return recordResult;
			}
			recordResult.begin = params.optInt("delaytime");
			recordResult.end = recordResult.begin + params.optInt("wavetime");
			recordResult.fluency = params.optInt("fluency");
			recordResult.integrity = params.optInt("integrity");
			recordResult.pronunciation = params.optInt("pron");
			recordResult.score = params.optInt("overall");
			recordResult.words = new ArrayList<>();
			WordResult word = recordResult.allocWordResult();
			word.score = recordResult.score;
			word.text = refText;
			word.fragment.start = 0;
			word.fragment.end = refText != null ? refText.length() : 0;
			recordResult.words.add(word);
			// errChars is created here only for a failing score; otherwise it stays as
			// RecordResult set it.
			if (recordResult.score < 60) {
				recordResult.errChars = new ArrayList<>();
				recordResult.errChars.add(word.fragment);
			}
			JSONArray details = params.optJSONArray("details");
			if (details != null) {
				// Only the first details entry carries the word's phones. An empty array makes
				// getJSONObject throw, which the catch below absorbs.
				JSONObject item = details.getJSONObject(0);
				if (item != null) {
					JSONArray phones = item.optJSONArray("phone");
					if (phones != null) {
						int size = phones.length();
						recordResult.symbols = new ArrayList<>();
						for (int i = 0; i < size; ++i) {
							item = phones.getJSONObject(i);
							String key = item.optString("char");
							// Phones with an empty char are skipped. The others pair the looked-up
							// symbol with the raw key and the phone score.
							if (key.length() > 0) {
								String symbol = (String) PhoneticSymbols.phoneticMap.get(key);
								recordResult.symbols.add(recordResult.allocSymbols(symbol, key, item.optInt("score")));
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return recordResult;
	}
	
	/**
	 * Collects one reference text, then walks sentences ("details") and their words
	 * ("snt_details"). It places each word by locating the sentence in the reference and the word
	 * inside the sentence.
	 */
	private static RecordResult parseParagraph(JSONObject result, List<Sentence> sentences) {
		RecordResult recordResult = new RecordResult();
		try {
			Sentence sentence = null;
			if (sentences != null && sentences.size() > 0) {
				sentence = sentences.get(0);
			}
			recordResult.id = result.optString("recordId");
			recordResult.audioUrl = result.optString("audioUrl") + ".mp3";
			recordResult.error = result.optString("error");
			recordResult.errorId = result.optInt("errId");
			JSONObject refText = result.optJSONObject("refText");
			if (refText != null) {
				String text = refText.optString("lm");
				// Texts containing "s:" or "t:" are not kept as reference text.
				if (!TextUtils.isEmpty(text) && !text.contains("s:") && !text.contains("t:")) {
					recordResult.refText.add(text);
				}
			} else {
				String text = result.optString("refText");
				if (!TextUtils.isEmpty(text)&& !text.contains("s:") && !text.contains("t:")) {
					recordResult.refText.add(text);
				}
			}
			// Unlike sentence parsing, the first sentence's text is a fallback, used only when the
			// JSON gave no reference text.
			if (sentence != null) {
				if (recordResult.refText.size() == 0) {
					recordResult.refText.add(sentence.text);
				}
			}
			JSONObject params = result.optJSONObject("result");
			if (params == null) { // 部分情况会报error
				return recordResult;
			}
			recordResult.begin = params.optInt("delaytime");
			recordResult.end = recordResult.begin + params.optInt("wavetime");
			JSONObject fluency = params.optJSONObject("fluency");
			// 80 is used when fluency is neither an object nor a plain value; the object's
			// "overall" takes precedence.
			recordResult.fluency = 80;
			if(fluency != null) {
				recordResult.fluency = fluency.optInt("overall");
			} else if(params.has("fluency")) {
				recordResult.fluency = params.optInt("fluency");
			}
			recordResult.integrity = params.optInt("integrity");
			recordResult.score = params.optInt("overall");
			recordResult.pronunciation = params.optInt("pron");
			JSONArray details = params.optJSONArray("details");
			recordResult.words = new ArrayList<>();
			recordResult.errChars = new ArrayList<>();
			if (details != null) {
				JSONObject item;
				WordResult word;
				// With no reference text, refs stays empty, so no sentence is located and every
				// word gets a fallback fragment.
				String refs = "";
				int index;
				int last = 0;
				String itext;
				if (recordResult.refText.size() > 0) {
					refs = recordResult.refText.get(0).toLowerCase();
				}
				int size = details.length();
				for (int i = 0; i < size; ++i) {
					item = details.getJSONObject(i);
					index = -1;
					itext = item.optString("text").toLowerCase();
					if (!TextUtils.isEmpty(itext)) {
						// index is the sentence's offset in refs, and last moves past it so the
						// next sentence is searched after it.
						index = refs.indexOf(itext, last);
						if (index >= 0)
							last = index + itext.length();
					}
					JSONArray subdetails = item.optJSONArray("snt_details");
					// wlast restarts for each sentence because word positions are searched within
					// itext and then shifted by index.
					int wlast = 0;
					for (int k = 0, ksize = subdetails != null ? subdetails.length() : 0; k < ksize; ++k) {
						item = subdetails.getJSONObject(k);
						word = recordResult.allocWordResult();
						word.score = item.optInt("score");
						word.text = item.optString("char");
						int start = -1;
						int end = -1;
						if (!TextUtils.isEmpty(word.text)) {
							int pos = itext.indexOf(word.text.toLowerCase(), wlast);
							if (index >= 0 && pos >= 0) {
								// Example: refs "hi. good day.", sentence "good day." at index 4,
								// word "day" at pos 5 gives [9,12).
								start = pos + index;
								end = start + word.text.length();
								wlast = pos + word.text.length();
							}
						}
						// If the sentence or the word was not located, the fragment falls back to
						// [0, text length).
						if (start < 0) {
							word.fragment.start = 0;
							word.fragment.end = word.text != null ? word.text.length() : 0;
						} else {
							word.fragment.start = start;
							word.fragment.end = end;
						}
						if (word.score < 60)
							recordResult.errChars.add(word.fragment);
						recordResult.words.add(word);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return recordResult;
	}
	
	/**
	 * Reference texts come from params.request.lm[].text. From "result" only begin, end and the
	 * overall score are read.
	 */
	private static RecordResult parseMultiLongAnswers(JSONObject result) {
		RecordResult recordResult = new RecordResult();
		try {
			recordResult.id = result.optString("recordId");
			recordResult.audioUrl = result.optString("audioUrl") + ".mp3";
			recordResult.error = result.optString("error");
			recordResult.errorId = result.optInt("errId");
			JSONObject params = result.optJSONObject("params");
			if (params != null) {
				params = params.optJSONObject("request");
				if (params != null) {
					JSONArray lm = params.optJSONArray("lm");
					if (lm != null) {
						JSONObject item;
						for (int i = 0, size = lm.length(); i < size; ++i) {
							item = lm.getJSONObject(i);
							String itext = item.optString("text");
							if (!TextUtils.isEmpty(itext)) {
								recordResult.refText.add(itext);
							}
						}
					}
				}
			}
			params = result.optJSONObject("result");
			if (params == null) { // 部分情况会报error
				return recordResult;
			}
			recordResult.begin = params.optInt("delaytime");
			recordResult.end = recordResult.begin + params.optInt("wavetime");
			recordResult.score = params.optInt("overall");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return recordResult;
	}
	
	private static int fourToHundred(int score) {
		if (score <= 0)
			return 0;
		if (score == 1)
			return 54;
		if (score == 2)
			return 69;
		if (score == 3)
			return 85;
		return 100;
	}
	
	/**
	 * Ids 40092 (recording too long), 60010 (unstable network) and 70001 (SDK needs an upgrade)
	 * get fixed messages. The first two append "(errId-err)". Any other id with non-empty err gets
	 * a network-busy message asking for a retry in 2–3 minutes. A null or empty err is returned
	 * unchanged.
	 */
	public static String standardErr(int errId, String err) {
		String msg = null;
		switch (errId) {
			case 40092: // 超过录音时长
				msg = String.format("录音时长超过上限,请主动结束录音或联系客服处理（%s-%s）", errId, err);
				break;
			case 60010: // 网络不稳定
				msg = String.format("网络不佳，请切换到更流畅的网络环境（%s-%s）", errId, err);
				break;
			case 70001:
				msg = String.format("SDK版本需要升级", errId, err);
				break;
			default:
				// This branch also catches errId 0 when error text is present, since only err is
				// tested.
				if (err != null && !"".equals(err)) {
					msg = String.format("网络繁忙，请等待2～3分钟后重试（%s-%s）", errId, err);
				} else {
					msg = err;
				}
				break;
		}
		return msg;
	}
}
