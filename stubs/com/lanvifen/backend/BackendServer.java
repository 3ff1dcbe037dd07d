// Stand-in for the app's own backend (the servers behind ".../he/teacher/" and ".../he/student/"), which can't be had.
// One small HTTP server on the JDK's com.sun.net.httpserver. It routes by the path after /he/teacher/ or /he/student/
// (whatever host the app used), reads form or multipart POSTs and answers {"status":0,"data":...} or
// {"status":1,"data":{"error_msg":...,"intend":...}}, computed from the request and the state it keeps in memory
// (accounts, codes, classes, exams, scans, corrections, practice records) plus the regions, schools and catalogue in
// backend-data.tsv beside it. The files it makes (audio, PDFs, images, the update APK, uploads) are served over
// GET /file/<name> with Range. Codes it "sends" are printed and kept (lastCode).
// Manual run: java -cp target/classes:<the build classpath, for PDFBox> com.lanvifen.backend.BackendServer 8080
package com.lanvifen.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

    static class User { String uid, userName, phone = "", email = "", md5 = "", token = "", name = "", schoolId = "", invite = "", chosen = "";
        int identity; Stu stu; Set<String> unlocked = new LinkedHashSet<>(); Map<String, Long> seen = new HashMap<>(); }
    static class Clazz { String id, code, gradeId, name; User teacher; List<Stu> students = new ArrayList<>(); }
    static class Stu { String id, uname, name; Clazz clazz; User user; }
    static class Test { String id, name; User teacher; String[] issue; long created; Map<String, Sitting> classes = new LinkedHashMap<>(); }
    static class Sitting { Clazz clazz; long created; boolean ended; Map<String, Sheet> sheets = new LinkedHashMap<>(); } // a class in an exam
    static class Sheet { Stu stu; List<?> xz; double[] sub = {}; String picA = ""; boolean b; List<Item> items = new ArrayList<>(); }
    static class Item { String id, pic, marked = "", score = ""; int no; Test test; Sitting sitting; Sheet sheet; } // a side-B answer
    static class Practice { String id, score = ""; String[] issue; Stu stu; int count; long updated; }
    static class Fail extends RuntimeException { final int intend; Fail(int intend, String msg) { super(msg); this.intend = intend; } }

    private static final int I_ID = 1, I_YEAR = 2, I_GRADE = 3, I_VERSION = 4, I_MODULES = 5, I_CODE = 6, I_KEY = 7, I_POINTS = 8, I_B = 9, I_DOTS = 10,
        I_NAME = 11; // columns of an "issue" row
    private static final Map<String, List<String[]>> DATA = new HashMap<>(); // backend-data.tsv: kind -> rows
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Map<String, User> USERS = new LinkedHashMap<>();
    private static final Map<String, String[]> CODES = new HashMap<>(); // phone / e-mail -> {code, type}
    private static final Map<String, String> INVITES = new LinkedHashMap<>(); // invitation code -> uid of the teacher using it
    private static final Map<String, Clazz> CLASSES = new LinkedHashMap<>();
    private static final Map<String, Test> TESTS = new LinkedHashMap<>();
    private static final Map<String, Item> ITEMS = new LinkedHashMap<>();
    private static final Map<String, Practice> PRACTICES = new LinkedHashMap<>();
    private static final Map<String, Integer> CLICKS = new HashMap<>();
    private static final Random RND = new SecureRandom();
    private static HttpServer server;
    private static Map<String, Object> banner;
    private static int seq;
    private static String host; // "http://<Host header>" of the request being answered

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new InetSocketAddress(0).getAddress());
        System.out.println("[backend] listening on port " + port + "; set the app's API origin (sp_api_origin) to http://<this host>:" + port);
    }

    /** Starts with fresh state on the loopback port (0 = a free one) and returns the port. */
    public static int start(int port) throws IOException { return start(port, InetAddress.getLoopbackAddress()); }

    private static synchronized int start(int port, InetAddress address) throws IOException { // main: every interface, for a device
        if (server != null) return server.getAddress().getPort();
        load();
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", BackendServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static synchronized String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The last code "sent" to this phone or e-mail, null if none is pending. */
    public static synchronized String lastCode(String phoneOrEmail) { return CODES.containsKey(phoneOrEmail) ? CODES.get(phoneOrEmail)[0] : null; }

    /** The splash banner app/getbanner returns (title null: none); tapping it opens addr in the app. */
    public static synchronized void setBanner(String title, String addr, int waitSeconds) {
        banner = title == null ? null : obj("id", id(), "title", title, "addr", addr, "wait", waitSeconds, "type", "app");
    }

    private static void load() throws IOException {
        for (Map<?, ?> m : Arrays.asList(DATA, FILES, USERS, CODES, INVITES, CLASSES, TESTS, ITEMS, PRACTICES, CLICKS)) m.clear();
        banner = null;
        seq = 100000;
        InputStream in = BackendServer.class.getResourceAsStream("backend-data.tsv");
        if (in == null) throw new FileNotFoundException("com/lanvifen/backend/backend-data.tsv is not on the classpath");
        BufferedReader r = new BufferedReader(new InputStreamReader(in, UTF_8));
        for (String l; (l = r.readLine()) != null; ) {
            if (!l.startsWith("#") && !l.trim().isEmpty()) DATA.computeIfAbsent(l.split("\t")[0], k -> new ArrayList<>()).add(l.split("\t", -1));
        }
        for (String[] m : rows("master")) {
            User u = newUser();
            u.phone = m[1]; u.md5 = m[2]; u.name = m[3]; u.schoolId = m[4]; u.identity = 3;
        }
        for (String[] i : rows("invite")) INVITES.put(i[1], "");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), body;
            int k = Math.max(path.lastIndexOf("/he/teacher/"), path.lastIndexOf("/he/student/"));
            if (path.startsWith("/file/")) { serveFile(ex, path.substring(6)); return; }
            if (k < 0) { send(ex, 404, "text/plain", ("no such page: " + path).getBytes(UTF_8)); return; }
            Map<String, String> p = params(ex);
            synchronized (BackendServer.class) {
                host = "http://" + ex.getRequestHeaders().getFirst("Host");
                try {
                    Object data = api(path.substring(k + 12).replaceFirst("^/+", ""), p); // ".../he/teacher//account/logoff": slashes merge, as on the web server
                    body = "{\"status\":0" + (data == null ? "}" : ",\"data\":" + json(data) + "}");
                } catch (Fail f) {
                    if (f.intend == 404) { send(ex, 404, "text/plain", f.getMessage().getBytes(UTF_8)); return; }
                    body = json(obj("status", 1, "data", obj("error_msg", f.getMessage(), "intend", f.intend)));
                }
            }
            send(ex, 200, "application/json; charset=utf-8", body.getBytes(UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    private static Object api(String r, Map<String, String> p) {
        User u;
        Test t;
        Sitting s;
        Clazz c;
        String[] is;
        List<Object> l = new ArrayList<>();
        switch (r) {
            case "app/getbanner":
                if (banner != null) banner.put("picurl", file("banner_" + banner.get("id") + ".png", () -> png(0xF5A623)));
                return banner;
            case "app/checkupdate": {
                String[] f = rows("update").get(0);
                return num(v(p, "versionCode")) >= num(f[1]) ? null : obj("versionCode", (int) num(f[1]), "versionName", f[2],
                    "content", f[3].replace("\\n", "\n"), "isForce", (int) num(f[4]), "url", file("shuangyu_" + f[2] + ".apk", () -> zip(f[1] + " " + f[2])));
            }
            case "ls/speechconf": return obj("speech", obj("android_conf", parse(rows("speech").get(0)[1])));
            // account
            case "account/sendcode": {
                String ph = need(p, "phone"), type = v(p, "type");
                if ("register".equals(type) && find(ph) != null) throw fail(120027, "该手机号已注册，请直接登录");
                if (("codelogin".equals(type) || "resetpass".equals(type)) && find(ph) == null) throw fail(120011, "该手机号尚未注册");
                if ("bindphone".equals(type) && find(ph) != null) throw fail(0, "该手机号已被其他账号绑定");
                return sendCode(ph, type, rnd("0123456789", 6));
            }
            case "account/verifycode": check(need(p, "phone"), v(p, "code"), v(p, "type")); return null;
            case "account/codelogin":
                if ((u = find(need(p, "phone"))) == null) throw fail(120011, "该手机号尚未注册");
                use(u.phone, v(p, "code"), "codelogin");
                return login(u);
            case "account/register": // register step 2: the verified phone with its password; signs in
                if (find(need(p, "phone")) != null) throw fail(120027, "该手机号已注册，请直接登录");
                use(p.get("phone"), v(p, "code"), "register");
                (u = newUser()).phone = p.get("phone");
                u.md5 = need(p, "password");
                return login(u);
            case "account/resetPassword":
                if ((u = find(need(p, "phone"))) == null) throw fail(120011, "该手机号尚未注册");
                use(u.phone, v(p, "code"), "resetpass");
                u.md5 = need(p, "password");
                return null;
            case "account/login":
                if ((u = find(v(p, "username"))) == null) u = pupil(v(p, "username"));
                if (u == null || !u.md5.equalsIgnoreCase(v(p, "password"))) throw fail(0, "账号或密码错误");
                return login(u);
            case "account/logout": me(p).token = ""; return null;
            case "account/logoff": USERS.remove(me(p).uid); return null;
            case "account/getuserinfo": {
                String[] g = region(u = me(p));
                return obj("real_name", u.name, "email", u.email, "school_name", g[0], "phone", u.phone, "province", g[3], "city", g[2], "borough", g[1],
                    "className", u.stu == null ? "" : u.stu.clazz.name, "teacherName", u.stu == null ? "" : u.stu.clazz.teacher.name);
            }
            case "account/doupdatename":
                (u = me(p)).name = need(p, "nameInChinese");
                if (u.stu != null) u.stu.name = u.name;
                return null;
            case "resource/sendemail":
                u = me(p);
                if (find(need(p, "email")) != null && find(p.get("email")) != u) throw fail(0, "该邮箱已被其他账号绑定");
                return sendCode(p.get("email"), "email", rnd("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6));
            case "account/doupdateemail": use(need(p, "email"), v(p, "emailcode"), "email"); me(p).email = p.get("email"); return null;
            case "account/bindphone": use(need(p, "phone"), v(p, "code"), "bindphone"); me(p).phone = p.get("phone"); return null;
            case "account/verifyinvitation": invite(me(p), v(p, "invitationCode")); return null;
            case "account/doperpectinformation":
                invite(u = me(p), v(p, "invitationCode"));
                if (row("school", 1, v(p, "schoolId")) == null) throw fail(0, "请选择学校");
                u.name = need(p, "nameInChinese"); u.schoolId = p.get("schoolId"); u.invite = p.get("invitationCode"); u.identity = 1;
                INVITES.put(u.invite, u.uid);
                return null;
            case "crm/checkrepeatstudent": {
                me(p);
                Stu st = named(c = classByCode(v(p, "classCode")), need(p, "nameInChinese"));
                if (st != null && st.user != null) return obj("repeat", 1, "msg", "班级中已有同名学生" + st.name + "，请联系老师确认");
                return obj("repeat", 0, "teacherName", c.teacher.name, "gradeName", name("grade", c.gradeId), "className", c.name);
            }
            case "crm/dostudentinformation": {
                Stu st = named(c = classByCode(v(p, "classCode")), need(p, "nameInChinese"));
                if (st != null && st.user != null && st.user != me(p)) throw fail(0, "班级中已有同名学生");
                if (st == null) st = addStudent(c, p.get("nameInChinese"));
                if ((u = me(p)).stu != null) u.stu.user = null; // a switch of class leaves the old record
                (st.user = u).stu = st;
                u.identity = 2; u.name = st.name; u.userName = st.uname;
                return null;
            }
            // region and school
            case "crm/getarealist":
                for (String[] pr : rows("prov")) {
                    List<Object> cs = new ArrayList<>();
                    for (String[] ci : rows("city")) {
                        List<Object> ks = new ArrayList<>();
                        for (String[] co : rows("county")) if (co[2].equals(ci[1])) ks.add(obj("id", co[1], "name", co[3]));
                        if (ci[2].equals(pr[1])) cs.add(obj("id", ci[1], "province_id", pr[1], "name", ci[3], "county", ks));
                    }
                    l.add(obj("id", pr[1], "name", pr[2], "city", cs));
                }
                return l;
            case "crm/getlocalborough": // the districts of the located city
                for (String[] ci : rows("city")) {
                    if (!ci[3].equals(v(p, "city")) && !ci[1].equals(v(p, "cityCode"))) continue;
                    for (String[] co : rows("county")) if (co[2].equals(ci[1])) l.add(obj("name", co[3], "county_id", co[1], "city_id", ci[1]));
                }
                return l;
            case "crm/getschoollist": {
                List<String[]> all = new ArrayList<>(rows("school"));
                all.sort(Comparator.comparing(f -> f[3]));
                String b = v(p, "boroughId");
                for (String[] f : all) if (f[2].equals(b) || b.isEmpty() && row("county", 1, f[2])[2].equals(v(p, "cityId"))) l.add(obj("id", f[1], "name", f[4], "key", f[3]));
                if (l.isEmpty()) throw fail(120062, "该地区暂无学校");
                return obj("schoolList", l);
            }
            case "crm/getschoolbysearch":
                for (String[] f : rows("school")) {
                    if (v(p, "key").isEmpty() || !f[4].contains(v(p, "key"))) continue;
                    String[] co = row("county", 1, f[2]), ci = row("city", 1, co[2]);
                    l.add(obj("school_id", f[1], "school_name", f[4], "province_name", name("prov", ci[2]), "city_name", ci[3], "county_name", co[3],
                        "county_id", co[1], "city_id", ci[1]));
                }
                return l;
            // classes and students
            case "crm/getClassList":
                for (Clazz x : classes(me(p))) {
                    List<Object> st = new ArrayList<>();
                    for (Stu y : x.students) st.add(obj("id", y.id, "name", y.name, "uname", y.uname));
                    l.add(obj("id", x.id, "name", x.name, "classSize", x.students.size(), "gradeId", x.gradeId, "gradeName", name("grade", x.gradeId),
                        "code", x.code, "studentList", st));
                }
                if (l.isEmpty()) throw fail(0, "还没有班级，请先创建班级");
                return obj("classList", l);
            case "crm/addclass": // the H5 class page's submit
                (c = new Clazz()).id = id();
                c.teacher = me(p); c.gradeId = v(p, "gradeId"); c.name = need(p, "name");
                Set<String> taken = new HashSet<>();
                for (Clazz o : CLASSES.values()) taken.add(o.code);
                do c.code = rnd("0123456789", 6); while (taken.contains(c.code));
                CLASSES.put(c.id, c);
                return obj("classId", c.id, "classCode", c.code);
            case "crm/doaddstudentonlynames":
                c = myClass(me(p), v(p, "classId"));
                for (Object n : (List<?>) parse(need(p, "studentList"))) addStudent(c, str(n));
                return null;
            case "crm/updateclassname": // the H5 class page's rename (the url of its changeStuName there)
                myClass(me(p), v(p, "classId")).name = need(p, "name");
                return null;
            case "crm/updatestudentname": { // the H5 student page's rename (the url of its changeStuName)
                Stu st = null;
                for (Clazz x : classes(me(p))) for (Stu y : x.students) if (y.id.equals(v(p, "studentId"))) st = y;
                or(st, "学生不存在").name = need(p, "name");
                if (st.user != null) st.user.name = st.name;
                return null;
            }
            // newspaper issues and the teacher's home
            case "paper/getyearlist":
            case "ls/getyearlist":
                for (String[] y : rows("year")) l.add(obj("id", y[1], "year_name", y[2]));
                return obj("termBean", l);
            case "paper/getqikanlist":
                u = me(p);
                for (String[] f : rows("issue")) if (f[I_YEAR].equals(v(p, "yearId"))) l.add(obj("id", f[I_ID], "qikan_name", f[I_NAME],
                    "locked", u.unlocked.contains(f[I_ID]) ? "1" : "0", "gradeId", f[I_GRADE], "versionId", f[I_VERSION]));
                return obj("termBean", l);
            case "paper/scancodeunlock": (u = me(p)).unlocked.add(u.chosen = issueByCode(v(p, "code"))[I_ID]); return null;
            case "paper/recordfirstpage": { // the issue chosen now, else the one chosen (or unlocked) last; none: no data
                if ((u = me(p)).unlocked.isEmpty()) return null;
                if (u.unlocked.contains(v(p, "qikanId"))) u.chosen = v(p, "qikanId");
                is = issue(u.chosen);
                List<Object> mods = new ArrayList<>();
                for (String m : is[I_MODULES].split(",")) mods.add(obj("id", Integer.parseInt(m)));
                if ((t = test(u, is[I_ID])) != null) for (Sitting x : t.classes.values()) {
                    int n = x.clazz.students.size();
                    l.add(obj("name", x.clazz.name, "classId", x.clazz.id, "createDate", "" + x.created / 1000, "status", status(t, x),
                        "inputNum", x.sheets.size(), "inputTotal", n, "testStudentNum", n, "correctNum", corrected(x)));
                }
                int[] d = new int[6];
                for (int i = 0; i < 6; i++) d[i] = (int) num(is[I_DOTS].split(",")[i]);
                String year = name("year", is[I_YEAR]);
                boolean any = false;
                for (Test x : TESTS.values()) any |= x.teacher == u;
                return obj("module", mods, "title", obj("title", year + " " + is[I_NAME], "subTitle", name("grade", is[I_GRADE]) + " " + name("version", is[I_VERSION])),
                    "titleInfo", obj("yearId", is[I_YEAR], "versionId", is[I_VERSION], "gradeId", is[I_GRADE], "qikanId", is[I_ID], "yearName", year),
                    "examList", l, "testName", t == null ? "" : t.name, "testId", t == null ? "" : t.id, "paperId", is[I_ID], "oldVersionMaxId", rows("old").get(0)[1],
                    "isCorrect", is[I_B].isEmpty() ? "0" : "1", "dotData", obj("countATop", d[0], "countALeft", d[1], "countARight", d[2], "countBTop", d[3],
                        "countBLeft", d[4], "countBRight", d[5]), "hasCreateExam", any, "code", is[I_CODE]);
            }
            // exams
            case "wr/checkclassallchoice": // 1: some of the teacher's classes don't sit the issue's exam yet, 2: all do
                t = test(u = me(p), (is = issueByCode(v(p, "code")))[I_ID]);
                for (Clazz x : classes(u)) if (t == null || !t.classes.containsKey(x.id)) return obj("choiceAll", 1);
                return t == null ? obj("choiceAll", 1)
                    : obj("choiceAll", 2, "url", host + "/he/teacher/wr/gettestinfo", "title", t.name, "data", obj("testId", t.id, "paperId", is[I_ID]));
            case "wr/createtest": // the H5 exam page's submit: the classes (classId "[id,...]") sit the exam of the issue (code or paperId)
                is = v(p, "code").isEmpty() ? issue(v(p, "paperId")) : issueByCode(v(p, "code"));
                if ((t = test(u = me(p), is[I_ID])) == null) {
                    (t = new Test()).id = id();
                    t.teacher = u; t.issue = is; t.name = is[I_NAME] + "测试"; t.created = System.currentTimeMillis();
                    TESTS.put(t.id, t);
                }
                for (String cid : ids(v(p, "classId"))) {
                    if (t.classes.containsKey(cid)) continue;
                    (s = new Sitting()).clazz = myClass(u, cid);
                    s.created = System.currentTimeMillis();
                    t.classes.put(cid, s);
                }
                return obj("testId", t.id, "paperId", is[I_ID]);
            case "wr/changeteststatus": // status 2 ends the exam for the classes
                t = myTest(me(p), v(p, "testId"));
                for (String cid : ids(v(p, "classId"))) if (t.classes.containsKey(cid)) t.classes.get(cid).ended = "2".equals(v(p, "status"));
                return null;
            case "wr/testlist": { // a teacher's exams, or the exams of a student's class; newest first
                List<Test> ts = new ArrayList<>(TESTS.values());
                Collections.reverse(ts);
                u = me(p);
                for (Test x : ts) {
                    Sitting mine = u.stu == null ? null : x.classes.get(u.stu.clazz.id);
                    if (mine == null && (u.stu != null || x.teacher != u)) continue;
                    boolean ended = mine != null ? mine.ended : x.classes.values().stream().allMatch(o -> o.ended);
                    l.add(obj("title", x.name, "newspaper_name", name("grade", x.issue[I_GRADE]) + name("version", x.issue[I_VERSION]) + " " + x.issue[I_NAME],
                        "publish_time", "" + x.created / 1000, "status", ended ? 2 : 1, "testId", x.id,
                        "paperId", x.issue[I_ID], "classId", mine == null ? "" : mine.clazz.id));
                }
                return obj("inviteCode", u.invite.isEmpty() && u.identity != 3 ? 0 : 1, "inviteEmail", u.email.isEmpty() ? 0 : 1,
                    "isClassEmpty", classes(u).isEmpty() ? 1 : 0, "list", page(l, p), "page", obj("totalPage", Math.max(1, (l.size() + 9) / 10)));
            }
            case "wr/deltest":
                if ((t = TESTS.get(v(p, "testId"))) == null || t.teacher != me(p)) return obj("delete", "0");
                TESTS.remove(t.id);
                ITEMS.values().removeIf(i -> !TESTS.containsKey(i.test.id));
                return obj("delete", "1");
            case "wr/getpertestinfo": { // a student's sheet; the score once the exam has ended
                u = me(p);
                if ((t = TESTS.get(v(p, "testId"))) == null || (s = t.classes.get(v(p, "classId"))) == null) throw fail(0, "该考试已被老师删除");
                Sheet sh = u.stu == null ? null : s.sheets.get(u.stu.uname);
                return obj("testId", t.id, "testName", t.name, "status", s.ended ? 2 : 1, "sides", sh == null ? "" : sides(sh),
                    "score", s.ended && sh != null ? fmt(total(t, sh)) : "");
            }
            case "wr/getscantestnum": {
                int tests = 0, scans = 0;
                u = me(p);
                for (Test x : TESTS.values()) if (x.teacher == u) { tests++; for (Sitting o : x.classes.values()) scans += o.sheets.size(); }
                return obj("testNum", "" + tests, "scanNum", "" + scans);
            }
            case "wr/scandtk": return scan(me(p), p);
            case "wr/getscorerank": // the H5 score page's data
                if ((s = (t = myTest(me(p), v(p, "testId"))).classes.get(v(p, "classId"))) == null) throw fail(0, "该班级未参加考试");
                for (Stu x : s.clazz.students) {
                    Sheet sh = s.sheets.get(x.uname);
                    l.add(obj("name", x.name, "uname", x.uname, "sides", sh == null ? "" : sides(sh), "score", sh == null ? "" : fmt(total(t, sh)),
                        "answerPic", sh == null ? "" : sh.picA));
                }
                l.sort(Comparator.comparingDouble(o -> -num(str(((Map<?, ?>) o).get("score")))));
                return obj("testName", t.name, "className", s.clazz.name, "list", l);
            case "wr/getcorrectlist": // the H5 correction page's data
                t = myTest(me(p), v(p, "testId"));
                for (Item i : ITEMS.values()) if (i.test == t && i.sitting.clazz.id.equals(v(p, "classId"))) l.add(item(i));
                return obj("list", l);
            case "wr/submitcorrect": { // scores one answer and returns the next to correct (the same question first)
                Item i = ITEMS.get(v(p, "id")), next = null;
                if (i == null || i.test.teacher != me(p)) throw fail(120052, "该题已不存在");
                double sc = num(need(p, "subScore"));
                if (sc < 0 || sc > full(i)) throw fail(0, "分数应在0到" + fmt(full(i)) + "之间");
                i.score = fmt(sc);
                i.marked = pic(v(p, "answerPic"));
                for (Item x : ITEMS.values()) if (x.sitting == i.sitting && x.score.isEmpty() && (next == null || x.no == i.no && next.no != i.no)) next = x;
                if (next == null) throw fail(120051, "本班已全部批改完成");
                return item(next);
            }
            // listening audio and resources
            case "audio/getaudioinfo": { // issues with a transcript have audio (normal, slow, fast)
                is = v(p, "code").isEmpty() ? issue(v(p, "paperId")) : issueByCode(v(p, "code"));
                for (String[] x : rows("text")) if (x[1].equals(is[I_ID])) l.add(obj("name", x[2], "descr", x[3], "text", x[4]));
                if (l.isEmpty()) return obj();
                Map<String, Object> m = obj("title", is[I_NAME] + " 听力", "paperId", Long.parseLong(is[I_ID]), "version", name("version", is[I_VERSION]),
                    "issue", is[I_NAME], "textList", l);
                for (String sp : new String[]{"normal", "slow", "fast"}) {
                    int frames = l.size() * (sp.equals("slow") ? 250 : sp.equals("fast") ? 160 : 200);
                    m.put(sp + "Url", file("audio_" + is[I_ID] + "_" + sp + ".mp3", () -> mp3(frames)));
                    m.put(sp + "Size", String.format(Locale.US, "%.2fM", frames * 417 / 1048576.0));
                }
                return m;
            }
            case "resource/getmatchedpapers": {
                String[] f = is = issue(v(p, "paperId"));
                List<Object> listen = new ArrayList<>();
                if (Arrays.asList(is[I_MODULES].split(",")).contains("1")) {
                    l.add(obj("url", file("answer_" + is[I_ID] + ".pdf", () -> pdf("Answers of paper " + f[I_ID])), "title", is[I_NAME] + "答案"));
                }
                Map<?, ?> audio = (Map<?, ?>) api("audio/getaudioinfo", Collections.singletonMap("paperId", is[I_ID])); // the app's AudioEntity
                if (audio.get("normalUrl") != null) listen.add(audio);
                return obj("answer", l, "listen", listen);
            }
            // listening & speaking
            case "ls/index":
                me(p).seen.put((is = issueByCode(v(p, "code")))[I_ID], System.currentTimeMillis());
                return obj("url", host + "/he/teacher/ls/stuintellilist?code=" + is[I_CODE]);
            case "ls/havenew": { // a student of the teacher practised the issue since the teacher last looked
                long seen = (u = me(p)).seen.getOrDefault((is = issueByCode(v(p, "code")))[I_ID], 0L);
                boolean red = false;
                for (Practice x : PRACTICES.values()) red |= x.issue == is && x.stu.clazz.teacher == u && x.updated > seen;
                return obj("showRed", red ? "1" : "0");
            }
            case "ls/scan": { // a student's practice of the issue
                if ((u = me(p)).stu == null) throw fail(0, "请先加入班级");
                is = issueByCode(v(p, "code"));
                Practice x = null;
                for (Practice o : PRACTICES.values()) if (o.stu == u.stu && o.issue == is) x = o;
                if (x == null) {
                    (x = new Practice()).id = id();
                    x.issue = is; x.stu = u.stu;
                    PRACTICES.put(x.id, x);
                }
                return obj("url", host + "/he/student/ls/getpage?examId=" + x.id);
            }
            case "ls/submit": { // the H5 practice page's submit
                Practice x = PRACTICES.get(v(p, "examId"));
                if (x == null || x.stu != me(p).stu) throw fail(0, "练习不存在");
                x.score = fmt(num(v(p, "score"))); x.count++; x.updated = System.currentTimeMillis();
                return null;
            }
            case "ls/intellilist": {
                u = me(p);
                String y = v(p, "yearId").isEmpty() ? str(year().get("id")) : v(p, "yearId");
                List<Practice> ps = new ArrayList<>(PRACTICES.values());
                Collections.reverse(ps);
                for (Practice x : ps) if (x.stu == u.stu && x.issue[I_YEAR].equals(y)) l.add(obj("id", x.id, "title", x.issue[I_NAME] + " 听说练习",
                    "subTitle", name("grade", x.issue[I_GRADE]) + " " + name("version", x.issue[I_VERSION]), "score", x.score, "answerCount", "" + x.count));
                return obj("outlist", page(l, p), "year", obj("id", y, "name", name("year", y)), "page", obj("totalPage", Math.max(1, (l.size() + 9) / 10)));
            }
            // sample papers and edit plans (PDF)
            case "paper/getsamplepbaseinfo": {
                for (String[] g : rows("grade")) {
                    List<Object> vs = new ArrayList<>();
                    for (String[] ve : rows("version")) if (rows("sample").stream().anyMatch(f -> f[3].equals(g[1]) && f[4].equals(ve[1]))) vs.add(obj("id", ve[1], "name", ve[2]));
                    l.add(obj("id", g[1], "name", g[2], "version", vs));
                }
                List<Object> lb = new ArrayList<>();
                for (String[] f : rows("leibie")) lb.add(obj("id", f[1], "name", f[2]));
                return obj("grade", l, "leibie", lb, "year", year());
            }
            case "paper/getSamplePaperList":
                for (String[] f : rows("sample")) {
                    if (!match(p, "leibieId", f[2]) || !match(p, "gradeId", f[3]) || !match(p, "versionId", f[4]) || !match(p, "yearId", f[5])) continue;
                    l.add(obj("id", f[1], "qishu_name", f[6], "title", f[7], "thumbnail", file("thumb_" + f[1] + ".png", () -> png(0x3A7BD5 ^ f[1].hashCode() << 4)),
                        "pdfUrl", file("sample_" + f[1] + ".pdf", () -> newspaper("Sample paper " + f[1])), "size", size("sample_" + f[1] + ".pdf")));
                }
                return obj("list", page(l, p), "page", obj("currentPage", Math.max(1, (int) num(v(p, "currentPage")))));
            case "paper/geteditplanbaseinfo":
                for (String[] x : rows("xueduan")) {
                    List<Object> bs = new ArrayList<>();
                    for (String[] b : rows("book")) if (b[2].equals(x[1])) bs.add(obj("id", b[1], "name", b[3]));
                    l.add(obj("xueduan_id", Integer.parseInt(x[1]), "xueduan_name", x[2], "book", bs));
                }
                return obj("xueduan", l, "year", year());
            case "paper/geteditplanlist":
                for (String[] f : rows("plan")) {
                    if (!match(p, "xueduan", f[2]) || !match(p, "jiaocaiId", f[3]) || !match(p, "yearId", f[4])) continue;
                    l.add(obj("id", f[1], "title", f[5], "pdfUrl", file("plan_" + f[1] + ".pdf", () -> pdf("Edit plan " + f[1])), "size", size("plan_" + f[1] + ".pdf")));
                }
                return obj("list", page(l, p), "page", obj("currentPage", Math.max(1, (int) num(v(p, "currentPage")))));
            case "paper/samplepaperclickrecord":
            case "paper/editplanclickrecord": CLICKS.merge(r + "/" + need(p, "id"), 1, Integer::sum); return null;
            default: throw fail(404, "no such endpoint: " + r);
        }
    }

    /** wr/scandtk: studentList [{uname, side, xzAnswer[], score[{subScore, answerPic}]}]; side B holds the answers to correct. */
    private static Object scan(User u, Map<String, String> p) {
        Test t = TESTS.get(v(p, "testId"));
        Sitting s = t == null ? null : t.classes.get(v(p, "classId"));
        if (s == null) throw fail(0, "考试不存在或已被删除");
        if (s.ended) throw fail(0, "考试已结束，无法录入");
        if (t.teacher != u && (u.stu == null || u.stu.clazz != s.clazz)) throw fail(0, "无权录入该考试");
        Stu st = null;
        Sheet sh = null;
        for (Object o : (List<?>) parse(need(p, "studentList"))) {
            Map<?, ?> m = (Map<?, ?>) o;
            String un = str(m.get("uname"));
            st = null;
            for (Stu x : s.clazz.students) if (x.uname.equals(un)) st = x;
            if (st == null) throw fail(120072, "考号" + un + "不在" + s.clazz.name);
            if (u.stu != null && st != u.stu) throw fail(0, "只能录入自己的答题卡");
            boolean a = "A".equals(str(m.get("side")));
            if ((sh = s.sheets.get(un)) != null && !a && !"1".equals(v(p, "hold")) && sh.items.stream().anyMatch(i -> !i.score.isEmpty())) {
                return obj("scoreModify", 1, "studentName", st.name, "testId", t.id, "paperId", t.issue[I_ID], "classId", s.clazz.id, "studentList", p.get("studentList"));
            }
            if (sh == null) s.sheets.put(un, sh = new Sheet());
            sh.stu = st;
            List<?> sc = m.get("score") instanceof List ? (List<?>) m.get("score") : Collections.emptyList();
            if (a) {
                sh.xz = m.get("xzAnswer") instanceof List ? (List<?>) m.get("xzAnswer") : Collections.emptyList();
                sh.sub = new double[sc.size()];
                for (int i = 0; i < sc.size(); i++) sh.sub[i] = num(str(((Map<?, ?>) sc.get(i)).get("subScore")));
                if (!sc.isEmpty()) sh.picA = pic(str(((Map<?, ?>) sc.get(0)).get("answerPic")));
                continue;
            }
            for (Item i : sh.items) ITEMS.remove(i.id);
            sh.items.clear();
            sh.b = true;
            for (Object b : sc) {
                Item i = new Item();
                i.id = id(); i.no = sh.items.size() + 1; i.pic = pic(str(((Map<?, ?>) b).get("answerPic"))); i.test = t; i.sitting = s; i.sheet = sh;
                sh.items.add(i);
                ITEMS.put(i.id, i);
            }
        }
        if (sh == null) throw fail(0, "没有答题卡数据");
        return obj("scoreModify", 0, "studentName", st.name, "hasScanNum", s.sheets.size(), "side", sides(sh), "score", fmt(total(t, sh)),
            "testId", t.id, "paperId", t.issue[I_ID], "classId", s.clazz.id);
    }

    // --- state ---

    private static String id() { return String.valueOf(++seq); }

    private static User newUser() {
        User u = new User();
        USERS.put(u.uid = u.userName = id(), u);
        return u;
    }

    private static User find(String account) { // by phone, e-mail or account number
        for (User u : USERS.values()) if (!account.isEmpty() && (account.equals(u.phone) || account.equals(u.email) || account.equals(u.userName))) return u;
        return null;
    }

    private static User me(Map<String, String> p) {
        User u = USERS.get(v(p, "uid"));
        if (u == null && !v(p, "uid").isEmpty()) throw fail(120071, "账号已注销");
        if (u == null || u.token.isEmpty() || !u.token.equals(v(p, "token"))) throw fail(10000, "登录已过期，请重新登录");
        return u;
    }

    private static Map<String, Object> login(User u) {
        u.token = Long.toHexString(RND.nextLong()) + Long.toHexString(RND.nextLong());
        Clazz c = u.stu == null ? null : u.stu.clazz;
        boolean ls = (c == null ? u : c.teacher).unlocked.stream().anyMatch(id -> Arrays.asList(issue(id)[I_MODULES].split(",")).contains("4"));
        return obj("uid", u.uid, "token", u.token, "userName", u.userName, "realName", u.name, "email", u.email, "school", region(u)[0], "phone", u.phone,
            "useIdentity", u.identity, "className", c == null ? "" : c.name, "gradeName", c == null ? "" : name("grade", c.gradeId), "listenSpeakOpen", ls ? "1" : "0");
    }

    /** {school, county, city, province} names of the user's school (a student's: the class teacher's). */
    private static String[] region(User u) {
        String[] s = row("school", 1, u.stu != null ? u.stu.clazz.teacher.schoolId : u.schoolId);
        String[] co = s == null ? null : row("county", 1, s[2]), ci = co == null ? null : row("city", 1, co[2]);
        return new String[]{s == null ? "" : s[4], co == null ? "" : co[3], ci == null ? "" : ci[3], ci == null ? "" : name("prov", ci[2])};
    }

    private static Object sendCode(String to, String type, String code) {
        CODES.put(to, new String[]{code, type});
        System.out.println("[backend] code for " + to + " (" + type + "): " + code);
        return null;
    }

    private static String check(String to, String code, String type) { // returns the type the code was sent for
        String[] c = CODES.get(to);
        if (c == null || !c[0].equalsIgnoreCase(code) || type != null && !type.equals(c[1])) throw fail(0, "验证码错误或已失效");
        return c[1];
    }

    private static void use(String to, String code, String type) { check(to, code, type); CODES.remove(to); }

    private static void invite(User u, String code) {
        if (!INVITES.containsKey(code)) throw fail(0, "邀请码不存在");
        if (!INVITES.get(code).isEmpty() && !INVITES.get(code).equals(u.uid)) throw fail(0, "邀请码已被使用");
    }

    private static List<Clazz> classes(User u) {
        List<Clazz> l = new ArrayList<>();
        for (Clazz c : CLASSES.values()) if (u.stu != null ? u.stu.clazz == c : c.teacher == u) l.add(c);
        return l;
    }

    private static Clazz myClass(User u, String id) { return or(CLASSES.get(id) != null && CLASSES.get(id).teacher == u ? CLASSES.get(id) : null, "班级不存在"); }

    private static Clazz classByCode(String code) {
        for (Clazz c : CLASSES.values()) if (c.code.equals(code)) return c;
        return or(null, "班级码不存在，请向老师确认");
    }

    private static User pupil(String uname) { // a student the teacher added, signing in first with the exam number: gets an account
        for (Clazz c : CLASSES.values()) for (Stu s : c.students) if (s.user == null && s.uname.equals(uname)) {
            User u = newUser();
            u.userName = uname; u.name = s.name; u.md5 = rows("pupil").get(0)[1]; u.identity = 2;
            (s.user = u).stu = s;
            return u;
        }
        return null;
    }

    private static Stu named(Clazz c, String name) {
        for (Stu s : c.students) if (s.name.equals(name)) return s;
        return null;
    }

    private static Stu addStudent(Clazz c, String name) { // the exam number (uname) is what the student fills in on the sheet
        Stu s = new Stu();
        s.id = s.uname = id(); s.name = name; s.clazz = c;
        c.students.add(s);
        return s;
    }

    private static Test test(User u, String issueId) {
        for (Test t : TESTS.values()) if (t.teacher == u && t.issue[I_ID].equals(issueId)) return t;
        return null;
    }

    private static Test myTest(User u, String id) { return or(TESTS.get(id) != null && TESTS.get(id).teacher == u ? TESTS.get(id) : null, "考试不存在或已被删除"); }

    private static int status(Test t, Sitting s) { // 1 entering, 2 correcting, 3 all in (can be ended), 4 ended
        if (s.ended) return 4;
        for (Stu st : s.clazz.students) if (!s.sheets.containsKey(st.uname) || !sides(s.sheets.get(st.uname)).matches(t.issue[I_B].isEmpty() ? "AB?" : "AB")) return 1;
        if (s.clazz.students.isEmpty()) return 1;
        for (Item i : ITEMS.values()) if (i.sitting == s && i.score.isEmpty()) return 2;
        return 3;
    }

    private static int corrected(Sitting s) {
        int n = 0;
        for (Sheet sh : s.sheets.values()) if (sh.b && sh.items.stream().allMatch(i -> !i.score.isEmpty())) n++;
        return n;
    }

    private static String sides(Sheet sh) { return (sh.xz != null ? "A" : "") + (sh.b ? "B" : ""); }

    private static double total(Test t, Sheet sh) { // objective answers against the key, side-A scores, corrected side-B scores
        double sum = 0;
        String key = t.issue[I_KEY];
        for (int i = 0; sh.xz != null && i < sh.xz.size() && i < key.length(); i++) if (key.substring(i, i + 1).equalsIgnoreCase(str(sh.xz.get(i)))) sum += num(t.issue[I_POINTS]);
        for (double d : sh.sub) sum += d;
        for (Item i : sh.items) sum += num(i.score);
        return sum;
    }

    private static String[] bItem(Item i) { // {name, full marks} of the side-B question
        String[] items = i.test.issue[I_B].split(",");
        return i.no <= items.length && items[i.no - 1].contains(":") ? items[i.no - 1].split(":") : new String[]{"第" + i.no + "题", "0"};
    }

    private static double full(Item i) { return num(bItem(i)[1]); }

    private static Map<String, Object> item(Item i) {
        int done = 0, all = 0;
        for (Item x : ITEMS.values()) if (x.sitting == i.sitting && x.no == i.no) { all++; done += x.score.isEmpty() ? 0 : 1; }
        return obj("id", i.id, "classId", i.sitting.clazz.id, "testId", i.test.id, "paperId", i.test.issue[I_ID], "side", "B", "xuhao", "" + i.no,
            "name", bItem(i)[0], "describe", "满分" + fmt(full(i)) + "分", "subScore", i.score, "studentName", i.sheet.stu.name,
            "answerPic", i.marked.isEmpty() ? i.pic : i.marked, "correctNum", "" + done, "totalNum", "" + all);
    }

    // --- data and small helpers ---

    private static List<String[]> rows(String kind) { return DATA.getOrDefault(kind, Collections.<String[]>emptyList()); }

    private static String[] row(String kind, int col, String value) {
        for (String[] f : rows(kind)) if (f[col].equals(value)) return f;
        return null;
    }

    private static String name(String kind, String id) {
        String[] f = row(kind, 1, id);
        return f == null ? "" : f[f.length - 1];
    }

    private static String[] issue(String id) { return or(row("issue", I_ID, id), "试卷不存在"); }

    private static String[] issueByCode(String code) { return or(row("issue", I_CODE, code), "二维码无效"); }

    private static Map<String, Object> year() { // the newest
        String[] y = rows("year").get(rows("year").size() - 1);
        return obj("id", y[1], "name", y[2], "yearName", y[2]);
    }

    private static boolean match(Map<String, String> p, String key, String value) { return v(p, key).isEmpty() || v(p, key).equals(value); }

    private static List<Object> page(List<Object> l, Map<String, String> p) { // 10 a page
        int n = Math.max(1, (int) num(v(p, "currentPage")));
        return new ArrayList<>(l.subList(Math.min(l.size(), n * 10 - 10), Math.min(l.size(), n * 10)));
    }

    private static List<String> ids(String list) { // "[1,2]", "1,2" or ["1","2"]
        List<String> l = new ArrayList<>();
        for (String s : list.replaceAll("[\\[\\]\" ]", "").split(",")) if (!s.isEmpty()) l.add(s);
        return l;
    }

    private static String v(Map<String, String> p, String key) { return p.get(key) == null ? "" : p.get(key).trim(); }

    private static String need(Map<String, String> p, String key) { return or(v(p, key).isEmpty() ? null : v(p, key), "缺少参数 " + key); }

    private static <T> T or(T value, String failure) {
        if (value == null) throw fail(0, failure);
        return value;
    }

    private static Fail fail(int intend, String msg) { return new Fail(intend, msg); }

    private static String rnd(String chars, int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(chars.charAt(RND.nextInt(chars.length())));
        return b.toString();
    }

    private static double num(String s) { return s.trim().matches("-?\\d+(\\.\\d+)?") ? Double.parseDouble(s.trim()) : 0; }

    private static String fmt(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

    private static String str(Object o) { return o == null ? "" : o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString() : o.toString(); }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // --- files ---

    private static String file(String name, Supplier<byte[]> make) {
        FILES.computeIfAbsent(name, k -> make.get());
        return host + "/file/" + name;
    }

    private static String size(String name) { return String.format(Locale.US, "%.1fKB", FILES.get(name).length / 1024.0); }

    private static String pic(String base64) { // an uploaded base64 picture -> its URL ("" for none)
        byte[] b = Base64.getMimeDecoder().decode(base64.substring(base64.indexOf(',') + 1));
        return base64.isEmpty() ? "" : file("pic_" + id() + ".jpg", () -> b);
    }

    private static byte[] mp3(int frames) { // silent MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417-byte frames
        byte[] b = new byte[frames * 417];
        for (int i = 0; i < b.length; i += 417) { b[i] = (byte) 0xFF; b[i + 1] = (byte) 0xFB; b[i + 2] = (byte) 0x90; b[i + 3] = 0x64; }
        return b;
    }

    private static byte[] pdf(String text) { // one A4 page with one line of ASCII text
        String content = "BT /F1 20 Tf 60 760 Td (" + text + ") Tj ET";
        String[] o = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder s = new StringBuilder("%PDF-1.4\n"), x = new StringBuilder();
        for (int i = 0; i < o.length; i++) {
            x.append(String.format("%010d 00000 n \n", s.length()));
            s.append(i + 1).append(" 0 obj\n").append(o[i]).append("\nendobj\n");
        }
        return s.append("xref\n0 6\n0000000000 65535 f \n").append(x).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n")
            .append(s.indexOf("xref\n0 6")).append("\n%%EOF\n").toString().getBytes(ISO_8859_1);
    }

    private static byte[] newspaper(String text) { // a four-page sample issue as PDFBox saves it (its pages in a compressed object stream)
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            for (int i = 1; i <= 4; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
                    c.beginText(); c.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20); c.newLineAtOffset(60, 760);
                    c.showText(text + ", page " + i); c.endText();
                }
            }
            doc.save(o);
            return o.toByteArray();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static byte[] png(int rgb) {
        BufferedImage img = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) for (int x = 0; x < 90; x++) img.setRGB(x, y, y < 20 ? 0xFFFFFF : rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", o); } catch (IOException e) { throw new UncheckedIOException(e); }
        return o.toByteArray();
    }

    private static byte[] zip(String version) { // the update package
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(o)) { z.putNextEntry(new ZipEntry("version.txt")); z.write(version.getBytes(UTF_8)); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        return o.toByteArray();
    }

    private static void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] b = FILES.get(name);
        if (b == null) { send(ex, 404, "text/plain", ("no such file: " + name).getBytes(UTF_8)); return; }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = b.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = Integer.parseInt(r[0]);
            if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
            if (from > to) { ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length); send(ex, 416, "text/plain", new byte[0]); return; }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, range != null ? 206 : 200, type == null ? "application/octet-stream" : type, Arrays.copyOfRange(b, from, to + 1));
    }

    // --- HTTP and JSON ---

    private static Map<String, String> params(HttpExchange ex) throws IOException { // query + form body, or multipart (a file -> its URL)
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) o.write(buf, 0, n);
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!ct.startsWith("multipart/form-data")) {
            form(new String(o.toByteArray(), UTF_8), p);
            return p;
        }
        for (String part : new String(o.toByteArray(), ISO_8859_1).split(Pattern.quote("--" + ct.substring(ct.indexOf("boundary=") + 9)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find()) continue;
            byte[] value = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(ISO_8859_1);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            p.put(n.group(1), f.find() ? file("upload_" + id() + "_" + f.group(1).replaceAll("[^\\w.]", "_"), () -> value) : new String(value, UTF_8));
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) throws UnsupportedEncodingException {
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int e = kv.indexOf('=');
            if (!kv.isEmpty()) p.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) b.append(b.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(e));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        for (char c : o.toString().toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return '"' + b.toString() + '"';
    }

    static Object parse(String s) { return parse(s, new int[]{0}); }

    private static Object parse(String s, int[] i) {
        while (Character.isWhitespace(s.charAt(i[0]))) i[0]++;
        char c = s.charAt(i[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            for (i[0]++; ; ) {
                while (Character.isWhitespace(s.charAt(i[0])) || s.charAt(i[0]) == ',') i[0]++;
                if (s.charAt(i[0]) == '}' || s.charAt(i[0]) == ']') { i[0]++; return c == '{' ? m : l; }
                Object v = parse(s, i);
                if (c == '[') { l.add(v); continue; }
                while (s.charAt(i[0]++) != ':') { }
                m.put((String) v, parse(s, i));
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (i[0]++; (c = s.charAt(i[0]++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                c = s.charAt(i[0]++);
                if (c == 'u') { c = (char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16); i[0] += 4; }
                else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
            }
            return b.toString();
        }
        int st = i[0];
        while (i[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(i[0])) < 0) i[0]++;
        String t = s.substring(st, i[0]);
        return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t) : new BigDecimal(t);
    }
}
