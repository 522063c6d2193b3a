/*
 * Walks the user through the self-check questions one fragment at a time, then opens the result
 * screen. loadQuestions fetches the list, and on a "0" result code showCurrentQuestion places a
 * QuestionFragment for currentIndex. Each onAnswerSubmitted callback writes the chosen option's ID
 * into the current question map as SELECT_ID and advances. After the last question, submitResult
 * sends the ID pairs as JSON and the activity finishes.
 */
package com.lorrazo.hlth_manage.self_check;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.hlth_manage.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelfCheckActivity extends CtFragmentActivity implements OnQuestionAnswerListener {
    FrameLayout contentLayout;
    QuestionFragment currentFragment;
    int currentIndex = 0;
    /**
     * Shared by the callbacks: onDataLoaded fills it, onAnswerSubmitted adds SELECT_ID entries to
     * its maps, and submitResult reads them.
     */
    List<Map<String, Object>> questions;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_self_check);
        bindViews();
        loadQuestions();
        CtActEnvHelper.createCtTagUI(this, null, null);
    }

    private void loadQuestions() {
        CtUrlDataLoader ctUrlDataLoader = new CtUrlDataLoader();
        ctUrlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                // Any other result code leaves questions unset and shows no question.
                if ("0".equals(sender.resultCode)) {
                    questions = StringCodec.toMapList(sender.dataMap.get("自查项"));
                    showCurrentQuestion();
                }
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String errorMsg) {
                UserApp.showMessageDialog(SelfCheckActivity.this, "错误", errorMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showToast("获取数据操作中止");
            }
        });
        ctUrlDataLoader.showProgress = true;
        ctUrlDataLoader.custDataUrl = UserApp.getServerUrl() + "ct/cv.nx?dataType=json&itemId=1&cvId=113690";
        ctUrlDataLoader.cacheExpireTm = 0;
        ctUrlDataLoader.init(this,1);
        ctUrlDataLoader.loadData();
    }

    private void bindViews() {
        contentLayout = (FrameLayout) findViewById(R.id.layout_question_content);
    }

    private void showCurrentQuestion() {
        currentFragment = QuestionFragment.newInstance(questions.get(currentIndex), currentIndex);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Replace drops the previous question's fragment; the tag carries the index, e.g.
        // "index_2" for the third question.
        ft.replace(R.id.layout_question_content, currentFragment, "index_" + currentIndex);
        // Allows the swap even after the activity's state has been saved, at the cost of the
        // change not being kept if that state is restored.
        ft.commitAllowingStateLoss();
    }

    private void submitResult() {
        Intent it = new Intent();
        it.setClass(this, SelfCheckResultActivity.class);
        Map<String, Object> params = new HashMap<>();
        List<Map<String, Object>> list = new ArrayList<>();
        // Builds one entry per question, pairing its ID with its SELECT_ID; two answered questions
        // give a list of two maps under "list" in the JSON.
        for (Map<String, Object> question : questions) {
            Map<String, Object> item = new HashMap<>();
            item.put("自查项ID", question.get("ID"));
            item.put("选项ID", question.get("SELECT_ID"));
            list.add(item);
        }
        params.put("list", list);
        it.putExtra("JSONSTR", StringCodec.toJson(params));
        startActivity(it);

    }

    @Override
    public void onOptionChanged(int index, Map<String, Object> option) {

    }

    @Override
    public void onAnswerSubmitted(int index, Map<String, Object> option) {
        // The index argument is the option's position and is not used; only the option map's ID is
        // stored. With three questions, the third submit makes currentIndex 3, which equals the
        // size, so the result screen opens and this activity closes.
        questions.get(currentIndex).put("SELECT_ID", option.get("ID"));
        currentIndex++;
        if (currentIndex < questions.size()) {
            showCurrentQuestion();
        } else {
            submitResult();
            finish();
        }

    }
}
