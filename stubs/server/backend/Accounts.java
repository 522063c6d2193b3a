// Stands in for the app backend's account side: login (ct/ctlogin.nx), SMS codes, register,
// password change and reset, the WeChat code exchange and bind, family members, portraits and the
// VIP card QR picture.
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import backend.Store.Blob;
import backend.Store.Fail;

public class Accounts {
    static final String[] MEMBER_KEYS = {"JRID", "REALNAME", "USERIDCARDNO", "USERSEX", "USERPHONE", "USERAGE", "HEAKTHINDEX", "HEALTH"};
    final Store s;
    /** "<purpose>:<phone>" → the SMS code last sent. */
    final Map<String, String> codes = new HashMap<String, String>();
    /** WeChat access_token → openid. */
    final Map<String, String> wxTokens = new HashMap<String, String>();
    final Random random = new Random();

    Accounts(Store s) throws Exception {
        this.s = s;
        for (JSONObject acc : new ArrayList<JSONObject>(s.rows("accounts"))) link(acc, acc.getString("JRID"), "本人");
    }

    /** The account of the request: its session cookie, else the account that logged in last. */
    JSONObject user(Req r) {
        String id = s.sessions.get(r.cookie("JSESSIONID"));
        if (id == null) id = s.lastUserId;
        if (id == null) throw new Fail("请先登录");
        return s.get("accounts", "USERID", id, "请先登录");
    }

