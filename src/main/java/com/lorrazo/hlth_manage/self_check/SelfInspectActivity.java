/*
 * Runs a self-check questionnaire on one screen with five radio options, then opens the result
 * screen with the collected answers. Navigation arrives as command URLs from the CT tag UI, which
 * handleUrlCommand maps to exit, previous and next. goNext appends an answer and advances, and
 * goPrevious restores the last answer's choice and removes it. After the last question,
 * finishSurvey sends the answers as JSON to SelfCheckResultActivity and closes this screen. Once
 * any answer exists, back and return ask for confirmation.
 */
package com.lorrazo.hlth_manage.self_check;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.hlth_manage.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelfInspectActivity extends Activity {
    private TextView questionText;
    private TextView countText;
    private RadioButton option1;
    private RadioButton option2;
    private RadioButton option3;
    private RadioButton option4;
    private RadioButton option5;
    private RadioGroup optionGroup;

    private List<Map<String, Object>> questions;
    private int currentIndex = 0;
    private int totalCount = 0;

    /**
     * Holds one map per answered question, in order, so while a question is shown its size equals
     * currentIndex; goPrevious relies on the last entry belonging to the question just before.
     */
    private List<Map<String, Object>> answers = new ArrayList<Map<String, Object>>();

    /**
     * Registered with createCtTagUI in onCreate so that command URLs from tagged views reach
     * handleUrlCommand.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity scn, View sender, String cmdUrl) {
            return handleUrlCommand(sender, cmdUrl);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_self_inspect);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this, "middle_title", "健康自查");
        bindViews();

        loadQuestions();
    }

    private void bindViews() {
        questionText = (TextView) findViewById(R.id.tv_question);
        countText = (TextView) findViewById(R.id.tv_count);

        option1 = (RadioButton) findViewById(R.id.rb_01);
        option2 = (RadioButton) findViewById(R.id.rb_02);
        option3 = (RadioButton) findViewById(R.id.rb_03);
        option4 = (RadioButton) findViewById(R.id.rb_04);
        option5 = (RadioButton) findViewById(R.id.rb_05);

        optionGroup = (RadioGroup) findViewById(R.id.radioGroup);
    }

    private void clearSelection() {
        optionGroup.clearCheck();
    }

    /**
     * Matches by prefix, so any text after the trailing slash is ignored; any other URL returns
     * false.
     */
    private boolean handleUrlCommand(View sender, String cmdUrl) {
        boolean result = true;
        if (cmdUrl.startsWith("cmd://return/")) {
            // With no answer yet there is nothing to lose, so the screen closes without asking.
            if (answers.size() > 0) {
                confirmExit();
            } else {
                finish();
            }
        } else if (cmdUrl.startsWith("cmd://last_question/")) {
            goPrevious();
        } else if (cmdUrl.startsWith("cmd://next_question/")) {
            goNext();

        } else {
            result = false;
        }
        return result;
    }

    private void goNext() {
        // Without loaded questions there is nothing to answer.
        if (questions == null || questions.size() == 0) return;
        // i holds the 1-based number of the checked option, rb_01 to rb_05, and stays 0 when none
        // is checked.
        int i = 0;
            if (option1.isChecked()) {
                i = 1;
            }
            if (option2.isChecked()) {
                i = 2;
            }
            if (option3.isChecked()) {
                i = 3;
            }
            if (option4.isChecked()) {
                i = 4;
            }
            if (option5.isChecked()) {
                i = 5;
            }
            if (i == 0) {
                UserApp.showToast("请选择答案");
                return ;
            } else {
                Map<String, Object> answerItem = new HashMap<String, Object>();
                // Stores the question's ID and the option number as strings; picking the fourth
                // button on a question with ID 7 gives 自查项ID "7" and 选项 "4".
                answerItem.put("自查项ID", StringCodec.toStr(questions.get(currentIndex).get("ID")));
                answerItem.put("选项", String.valueOf(i));
                answers.add(answerItem);
                // The last question goes straight to the result screen without advancing
                // currentIndex.
                if (currentIndex == (questions.size() - 1)) {
                    finishSurvey();
                    return;
                }
            }
            currentIndex++;

        showCurrentQuestion();
    }

    private void finishSurvey() {
        Intent it = new Intent();
        it.setClass(this, SelfCheckResultActivity.class);
        Map<String, Object> params = new HashMap<String, Object>();
        // The answers list is serialized under "list" and passed in the JSONSTR extra, the same
        // key and extra that SelfCheckActivity uses.
        params.put("list", answers);
        it.putExtra("JSONSTR", StringCodec.toJson(params));
        startActivity(it);
        finish();
    }

    private void goPrevious() {
        if (currentIndex == 0) {
            UserApp.showToast("当前是第一题！");
            return;
        } else {
            // The last answer belongs to the previous question, so its option number re-checks
            // that button. Going back from question 3 re-checks the choice saved for question 2,
            // and that answer is then removed, so the user must press next again to keep it.
            int i = StringCodec.toInt(answers.get(answers.size() - 1).get("选项"));
            switch (i) {
                case 1:
                    option1.setChecked(true);
                    break;
                case 2:
                    option2.setChecked(true);
                    break;
                case 3:
                    option3.setChecked(true);
                    break;
                case 4:
                    option4.setChecked(true);
                    break;
                case 5:
                    option5.setChecked(true);
                    break;
                default:
                    break;
            }
            currentIndex--;
            questionText.setText(StringCodec.toStr(questions.get(currentIndex).get("NAME")));
            countText.setText((currentIndex + 1) + "/" + totalCount + "题");
            answers.remove(answers.size() - 1);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key only when answers exist, so an untouched questionnaire closes
        // normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && answers.size() > 0) {          //监控/拦截/屏蔽返回键
            confirmExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void confirmExit() {
        UserApp.createDialogBuilder(this).setTitle("提示").setMessage("您正在健康自查，确定要退出当前界面？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }).setNeutralButton("取消", null).setNegativeButton("取消", null).show();
    }

    private void loadQuestions() {
        CtUrlDataLoader ctUrlDataLoader = new CtUrlDataLoader();
        ctUrlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                if ("0".equals(sender.resultCode)) {
                    questions = StringCodec.toMapList(sender.dataMap.get("自查项"));
                    // An empty or missing list leaves the screen without a question, and goNext
                    // then returns early.
                    if (questions != null && questions.size() > 0) {
                        currentIndex = 0;
                        totalCount = questions.size();
                        showCurrentQuestion();
                    }
                }
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String errorMsg) {
                UserApp.showMessageDialog(SelfInspectActivity.this, "错误", errorMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showToast("获取数据操作中止");
            }
        });
        ctUrlDataLoader.showProgress = true;
        ctUrlDataLoader.custDataUrl = UserApp.getServerUrl() + "ct/cv.nx?dataType=json&itemId=1&cvId=114961&"
                + "addparam_jrId=" + StringCodec.toStr(UserApp.getInstance().getUserInfo().get("JRID"));
        ctUrlDataLoader.cacheExpireTm = 0;
        ctUrlDataLoader.init(this,1);
        ctUrlDataLoader.loadData();
    }

    /**
     * Must run after questions is loaded. It clears the radio group so each new question starts
     * with no choice, and with 10 questions index 0 shows "1/10题".
     */
    public void showCurrentQuestion() {
        questionText.setText(StringCodec.toStr(questions.get(currentIndex).get("NAME")));
        countText.setText((currentIndex + 1) + "/" + totalCount + "题");
        clearSelection();
    }
}
