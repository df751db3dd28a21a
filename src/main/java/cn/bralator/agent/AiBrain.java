/*
 * Turns one chat line into a reply string for a local assistant, and acts through the Host
 * callback to deploy a site, create an agent or copy text. If a multi-turn dialogue is open, reply
 * passes the line to fillSlot. Otherwise it tests keyword groups against the lowercased text in a
 * fixed order, and the first group that matches wins. Dialogue answers build up in the t* and a*
 * fields, and the host action runs only at the last step, which also sets slot back to null. The
 * quota, progress and list answers read me and sites, so sync must have set them first.
 */
package cn.bralator.agent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * APP 的内置 AI 助理「小星」。
 *
 * 设计：纯本地意图规则 + 槽位填充（slot filling）。它能做的事：
 *   - 引导并直接发起分站开通（选主题 → 填名字 → 自动起编码 → 部署）
 *   - 创建代理账号
 *   - 答复额度 / 进度 / 账户信息（数据从界面注入）
 *   - 复制后台账密
 * 用法：reply(text, host) 返回回复文本；动作通过 Host 回调执行。
 */
public class AiBrain {

    /** 宿主回调——AI 只负责「想清楚要做什么」，真正动手交给宿主。 */
    public interface Host {
        /**
         * Called only after the code slot accepts 2 to 32 letters or digits; theme is always a key
         * returned by matchTheme.
         */
        void deploy(String name, String code, String theme); // 发起开站
        /**
         * quota comes as a string: the digits typed, "-1" for unlimited, or "5" when the answer
         * held no digits.
         */
        void createAgent(String account, String name, String quota); // 创建代理
        /**
         * Receives the admin block built from the first entry of sites.
         */
        void copy(String text); // 复制到剪贴板
        void refresh(); // 刷新界面数据
    }

    // ==== 注入的实时数据 ====
    public JSONObject me;      // 当前用户
    /**
     * Each entry is read for deploy, name, code, theme and the admin fields; a deploy of "done" or
     * "failed" is counted as such, and any other value, including none, counts as still deploying.
     */
    public JSONArray sites;    // 当前分站列表

    // ==== 多轮槽位填充状态 ====
    private String slot = null;      // 当前在等哪个槽位：null / theme / name / code / agentAcc / agentName / agentQuota
    public String lastReply = "";
    private String tName = "", tCode = "", tTheme = "";
    private String aAcc = "", aName = "", aQuota = "5";

    /**
     * Stores both references as given; before the first call they are null, and the answers fall
     * back to the "not synced" or "no sites" texts.
     */
    public void sync(JSONObject me, JSONArray sites) { this.me = me; this.sites = sites; }

    /** 主动问候（打开 AI 页时调用） */
    public String greeting(String shopName) {
        return (shopName != null && !shopName.isEmpty() ? shopName + "，欢迎回来" : "你好")
                + "。我是小星，星桥云 AI 助手。\n可以对我说：部署一个 V6pro 站点 / 我还有多少额度 / 帮我建个代理。";
    }

    /** 处理用户输入，返回要说的话；内部可能调用 host 执行动作。 */
    public String reply(String text, Host host) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return "我在听，你说。";
        // Lowercasing lets Latin keys such as "club" or "v6" match in any case; Chinese keywords
        // are unaffected.
        String lo = t.toLowerCase();

        // ---- 多轮槽位填充优先 ----
        if (slot != null) return fillSlot(t, host);

