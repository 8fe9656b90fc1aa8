// Stands in for the game's account and order server, which the SDK's request layer
// (com.teltarix.sdk.request, loginassit) reaches at the manifest meta-data "moyou_server_url".
// A small HTTP server on loopback that keeps accounts, visitor and WeChat/QQ accounts, captchas,
// identity checks, phone bindings, play time and orders in memory and computes each answer.
// Protocol: POST application/x-www-form-urlencoded to <url><path>; the answer is JSON
// {"state": code, "desc": message, ...}, users under "user". Orders stay unpaid (billing here is
// never settled); only test code may mark one paid, in the order store.
package com.teltarix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GameServer {
    private static final String MCH_ID = "1900000109";
    private static final long PLAY_TIME = 90 * 60 * 1000L;
    private static final long HOLIDAY_PLAY_TIME = 3 * 60 * 60 * 1000L;

    private static class Account {
        String id, username, password, type, phone, realName, idNumber, birthday, userKey;
    }

    private static class Order {
        String id, order, uid, subject, month;
        long price;
        boolean paid;
    }

    /** An answer that refuses the request. */
    private static class Refusal extends Exception {
        final String state;

        Refusal(String state, String desc) {
            super(desc);
            this.state = state;
        }
    }

    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, String> mLinked = new HashMap<>();
    private final Map<String, String> mCaptchas = new HashMap<>();
    private final Map<String, Long> mPlayTime = new HashMap<>();
    private final Map<String, Order> mOrders = new LinkedHashMap<>();
    private final Set<String> mHolidays = new HashSet<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final String mPayKey = new BigInteger(128, mRandom).toString(16);
    private KeyPair mAlipayKey;
    private long mNextId = 10001;
    private long mNextOrder = 1;
    private String mLatestVersion;
    private String mUpdateUrl;
    private boolean mForceUpdate;
    private HttpServer mServer;

    /** Starts on loopback; port 0 picks a free port. Returns the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
        return getPort();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The base URL to put into meta-data moyou_server_url. */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort() + "/";
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** The captcha last issued for phone (what the SMS would carry), or null. */
    public synchronized String lastCaptcha(String phone) {
        return mCaptchas.get(phone);
    }

    /** The version update/query offers to older versions; null (the default) offers none. */
    public synchronized void setLatestVersion(String version, String url, boolean force) {
        mLatestVersion = version;
        mUpdateUrl = url;
        mForceUpdate = force;
    }

    /** Marks a date ("yyyy-MM-dd") a legal holiday for the minors' play time. */
    public synchronized void addHoliday(String date) {
        mHolidays.add(date);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String type = "application/json; charset=UTF-8";
        int status = 200;
        String text;
        try {
            Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
            p.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
            JSONObject answer;
            try {
                answer = answer(path, p);
            } catch (Refusal r) {
                answer = reply(r.state, r.getMessage());
            }
            if (answer == null) {
                status = 404;
                answer = reply("404", "unknown request " + path);
            }
            text = answer.toString();
        } catch (Exception e) {
            status = 500;
            text = "{\"state\":\"500\",\"desc\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized JSONObject answer(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "user/login": {
                Account a = find(p.get("username"));
                check(a != null, "FAIL", "账号不存在");
                check(a.password.equals(p.get("password")), "FAIL", "密码错误");
                a.userKey = new BigInteger(128, mRandom).toString(16);
                return user(reply("SUCCESS", "登录成功"), a, false);
            }
            case "user/logout": {
                Account a = find(p.get("username"));
                check(a != null, "01", "账号不存在");
                a.userKey = null;
                return reply("00", "已注销");
            }
            case "user/captcha": {
                String phone = phone(p);
                mCaptchas.put(phone, String.format(Locale.US, "%06d", mRandom.nextInt(1000000)));
                return reply("00", "验证码已发送");
            }
            case "user/verifyCaptcha":
                captcha(p, false);
                return reply("00", "验证码正确");
            case "user/checkRegister": {
                String phone = phone(p);
                if ("30".equals(p.get("type"))) {
                    check(find(phone) == null, "01", "该手机号已注册");
                } else {
                    check("10".equals(p.get("type")), "01", "未知的校验类型");
                    check(byPhone(phone) != null, "01", "该手机号未注册");
                }
                return reply("00", "校验通过");
            }
            case "user/registerByPhone": {
                String phone = phone(p);
                check(find(phone) == null, "01", "该手机号已注册");
                password(p, "01");
                captcha(p, true);
                Account a = create(phone, p.get("password"), "10");
                a.phone = phone;
                return user(reply("00", "注册成功"), a, false);
            }
            case "user/registerByName": {
                String name = p.get("user");
                check(name != null && name.matches("[a-zA-Z0-9]{6,12}"), "FAIL", "用户名为6-12位字母和数字");
                check(find(name) == null, "FAIL", "用户名已存在");
                password(p, "FAIL");
                return user(reply("SUCCESS", "注册成功"), create(name, p.get("password"), "10"), false);
            }
            case "user/forgetPassword": {
                Account a = byPhone(phone(p));
                check(a != null, "01", "该手机号未注册");
                password(p, "01");
                captcha(p, true);
                a.password = p.get("password");
                a.userKey = null;
                return user(reply("00", "密码已重置"), a, false);
            }
            case "user/changePassword": {
                Account a = find(p.get("user"));
                check(a != null, "01", "账号不存在");
                check(a.password.equals(p.get("old_password")), "01", "原密码错误");
                password(p, "01");
                a.password = p.get("password");
                return user(reply("00", "密码已修改"), a, false);
            }
            case "user/attachPhone": {
                Account a = find(p.get("user"));
                check(a != null, "01", "账号不存在");
                String phone = phone(p);
                Account other = find(phone);
                check(other == null || other == a, "01", "该手机号已绑定其他账号");
                password(p, "01");
                captcha(p, true);
                a.phone = phone;
                a.password = p.get("password");
                if (a.type.equals("20") || a.type.equals("30") || a.type.equals("40")) {
                    a.type = a.type.charAt(0) + "1";
                }
                return user(reply("00", "绑定成功"), a, false);
            }
            case "user/certify": {
                Account a = find(p.get("user"));
                check(a != null, "01", "账号不存在");
                check(a.userKey != null && a.userKey.equals(p.get("sid")), "01", "登录已失效，请重新登录");
                String name = p.get("real_name") == null ? "" : p.get("real_name").trim();
                check(name.length() >= 2, "01", "请输入真实姓名");
                String birthday = birthday(p.get("identification"));
                check(birthday != null, "01", "身份证号码无效");
                a.realName = name;
                a.idNumber = p.get("identification");
                a.birthday = birthday;
                return reply("00", "实名认证成功");
            }
            case "user/nonage": {
                check(mAccounts.containsKey(p.get("uid")), "01", "用户不存在");
                String today = day(new Date());
                String key = p.get("uid") + "@" + today;
                boolean holiday = mHolidays.contains(today);
                String reported = p.get("game_time");
                if (reported != null && reported.matches("\\d{1,15}")) {
                    mPlayTime.put(key, Long.parseLong(reported));
                }
                Long left = mPlayTime.get(key);
                JSONObject answer = reply("00", "");
                answer.put("serverTime", new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                answer.put("gameTime", String.valueOf(left != null ? left : holiday ? HOLIDAY_PLAY_TIME : PLAY_TIME));
                answer.put("isLegalHoliday", holiday ? 1 : 0);
                return answer;
            }
            case "user/visitor": {
                String device = p.get("device");
                Account a = linked("device:" + device, device != null && !device.isEmpty(), "yk", "20");
                return user(reply("SUCCESS", "游客登录成功"), a, true);
            }
            case "user/wechat": {
                // This stand-in cannot ask WeChat who is behind an auth code: the code stands for the user.
                String code = p.get("code");
                check(code != null && !code.isEmpty(), "FAIL", "微信授权code无效");
                return user(reply("SUCCESS", "微信登录成功"), linked("wx:" + code, true, "wx", "30"), true);
            }
            case "user/qq": {
                String openid = p.get("openid");
                check(openid != null && !openid.isEmpty() && p.get("access_token") != null
                        && !p.get("access_token").isEmpty(), "FAIL", "QQ授权无效");
                return user(reply("SUCCESS", "QQ登录成功"), linked("qq:" + openid, true, "qq", "40"), true);
            }
            case "pay/gameAmount": {
                Account a = mAccounts.get(p.get("uid"));
                check(a != null && (p.get("username") == null || p.get("username").equals(a.username)), "02", "用户不存在");
                int age = a.birthday == null ? 0 : age(a.birthday);
                check(age < 18, "01", "成年用户没有充值限额");
                long paid = 0;
                String month = month(new Date());
                for (Order o : mOrders.values()) {
                    if (o.paid && o.uid.equals(a.id) && o.month.equals(month)) {
                        paid += o.price;
                    }
                }
                JSONObject answer = reply("00", "");
                answer.put("amount", Math.max(0, (age < 8 ? 0 : age < 16 ? 200 : 400) - paid / 100));
                return answer;
            }
            case "pay/alipay":
                return alipay(order(p), p);
            case "pay/wechat": {
                check(p.get("wx_appid") != null && !p.get("wx_appid").isEmpty(), "01", "缺少微信appid");
                Order o = order(p);
                TreeMap<String, String> args = new TreeMap<>();
                args.put("appid", p.get("wx_appid"));
                args.put("partnerid", MCH_ID);
                // In WeChat Pay's app flow the prepayid comes from WeChat's own unified order
                // call, and the sign uses the key the merchant set with WeChat; here prepayid is
                // only "wx" plus the order id and the sign uses mPayKey, drawn at random for each
                // server, so WeChat would not accept these arguments as a payment.
                args.put("prepayid", "wx" + o.id);
                args.put("package", "Sign=WXPay");
                args.put("noncestr", new BigInteger(128, mRandom).toString(16));
                args.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                String sign = md5(join(args, false) + "&key=" + mPayKey).toUpperCase(Locale.US);
                JSONObject answer = reply("00", "");
                for (Map.Entry<String, String> e : args.entrySet()) {
                    answer.put(e.getKey().equals("package") ? "wx_package" : e.getKey(), e.getValue());
                }
                return answer.put("sign", sign);
            }
            case "update/query": {
                String version = p.get("version");
                check(version != null && version.matches("\\d+\\.\\d+\\.\\d+"), "FAIL", "版本号格式错误");
                boolean newer = mLatestVersion != null && compare(mLatestVersion, version) > 0;
                JSONObject answer = reply("SUCCESS", newer ? "有新版本" : "已是最新版本");
                answer.put("appUrl", newer ? mUpdateUrl : "");
                answer.put("appVer", newer ? mLatestVersion : version);
                return answer.put("isForce", newer && mForceUpdate ? "1" : "0");
            }
            default:
                return null;
        }
    }

    /**
     * Alipay checks an app-pay order's RSA2 signature against the public key the merchant
     * registered with it; this key pair is generated on the first pay/alipay call and lives only
     * in this server's memory, so Alipay itself would refuse the signed order string, and the
     * PayTask in this build only reads it.
     */
    private JSONObject alipay(Order o, Map<String, String> p) throws Exception {
        if (mAlipayKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mAlipayKey = generator.generateKeyPair();
        }
        JSONObject biz = new JSONObject();
        biz.put("out_trade_no", o.id);
        biz.put("total_amount", String.format(Locale.US, "%d.%02d", o.price / 100, o.price % 100));
        biz.put("subject", o.subject);
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        TreeMap<String, String> args = new TreeMap<>();
        args.put("app_id", p.get("appid") == null ? "" : p.get("appid"));
        args.put("biz_content", biz.toString());
        args.put("charset", "utf-8");
        args.put("method", "alipay.trade.app.pay");
        args.put("sign_type", "RSA2");
        args.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        args.put("version", "1.0");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(mAlipayKey.getPrivate());
        signature.update(join(args, false).getBytes("UTF-8"));
        args.put("sign", Base64.getEncoder().encodeToString(signature.sign()));
        return reply("00", "").put("orderinfo", join(args, true));
    }

    /** Creates (or finds again) the unpaid order the request describes. */
    private Order order(Map<String, String> p) throws Refusal {
        String uid = p.get("uid");
        check(mAccounts.containsKey(uid), "02", "用户未登录");
        String price = p.get("price");
        check(price != null && price.matches("\\d{1,9}") && Long.parseLong(price) > 0, "01", "金额无效");
        String number = p.get("order");
        check(number != null && !number.isEmpty(), "01", "订单号无效");
        for (Order o : mOrders.values()) {
            if (o.uid.equals(uid) && o.order.equals(number)) {
                return o;
            }
        }
        Order o = new Order();
        o.id = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + (mNextOrder++);
        o.order = number;
        o.uid = uid;
        o.subject = p.get("subject");
        o.price = Long.parseLong(price);
        o.month = month(new Date());
        mOrders.put(o.id, o);
        return o;
    }

    /** The account linked to key (a device or WeChat/QQ identity), created when there is none. */
    private Account linked(String key, boolean keep, String prefix, String type) {
        Account a = keep ? mAccounts.get(mLinked.get(key)) : null;
        if (a == null) {
            String name;
            do {
                name = prefix + String.format(Locale.US, "%08d", mRandom.nextInt(100000000));
            } while (find(name) != null);
            a = create(name, new BigInteger(48, mRandom).toString(36), type);
            if (keep) {
                mLinked.put(key, a.id);
            }
        }
        return a;
    }

    private Account create(String username, String password, String type) {
        Account a = new Account();
        a.id = String.valueOf(mNextId++);
        a.username = username;
        a.password = password;
        a.type = type;
        mAccounts.put(a.id, a);
        return a;
    }

    /** The account with this user name or bound phone. */
    private Account find(String name) {
        for (Account a : mAccounts.values()) {
            if (name != null && (name.equals(a.username) || name.equals(a.phone))) {
                return a;
            }
        }
        return null;
    }

    private Account byPhone(String phone) {
        for (Account a : mAccounts.values()) {
            if (phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    private static String phone(Map<String, String> p) throws Refusal {
        String phone = p.get("phone_number");
        check(phone != null && phone.matches("1\\d{10}"), "01", "手机号码无效");
        return phone;
    }

    private static void password(Map<String, String> p, String state) throws Refusal {
        check(p.get("password") != null && p.get("password").matches("\\S{6,20}"), state, "密码为6-20位非空格字符");
    }

    private void captcha(Map<String, String> p, boolean use) throws Refusal {
        String phone = phone(p);
        String code = mCaptchas.get(phone);
        check(code != null && code.equals(p.get("captcha")), "01", "验证码错误");
        if (use) {
            mCaptchas.remove(phone);
        }
    }

    /** The birth date ("yyyy-MM-dd") of a valid 18-character ID number, else null. */
    private static String birthday(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return null;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) {
            return null;
        }
        SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd", Locale.US);
        in.setLenient(false);
        try {
            Date date = in.parse(id.substring(6, 14));
            return date.after(new Date()) ? null : day(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static int age(String birthday) throws ParseException {
        Calendar birth = Calendar.getInstance();
        birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday));
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    private static JSONObject user(JSONObject answer, Account a, boolean withPassword) throws Exception {
        JSONObject user = new JSONObject();
        user.put("id", a.id);
        user.put("username", a.username);
        user.put("nickName", a.username);
        user.put("type", a.type);
        user.put("isAuth", a.realName != null ? 1 : 0);
        user.put("isMobile", a.phone != null ? 1 : 0);
        user.put("age", a.birthday != null ? age(a.birthday) : 0);
        if (a.birthday != null) {
            user.put("birthday", a.birthday);
        }
        if (a.phone != null) {
            user.put("phoneNumber", a.phone);
        }
        if (a.userKey != null) {
            user.put("userKey", a.userKey);
        }
        if (withPassword) {
            user.put("password", a.password);
        }
        return answer.put("user", user);
    }

    private static JSONObject reply(String state, String desc) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("state", state);
            answer.put("desc", desc);
        } catch (Exception e) {
        }
        return answer;
    }

    private static void check(boolean ok, String state, String desc) throws Refusal {
        if (!ok) {
            throw new Refusal(state, desc);
        }
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            if (c != 0) {
                return c;
            }
        }
        return x.length - y.length;
    }

    private static String join(TreeMap<String, String> args, boolean encode) throws Exception {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, String> e : args.entrySet()) {
            parts.add(e.getKey() + "=" + (encode ? URLEncoder.encode(e.getValue(), "UTF-8") : e.getValue()));
        }
        return String.join("&", parts);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format(Locale.US, "%032x", new BigInteger(1, digest));
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    private static String month(Date date) {
        return new SimpleDateFormat("yyyy-MM", Locale.US).format(date);
    }

    private static Map<String, String> parse(String form) throws Exception {
        Map<String, String> p = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }
}
