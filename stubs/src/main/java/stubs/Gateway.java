package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the VPN gateway (the sign-in server the SDK's engine talks to). It listens on
 * 127.0.0.1 only, speaks TLS with a self-signed key made at start, and on the same port answers the
 * time-query keep-alive (TQ protocol). It holds the accounts its starter gives it (a properties
 * file, see README) and the sessions it issues, and judges every sign-in it receives.
 *
 * <p>Sign-in requests are HTTP over TLS; replies are properties text: {@code result=ok|next|fail}
 * with the session, the next step's data, or the ErrorCode name and a reason.
 */
public final class Gateway implements Closeable {

    /** Auth types, as the SDK numbers them. */
    static final int CERTIFICATE = 0, PASSWORD = 1, SMS = 2, CHALLENGE = 6, TOKEN = 7, CODE = 11,
            SESSION = 16, RENEW = 18, RENEW_WITH_OLD = 20, RAND_CODE = 22, TICKET = 2048;

    private static final int TQ_HELLO_LENGTH = 82;
    private static final int TQ_SERVER_HEADER_LENGTH = 122;
    private static final int TQ_CLIENT_ACK_LENGTH = 43;
    private static final int TQ_CLIENT_MSG_LENGTH = 28;
    private static final int TQ_SERVER_MSG_HEADER_LENGTH = 60;

    private final Properties mAccounts;
    private final ServerSocket mServer;
    private final SSLContext mSsl;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    private final Map<String, Pending> mPending = new ConcurrentHashMap<>();
    private final Map<String, String> mCodes = new ConcurrentHashMap<>();
    private final Map<String, String> mTickets = new ConcurrentHashMap<>();
    private final Map<String, String> mSmsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> mRandCodes = new ConcurrentHashMap<>();
    private final Map<String, String> mVirtualIps = new ConcurrentHashMap<>();
    /** Time-query events waiting for a session: "shutdown" or "newsession:&lt;id&gt;". */
    private final Map<String, String> mEvents = new ConcurrentHashMap<>();
    private volatile boolean mClosed;

    /** A login waiting for its next steps. */
    private static final class Pending {
        final String user;
        final Deque<Integer> steps;

        Pending(String user, Deque<Integer> steps) {
            this.user = user;
            this.steps = steps;
        }
    }

    private Gateway(int port, Properties accounts) throws Exception {
        mAccounts = accounts;
        mSsl = selfSignedContext();
        mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "gateway-" + mServer.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a gateway on 127.0.0.1:port (0 picks a free port) with these accounts. */
    public static Gateway start(int port, Properties accounts) throws Exception {
        return new Gateway(port, accounts);
    }

    public static Gateway start(int port, File accountsFile) throws Exception {
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(accountsFile)) {
            accounts.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return start(port, accounts);
    }

    public int port() {
        return mServer.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        mClosed = true;
        mServer.close();
    }

    // ---- what a starter (or a test, as the gateway's administrator) may do ----

    /** Issues a one-time code that signs user in once. */
    public String issueCode(String user) {
        String code = String.valueOf(100000 + mRandom.nextInt(900000));
        mCodes.put(code, user);
        return code;
    }

    /** The SMS code last sent to user's phone. */
    public String smsCode(String user) {
        return mSmsCodes.get(user);
    }

    /** The picture code last shown to user. */
    public String randCode(String user) {
        return mRandCodes.get(user);
    }

    public String password(String user) {
        return mAccounts.getProperty(user + ".password");
    }

    public boolean isOnline(String session) {
        return session != null && mSessions.containsKey(session);
    }

    /** The session the gateway holds for user, or null. */
    public String sessionOf(String user) {
        for (Map.Entry<String, String> entry : mSessions.entrySet()) {
            if (entry.getValue().equals(user)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Tells the session's keep-alive that the gateway shuts down. */
    public void shutdown(String session) {
        mEvents.put(session, "shutdown");
    }

    /** Moves the session to a new one, as the keep-alive tells; returns the new session. */
    public String renewSession(String session) {
        String user = mSessions.get(session);
        String renewed = newSessionId();
        mSessions.put(renewed, user);
        mEvents.put(session, "newsession:" + renewed);
        return renewed;
    }

    // ---- connections ----

    private void acceptLoop() {
        while (!mClosed) {
            try {
                Socket socket = mServer.accept();
                Thread worker = new Thread(() -> serve(socket), "gateway-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!mClosed) {
                    System.err.println("gateway: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket raw = socket) {
            raw.setSoTimeout(60000);
            InputStream in = raw.getInputStream();
            byte[] head = new byte[5];
            if (in.readNBytes(head, 0, 5) < 5) {
                return;
            }
            int recordLength = ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);
            if (head[0] == 0x16 && 5 + recordLength == TQ_HELLO_LENGTH) {
                byte[] hello = Arrays.copyOf(head, TQ_HELLO_LENGTH);
                if (in.readNBytes(hello, 5, TQ_HELLO_LENGTH - 5) == TQ_HELLO_LENGTH - 5) {
                    timeQuery(raw, hello);
                }
                return;
            }
            SSLSocket tls = (SSLSocket) mSsl.getSocketFactory().createSocket(raw,
                    new java.io.ByteArrayInputStream(head), true);
            tls.setUseClientMode(false);
            try (SSLSocket secure = tls) {
                http(secure.getInputStream(), secure.getOutputStream());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    // ---- the time-query keep-alive ----

    private void timeQuery(Socket socket, byte[] hello) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String session = new String(hello, 44, 16, StandardCharsets.ISO_8859_1);
        out.write(new byte[TQ_SERVER_HEADER_LENGTH]);
        out.flush();
        byte[] ack = in.readNBytes(TQ_CLIENT_ACK_LENGTH);
        if (ack.length < TQ_CLIENT_ACK_LENGTH) {
            return;
        }
        while (!mClosed) {
            byte[] msg = in.readNBytes(TQ_CLIENT_MSG_LENGTH);
            if (msg.length < TQ_CLIENT_MSG_LENGTH || msg[0] != 'T' || msg[1] != 'I' || msg[2] != 'M'
                    || msg[3] != 'Q') {
                return;
            }
            int type = readInt(msg, 4);
            int stamp = readInt(msg, 8);
            String sent = new String(msg, 12, 16, StandardCharsets.ISO_8859_1);
            if (!mSessions.containsKey(sent)) {
                return;
            }
            String event = mEvents.remove(sent);
            int ackType;
            String ackSession = sent;
            if ("shutdown".equals(event)) {
                ackType = 3;
            } else if (event != null && event.startsWith("newsession:")) {
                ackType = 4;
                ackSession = event.substring("newsession:".length());
            } else {
                // MSG_TYPE_UPDATE 1 -> ACK_UPDATE 2, QRY 3 -> ACK_QUERY 1, CONN 4 -> ACK_CONNEC 5
                ackType = type == 1 ? 2 : type == 3 ? 1 : type == 4 ? 5 : 6;
            }
            byte[] reply = new byte[TQ_SERVER_MSG_HEADER_LENGTH];
            reply[0] = 'A';
            reply[1] = 'C';
            reply[2] = 'K';
            reply[3] = 'Q';
            writeInt(reply, 4, ackType);
            writeInt(reply, 8, stamp);
            writeInt(reply, 12, 60);
            System.arraycopy(ackSession.getBytes(StandardCharsets.ISO_8859_1), 0, reply, 16, 16);
            out.write(reply);
            out.flush();
            if (ackType == 3) {
                // the gateway goes down: its sessions end
                mSessions.remove(sent);
                return;
            }
        }
    }

    private static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8)
                | (b[offset + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >> 24);
        b[offset + 1] = (byte) (value >> 16);
        b[offset + 2] = (byte) (value >> 8);
        b[offset + 3] = (byte) value;
    }

    // ---- HTTP ----

    private void http(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) {
            return;
        }
        String[] parts = requestLine.split(" ");
        int length = 0;
        String cookie = "";
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (name.equals("content-length")) {
                length = Integer.parseInt(value);
            } else if (name.equals("cookie")) {
                cookie = value;
            }
        }
        byte[] body = in.readNBytes(length);
        String target = parts.length > 1 ? parts[1] : "/";
        int query = target.indexOf('?');
        String path = query < 0 ? target : target.substring(0, query);
        Map<String, String> params = new HashMap<>();
        if (query >= 0) {
            parseForm(target.substring(query + 1), params);
        }
        parseForm(new String(body, StandardCharsets.UTF_8), params);
        for (String pair : cookie.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.putIfAbsent("cookie." + pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }

        byte[] reply;
        String type = "text/plain; charset=utf-8";
        try {
            Object answer = handle(path, params);
            if (answer instanceof byte[]) {
                reply = (byte[]) answer;
                type = "image/png";
            } else if (answer instanceof Properties) {
                StringWriter writer = new StringWriter();
                ((Properties) answer).store(writer, null);
                reply = writer.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                reply = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
                if (reply.length > 0 && reply[0] == '<') {
                    type = "text/xml; charset=utf-8";
                }
            }
        } catch (RuntimeException e) {
            reply = ("error: " + e).getBytes(StandardCharsets.UTF_8);
        }
        String header = "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    private static void parseForm(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private Object handle(String path, Map<String, String> p) {
        String session = p.getOrDefault("twfid", p.get("cookie.TWFID"));
        switch (path) {
            case "/por/login_auth.csp":
                return "<Auth><SSLCipherSuite><EC>AES128-SHA</EC></SSLCipherSuite>"
                        + "<RandCode>" + (mAccounts.getProperty(p.get("name") + ".randcode") != null ? 1 : 0)
                        + "</RandCode></Auth>";
            case "/por/login.csp":
                return login(p);
            case "/por/rand_code.csp":
                return randCodeImage(p.get("name"));
            case "/por/sms.csp":
                return resendSms(p);
            case "/por/conf.csp":
                return isOnline(session) ? conf(mSessions.get(session)) : "";
            case "/por/rclist.csp":
                return isOnline(session) ? rclist() : "";
            case "/por/l3vpn.csp":
                return isOnline(session) ? mVirtualIps.computeIfAbsent(session, s -> virtualIp()) : "";
            case "/por/author.csp":
                return isOnline(session) ? authorization(mSessions.get(session)) : result("fail");
            case "/por/changepwd.csp":
                return changePassword(session, p);
            case "/por/logout.csp":
                return result(session != null && mSessions.remove(session) != null ? "ok" : "fail");
            case "/por/timequery.csp":
                // the keep-alive moved to a new session: the old one logs out
                if ("logout".equals(p.get("msg")) && isOnline(session)
                        && mSessions.remove(p.getOrDefault("oldsessid", "")) != null) {
                    return "logout=done";
                }
                return "logout=failed";
            default:
                return "";
        }
    }

    private Properties result(String result) {
        Properties reply = new Properties();
        reply.setProperty("result", result);
        return reply;
    }

    private Properties fail(String errorCode, String english, String chinese, Map<String, String> p) {
        Properties reply = result("fail");
        reply.setProperty("error", errorCode);
        reply.setProperty("message", "en_US".equals(p.get("Auth.Device.language")) ? english : chinese);
        return reply;
    }

    private Properties login(Map<String, String> p) {
        int type = Integer.parseInt(p.getOrDefault("type", "-1"));
        Pending pending = p.containsKey("pending") ? mPending.get(p.get("pending")) : null;
        if (pending != null) {
            return nextStep(pending, type, p);
        }
        String user;
        switch (type) {
            case PASSWORD: {
                user = p.getOrDefault("NamePasswordAuth.name", "");
                String password = mAccounts.getProperty(user + ".password");
                if (password == null || !password.equals(p.get("NamePasswordAuth.password"))) {
                    return fail("SF_ERROR_PASSWOR_INVALID", "wrong user name or password", "用户名或密码错误", p);
                }
                if (mAccounts.getProperty(user + ".randcode") != null) {
                    String code = mRandCodes.remove(user);
                    if (code == null || !code.equalsIgnoreCase(p.getOrDefault("NamePasswordAuth.svpn_rand_code", ""))) {
                        Properties next = result("next");
                        next.setProperty("next", String.valueOf(RAND_CODE));
                        return next;
                    }
                }
                break;
            }
            case CERTIFICATE:
                user = p.getOrDefault("CertAuth.subject", "");
                if (!"1".equals(mAccounts.getProperty(user + ".cert"))) {
                    return fail("SF_ERROR_CERTIFICATE_INVALID", "certificate not accepted", "证书无效", p);
                }
                break;
            case SESSION:
                user = mSessions.get(p.getOrDefault("TwfidAuth.twfid", ""));
                if (user == null) {
                    return fail("SF_ERROR_SESSION_INVALID", "session invalid", "会话无效", p);
                }
                return online(user, p.get("TwfidAuth.twfid"));
            case CODE:
                user = mCodes.remove(p.getOrDefault("CodeAuth.code", ""));
                if (user == null) {
                    return fail("SF_ERROR_PASSWOR_INVALID", "code invalid or used", "验证码无效或已使用", p);
                }
                break;
            case TICKET:
                user = mTickets.remove(p.getOrDefault("auth.ticket.key", ""));
                if (user == null) {
                    return fail("SF_ERROR_TICKET_AUTH_DISABLE", "ticket refused", "票据无效", p);
                }
                return online(user, newSessionId());
            default:
                return fail("SF_ERROR_AUTH_TYPE_INVALID", "auth type not supported", "不支持的认证类型", p);
        }
        return afterFactor(new Pending(user, steps(user)), p);
    }

    private Deque<Integer> steps(String user) {
        Deque<Integer> steps = new ArrayDeque<>();
        String list = mAccounts.getProperty(user + ".steps", "").trim();
        for (String step : list.isEmpty() ? new String[0] : list.split("\\s*,\\s*")) {
            steps.add(Integer.parseInt(step));
        }
        return steps;
    }

    /** The first factor passed: ask for the next step, or sign in. */
    private Properties afterFactor(Pending pending, Map<String, String> p) {
        if (pending.steps.isEmpty()) {
            return online(pending.user, newSessionId());
        }
        String id = newSessionId();
        mPending.put(id, pending);
        int step = pending.steps.peek();
        Properties next = result("next");
        next.setProperty("next", String.valueOf(step));
        next.setProperty("pending", id);
        if (step == SMS) {
            sendSms(pending.user);
            next.setProperty("phone", mAccounts.getProperty(pending.user + ".phone", ""));
            next.setProperty("countdown", "60");
        } else if (step == CHALLENGE) {
            next.setProperty("challenge", mAccounts.getProperty(pending.user + ".challenge", ""));
        } else if (step == RENEW || step == RENEW_WITH_OLD) {
            next.setProperty("policy", mAccounts.getProperty(pending.user + ".policy", ""));
        }
        return next;
    }

    private Properties nextStep(Pending pending, int type, Map<String, String> p) {
        Integer expected = pending.steps.peek();
        boolean renew = expected != null && (expected == RENEW || expected == RENEW_WITH_OLD);
        if (expected == null || (type != expected && !(renew && (type == RENEW || type == RENEW_WITH_OLD)))) {
            return fail("SF_ERROR_AUTH_COMBINATION_INVALID", "unexpected step", "不支持此种认证组合方式", p);
        }
        String user = pending.user;
        switch (type) {
            case SMS:
                if (!p.getOrDefault("Message.Auth.Code", "").equals(mSmsCodes.get(user))) {
                    return fail("SF_ERROR_SMS_PASSWORD_INVALID", "wrong SMS code", "短信验证码错误", p);
                }
                break;
            case CHALLENGE:
                if (!p.getOrDefault("Challenge.Auth.Reply", "").equals(mAccounts.getProperty(user + ".reply"))) {
                    return fail("SF_ERROR_CHALLENGE_FAILED", "wrong challenge reply", "挑战认证失败", p);
                }
                break;
            case TOKEN:
                if (!p.getOrDefault("Token.Auth.Code", "").equals(mAccounts.getProperty(user + ".token"))) {
                    return fail("SF_ERROR_TOKEN_PASSWORD_INCORRECT", "wrong token", "令牌密码错误", p);
                }
                break;
            case PASSWORD:
                if (!user.equals(p.get("NamePasswordAuth.name"))
                        || !p.getOrDefault("NamePasswordAuth.password", "").equals(password(user))) {
                    return fail("SF_ERROR_PASSWOR_INVALID", "wrong user name or password", "用户名或密码错误", p);
                }
                break;
            case CERTIFICATE:
                if (!user.equals(p.get("CertAuth.subject"))) {
                    return fail("SF_ERROR_CERTIFICATE_INVALID", "certificate not accepted", "证书无效", p);
                }
                break;
            default: {
                String fresh = p.getOrDefault("NamePasswordAuth.password.new", "");
                if (type == RENEW_WITH_OLD && !p.getOrDefault("NamePasswordAuth.password", "").equals(password(user))) {
                    return fail("SF_ERROR_CHPWD_WRONG_PWD", "old password wrong", "原密码错误", p);
                }
                if (fresh.isEmpty() || fresh.equals(password(user))) {
                    return fail("SF_ERROR_CHPWD_SAFE_POLICY", "new password breaks the policy", "新密码不符合密码策略", p);
                }
                mAccounts.setProperty(user + ".password", fresh);
            }
        }
        mPending.remove(p.get("pending"));
        pending.steps.poll();
        return afterFactor(pending, p);
    }

    private Properties online(String user, String session) {
        mSessions.put(session, user);
        Properties ok = result("ok");
        ok.setProperty("session", session);
        ok.setProperty("user", user);
        ok.setProperty("emm", mAccounts.getProperty(user + ".emm", "0"));
        if ("1".equals(mAccounts.getProperty("gateway.ticket"))) {
            String ticket = newSessionId();
            mTickets.put(ticket, user);
            ok.setProperty("ticket", ticket);
        }
        return ok;
    }

    /** Sends user a new SMS code, never the one sent last. */
    private void sendSms(String user) {
        String code;
        do {
            code = String.valueOf(100000 + mRandom.nextInt(900000));
        } while (code.equals(mSmsCodes.get(user)));
        mSmsCodes.put(user, code);
    }

    private Properties resendSms(Map<String, String> p) {
        Pending pending = mPending.get(p.getOrDefault("pending", ""));
        if (pending == null || pending.steps.peek() == null || pending.steps.peek() != SMS) {
            return fail("SF_ERROR_SEND_SMS_MESSAGE", "no SMS step", "发送短信失败", p);
        }
        sendSms(pending.user);
        Properties ok = result("ok");
        ok.setProperty("phone", mAccounts.getProperty(pending.user + ".phone", ""));
        ok.setProperty("countdown", "60");
        return ok;
    }

    /** A new picture code for user, drawn as a PNG of its digits' stripes. */
    private byte[] randCodeImage(String user) {
        String code = String.valueOf(1000 + mRandom.nextInt(9000));
        mRandCodes.put(user == null ? "" : user, code);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 10,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            int digit = code.charAt(x / 10) - '0';
            for (int y = 0; y < 10; y++) {
                image.setRGB(x, y, y < digit ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    private Object changePassword(String session, Map<String, String> p) {
        String user = session == null ? null : mSessions.get(session);
        if (user == null) {
            return fail("SF_ERROR_VPN_NOT_LOGIN", "not online", "VPN未登录", p);
        }
        if (!p.getOrDefault("old", "").equals(password(user))) {
            return fail("SF_ERROR_CHPWD_WRONG_PWD", "old password wrong", "原密码错误", p);
        }
        mAccounts.setProperty(user + ".password", p.getOrDefault("new", ""));
        return result("ok");
    }

    /**
     * The device authorization of user's device: ret 1 (authorized, check again after interval
     * minutes) or -1 (refused, as for a device whose signature the gateway does not accept).
     */
    private Properties authorization(String user) {
        Properties reply = result("ok");
        reply.setProperty("ret", "0".equals(mAccounts.getProperty(user + ".authorized")) ? "-1" : "1");
        reply.setProperty("interval", "60");
        reply.setProperty("rank", "1");
        return reply;
    }

    private String conf(String user) {
        StringBuilder xml = new StringBuilder("<Conf><Other><sslctx>");
        byte[] ctx = new byte[32];
        mRandom.nextBytes(ctx);
        for (byte b : ctx) {
            xml.append(String.format("%02x", b));
        }
        xml.append("</sslctx><isPubUser>0</isPubUser></Other>");
        if ("1".equals(mAccounts.getProperty("gateway.ticket"))) {
            xml.append("<EMM><TicketEnable>1</TicketEnable><TicketLoginCode>").append(user)
                    .append("</TicketLoginCode></EMM>");
        }
        return xml.append("</Conf>").toString();
    }

    /** The L3VPN resources of gateway.resources ("a~b;c"), as one resource of the list. */
    private String rclist() {
        String hosts = mAccounts.getProperty("gateway.resources", "");
        StringBuilder ports = new StringBuilder();
        for (String ignored : hosts.isEmpty() ? new String[0] : hosts.split(";")) {
            ports.append(ports.length() == 0 ? "" : ";").append("0~65535");
        }
        String rcs = hosts.isEmpty() ? "" : "<Rc id=\"1\" type=\"2\" svc=\"vipall\" host=\"" + hosts + "\" port=\""
                + ports + "\" attr=\"0\" rc_grp_id=\"1\" enable_disguise=\"0\"/>";
        return "<Resource><Rcs>" + rcs + "</Rcs><RcGroups><Group id=\"1\" name=\"L3VPN\"/></RcGroups>"
                + "<Dns><dnsserver>" + mAccounts.getProperty("gateway.dns", "") + "</dnsserver></Dns></Resource>";
    }

    private String virtualIp() {
        return "10.255." + mVirtualIps.size() / 250 + "." + (mVirtualIps.size() % 250 + 2);
    }

    private String newSessionId() {
        byte[] id = new byte[8];
        mRandom.nextBytes(id);
        StringBuilder hex = new StringBuilder();
        for (byte b : id) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static SSLContext selfSignedContext() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("gateway").toFile();
        File store = new File(dir, "key.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "gateway", "-keypass", "gateway")
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "gateway".toCharArray());
        }
        store.delete();
        dir.delete();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "gateway".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