        // ---- 意图识别 ----
        // 额度/还能开几个
        if (containsAny(lo, "额度", "还能开", "剩多少", "配额")) {
            if (me == null) return "数据还没同步好，稍等一秒再问我一次。";
            // A missing quota reads as 0 and is reported as zero left.
            int q = me.optInt("quota", 0); // 负数表示无限
            if (q < 0) return "你的额度是无限的，想开几个开几个，不用心疼。";
            return "你现在还剩 " + q + " 个开站额度，已经开了 " + me.optInt("used", 0) + " 个分站。";
        }
        // 部署进度
        if (containsAny(lo, "部署中", "部署进度", "好了没", "上线了没")) {
            // Checked before the deploy intent, so "部署进度" or "部署中" reports progress instead of
            // starting a new deployment.
            int building = 0, done = 0, failed = 0;
            if (sites != null) {
                for (int i = 0; i < sites.length(); i++) {
                    JSONObject s = sites.optJSONObject(i);
                    if (s == null) continue;
                    String d = s.optString("deploy", "");
                    if ("done".equals(d)) done++;
                    else if ("failed".equals(d)) failed++;
                    else building++;
                }
            }
            return "目前 " + done + " 个已上线，" + building + " 个还在部署"
                    + (failed > 0 ? "，" + failed + " 个失败需要重试" : "") + "。";
        }
        // 列出分站（a line that also asks to deploy, such as "部署一个 V6pro 站点", goes to the deploy intent）
        if (containsAny(lo, "分站", "站点", "几个站", "我的站") && !containsAny(lo, DEPLOY_KEYS)) {
            if (sites == null || sites.length() == 0) return "你还没有分站，要不要现在开一个？说「部署 V6pro」就行。";
            StringBuilder sb = new StringBuilder("你名下有 " + sites.length() + " 个分站：\n");
            // At most six sites are listed; with 9 sites, six lines are printed and a trailing
            // line reads "还有 3 个".
            int max = Math.min(6, sites.length());
            for (int i = 0; i < max; i++) {
                JSONObject s = sites.optJSONObject(i);
                // Falls back to the site code when there is no name.
                String name = s.optString("name", s.optString("code"));
                String dep = s.optString("deploy", "");
                sb.append("· ").append(name).append("（").append(themeName(s.optString("theme", "pro"))).append("）")
                  .append("done".equals(dep) ? " 已上线" : "failed".equals(dep) ? " 失败" : " 部署中").append("\n");
            }
            if (sites.length() > 6) sb.append("…… 还有 ").append(sites.length() - 6).append(" 个\n");
            sb.append("要复制后台账密，说「复制账密」。");
            return sb.toString();
        }
        // 账密 / 复制
        if (containsAny(lo, "账密", "密码", "后台地址", "复制")) {
            if (sites == null || sites.length() == 0) return "还没有分站可以复制，先开一个吧。";
            // Only the first site is copied, whatever site the user meant.
            JSONObject s = sites.optJSONObject(0);
            String info = "后台地址：" + s.optString("adminUrl") + "\n账号：" + s.optString("adminUser")
                    + "\n密码：" + s.optString("adminPass") + "\n支付密码：" + s.optString("payPass");
            host.copy(info);
            return info + "\n\n已经帮你复制到剪贴板了。";
        }
        // 创建代理
        if (containsAny(lo, "代理", "子账号", "建个号", "创建账号")) {
            // Opens the agent dialogue: account, then display name, then quota.
            slot = "agentAcc";
            return "好，给你开个代理账号。先告诉我登录账号叫什么（字母或数字）。";
        }
        // 开站（启动部署对话）
        if (containsAny(lo, DEPLOY_KEYS)) {
            // A theme named in the same sentence skips the theme question; for example "部署 v6pro"
            // goes straight to asking for the name.
            tTheme = matchTheme(lo); tName = ""; tCode = "";
            if (tTheme.isEmpty()) { slot = "theme"; return "要开哪种皮肤的分站？俱乐部 / Pro / V6pro / 仿VX / SaaS / 电竞 / 时予梦，说一个就行。"; }
            slot = "name";
            return themeName(tTheme) + " 皮肤可以，商户名称叫什么？";
        }
        // 能力介绍
        if (containsAny(lo, "你能干什么", "会什么", "帮助", "怎么用", "功能")) {
            return "我能直接干活，不只是聊天：\n"
                + "· 「部署 V6pro」——选皮肤、填名字、自动开站并盯着部署进度\n"
                + "· 「查额度」——还剩几个额度\n"
                + "· 「我的分站」——列出所有站和状态\n"
                + "· 「复制账密」——把后台地址和账号密码放剪贴板\n"
                + "· 「建个代理」——给下级开账号并分配额度";
        }
        // 打招呼
        if (containsAny(lo, "你好", "在吗", "嗨", "哈喽")) {
            String who = me != null ? me.optString("name", "") : "";
            return (who.isEmpty() ? "" : who + "，") + "我在。要开站、查额度还是建代理？";
        }

