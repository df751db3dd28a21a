/*
 * STAND-IN, not part of the app: the PHP backend and the file hosts the app talks to
 * (agent.example index.php actions and /download files, report.agent.example/crash.php,
 * downloads.example, media.example, chat.siteforge.example aiChat, help.example), none of which can
 * be had here. One JDK HttpsServer on 127.0.0.1:443 answers them all from in-memory state; its key
 * and the trust store the app's JVM is pointed at are made by keytool at start in -Dstub.dir
 * (default target/stub), with every host in the certificate's SAN. The first account and the
 * backend's settings come from stubs/agent.properties. Run alone: java stubs/Backend.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final String[] HOSTS = {"agent.example", "report.agent.example", "downloads.example", "media.example",
        "chat.siteforge.example", "help.example"};
    static final List<String> THEMES = List.of("club", "pro", "v6pro", "vx", "saas", "sy", "sym");
    static final String[][] LEVELS = {{"L1", "体验版", "7"}, {"L2", "标准版", "30"}, {"L3", "专业版", "90"}, {"L4", "旗舰版", "365"}};
    static final SecureRandom RND = new SecureRandom();
    static Properties cfg = new Properties();
    static HttpsServer server;

    static final class Agent { int id, parent, quota; String account, pass, name, role; double withdrawn;
        List<Map<String, Object>> income = new ArrayList<>(); Set<Integer> friends = new LinkedHashSet<>();
        String authName = "", authKind = "", authStatus = "none", authTime = "", authRemark = ""; }
    static final class Site { int id, agent; String name, code, theme, adminUser, adminPass, payPass, stopReason = "", stopTime = "";
        long created; boolean stopped, failed; LocalDate expire; }

    static final List<Agent> agents = new ArrayList<>();
    static final List<Site> sites = new ArrayList<>();
    static final Map<String, Integer> sessions = new HashMap<>();
    static final List<Map<String, Object>> kyc = new ArrayList<>(), certs = new ArrayList<>(), chats = new ArrayList<>();
    static final List<String> crashes = new ArrayList<>();
    static byte[] zip, video;

    public static void main(String[] a) throws Exception { start(); System.out.println("stand-in backend on https://127.0.0.1:443"); }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        String dir = System.getProperty("stub.dir", "target/stub");
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("stub.props", "stubs/agent.properties")))) {
            cfg.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        File ks = new File(dir, "server.p12");
        if (!ks.exists()) keys(dir);
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { k.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
        Agent first = new Agent(); first.id = 1; first.account = cfg.getProperty("account"); first.pass = cfg.getProperty("password");
        first.name = cfg.getProperty("name"); first.role = cfg.getProperty("role", "agent"); first.quota = num(cfg.getProperty("quota"));
        double past = Double.parseDouble(cfg.getProperty("income", "0"));
        if (past > 0) first.income.add(row("amount", past, "remark", "往期佣金", "time", now()));
        agents.add(first);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) { z.putNextEntry(new ZipEntry("readme.txt")); z.write("service pack".getBytes()); }
        zip = b.toByteArray(); video = new byte[64 * 1024]; RND.nextBytes(video);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.createContext("/", Backend::handle);
        server.start();
    }

    static void keys(String dir) throws Exception {
        new File(dir).mkdirs();
        String kt = System.getProperty("java.home") + "/bin/keytool";
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        run(kt, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=agent.example",
            "-ext", san.toString(), "-keystore", dir + "/server.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        run(kt, "-exportcert", "-rfc", "-alias", "stub", "-file", dir + "/stub.crt", "-keystore", dir + "/server.p12", "-storepass", "changeit");
        run(kt, "-importcert", "-noprompt", "-alias", "stub", "-file", dir + "/stub.crt", "-keystore", dir + "/trust.p12",
            "-storetype", "PKCS12", "-storepass", "changeit");
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(out);
    }

    static void handle(HttpExchange x) {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            byte[] in = x.getRequestBody().readAllBytes();
            if (host.equals("report.agent.example")) {
                synchronized (Backend.class) { if (in.length > 0) crashes.add(new String(in, StandardCharsets.UTF_8)); }
                send(x, 200, "application/json", json(row("code", 200, "count", crashes.size())));
            } else if (host.equals("help.example")) send(x, 200, "text/html", "<html><body>帮助中心</body></html>");
            else if (path.endsWith(".zip") || path.endsWith(".apk")) bytes(x, "application/zip", zip);
            else if (path.endsWith(".mp4")) bytes(x, "video/mp4", video);
            else if (path.endsWith("version.json")) send(x, 200, "application/json", json(row("code", num(cfg.getProperty("version.code")),
                "name", cfg.getProperty("version.name"), "notes", cfg.getProperty("version.notes"))));
            else if (path.endsWith("pay.php")) send(x, 200, "text/html", "<html><body>扫码支付</body></html>");
            else {
                Map<String, String> p = form(new String(in, StandardCharsets.UTF_8));
                String action = form(String.valueOf(x.getRequestURI().getRawQuery())).getOrDefault("action", "");
                String sid = null;
                for (String c : String.valueOf(x.getRequestHeaders().getFirst("Cookie")).split(";\\s*"))
                    if (c.startsWith("PHPSESSID=")) sid = c.substring(10);
                if (action.equals("aiChat")) { ai(x, sid, p.getOrDefault("q", "")); return; }
                Object r;
                synchronized (Backend.class) { r = act(x, action, p, sid); }
                send(x, 200, "application/json; charset=utf-8", json(r));
            }
        } catch (Throwable t) {
            try { send(x, 500, "application/json", json(row("code", 500, "msg", String.valueOf(t)))); } catch (Exception ignored) {}
        }
    }

    static Object act(HttpExchange x, String action, Map<String, String> p, String sid) {
        if (action.equals("agentLogin")) {
            String acc = p.getOrDefault("account", "").trim(), pw = p.getOrDefault("password", "");
            if (acc.isEmpty() || pw.isEmpty()) return fail(400, "请填写账号和密码");
            Agent a = agents.stream().filter(g -> g.account.equalsIgnoreCase(acc) && g.pass.equals(pw)).findFirst().orElse(null);
            if (a == null) return fail(400, "账号或密码错误");
            String s = token(26); sessions.put(s, a.id);
            x.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + s + "; path=/; HttpOnly");
            return ok("登录成功", me(a));
        }
        Agent me = sid == null || !sessions.containsKey(sid) ? null : agent(sessions.get(sid));
        if (me == null) return fail(401, "未登录或登录已过期（401）");
        switch (action) {
            case "agentLogout": sessions.remove(sid); return ok("已退出", null);
            case "agentStats": case "agentPanel": case "siteHealth": {
                List<Object> list = new ArrayList<>(); int pending = 0;
                for (Site s : sites) if (s.agent == me.id) { list.add(site(s)); if (!deploy(s).equals("done") && !deploy(s).equals("failed")) pending++; }
                Map<String, Object> d = me(me);
                d.put("me", me(me)); d.put("sites", list); d.put("pending", pending);
                d.put("notice", cfg.getProperty("notice", ""));
                return ok("", d);
            }
            case "checkCode": {
                String c = p.getOrDefault("code", "");
                boolean free = c.matches("[A-Za-z0-9]{2,32}") && siteByCode(c) == null;
                return ok(free ? "编码可用" : "编码不可用", row("available", free));
            }
            case "submit": {
                String name = p.getOrDefault("name", "").trim(), code = p.getOrDefault("code", "").trim(), theme = p.getOrDefault("theme", "");
                if (name.isEmpty()) return fail(400, "商户名称不能为空");
                if (!code.matches("[A-Za-z0-9]{2,32}")) return fail(400, "编码需 2-32 位字母或数字");
                if (!THEMES.contains(theme)) return fail(400, "没有这个皮肤：" + theme);
                if (siteByCode(code) != null) return fail(409, "编码 " + code + " 已被占用");
                double fee = Double.parseDouble(cfg.getProperty("sitePrice", "99"));
                if (me.quota == 0) return new LinkedHashMap<>(row("code", 402, "msg", "开站额度已用完，请先付款",
                    "data", row("fee", fee, "payUrl", "https://agent.example/pay.php?code=" + code + "&fee=" + fee)));
                if (me.quota > 0) me.quota--;
                Site s = new Site(); s.id = sites.size() + 1; s.agent = me.id; s.name = name; s.code = code.toLowerCase(); s.theme = theme;
                s.adminUser = p.getOrDefault("admin_user", "admin"); s.adminPass = p.getOrDefault("admin_pass", token(10));
                s.payPass = String.valueOf(100000 + RND.nextInt(900000)); s.created = System.currentTimeMillis();
                s.expire = LocalDate.now().plusDays(30); sites.add(s);
                Agent up = agent(me.parent);
                if (up != null) up.income.add(row("amount", fee * num(cfg.getProperty("rate")) / 100, "remark", me.account + " 开站 " + s.code, "time", now()));
                return ok("开通成功，正在部署", row("id", s.id, "code", s.code, "quota", me.quota, "siteUrl", url(s)));
            }
            case "agentSiteStop": case "agentSiteResume": case "agentRenew": case "agentUnbind": {
                Site s = sites.stream().filter(t -> t.agent == me.id && String.valueOf(t.id).equals(p.getOrDefault("id", p.get("siteId"))))
                    .findFirst().orElse(null);
                if (s == null) return fail(404, "没有这个分站");
                if (action.equals("agentSiteStop")) {
                    String why = p.getOrDefault("reason", "").trim();
                    if (why.length() < 2) return fail(400, "停站原因至少两个字");
                    if (!deploy(s).equals("done")) s.failed = true; // 部署中停站 = 部署中断
                    s.stopped = true; s.stopReason = why; s.stopTime = now(); return ok("已停止", row("site", site(s)));
                }
                if (action.equals("agentSiteResume")) { s.stopped = false; s.stopReason = ""; return ok("已恢复", row("site", site(s))); }
                if (action.equals("agentUnbind")) { sites.remove(s); return ok("已解绑", null); }
                int days = num(p.get("days"));
                if (days <= 0) return fail(400, "续期天数不对");
                s.expire = (s.expire.isBefore(LocalDate.now()) ? LocalDate.now() : s.expire).plusDays(days);
                return ok("续期成功", row("site", site(s)));
            }
            case "agentAddAdmin": {
                String acc = p.getOrDefault("account", "").trim();
                if (!acc.matches("[A-Za-z0-9_]{3,20}")) return fail(400, "账号需 3-20 位字母、数字或下划线");
                if (agents.stream().anyMatch(g -> g.account.equalsIgnoreCase(acc))) return fail(409, "账号已存在");
                Agent a = new Agent(); a.id = agents.size() + 1; a.parent = me.id; a.account = acc; a.name = p.getOrDefault("name", acc);
                a.role = "1".equals(p.get("staff")) ? "staff" : "agent"; a.quota = num(p.getOrDefault("quota", "0"));
                a.pass = cfg.getProperty("initialPassword"); agents.add(a);
                return ok("创建成功，初始密码 " + a.pass, row("id", a.id, "account", a.account));
            }
            case "agentIncome": {
                double total = me.income.stream().mapToDouble(m -> (Double) m.get("amount")).sum();
                return ok("", row("sum", row("balance", total - me.withdrawn, "rate", num(cfg.getProperty("rate")), "total", total,
                    "withdrawn", me.withdrawn), "list", me.income));
            }
            case "agentWithdraw": {
                double amt; try { amt = Double.parseDouble(p.getOrDefault("amount", "")); } catch (NumberFormatException e) { amt = 0; }
                double bal = me.income.stream().mapToDouble(m -> (Double) m.get("amount")).sum() - me.withdrawn;
                if (amt <= 0) return fail(400, "金额不对");
                if (amt > bal) return fail(400, "余额不足，可提 " + bal + " 元");
                if (p.getOrDefault("target", "").trim().isEmpty()) return fail(400, "请填收款方式");
                me.withdrawn += amt; return ok("已提交，等待审核", null);
            }
            case "kycSubmit": {
                String idNo = p.getOrDefault("id_no", "");
                if (!idNo.matches("[1-9]\\d{16}[0-9X]") || p.getOrDefault("name", "").trim().length() < 2) return fail(400, "姓名或身份证号不对");
                Map<String, Object> k = kycOf(me, p); if (k != null) kyc.remove(k);
                k = row("scope", p.getOrDefault("scope", "site"), "code", p.getOrDefault("code", ""), "name", p.get("name"), "idNo", idNo,
                    "idMasked", idNo.substring(0, 3) + "***********" + idNo.substring(14), "agentAccount", me.account, "time", now(), "status", "ok");
                kyc.add(k);
                Map<String, Object> r = ok("实名已登记", null); r.put("masked", k.get("idMasked")); return r;
            }
            case "kycStatus": {
                Map<String, Object> k = kycOf(me, p); boolean v = k != null && "ok".equals(k.get("status"));
                Map<String, Object> r = ok("", null); r.put("verified", v);
                if (v) { r.put("name", k.get("name")); r.put("idMasked", k.get("idMasked")); }
                return r;
            }
            case "kycList": {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> k : kyc) if (!"agent".equals(me.role) || me.account.equals(k.get("agentAccount"))) {
                    Map<String, Object> o = new LinkedHashMap<>(k); o.remove("idNo"); l.add(o); }
                return ok("", row("list", l));
            }
            case "kycRevoke": {
                for (Map<String, Object> k : kyc)
                    if (k.get("scope").equals(p.get("scope")) && k.get("code").equals(p.getOrDefault("code", ""))
                        && ("agent".equals(me.role) ? me.account.equals(k.get("agentAccount")) : true)) { k.put("status", "revoked"); return ok("已停用", null); }
                return fail(404, "没有这条实名");
            }
            case "authMine": {
                Map<String, Object> d = me(me);
                d.putAll(row("status", me.authStatus, "verified", me.authStatus.equals("pass"), "name", me.authName, "kind", me.authKind,
                    "time", me.authTime, "remark", me.authRemark));
                return ok("", d);
            }
            case "authSubmit": {
                byte[] img; try { img = Base64.getDecoder().decode(p.getOrDefault("image", "")); } catch (IllegalArgumentException e) { img = new byte[0]; }
                boolean pic = img.length > 3 && ((img[0] & 0xff) == 0xFF && (img[1] & 0xff) == 0xD8 || (img[0] & 0xff) == 0x89 && img[1] == 'P');
                me.authName = p.getOrDefault("name", ""); me.authKind = p.getOrDefault("kind", ""); me.authTime = now();
                me.authStatus = pic ? "pass" : "reject"; me.authRemark = pic ? "" : "授权图片无法识别";
                return ok(pic ? "认证已通过" : "认证被驳回：授权图片无法识别", null);
            }
            case "authAll": {
                List<Object> l = new ArrayList<>();
                for (Agent a : agents) if (a.authStatus.equals("pass")) l.add(row("agentId", a.id, "name", a.authName, "kind", a.authKind, "account", a.account));
                return ok("", row("list", l));
            }
            case "certLevels": {
                List<Object> l = new ArrayList<>();
                for (String[] v : LEVELS) l.add(row("id", v[0], "name", v[1], "days", num(v[2])));
                return ok("", row("levels", l));
            }
            case "certGen": {
                String holder = p.getOrDefault("holder", "").trim(), code = p.getOrDefault("code", "");
                String[] lv = Arrays.stream(LEVELS).filter(v -> v[0].equals(p.get("level"))).findFirst().orElse(null);
                if (holder.isEmpty() || lv == null) return fail(400, "持有人或级别不对");
                boolean all = "all".equals(p.get("scope"));
                Site s = all ? null : siteByCode(code);
                if (!all && (s == null || s.agent != me.id)) return fail(404, "名下没有这个分站");
                Agent au = p.containsKey("authAgent") ? agent(num(p.get("authAgent"))) : null;
                LocalDate issue = LocalDate.now();
                Map<String, Object> c = row("serial", "SGC" + issue.toString().replace("-", "") + String.format("%04d", certs.size() + 1),
                    "holder", holder, "level", lv[0], "levelName", lv[1], "code", all ? "*" : s.code, "siteName", all ? "名下全部分站" : s.name,
                    "issue", issue.toString(), "expire", issue.plusDays(num(lv[2])).toString(), "daysLeft", num(lv[2]), "status", "ok",
                    "certKey", token(50), "apiKey", "ak_" + token(24), "apiSecret", "sk_" + token(32),
                    "authName", au == null ? "" : au.authName, "authKind", au == null ? "" : au.authKind, "owner", me.id);
                certs.add(c); return ok("证书已签发", c);
            }
            case "certMine": {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> c : certs) if (c.get("owner").equals(me.id)) l.add(c);
                return ok("", row("list", l));
            }
            case "certScan": case "certCheck": {
                String q = action.equals("certCheck") ? p.getOrDefault("key", "").trim()
                    : read(Base64.getMimeDecoder().decode(p.getOrDefault("image", ""))).replaceAll("\\s", "");
                // tesseract reads the digits of a serial well but not always its letters (SGC), so a scan matches on those digits
                for (Map<String, Object> c : certs)
                    if (action.equals("certCheck") ? q.equalsIgnoreCase((String) c.get("serial")) || q.equals(c.get("certKey"))
                        : q.contains(((String) c.get("serial")).replaceAll("\\D", "")) || q.contains((String) c.get("certKey"))) {
                        boolean valid = "ok".equals(c.get("status")) && !LocalDate.parse((String) c.get("expire")).isBefore(LocalDate.now());
                        return ok(valid ? "证书有效" : "证书已失效", row("valid", valid, "cert", c, "serial", c.get("serial")));
                    }
                return ok(action.equals("certCheck") ? "查无此证书" : "没认出证书", row("valid", false));
            }
            case "certEnter": {
                Site s = siteByCode(p.getOrDefault("code", ""));
                if (s == null || s.agent != me.id) return fail(404, "名下没有这个分站");
                for (Map<String, Object> c : certs)
                    if (c.get("owner").equals(me.id) && "ok".equals(c.get("status")) && ("*".equals(c.get("code")) || s.code.equals(c.get("code"))))
                        return ok("", row("url", url(s) + "/admin/?ticket=" + token(20)));
                return fail(403, "没有可用证书，先到「授权证书」生成一张");
            }
            case "friendList": {
                List<Object> l = new ArrayList<>();
                for (int f : me.friends) { Agent a = agent(f); l.add(row("account", a.account, "role", a.role, "verified", a.authStatus.equals("pass") ? 1 : 0)); }
                return ok("", row("list", l));
            }
            case "friendAdd": {
                Agent a = agents.stream().filter(g -> g.account.equalsIgnoreCase(p.getOrDefault("account", "").trim())).findFirst().orElse(null);
                if (a == null) return fail(404, "没有这个代理账号");
                if (a == me) return fail(400, "不能加自己");
                me.friends.add(a.id); a.friends.add(me.id); return ok("已添加 " + a.account, null);
            }
            case "chatSend": {
                Agent a = byAccount(p.get("to"));
                if (a == null || p.getOrDefault("text", "").trim().isEmpty()) return fail(400, "发送失败");
                chats.add(row("from", me.id, "to", a.id, "text", p.get("text"), "time", now(), "read", false));
                return ok("已发送", null);
            }
            case "chatHistory": {
                Agent a = byAccount(p.get("peer")); List<Object> l = new ArrayList<>();
                if (a != null) for (Map<String, Object> m : chats)
                    if (m.get("from").equals(me.id) && m.get("to").equals(a.id) || m.get("from").equals(a.id) && m.get("to").equals(me.id)) {
                        if (m.get("to").equals(me.id)) m.put("read", true);
                        l.add(row("from", m.get("from"), "text", m.get("text"), "time", m.get("time")));
                    }
                return ok("", row("me", me.id, "list", l));
            }
            case "chatThreads": {
                Map<Integer, Map<String, Object>> t = new LinkedHashMap<>();
                for (Map<String, Object> m : chats) {
                    int peer = m.get("from").equals(me.id) ? (Integer) m.get("to") : m.get("to").equals(me.id) ? (Integer) m.get("from") : 0;
                    if (peer == 0) continue;
                    Map<String, Object> r = t.computeIfAbsent(peer, k -> row("account", agent(k).account, "unread", 0));
                    r.put("last", m.get("text")); r.put("time", m.get("time"));
                    if (m.get("to").equals(me.id) && !(Boolean) m.get("read")) r.put("unread", (Integer) r.get("unread") + 1);
                }
                return ok("", row("list", new ArrayList<>(t.values())));
            }
        }
        return fail(400, "未知操作 " + action);
    }

    /** aiChat: the answer streamed as server-sent lines, worked out from the question and the agent's own panel. */
    static void ai(HttpExchange x, String sid, String q) throws Exception {
        Agent me;
        synchronized (Backend.class) { me = sid == null || !sessions.containsKey(sid) ? null : agent(sessions.get(sid)); }
        x.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        x.sendResponseHeaders(200, 0);
        try (OutputStream os = x.getResponseBody()) {
            if (me == null) { os.write("data: {\"err\":\"请先登录\"}\n\n".getBytes(StandardCharsets.UTF_8)); return; }
            long mine, pend;
            synchronized (Backend.class) {
                mine = sites.stream().filter(s -> s.agent == me.id).count();
                pend = sites.stream().filter(s -> s.agent == me.id && !deploy(s).equals("done") && !deploy(s).equals("failed")).count();
            }
            String a = "关于「" + q + "」：你名下 " + mine + " 个分站，" + pend + " 个在部署，剩余额度 "
                + (me.quota < 0 ? "不限" : String.valueOf(me.quota)) + "。要开站就说「开个站」。";
            for (int i = 0; i < a.length(); i += 6) {
                os.write(("data: " + json(row("d", a.substring(i, Math.min(a.length(), i + 6)))) + "\n\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
            os.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    static String deploy(Site s) {
        if (s.failed) return "failed";
        long age = System.currentTimeMillis() - s.created, t = 1000L * num(cfg.getProperty("deploySeconds", "6"));
        return age >= t ? "done" : age >= t / 3 ? "running" : "queued";
    }

    static Map<String, Object> site(Site s) {
        String d = deploy(s);
        return row("id", s.id, "name", s.name, "code", s.code, "theme", s.theme, "deploy", d,
            "status", s.stopped ? 2 : d.equals("done") ? 1 : 0, "siteUrl", url(s), "link", url(s), "adminUrl", url(s) + "/admin",
            "adminUser", s.adminUser, "adminPass", s.adminPass, "payPass", s.payPass, "expire", s.expire.toString(),
            "daysLeft", (int) Math.max(0, java.time.temporal.ChronoUnit.DAYS.between(LocalDate.now(), s.expire)),
            "stopReason", s.stopReason, "stopTime", s.stopTime);
    }

    static Map<String, Object> me(Agent a) {
        long used = sites.stream().filter(s -> s.agent == a.id).count();
        return row("id", a.id, "account", a.account, "name", a.name, "role", a.role, "quota", a.quota, "used", used);
    }

    static Map<String, Object> kycOf(Agent me, Map<String, String> p) {
        for (Map<String, Object> k : kyc)
            if (k.get("agentAccount").equals(me.account) && k.get("scope").equals(p.getOrDefault("scope", "site"))
                && k.get("code").equals(p.getOrDefault("code", ""))) return k;
        return null;
    }

    static String url(Site s) { return "https://" + s.code + ".agent.example"; }
    static Site siteByCode(String c) { return sites.stream().filter(s -> s.code.equalsIgnoreCase(c)).findFirst().orElse(null); }
    static Agent agent(int id) { return agents.stream().filter(a -> a.id == id).findFirst().orElse(null); }
    static Agent byAccount(String acc) { return agents.stream().filter(a -> a.account.equalsIgnoreCase(String.valueOf(acc))).findFirst().orElse(null); }
    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }
    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd HH:mm")); }
    static String token(int n) {
        String ch = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"; StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(ch.charAt(RND.nextInt(ch.length())));
        return b.toString();
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    /** certScan's reading of a picture: Debian's tesseract-ocr, when installed, on the picture made three times larger in black and white, dark text on light. */
    static String read(byte[] img) {
        try {
            java.awt.image.BufferedImage in = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(img));
            if (in == null) return "";
            java.awt.image.BufferedImage g = new java.awt.image.BufferedImage(in.getWidth() * 3, in.getHeight() * 3, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
            java.awt.Graphics2D d = g.createGraphics();
            d.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            d.drawImage(in, 0, 0, g.getWidth(), g.getHeight(), null); d.dispose();
            java.awt.image.WritableRaster r = g.getRaster(); long sum = 0;
            for (int y = 0; y < g.getHeight(); y++) for (int x = 0; x < g.getWidth(); x++) sum += r.getSample(x, y, 0);
            boolean dark = sum < 128L * g.getWidth() * g.getHeight();
            for (int y = 0; y < g.getHeight(); y++) for (int x = 0; x < g.getWidth(); x++) r.setSample(x, y, 0, (r.getSample(x, y, 0) < 128) != dark ? 0 : 255);
            File f = File.createTempFile("scan", ".png");
            javax.imageio.ImageIO.write(g, "png", f);
            Process t = new ProcessBuilder("tesseract", f.getPath(), "stdout", "--psm", "11").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(t.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            f.delete();
            return text;
        } catch (Exception e) { return ""; }
    }
    static Map<String, Object> ok(String msg, Object data) { Map<String, Object> m = row("code", 200, "msg", msg); if (data != null) m.put("data", data); return m; }
    static Map<String, Object> fail(int code, String msg) { return row("code", code, "msg", msg); }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            int e = kv.indexOf('='); if (e <= 0) continue;
            m.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) b.append(b.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            return b.append('}').toString();
        }
        if (o instanceof Collection) {
            StringBuilder b = new StringBuilder("[");
            for (Object e : (Collection<?>) o) b.append(b.length() > 1 ? "," : "").append(json(e));
            return b.append(']').toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void send(HttpExchange x, int code, String type, String body) throws Exception { bytes(x, type, body.getBytes(StandardCharsets.UTF_8), code); }
    static void bytes(HttpExchange x, String type, byte[] b) throws Exception { bytes(x, type, b, 200); }
    static void bytes(HttpExchange x, String type, byte[] b, int code) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }
}
