// Stand-in for Unisound's native VAD library libvadnn (System.loadLibrary("vadnn") in com.altemex.jni.UniVadnn),
// not shippable here: the same five uniVad* functions, deciding from the energy of each 10 ms pack of 16-bit PCM.
// uniVadProcess returns 0 (nothing yet), a negative value when speech begins, 1001 when no speech came within the
// "before" time (option 2), and a positive value when speech was followed by the "after" silence (option 0).
package cn.yunzhisheng;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import speech.EvalScorer;

public class vadnn {
    private static final Map<Long, State> HANDLES = new HashMap<>();
    private static long next = 1;

    private static class State {
        int beforeMs = 3000, afterMs = 1000, elapsedMs, silenceMs, voicedRun;
        double floor = -60;
        boolean inSpeech;
    }

    public static synchronized long uniVadInit(String workingDir, Object cfgObj) {
        if (workingDir == null || !new File(workingDir).exists()) return -1;
        HANDLES.put(next, new State());
        return next++;
    }

    public static synchronized int uniVadReset(long handle) {
        return HANDLES.put(handle, new State()) == null ? -1 : 0;
    }

    public static synchronized int uniVadFree(long handle) {
        return HANDLES.remove(handle) == null ? -1 : 0;
    }

    public static synchronized int uniVadProcess(long handle, byte[] speechData, int len) {
        State s = HANDLES.get(handle);
        if (s == null) return 0;
        double db = EvalScorer.dbfs(speechData, 0, len);
        s.elapsedMs += len / 32;
        boolean voiced = db >= Math.max(s.floor + 12, -45);
        s.floor = voiced ? s.floor + 0.01 : Math.min(db, s.floor + 0.5);
        if (!s.inSpeech) {
            s.voicedRun = voiced ? s.voicedRun + 1 : 0;
            if (s.voicedRun >= 3) {
                s.inSpeech = true;
                s.silenceMs = 0;
                return -1;
            }
            return s.elapsedMs >= s.beforeMs ? 1001 : 0;
        }
        s.silenceMs = voiced ? 0 : s.silenceMs + len / 32;
        return s.silenceMs >= s.afterMs ? 1 : 0;
    }

    public static synchronized int uniVadSetOption(long handle, int opt, String val) {
        State s = HANDLES.get(handle);
        if (s == null) return -1;
        try {
            if (opt == 0) s.afterMs = Integer.parseInt(val.trim());
            else if (opt == 2) s.beforeMs = Integer.parseInt(val.trim());
            else return 0;   // other options (4 low energy, 5 its penalty) are accepted
        } catch (NumberFormatException e) {
            return -1;
        }
        return 0;
    }
}
