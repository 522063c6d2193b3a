// Stands in for the app backend's content side: home categories and articles, favourite and share
// hits (ctweixun.nx), pictures, my messages and the attachment upload (attachManager.nx).
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import backend.Store.Fail;

public class Content {
    static final String[] ARTICLE_COLS = {"ID", "标题", "内容", "发布时间", "阅读数", "附件信息"};
    final Store s;
    final Accounts acc;

    Content(Store s, Accounts acc) {
        this.s = s;
        this.acc = acc;
    }

    /** cvtId 112290. */
    JSONObject categories(Req r) throws Exception {
        return Store.table(r, new String[]{"ID", "NAME"}, s.rows("categories"));
    }

    /** cvId 113880: the articles of addparam_typeId ("0" or none: all). */
    JSONObject articles(Req r) throws Exception {
        String type = r.a("typeId");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject a : s.rows("articles")) {
            if (type.length() == 0 || type.equals("0") || a.optString("typeId").equals(type)) rows.add(view(a));
        }
        return Store.table(r, ARTICLE_COLS, rows);
    }

    private JSONObject view(JSONObject a) throws Exception {
        return new JSONObject(a.toString()).put("附件信息", s.attachments(a)).put("阅读数", a.optString("阅读数", "0"))
                .put("收藏数", String.valueOf(count(null, a.getString("ID"), "2")));
    }

    /** An article, else a message (the messages tab opens its rows like articles). */
    private JSONObject item(String id) {
        JSONObject a = s.find("articles", "ID", id);
        return a != null ? a : s.get("messages", "ID", id, "内容不存在或已被删除");
    }

    /** cvId 114883: one article or message; each read counts. */
    JSONObject article(Req r) throws Exception {
        JSONObject a = item(r.p("itemId"));
        a.put("阅读数", String.valueOf(Store.toInt(a.optString("阅读数"), 0) + 1));
        JSONObject out = view(a).put("resultCode", "0");
        out.remove("pics");
        return out;
    }

    private int count(String userId, String itemId, String hitType) {
        int n = 0;
        for (JSONObject h : s.rows("hits")) {
            if ((userId == null || h.optString("USERID").equals(userId)) && h.optString("itemId").equals(itemId) && h.optString("hitType").equals(hitType)) n++;
        }
        return n;
    }

    private String hitUser(Req r) {
        return r.p("userId").length() > 0 ? r.p("userId") : acc.user(r).optString("USERID");
    }

    /** ctweixun.nx?action=hit: hitType 2 favourite, -2 remove the favourite, others (3 share) count. */
    JSONObject hit(Req r) throws Exception {
        String user = hitUser(r), id = r.p("itemId"), type = r.p("hitType");
        item(id);
        if (type.equals("-2")) {
            for (JSONObject h : new ArrayList<JSONObject>(s.rows("hits"))) {
                if (h.optString("USERID").equals(user) && h.optString("itemId").equals(id) && h.optString("hitType").equals("2")) s.rows("hits").remove(h);
            }
        } else if (!type.equals("2") || count(user, id, "2") == 0) {
            s.insert("hits", new JSONObject().put("USERID", user).put("itemId", id).put("hitType", type)
                    .put("hitTypeName", r.p("hitTypeName")).put("devInfo", r.p("devInfo")).put("appInfo", r.p("appInfo")).put("时间", Store.now()));
        }
        return Store.ok().put("hitCount", String.valueOf(count(null, id, type.equals("-2") ? "2" : type)));
    }

    /** ctweixun.nx?action=getHit: "1" when the user has that hit on the item. */
    JSONObject getHit(Req r) throws Exception {
        return Store.ok().put("hitCount", count(hitUser(r), r.p("itemId"), r.p("hitType")) > 0 ? "1" : "0");
    }

    /** cvtId 114885: the articles the user marked as favourite, newest first. */
    JSONObject favourites(Req r) throws Exception {
        String user = acc.user(r).getString("USERID");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject h : s.where("hits", "USERID", user)) {
            JSONObject a = s.find("articles", "ID", h.optString("itemId"));
            if (a == null) a = s.find("messages", "ID", h.optString("itemId"));
            if (h.optString("hitType").equals("2") && a != null) rows.add(view(a).put("收藏时间", h.optString("时间")));
        }
        return Store.table(r, new String[]{"ID", "标题", "内容", "发布时间", "收藏时间", "附件信息"}, rows);
    }

    /** cvId 10105: the user's messages, newest first (阅读数 0: unread). */
    JSONObject messages(Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject m : s.where("messages", "USERID", acc.user(r).getString("USERID"))) rows.add(view(m));
        return Store.table(r, new String[]{"ID", "标题", "内容", "发送时间", "阅读数", "附件信息"}, rows);
    }

    /** attachManager.nx: the multipart part "file", kept under sessionId. */
    JSONObject upload(Req r) throws Exception {
        if (r.fileBytes == null) throw new Fail("没有收到上传的文件");
        JSONObject f = s.addFile(r.p("sessionId"), r.fileName, r.fileType, r.fileBytes);
        return Store.ok().put("ID", f.get("ID")).put("fileName", f.get("name")).put("fileSize", String.valueOf(r.fileBytes.length))
                .put("sessionId", r.p("sessionId"));
    }
}
