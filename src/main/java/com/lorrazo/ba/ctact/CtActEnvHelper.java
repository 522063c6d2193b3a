/*
 * Walks a view tree and binds each view from its string tag and id entry name. Tags that start
 * with a URL scheme get a click listener that expands ${...} macros at click time, URL-encoded.
 * The result then goes through the user app, the optional listener and AppUrlManager, in that
 * order. Other tags containing ${ become the text of a TextView. Named TextViews without such a
 * tag take their text from the data map or from a string intent extra. Lookup helpers find views
 * by the same id entry name to read, set or show them.
 */
package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UrlUtil;
import com.lorrazo.ba.ct.UserApp;

import java.util.Map;

/**
 * Tag-driven UI: views named by their id entry name ("ct name"), URL tags that make views
 * clickable, and ${KEY} bind tags that fill texts.
 */
public class CtActEnvHelper {

    /**
     * Handles the URL of a clicked view. Returns true when handled; false lets AppUrlManager run it.
     */
    public interface OnCtViewUrlExecEvent {
        boolean doExecUrl(Activity act, View view, String url);
    }

    /**
     * Holds the activity and the URL listener, so list adapters can bind their rows later.
     */
    public static class CtEnvViewEvents {
        public Activity theAct;
        public Map<String, Object> dataMap;
        public OnCtViewUrlExecEvent urlExecEvent;

        public CtEnvViewEvents(Activity act, Map<String, Object> data, OnCtViewUrlExecEvent listener) {
            theAct = act;
            dataMap = data;
            urlExecEvent = listener;
        }

        public void bindView(View root, Map<String, Object> data) {
            // A null data argument falls back to the map given at construction; only the given row
            // or root subtree is bound.
            createCtTagUIEx(theAct, root, data != null ? data : dataMap, urlExecEvent);
        }
    }

    public static void createCtTagUI(Activity act, Map<String, Object> data, OnCtViewUrlExecEvent listener) {
        // Starting at the decor view binds the whole window, title and content alike.
        createCtTagUIEx(act, act.getWindow().getDecorView(), data, listener);
    }

    public static CtEnvViewEvents createCtTagUIEvt(Activity act, Map<String, Object> data, OnCtViewUrlExecEvent listener) {
        return new CtEnvViewEvents(act, data, listener);
    }

    public static void createCtTagUIEx(Activity act, View root, Map<String, Object> data, OnCtViewUrlExecEvent listener) {
        if (root == null)
            return;
        // The original root is passed down so bindTree can allow the root itself to be a DecorView
        // while stopping at any nested one.
        bindTree(act, root, root, data, listener);
    }