        return "我记下了：「" + t + "」。不过我主要管分站这条线，你可以说「部署 V6pro」「查额度」「建代理」，我立刻动手。";
    }

    /** 槽位填充：根据 slot 消化用户这一句。 */
    private String fillSlot(String t, Host host) {
        if ("theme".equals(slot)) {
            // The slot stays "theme" until matchTheme recognises the text.
            String th = matchTheme(t.toLowerCase());
            if (th.isEmpty()) return "皮肤我没认出来，说这几个之一：俱乐部 / Pro / V6pro / 仿VX / SaaS / 电竞 / 时予梦。";
            tTheme = th; slot = "name";
            return themeName(th) + " 皮肤，商户名称叫什么？";
        }
        if ("name".equals(slot)) {
            // Any non-empty text is taken as the name.
            tName = t; slot = "code";
            tCode = suggestCode(tTheme);
            return "编码用什么？（字母数字 2-32 位，例如 " + tCode + "）。不想取就说「自动」，我用 " + tCode + "。";
        }
        if ("code".equals(slot)) {
            // Any of "自动", "随便" or "你定" takes the code offered in the prompt.
            String code = t.contains("自动") || t.contains("随便") || t.contains("你定") ? tCode : t;
            // Stripping happens before the length check, so "my-shop 01" becomes "myshop01" (8
            // characters, accepted).
            code = code.replaceAll("[^A-Za-z0-9]", "");
            if (code.length() < 2 || code.length() > 32) return "编码只能 2-32 位字母或数字，再说一个？";
            // slot is cleared before deploy runs, so the next line is treated as a new intent.
            tCode = code; slot = null;
            host.deploy(tName, tCode, tTheme);
            return "好，开始部署「" + tName + "」的" + themeName(tTheme) + "分站，编码 " + tCode + "。进度我会盯着，部署完直接告诉你后台账密。";
        }
        if ("agentAcc".equals(slot)) {
            // For example "a_b" strips to "ab", only 2 characters, and is rejected while the slot
            // stays open.
            String a = t.replaceAll("[^A-Za-z0-9]", "");
            if (a.length() < 3) return "账号至少要 3 位字母或数字，再说一个？";
            aAcc = a; slot = "agentName";
            return "账号 " + a + " 可以。这个代理显示名称叫什么？";
        }
        if ("agentName".equals(slot)) {
            aName = t; slot = "agentQuota";
            return "给他多少开站额度？（说数字，或者「无限」）";
        }
        if ("agentQuota".equals(slot)) {
            // "10个" keeps "10". Text with no digits or minus sign leaves an empty string, which
            // becomes the default "5".
            String q = t.contains("无限") ? "-1" : t.replaceAll("[^0-9-]", "");
            aQuota = q.isEmpty() ? "5" : q; slot = null;
            host.createAgent(aAcc, aName, aQuota);
            return "正在创建代理 " + aAcc + "，初始额度 " + (aQuota.equals("-1") ? "无限" : aQuota) + "。";
        }
        // An unknown slot value resets the dialogue state.
        slot = null;
        return "嗯，继续说。";
    }

    // ---- 工具 ----
    private String suggestCode(String theme) {
        String p = theme == null || theme.isEmpty() ? "shop" : theme;
        // r falls in 100..999, so theme "v6pro" gives codes such as v6pro123, and an empty theme
        // gives shop123.
        int r = 100 + (int) (Math.random() * 900);
        return p.toLowerCase() + r;
    }
    /** The words that ask to deploy: the deploy intent's, which the list intent leaves to it. */
    private static final String[] DEPLOY_KEYS = {"部署", "开通", "开站", "开个站", "上线一个"};
    private static final String[] THEME_KEYS = {"pro", "vx", "v6pro", "club", "saas", "sy", "sym"};
    private static final String[] THEME_NAMES = {"Pro", "仿VX", "V6pro", "俱乐部", "SaaS", "电竞", "时予梦"};
    /**
     * Unknown keys, null included, map to "Pro".
     */
    public static String themeName(String key) {
        for (int i = 0; i < THEME_KEYS.length; i++) if (THEME_KEYS[i].equals(key)) return THEME_NAMES[i];
        return "Pro";
    }
    /**
     * The first test that matches wins, so the "v6" test must come before "pro", since "v6pro"
     * also contains "pro".
     */
    private String matchTheme(String lo) {
        if (lo.contains("俱乐部") || lo.contains("club")) return "club";
        if (lo.contains("v6") || lo.contains("皮肤版")) return "v6pro";
        if (lo.contains("saas")) return "saas";
        if (lo.contains("电竞") || lo.contains("sy ") || lo.equals("sy")) return "sy";
        if (lo.contains("时予梦") || lo.contains("诗雨") || lo.contains("sim")) return "sym";
        if (lo.contains("vx") || lo.contains("仿vx") || lo.contains("微信")) return "vx";
        if (lo.contains("pro") || lo.contains("专业")) return "pro";
        return "";
    }
    /**
     * A plain substring test that returns true on the first key found, and false when keys is
     * empty.
     */
    private boolean containsAny(String s, String... keys) {
        for (String k : keys) if (s.contains(k)) return true;
        return false;
    }
}
