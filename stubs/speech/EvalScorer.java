// Stand-in scorer shared by the speech-engine stand-ins (Unisound oralEdu, SingSound, Skegn, Chivox), whose real
// engines can't be had: scores 16 kHz mono 16-bit PCM against a reference text from frame energy alone.
// 10 ms frames -> level in dBFS; noise floor = 10th percentile; voiced = level >= max(floor + 12, -45) dB;
// speech segments = voiced runs joined across gaps < 150 ms. Silence gives all scores 0 and voiced == false.
package speech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EvalScorer {
    private static final int FRAME = 160;                    // samples in 10 ms
    private static final Pattern WORD = Pattern.compile("[A-Za-z']+");
    private static final Pattern VOWELS = Pattern.compile("[aeiouy]+", Pattern.CASE_INSENSITIVE);

    public static final class Word {
        public final String text;
        public final int syllables;
        public int beginMs, endMs;
        /** 0..100 */
        public int score;

        Word(String text) {
            this.text = text;
            Matcher m = VOWELS.matcher(text);
            int n = 0;
            while (m.find()) n++;
            syllables = Math.max(1, n);
        }
    }

    public static final class Result {
        public boolean voiced;
        public int beginMs, endMs, durationMs;
        /** 0..100 */
        public int integrity, fluency, pronunciation, overall;
        public final List<Word> words = new ArrayList<>();
    }

    private EvalScorer() {
    }

    /** The words [A-Za-z']+ of a reference text. */
    public static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = WORD.matcher(text == null ? "" : text);
        while (m.find()) out.add(m.group());
        return out;
    }

    /** Level of len bytes of PCM from off, in dBFS (-100 for digital silence). */
    public static double dbfs(byte[] pcm, int off, int len) {
        double sum = 0;
        int n = len / 2;
        for (int i = 0; i < n; i++) {
            int s = (short) ((pcm[off + 2 * i] & 0xFF) | (pcm[off + 2 * i + 1] << 8));
            sum += (double) s * s;
        }
        return n == 0 || sum == 0 ? -100 : 10 * Math.log10(sum / n) - 90.309;
    }

    /** Input volume 0..100: -60 dBFS and below is 0, full scale is 100. */
    public static int volume(byte[] buf, int len) {
        return clamp((dbfs(buf, 0, len) + 60) * 100 / 60);
    }

    public static Result score(byte[] pcm16kMono, String refText, String coreType) {
        return score(pcm16kMono, refText, coreType, 1.6f);
    }

    /** adjust: the engine's leniency, 1.6 neutral, lower is stricter. coreType containing "word": no pause penalty. */
    public static Result score(byte[] pcm, String refText, String coreType, float adjust) {
        Result r = new Result();
        for (String w : words(refText)) r.words.add(new Word(w));
        int nf = pcm.length / (FRAME * 2);
        r.durationMs = nf * 10;
        double[] db = new double[nf];
        for (int i = 0; i < nf; i++) db[i] = dbfs(pcm, i * FRAME * 2, FRAME * 2);
        double[] sorted = db.clone();
        Arrays.sort(sorted);
        double floor = nf == 0 ? -100 : sorted[nf / 10];
        double thr = Math.max(floor + 12, -45);
        boolean[] voiced = new boolean[nf];
        int voicedFrames = 0;
        double voicedDb = 0;
        for (int i = 0; i < nf; i++) {
            if (voiced[i] = db[i] >= thr) {
                voicedFrames++;
                voicedDb += db[i];
            }
        }
        if (voicedFrames == 0) return r;
        // segments: voiced runs, gaps < 150 ms joined; pauses = gaps > 300 ms inside speech
        List<int[]> segs = new ArrayList<>();
        for (int i = 0; i < nf; i++) {
            if (!voiced[i]) continue;
            int j = i;
            while (j < nf && voiced[j]) j++;
            int[] last = segs.isEmpty() ? null : segs.get(segs.size() - 1);
            if (last != null && i - last[1] < 15) last[1] = j;
            else segs.add(new int[]{i, j});
            i = j;
        }
        int pauses = 0;
        for (int k = 1; k < segs.size(); k++) if (segs.get(k)[0] - segs.get(k - 1)[1] > 30) pauses++;
        r.voiced = true;
        r.beginMs = segs.get(0)[0] * 10;
        r.endMs = segs.get(segs.size() - 1)[1] * 10;
        int syllables = 0;
        for (Word w : r.words) syllables += w.syllables;
        double expectedMs = Math.max(300, 220.0 * syllables + 100.0 * r.words.size());
        double speechMs = Math.max(10, r.endMs - r.beginMs);
        r.integrity = clamp(100.0 * voicedFrames * 10 / expectedMs);
        boolean word = coreType != null && coreType.toLowerCase().contains("word");
        r.fluency = clamp(100 - (word ? 0 : 12 * pauses) - 30 * Math.abs(expectedMs / speechMs - 1));
        double snr = voicedDb / voicedFrames - floor;
        r.pronunciation = clamp(40 + (Math.max(6, Math.min(30, snr)) - 6) * 55 / 24);
        double factor = Math.max(0.5, Math.min(1.2, adjust / 1.6));
        r.overall = clamp((0.4 * r.pronunciation + 0.3 * r.fluency + 0.3 * r.integrity) * factor);
        // per word: [begin, end] split in slots by syllables; score = voiced share of the slot x pronunciation
        double at = r.beginMs / 10.0, perSyl = syllables == 0 ? 0 : (r.endMs - r.beginMs) / 10.0 / syllables;
        for (Word w : r.words) {
            int from = (int) at, to = (int) Math.min(nf, Math.round(at + perSyl * w.syllables));
            int v = 0;
            for (int i = from; i < to; i++) if (voiced[i]) v++;
            w.beginMs = from * 10;
            w.endMs = to * 10;
            w.score = to > from ? clamp(100.0 * v / (to - from) * r.pronunciation / 100) : 0;
            at += perSyl * w.syllables;
        }
        return r;
    }

    private static int clamp(double v) {
        return (int) Math.round(Math.max(0, Math.min(100, v)));
    }
    private static final Pattern PHONE = Pattern.compile("th|sh|ch|ng|[aeiouy]+|[a-z]");
    private static final java.util.Map<String, String> ARPABET = new java.util.HashMap<>();
    static {
        for (String pair : ("a:ae e:eh i:ih o:oh u:ah y:iy ee:iy ea:iy ie:iy oo:uw ou:aw ow:aw ai:ey ay:ey ei:ey ey:ey"
                + " oi:oy oy:oy c:k q:k x:k j:jh h:hh").split(" ")) ARPABET.put(pair.split(":")[0], pair.split(":")[1]);
    }

    /** Rough phonemes of a word as ARPAbet-like keys ("n", "ay", "s"): its letters and vowel groups; other groups "ax". */
    public static List<String> phones(String word) {
        List<String> out = new ArrayList<>();
        Matcher m = PHONE.matcher(word.toLowerCase());
        while (m.find()) {
            String p = ARPABET.get(m.group());
            out.add(p != null ? p : m.group().matches("[aeiouy]{2,}") ? "ax" : m.group());
        }
        return out;
    }

    /** Writes 16 kHz mono 16-bit PCM as a WAV file; returns its path ("" when it can't be written). */
    public static String saveWav(java.io.File file, byte[] pcm) {
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length);
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(h.array());
            out.write(pcm);
            return file.getAbsolutePath();
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
