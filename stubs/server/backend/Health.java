// Stands in for the app backend's health side: health records and their pictures and PDF report,
// the constitution self check (questions and result), appointments with institutions, and the
// infrared assessment orders, departments and submissions.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Store.Blob;
import backend.Store.Fail;

public class Health {
    final Store s;
    final Accounts acc;

    Health(Store s, Accounts acc) {
        this.s = s;
        this.acc = acc;
    }

    /** The member a request is about: addparam_jrId when it names one, else the user's own. */
    private String jrId(Req r) {
        String id = r.a("jrId");
        return id.matches("\\d+") ? id : acc.user(r).optString("JRID");
    }

    /** cvtId 111710: records of addparam_jrId, addparam_type 0 all, 1 self check, 2 infrared, 3 self-built. */
    JSONObject records(Req r) throws Exception {
        String type = r.a("type");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject rec : s.where("records", "JRID", jrId(r))) {
            if (type.length() == 0 || type.equals("0") || rec.optString("档案类型").equals(type)) rows.add(rec);
        }
        return Store.table(r, new String[]{"ID", "档案类型", "档案编码", "档案名称", "检查日期", "检查机构", "患者名称", "体质"}, rows);
    }

    private JSONObject record(String id, String type) {
        JSONObject rec = s.get("records", "ID", id, "档案不存在");
        if (!rec.optString("档案类型").equals(type)) throw new Fail("档案类型不符");
        return rec;
    }

    /** cvId 113700: a self-built record with its pictures. */
    JSONObject customRecord(Req r) throws Exception {
        JSONObject rec = record(r.p("itemId"), "3");
        JSONObject out = Store.ok().put("附件信息", s.attachments(rec));
        for (String k : new String[]{"ID", "档案名称", "档案编码", "检查日期", "检查类型", "患者名称", "检查机构", "检查说明"}) out.put(k, rec.optString(k));
        return out;
    }

    /** cvId 114880: a self-check record (addparam_daId). */
    JSONObject selfCheckRecord(Req r) throws Exception {
        JSONObject rec = record(r.a("daId"), "1");
        JSONObject c = s.find("constitutions", "NAME", rec.optString("体质"));
        return Store.ok().put("ID", rec.get("ID")).put("体质", rec.optString("体质")).put("调养", c == null ? "" : c.optString("调养"))
                .put("得分", rec.optString("得分")).put("检查日期", rec.optString("检查日期")).put("患者名称", rec.optString("患者名称"));
    }

    /** cvId 114921: the PDF report of an infrared record. */
    Blob report(Req r) {
        JSONObject rec = s.find("records", "ID", r.p("itemId"));
        return rec == null ? null : s.file(rec.optString("pdf"));
    }

    /** cvId 114080, ctAction=NewAndSave: a self-built record tied to the files of addparam_ATTSESSIONID. */
    JSONObject addRecord(Req r) throws Exception {
        if (!"NewAndSave".equals(r.p("ctAction"))) return Store.fail("不支持的操作");
        String jr = r.p("main.患者编号");
        JSONObject m = s.get("members", "JRID", jr, "请选择档案所属的成员");
        String id = s.newId();
        JSONObject rec = new JSONObject().put("ID", id).put("JRID", jr).put("档案类型", "3").put("档案编码", "ZJ" + Store.today("yyyyMMdd") + id)
                .put("患者名称", r.p("main.患者名称").length() > 0 ? r.p("main.患者名称") : m.optString("REALNAME"))
                .put("pics", s.sessionFiles(r.a("ATTSESSIONID"))).put("ATTSESSIONID", r.a("ATTSESSIONID")).put("创建时间", Store.now());
        for (String k : new String[]{"档案名称", "检查说明", "检查机构", "检查类型", "检查日期"}) rec.put(k, r.p("main." + k));
        s.insert("records", rec);
        return Store.ok().put("ID", id);
    }

    /** cvId 113690: questions with their options. */
    JSONObject questions(Req r) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject q : s.rows("questions")) {
            JSONArray opts = new JSONArray();
            JSONArray src = q.getJSONArray("options");
            for (int i = 0; i < src.length(); i++) opts.put(new JSONObject().put("ID", src.getJSONObject(i).get("ID")).put("NAME", src.getJSONObject(i).get("NAME")));
            list.put(new JSONObject().put("ID", q.get("ID")).put("NAME", q.get("NAME")).put("自查项选项", opts));
        }
        return Store.ok().put("自查项", list);
    }

    /** cvId 114961: questions answered on a 1..5 scale. */
    JSONObject scaleQuestions(Req r) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject q : s.rows("scaleQuestions")) list.put(new JSONObject().put("ID", q.get("ID")).put("NAME", q.get("NAME")));
        return Store.ok().put("自查项", list);
    }

    /**
     * cvId 114962: scores the JSONSTR answers per constitution (each answer 1..5, either an
     * option's 分值 or the 选项 value of a scale question), converted to 0..100 as
     * (sum - n) * 100 / (4n); the highest one is the result. It is kept as a type 1 record.
     */
    JSONObject selfCheckResult(Req r) throws Exception {
        JSONArray answers = new JSONObject(r.a("JSONSTR")).getJSONArray("list");
        Map<String, int[]> sums = new LinkedHashMap<String, int[]>();
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            String type = null;
            int value = 0;
            if (a.has("选项ID")) {
                JSONObject q = s.find("questions", "ID", a.optString("自查项ID"));
                JSONArray opts = q == null ? new JSONArray() : q.getJSONArray("options");
                for (int j = 0; j < opts.length(); j++) {
                    if (opts.getJSONObject(j).optString("ID").equals(a.optString("选项ID"))) {
                        type = opts.getJSONObject(j).optString("体质");
                        value = Store.toInt(opts.getJSONObject(j).optString("分值"), 0);
                    }
                }
            } else {
                JSONObject q = s.find("scaleQuestions", "ID", a.optString("自查项ID"));
                type = q == null ? null : q.optString("体质");
                value = Store.toInt(a.optString("选项"), 0);
            }
            if (type == null || value < 1 || value > 5) continue;
            if (!sums.containsKey(type)) sums.put(type, new int[2]);
            sums.get(type)[0] += value;
            sums.get(type)[1]++;
        }
        if (sums.isEmpty()) return Store.fail("没有有效的答案");
        String best = null;
        double bestScore = -1;
        StringBuilder scores = new StringBuilder();
        for (Map.Entry<String, int[]> e : sums.entrySet()) {
            double score = (e.getValue()[0] - e.getValue()[1]) * 100.0 / (4 * e.getValue()[1]);
            scores.append(scores.length() > 0 ? ";" : "").append(e.getKey()).append(':').append(Math.round(score * 10) / 10.0);
            if (score > bestScore) { best = e.getKey(); bestScore = score; }
        }
        JSONObject m = s.get("members", "JRID", jrId(r), "成员不存在");
        String id = s.newId();
        s.insert("records", new JSONObject().put("ID", id).put("JRID", m.get("JRID")).put("档案类型", "1").put("档案编码", "ZC" + Store.today("yyyyMMdd") + id)
                .put("档案名称", "体质自查").put("检查日期", Store.today("yyyy-MM-dd")).put("患者名称", m.optString("REALNAME"))
                .put("体质", best).put("得分", scores.toString()).put("创建时间", Store.now()));
        JSONObject c = s.find("constitutions", "NAME", best);
        return Store.ok().put("体质", best).put("调养", c == null ? "" : c.optString("调养")).put("得分", scores.toString()).put("ID", id);
    }

    /** cvtId 114690: institutions, nearest first when lat/lng are given. */
    JSONObject institutions(Req r) throws Exception {
        final double lat = parse(r.a("lat")), lng = parse(r.a("lng"));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject o : s.rows("institutions")) {
            JSONObject row = new JSONObject(o.toString()).put("ID", o.get("组织机构编号"));
            if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                row.put("km", distance(lat, lng, parse(o.optString("纬度")), parse(o.optString("经度"))));
                row.put("距离", String.format("%.1f公里", row.getDouble("km")));
            }
            rows.add(row);
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) { return Double.compare(a.optDouble("km", 0), b.optDouble("km", 0)); }
        });
        return Store.table(r, new String[]{"ID", "组织机构编号", "名称", "地址", "经度", "纬度", "电话", "距离"}, rows);
    }

    private static double parse(String v) {
        try { return Double.parseDouble(v); } catch (Exception e) { return Double.NaN; }
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    /** cvId 114680: an appointment of a member at an institution. */
    JSONObject appoint(Req r) throws Exception {
        JSONObject user = acc.user(r);
        JSONObject h = s.get("institutions", "组织机构编号", r.p("htpId"), "机构不存在");
        boolean home = "0".equals(r.p("bpType"));
        JSONObject ap = s.insert("appointments", new JSONObject().put("USERID", user.get("USERID")).put("组织机构编号", h.get("组织机构编号"))
                .put("医院名称", h.optString("名称")).put("医院地址", h.optString("地址")).put("上门地址", r.p("bpAddress"))
                .put("预约类型", home ? "0" : "1").put("预约时间", r.p("bpDate")).put("预约人编号", r.p("peopleId")).put("预约人", r.p("peopleName"))
                .put("预约状态", "0").put("状态名称", "待确认").put("提交时间", Store.now()));
        s.insert("messages", new JSONObject().put("USERID", user.get("USERID")).put("标题", "预约已提交")
                .put("内容", r.p("peopleName") + "预约" + h.optString("名称") + "（" + (home ? "上门" : "去医院") + "），时间 " + r.p("bpDate") + "，请等待确认。")
                .put("发送时间", Store.now()));
        return Store.ok().put("ID", ap.get("ID"));
    }

    /** cvtId 114681: the user's appointments, newest first. */
    JSONObject myAppointments(Req r) throws Exception {
        return Store.table(r, new String[]{"ID", "医院名称", "医院地址", "上门地址", "预约类型", "预约时间", "预约人", "预约状态", "状态名称", "提交时间"},
                s.where("appointments", "USERID", acc.user(r).getString("USERID")));
    }

    private JSONObject collector(Req r) {
        JSONObject user = acc.user(r);
        String roles = user.optString("ROLENAMES");
        if (!roles.contains("采图员") && !roles.contains("采图师")) throw new Fail("没有采图权限");
        return user;
    }

    private JSONObject orderView(JSONObject o) throws Exception {
        JSONObject m = s.find("members", "JRID", o.optString("患者编号"));
        return new JSONObject(o.toString()).put("评估单ID", o.get("ID")).put("患者姓名", m == null ? "" : m.optString("REALNAME"))
                .put("患者性别", m == null ? "" : "1".equals(m.optString("USERSEX")) ? "女" : "男").put("患者年龄", m == null ? "" : m.optString("USERAGE"))
                .put("联系电话", m == null ? "" : m.optString("USERPHONE"));
    }

    /** cvtId 115040: orders of the collector (and unassigned ones). */
    JSONObject orders(Req r) throws Exception {
        String me = collector(r).getString("USERID");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject o : s.rows("orders")) {
            if (o.optString("采图员ID").length() == 0 || o.optString("采图员ID").equals(me)) rows.add(orderView(o));
        }
        return Store.table(r, new String[]{"ID", "评估单ID", "患者编号", "患者姓名", "患者性别", "患者年龄", "联系电话", "地址", "预约时间", "状态", "CTGUID"}, rows);
    }

    /** cvId 115043. */
    JSONObject order(Req r) throws Exception {
        collector(r);
        JSONObject out = orderView(s.get("orders", "ID", r.p("itemId"), "评估单不存在")).put("resultCode", "0");
        out.remove("采图员ID");
        return out;
    }

    /** cvtId 10744. */
    JSONObject departments(Req r) throws Exception {
        return Store.table(r, new String[]{"ID", "名称"}, s.rows("departments"));
    }

    /** cvId 115021: an assessment of an order with the jpg+dat files of addparam_ATTSESSIONID. */
    JSONObject assess(Req r) throws Exception {
        JSONObject user = collector(r);
        JSONObject o = s.get("orders", "ID", r.p("id"), "评估单不存在");
        JSONArray files = s.sessionFiles(r.a("ATTSESSIONID"));
        if (files.length() == 0) return Store.fail("没有收到采图文件");
        JSONObject a = s.insert("assessments", new JSONObject().put("评估单ID", o.get("ID")).put("患者编号", r.p("patientId"))
                .put("CTGUID", r.p("CtGuiD")).put("details", r.p("details")).put("urgency", r.p("urgency")).put("appraiserLevel", r.p("appraiserLevel"))
                .put("departmentId", r.p("departmentId")).put("equipmentId", r.p("equipmentId")).put("USERID", user.get("USERID"))
                .put("pics", files).put("提交时间", Store.now()));
        o.put("状态", "已采图").put("采图员ID", user.get("USERID")).put("采图时间", a.get("提交时间")).put("文件数", String.valueOf(files.length()));
        return Store.ok().put("ID", a.get("ID"));
    }
}
