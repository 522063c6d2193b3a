// Stands in for the app's backend server (the "<host>:<port>/ba_hjjk" deployment): an HTTP server on
// 127.0.0.1 answering ct/cv.nx, ct/utf8cv.nx, ct/cvt.nx, ct/ctlogin.nx, ctweixun.nx,
// ctwx_access.nx, ctuser.nx and attachManager.nx from an in-memory store seeded by seed.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import backend.Store.Blob;
import backend.Store.Fail;

public class BackendServer implements HttpHandler {
    private final HttpServer server;
    final Store store;
    final Accounts accounts;
    final Content content;
    final Health health;

    private BackendServer(int port, String seedPath) throws Exception {
        store = new Store(seedPath);
        accounts = new Accounts(store);
        content = new Content(store, accounts);
        health = new Health(store, accounts);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static BackendServer start(int port) throws Exception {
        return start(port, "stubs/server/seed.json");
    }

    public static BackendServer start(int port, String seedPath) throws Exception {
        return new BackendServer(port, seedPath);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "stubs/server/seed.json");
        System.out.println("port " + s.getPort());
        System.out.println("server address for the app: 127.0.0.1:" + s.getPort() + "/ba_hjjk");
    }

    @Override
    public synchronized void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            Object reply;
            try {
                reply = dispatch(r);
            } catch (Fail f) {
                reply = Store.fail(f.getMessage());
            } catch (org.json.JSONException e) {
                reply = Store.fail("参数格式错误：" + e.getMessage());
            }
            System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
                    + (reply instanceof JSONObject ? ((JSONObject) reply).optString("resultCode") : reply == null ? "404" : "bytes"));
            if (reply instanceof JSONObject) {
                r.sendJson((JSONObject) reply);
            } else if (reply instanceof Blob) {
                r.send(200, ((Blob) reply).type, ((Blob) reply).data);
            } else {
                r.send(404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, msg.length);
                ex.getResponseBody().write(msg);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private Object dispatch(Req r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        String action = r.p("action");
        if (name.equals("cv.nx") || name.equals("utf8cv.nx") || name.equals("cvt.nx")) {
            return view(r, r.p("cvtId").length() > 0 ? r.p("cvtId") : r.p("cvId"));
        } else if (name.equals("ctlogin.nx")) {
            return accounts.login(r);
        } else if (name.equals("ctwx_access.nx")) {
            return accounts.wxAccess(r);
        } else if (name.equals("ctuser.nx") && action.equals("getUserPortrait")) {
            return accounts.portrait(r);
        } else if (name.equals("attachManager.nx")) {
            return content.upload(r);
        } else if (name.equals("ctweixun.nx")) {
            if (action.equals("hit")) return content.hit(r);
            if (action.equals("getHit")) return content.getHit(r);
            if (action.equals("getPic")) return store.file(r.p("picId"));
        }
        return null;
    }

    /** One view or table of ct/cv.nx, ct/utf8cv.nx or ct/cvt.nx, by its cvId or cvtId. */
    private Object view(Req r, String id) throws Exception {
        switch (Store.toInt(id, 0)) {
            // accounts
            case 113110: return accounts.sendCode("reg", r.a("P_PHONENUM").trim());
            case 113100: return accounts.register(r.a("P_PHONENUM").trim(), r.a("P_VERCODE"), r.a("P_PASSWORD"));
            case 113060: return accounts.sendCode("reset", r.a("P_PHONENUM").trim());
            case 113070: return accounts.resetPassword(r.a("P_PHONENUM").trim(), r.a("P_VERCODE"), r.a("P_PASSWORD"));
            case 10522: return accounts.sendCode("wx", r.p("phone").trim());
            case 10521: return accounts.wxBind(r);
            case 113580: return accounts.userUpdate(r);
            case 111690: return accounts.family(r);
            case 113180: return accounts.member(r);
            case 113660: return accounts.addMember(r);
            case 113680: return accounts.deleteMember(r);
            case 114300: return accounts.setPortrait(r);
            case 113650: return accounts.vipCard(r);
            // home, favourites, messages
            case 112290: return content.categories(r);
            case 113880: return content.articles(r);
            case 114883: return content.article(r);
            case 114885: return content.favourites(r);
            case 10105: return content.messages(r);
            // records and self check
            case 111710: return health.records(r);
            case 113700: return health.customRecord(r);
            case 113890: return store.file(r.p("itemId"));
            case 114880: return health.selfCheckRecord(r);
            case 114921: return health.report(r);
            case 114080: return health.addRecord(r);
            case 113690: return health.questions(r);
            case 114961: return health.scaleQuestions(r);
            case 114962: return health.selfCheckResult(r);
            // appointments and infrared orders
            case 114690: return health.institutions(r);
            case 114680: return health.appoint(r);
            case 114681: return health.myAppointments(r);
            case 115040: return health.orders(r);
            case 115043: return health.order(r);
            case 10744: return health.departments(r);
            case 115021: return health.assess(r);
            default: return Store.fail("不支持的数据视图：" + id);
        }
    }
}