    private static void bindTree(Activity act, View root, View v, Map<String, Object> data, OnCtViewUrlExecEvent listener) {
        bindOne(act, v, data, listener);
        if (!(v instanceof ViewGroup))
            return;
        // List rows are bound by their adapters, and another activity's window (tab content) by
        // that activity.
        if (v instanceof AdapterView || v instanceof RecyclerView)
            return;
        // Only a nested DecorView is skipped; this is what lets createCtTagUI start from the
        // window's own decor view.
        if (v != root && v.getClass().getName().endsWith("DecorView"))
            return;
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++)
            bindTree(act, root, vg.getChildAt(i), data, listener);
    }

    private static void bindOne(Activity act, View v, Map<String, Object> data, OnCtViewUrlExecEvent listener) {
        Object tagObj = v.getTag();
        String tag = tagObj instanceof String ? (String) tagObj : null;
        boolean urlTag = tag != null && isUrlTag(tag);
        // AdapterView rejects setOnClickListener with an exception, so URL tags on list views are
        // left unwired.
        if (urlTag && !(v instanceof AdapterView)) {
            v.setClickable(true);
            v.setOnClickListener(new UrlClickListener(act, data, listener));
        }
        if (!(v instanceof TextView))
            return;
        TextView tv = (TextView) v;
        // A URL tag is never shown as text, even with ${ in it; its macros expand only on click.
        // Example: tag "Hi ${NAME}" with data NAME=Ann gives "Hi Ann".
        if (!urlTag && tag != null && tag.contains("${")) {
            tv.setText(expandMacros(tag, data, act, false));
            return;
        }
        // Text sources in order: a ${ tag, then the data entry keyed by the ct name, then a string
        // intent extra; with none of these the text stays as laid out.
        String name = getCtName(v);
        if (name == null)
            return;
        // containsKey is used, so a key mapped to null still wins over the intent extras.
        if (data != null && data.containsKey(name)) {
            tv.setText(StringCodec.toStr(data.get(name)));
            return;
        }
        Intent intent = act != null ? act.getIntent() : null;
        Bundle extras = intent != null ? intent.getExtras() : null;
        // Only String extras are used; an int extra of the same name leaves the text unchanged.
        if (extras != null && extras.get(name) instanceof String)
            tv.setText(extras.getString(name));
    }

    static boolean isUrlTag(String tag) {
        return tag.startsWith("cmd://") || tag.startsWith("act://") || tag.startsWith("app://")
                || tag.startsWith("http://") || tag.startsWith("https://");
    }

    private static class UrlClickListener implements View.OnClickListener {
        private final Activity act;
        private final Map<String, Object> data;
        private final OnCtViewUrlExecEvent listener;

        UrlClickListener(Activity act, Map<String, Object> data, OnCtViewUrlExecEvent listener) {
            this.act = act;
            this.data = data;
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // The tag is read again, because code may have changed it since the UI was built.
            Object tagObj = view.getTag();
            if (!(tagObj instanceof String) || !isUrlTag((String) tagObj))
                return;
            String url = expandMacros((String) tagObj, data, act, true);
            // parseViewUrl may rewrite the URL or return null to stop; the listener and
            // AppUrlManager see only the rewritten form.
            url = UserApp.getInstance().parseViewUrl(act, view, url);
            if (url == null)
                return;
            // AppUrlManager runs only when there is no listener or the listener returns false.
            if (listener != null && listener.doExecUrl(act, view, url))
                return;
            AppUrlManager.gotoURL(act, view, url);
        }
    }

    /**
     * Replaces ${USERPROP[KEY]} with the user prop and ${KEY} with the value from data, then the
     * activity's intent extras, then the user props. A missing value becomes "".
     */
    static String expandMacros(String text, Map<String, ?> data, Activity act, boolean urlEncode) {
        if (text == null || !text.contains("${"))
            return text;
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (true) {
            int start = text.indexOf("${", pos);
            if (start < 0)
                break;
            // An unterminated "${" ends the scan and the rest is copied literally: "a${b" stays
            // "a${b".
            int end = text.indexOf('}', start + 2);
            if (end < 0)
                break;
            sb.append(text, pos, start);
            String key = text.substring(start + 2, end);
            Object value;
            // "USERPROP[" is 9 characters, so "USERPROP[uid]" reads prop "uid" directly, skipping
            // data and extras.
            if (key.startsWith("USERPROP[") && key.endsWith("]"))
                value = getUserProp(key.substring(9, key.length() - 1));
            else
                value = lookupValue(key, data, act);
            String str = StringCodec.toStr(value);
            // Only substituted values are encoded: "q?a=${K}" with K="a b" keeps "?" and "=" and
            // encodes just the value.
            sb.append(urlEncode ? UrlUtil.urlEncode(str) : str);
            // Scanning resumes after the brace, so macros inside a substituted value are not
            // expanded again.
            pos = end + 1;
        }
        sb.append(text.substring(pos));
        return sb.toString();
    }

    private static Object lookupValue(String key, Map<String, ?> data, Activity act) {
        if (data != null && data.containsKey(key))
            return data.get(key);
        if (act != null && act.getIntent() != null) {
            Bundle extras = act.getIntent().getExtras();
            if (extras != null && extras.containsKey(key))
                return extras.get(key);
        }
        return getUserProp(key);
    }

    private static Object getUserProp(String key) {
        Map<String, Object> props = UserApp.getInstance().getUserInfo();
        return props != null ? props.get(key) : null;
    }

    /**
     * The ct name of a view: the entry name of its id, or null (no id, framework or generated id).
     */
    static String getCtName(View v) {
        int id = v.getId();
        // Package id 0x01 in the top byte marks android framework ids, whose entry names are not
        // ct names.
        if (id == View.NO_ID || (id >>> 24) == 0x01)
            return null;
        try {
            // Ids absent from the resource tables, such as generated ones, throw
            // NotFoundException.
            return v.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Depth-first pre-order, returning the first match; unlike bindTree, it also descends into
     * list views and nested decor views.
     */
    public static View findSubviewOfCtName(View root, String ctName) {
        if (root == null || ctName == null)
            return null;
        if (ctName.equals(getCtName(root)))
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View found = findSubviewOfCtName(vg.getChildAt(i), ctName);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static View findView(Activity act, String ctName) {
        return findSubviewOfCtName(act.getWindow().getDecorView(), ctName);
    }

    public static String getCtViewValue(Activity act, String ctName) {
        View v = findView(act, ctName);
        // CompoundButton extends TextView, so it must be tested first or a checkbox would return
        // its label.
        if (v instanceof CompoundButton)
            return ((CompoundButton) v).isChecked() ? "1" : "0";
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        // Spinner is not a TextView; it yields the selected item's text, or null with no
        // selection. A missing view also gives null.
        if (v instanceof Spinner) {
            Object item = ((Spinner) v).getSelectedItem();
            return item != null ? item.toString() : null;
        }
        return null;
    }

    public static void setViewValue(Activity act, String ctName, Object value) {
        View v = findView(act, ctName);
        // A CharSequence is set as it is so its spans survive; other values go through
        // StringCodec.
        if (v instanceof TextView)
            ((TextView) v).setText(value instanceof CharSequence ? (CharSequence) value : StringCodec.toStr(value));
    }

    /**
     * flag 1 shows the view, 0 hides it (GONE); any other value is passed to setVisibility.
     */
    public static void ShowOrHideViewById(Activity act, View root, String ctName, int flag) {
        // A null root searches the whole window.
        View v = findSubviewOfCtName(root != null ? root : act.getWindow().getDecorView(), ctName);
        if (v == null)
            return;
        // The flag is not a visibility constant for 0 and 1: passing View.VISIBLE, which is 0,
        // hides the view. INVISIBLE and GONE pass through unchanged.
        if (flag == 1)
            v.setVisibility(View.VISIBLE);
        else if (flag == 0)
            v.setVisibility(View.GONE);
        else
            v.setVisibility(flag);
    }

    /**
     * Reads key from a "key=value;key=value" tag. The value is everything after the first "=".
     * Returns null when the key is absent.
     */
    public static String getTagStringValue(String tag, String key) {
        if (tag == null || key == null)
            return null;
        // The first matching key wins and keys are trimmed. Pairs without "=" are skipped, and for
        // "a=1;b=x=y" key b gives "x=y".
        for (String pair : tag.split(";")) {
            int idx = pair.indexOf('=');
            if (idx < 0)
                continue;
            if (pair.substring(0, idx).trim().equals(key))
                return pair.substring(idx + 1).trim();
        }
        return null;
    }
}
