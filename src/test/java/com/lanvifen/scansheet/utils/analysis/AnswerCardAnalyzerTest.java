/*
 * Feeds AnswerCardAnalyzer one scan result in JSON and checks what it reports to its listener: the
 * converted student list, the key, the uname and the side. Only onResult is captured, and it
 * stores its four arguments in got. The checks run right after onScanResult returns, so the result
 * must be delivered during that call.
 */
package com.lanvifen.scansheet.utils.analysis;

import static org.junit.Assert.assertEquals;

import com.lanvifen.scansheet.utils.Base64Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AnswerCardAnalyzerTest {

    /**
     * Holds onResult's arguments in order: json, key, uname, side.
     */
    private final String[] got = new String[4];

    @Test
    public void sideAScanBecomesScandtkStudentList() throws Exception {
        // A three-byte temp file serves as the answer image; only its Base64 text is compared.
        File image = File.createTempFile("sheet", ".jpg");
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[]{1, 2, 3});
        out.close();
        AnswerCardAnalyzer analyzer = new AnswerCardAnalyzer(new AnswerCardAnalyzer.AnalysisListener() {
            @Override
            public void onResult(String json, String key, String uname, String side) {
                got[0] = json;
                got[1] = key;
                got[2] = uname;
                got[3] = side;
            }

            @Override
            public void onIgnored() {
            }

            @Override
            public void onError() {
            }
        }, false, true);
        // choice "A||C|" splits on | into four answers, with the empty ones kept; score has two
        // entries and images has one path.
        analyzer.onScanResult("{\"uid\":\"20231\",\"side\":\"A\",\"choice\":\"A||C|\",\"score\":[3,0.5],\"images\":[\""
                + image.getAbsolutePath() + "\"]}");

        // The key joins uid and side: "20231" and "A" give "20231A".
        assertEquals("20231A", got[1]);
        assertEquals("20231", got[2]);
        assertEquals("A", got[3]);
        JSONObject student = new JSONArray(got[0]).getJSONObject(0);
        assertEquals("20231", student.getString("uname"));
        assertEquals("A", student.getString("side"));
        assertEquals("[\"A\",\"\",\"C\",\"\"]", student.getJSONArray("xzAnswer").toString());
        JSONArray score = student.getJSONArray("score");
        assertEquals(2, score.length());
        // The score 3 is written as "3", not "3.0".
        assertEquals("3", score.getJSONObject(0).getString("subScore"));
        assertEquals(Base64Utils.fileToBase64(image.getAbsolutePath()), score.getJSONObject(0).getString("answerPic"));
        assertEquals("0.5", score.getJSONObject(1).getString("subScore"));
        // The second score has no image, so its answerPic is "".
        assertEquals("", score.getJSONObject(1).getString("answerPic"));
    }
}