    JSONObject login(Req r) throws Exception {
        String name = r.p("username").trim(), pwd = r.p("password"), key = r.p("accountKey");
        JSONObject acc;
        if (key.startsWith("ctwx_")) {
            acc = s.find("accounts", "wxopenid", key.substring(5));
            if (acc != null && name.length() > 0 && !name.equals(acc.optString("USERNAME")) && !name.equals(acc.optString("phone"))) acc = null;
            if (acc == null) return Store.fail("该微信尚未绑定帐号");
        } else {
            acc = s.find("accounts", "USERNAME", name);
            if (acc == null) acc = s.find("accounts", "phone", name);
            if (acc == null || acc.optString("password").length() == 0 || !acc.optString("password").equals(pwd)) {
                return Store.fail("用户名或密码错误");
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        s.sessions.put(token, acc.getString("USERID"));
        s.lastUserId = acc.getString("USERID");
        r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
        JSONObject m = s.get("members", "JRID", acc.getString("JRID"), "帐号资料不存在");
        return memberMap(m).put("USERID", acc.get("USERID")).put("LOGINJRID", m.get("JRID"))
                .put("USERNAME", acc.get("USERNAME")).put("ROLENAMES", acc.optString("ROLENAMES"));
    }

    JSONObject memberMap(JSONObject m) throws Exception {
        JSONObject out = Store.ok();
        for (String k : MEMBER_KEYS) out.put(k, m.optString(k));
        return out;
    }

    /** Sends (here: makes and shows) an SMS code for register, reset or the WeChat bind. */
    JSONObject sendCode(String purpose, String phone) throws Exception {
        if (!phone.matches("1\\d{10}")) return Store.fail("请输入正确的手机号");
        boolean known = s.find("accounts", "phone", phone) != null;
        if (purpose.equals("reg") && known) return Store.fail("该手机号已注册");
        if (purpose.equals("reset") && !known) return Store.fail("该手机号未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + ":" + phone, code);
        System.out.println("[backend] SMS code for " + phone + " (" + purpose + "): " + code);
        // A real SMS check would never return the code to the client, but here it is printed on
        // the console and placed in the CTMESSAGE_POPUP text of the reply, so the app, or a test,
        // can read it from the response.
        return Store.ok().put("CTMESSAGE_POPUP", "验证码已发送至" + phone + "（本地服务无短信网关，验证码为 " + code + "）");
    }

    private void checkCode(String purpose, String phone, String code) {
        String sent = codes.get(purpose + ":" + phone);
        if (sent == null || !sent.equals(code.trim())) throw new Fail("验证码不正确");
        codes.remove(purpose + ":" + phone);
    }

    JSONObject register(String phone, String code, String pwd) throws Exception {
        if (s.find("accounts", "phone", phone) != null) return Store.fail("该手机号已注册");
        checkCode("reg", phone, code);
        JSONObject acc = newAccount(phone, pwd);
        return Store.ok().put("USERID", acc.get("USERID")).put("CTMESSAGE_POPUP", "注册成功");
    }

    private JSONObject newAccount(String phone, String pwd) throws Exception {
        JSONObject m = s.insert("members", new JSONObject().put("JRID", s.newId()).put("REALNAME", "用户" + phone.substring(phone.length() - 4))
                .put("USERPHONE", phone).put("USERIDCARDNO", "").put("USERSEX", "0").put("USERAGE", "").put("HEALTH", "").put("HEAKTHINDEX", ""));
        JSONObject acc = s.insert("accounts", new JSONObject().put("USERID", s.newId()).put("USERNAME", phone).put("phone", phone)
                .put("password", pwd).put("ROLENAMES", "普通用户").put("JRID", m.get("JRID")));
        link(acc, m.getString("JRID"), "本人");
        s.insert("messages", new JSONObject().put("USERID", acc.get("USERID")).put("标题", "欢迎使用健康管理")
                .put("内容", "请在“我的”中完善身份证号等个人信息。").put("发送时间", Store.now()));
        return acc;
    }

    JSONObject resetPassword(String phone, String code, String pwd) throws Exception {
        JSONObject acc = s.get("accounts", "phone", phone, "该手机号未注册");
        checkCode("reset", phone, code);
        if (pwd.length() == 0) return Store.fail("请输入密码");
        acc.put("password", pwd);
        return Store.ok().put("CTMESSAGE_POPUP", "密码已重置");
    }

    /** cvId 113580: a password change (u_oldpassword) or the profile save (u_name). */
    JSONObject userUpdate(Req r) throws Exception {
        if (r.params.containsKey("u_oldpassword")) {
            JSONObject acc = user(r);
            String res = !acc.optString("password").equals(r.p("u_oldpassword")) ? "原密码不正确！"
                    : !r.p("u_password1").equals(r.p("u_password2")) ? "两次输入的新密码不一致！" : null;
            if (res != null) return Store.fail(res).put("userupdate_res", res);
            acc.put("password", r.p("u_password1"));
            return Store.ok().put("userupdate_res", "密码修改成功！");
        }
        String jrId = r.p("u_jrId").length() > 0 ? r.p("u_jrId") : user(r).getString("JRID");
        JSONObject m = s.get("members", "JRID", jrId, "成员不存在");
        m.put("REALNAME", r.p("u_name").trim()).put("USERSEX", r.p("u_sex")).put("USERIDCARDNO", r.p("u_idcardno")).put("USERAGE", r.p("u_age"));
        return Store.ok().put("userupdate_res", "信息修改成功！");
    }

    /** /ctwx_access.nx?action=access_token&code=: the code becomes an openid and a token. */
    JSONObject wxAccess(Req r) throws Exception {
        String code = r.p("code");
        if (code.length() == 0) return Store.fail("缺少code参数");
        StringBuilder openid = new StringBuilder("o");
        for (byte b : MessageDigest.getInstance("SHA-1").digest(("wx:" + code).getBytes("UTF-8"))) openid.append(String.format("%02x", b));
        String id = openid.substring(0, 28), token = UUID.randomUUID().toString().replace("-", "");
        wxTokens.put(token, id);
        JSONObject acc = s.find("accounts", "wxopenid", id);
        return Store.ok().put("openid", id).put("access_token", token).put("expires_in", "7200")
                .put("account", acc == null ? "" : acc.getString("USERNAME"));
    }

    /** cvId 10521: binds the openid to the account of the phone (made when new). */
    JSONObject wxBind(Req r) throws Exception {
        String phone = r.p("phone").trim(), openid = r.p("wxopenid");
        if (openid.length() == 0 || (r.p("wxacctoken").length() > 0 && !openid.equals(wxTokens.get(r.p("wxacctoken"))))) {
            return Store.fail("微信授权已失效，请重新登录");
        }
        checkCode("wx", phone, r.p("vercode"));
        JSONObject acc = s.find("accounts", "phone", phone);
        if (acc == null) acc = newAccount(phone, "");
        for (JSONObject other : s.rows("accounts")) if (openid.equals(other.optString("wxopenid"))) other.remove("wxopenid");
        acc.put("wxopenid", openid);
        return Store.ok().put("account", acc.getString("USERNAME")).put("openid", openid);
    }

    /** cvtId 111690: the family of the account, the account's own member first. */
    JSONObject family(Req r) throws Exception {
        JSONObject acc = user(r);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject rel : s.rows("relations")) {
            if (!rel.optString("USERID").equals(acc.getString("USERID"))) continue;
            JSONObject m = s.find("members", "JRID", rel.getString("JRID"));
            if (m == null) continue;
            rows.add(m.getString("JRID").equals(acc.getString("JRID")) ? 0 : rows.size(), new JSONObject().put("ID", rel.get("ID")).put("家人编号", m.get("JRID")).put("真实姓名", m.optString("REALNAME"))
                    .put("性别", m.optString("USERSEX")).put("年龄", m.optString("USERAGE")).put("关系", rel.optString("关系"))
                    .put("手机号", m.optString("USERPHONE")).put("身份证号", m.optString("USERIDCARDNO")));
        }
        return Store.table(r, new String[]{"ID", "家人编号", "真实姓名", "性别", "年龄", "关系", "手机号", "身份证号"}, rows);
    }

    JSONObject member(Req r) throws Exception {
        return memberMap(s.get("members", "JRID", r.a("jrId"), "成员不存在"));
    }

    JSONObject addMember(Req r) throws Exception {
        JSONObject acc = user(r);
        String name = r.p("jrname").trim(), idNo = r.p("idcardno").trim();
        if (name.length() == 0) return Store.fail("请输入成员姓名");
        for (JSONObject rel : s.rows("relations")) {
            JSONObject m = s.find("members", "JRID", rel.getString("JRID"));
            if (idNo.length() > 0 && rel.optString("USERID").equals(acc.getString("USERID")) && m != null && idNo.equalsIgnoreCase(m.optString("USERIDCARDNO"))) {
                return Store.fail("该成员已存在");
            }
        }
        JSONObject m = s.insert("members", new JSONObject().put("JRID", s.newId()).put("REALNAME", name).put("USERSEX", r.p("sex"))
                .put("USERPHONE", r.p("phone")).put("USERIDCARDNO", idNo).put("USERAGE", r.p("age").length() > 0 ? r.p("age") : "0")
                .put("HEALTH", "").put("HEAKTHINDEX", ""));
        JSONObject rel = link(acc, m.getString("JRID"), r.p("relation"));
        return Store.ok().put("JRID", m.get("JRID")).put("ID", rel.get("ID"));
    }

    private JSONObject link(JSONObject acc, String jrId, String relation) throws Exception {
        for (JSONObject rel : s.rows("relations")) {
            if (rel.optString("USERID").equals(acc.getString("USERID")) && rel.optString("JRID").equals(jrId)) return rel;
        }
        return s.insert("relations", new JSONObject().put("USERID", acc.get("USERID")).put("JRID", jrId).put("关系", relation));
    }

    JSONObject deleteMember(Req r) throws Exception {
        JSONObject rel = s.find("relations", "ID", r.a("gxId"));
        if (rel == null || !rel.optString("USERID").equals(user(r).getString("USERID"))) return Store.fail("成员不存在");
        if (rel.optString("JRID").equals(user(r).getString("JRID"))) return Store.fail("不能删除本人");
        s.rows("relations").remove(rel);
        return Store.ok();
    }

    /** cvId 114300: the last file uploaded under ATTSESSIONID becomes the member's portrait. */
    JSONObject setPortrait(Req r) throws Exception {
        JSONObject m = s.get("members", "JRID", r.a("jrId"), "成员不存在");
        org.json.JSONArray ids = s.sessionFiles(r.a("ATTSESSIONID"));
        if (ids.length() == 0) return Store.fail("未找到上传的图片");
        m.put("portrait", ids.getString(ids.length() - 1));
        return Store.ok().put("picId", m.get("portrait"));
    }

    /** ctuser.nx?action=getUserPortrait&userId=: by member JRID, else by account USERID. */
    Blob portrait(Req r) {
        String id = r.p("userId");
        JSONObject m = s.find("members", "JRID", id);
        JSONObject acc = s.find("accounts", "USERID", id);
        if (m == null && acc != null) m = s.find("members", "JRID", acc.optString("JRID"));
        if (m == null) return null;
        String pic = m.optString("portrait", s.settings.optString("1".equals(m.optString("USERSEX")) ? "defaultPortraitFemale" : "defaultPortrait"));
        return s.file(pic);
    }

    /** cvId 113650: a PNG QR code of the member's id. */
    Blob vipCard(Req r) throws Exception {
        JSONObject m = s.get("members", "JRID", r.a("jrId"), "成员不存在");
        BitMatrix bits = new QRCodeWriter().encode(m.getString("JRID"), BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(bits.getWidth(), bits.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < bits.getHeight(); y++) {
            for (int x = 0; x < bits.getWidth(); x++) img.setRGB(x, y, bits.get(x, y) ? 0xff000000 : 0xffffffff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Blob("image/png", out.toByteArray());
    }
}
