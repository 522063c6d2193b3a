/*
 * Shows one self-check question with its options as a tappable list and reports the choice to the
 * host activity. newInstance packs a copy of the question map and its position into the arguments.
 * onCreateView inflates the layout, then onActivityCreated binds the views and reads those
 * arguments in bindData. Tapping an option records its position and recolours the list. The next
 * button passes the chosen option to the listener or, with nothing chosen, shows a toast naming
 * the question.
 */
package com.lorrazo.hlth_manage.self_check;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.fragment.BaseFragment;
import com.lorrazo.hlth_manage.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionFragment extends BaseFragment {

    View rootView;

    TextView questionText;
    View nextButton;
    int index = 0;

    ListView optionList;
    List<Map<String, Object>> options;
    Map<String, Object> question;
    /**
     * Position of the chosen option, -1 until the user taps one; this fragment owns it, and the
     * adapter only mirrors it for drawing.
     */
    int selectedIndex = -1;
    OnQuestionAnswerListener listener;
    OptionAdapter optionAdapter;

    /**
     * The map is copied into a HashMap so it can be stored as Serializable; its values must
     * themselves be serializable when the bundle is saved.
     */
    public static QuestionFragment newInstance(Map<String, Object> question, int index) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("data", new HashMap<String, Object>(question));
        arguments.putInt("index", index);
        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        bindData();
    }

    private void bindData() {
        if (getArguments() != null) {
            index = getArguments().getInt("index", 0);
            question = StringCodec.toMap(getArguments().getSerializable("data"));
            // The options come from the question's "自查项选项" entry, and each option's "NAME" value
            // fills the row's text view.
            options = StringCodec.toMapList(question.get("自查项选项"));
            optionAdapter = new OptionAdapter(getActivity(), options,
                    R.layout.question_item,
                    new String[]{"NAME"},
                    new int[]{R.id.tv_question_option_name});
            optionAdapter.setSelectedPosition(selectedIndex);
            optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The listener is taken from the activity further down, before any tap can
                    // arrive; while it is null a tap neither reports nor changes the selection.
                    if (listener != null) {
                        listener.onOptionChanged(position, options.get(position));
                        selectedIndex = position;
                        optionAdapter.setSelectedPosition(selectedIndex);
                    }
                }
            });
            optionList.setAdapter(optionAdapter);
            questionText.setText("" + question.get("NAME"));
            // Only a host activity that implements OnQuestionAnswerListener receives callbacks;
            // otherwise taps change nothing and submit only shows the missing-choice toast.
            if (getActivity() instanceof OnQuestionAnswerListener) {
                listener = (OnQuestionAnswerListener) getActivity();
            }
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, after tapping the third option selectedIndex is 2, so
                    // options.get(2) is submitted with index 2.
                    if (selectedIndex >= 0) {
                        if (listener != null) {
                            listener.onAnswerSubmitted(selectedIndex, options.get(selectedIndex));
                        }
                    } else {
                        UserApp.showToast("请选择" + question.get("NAME"));
                    }
                }
            });
        }
    }

    /**
     * Highlights the row at selectedPosition with a green background and white text, and draws
     * every other row white with dark text.
     */
    class OptionAdapter extends SimpleAdapter {
        int selectedPosition = -1;

        public OptionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                             int[] to) {
            super(context, data, resource, from, to);
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            // Redraws the visible rows so the highlight moves at once.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView optionNameView = (TextView) view.findViewById(R.id.tv_question_option_name);
            // Each branch sets both the background and the text colour, since recycled rows keep
            // the styling of the row they last showed.
            if (selectedPosition >= 0) {
                if (position == selectedPosition) {
                    view.setBackgroundResource(R.drawable.bg_solid_green_round_corner);
                    optionNameView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    view.setBackgroundResource(R.drawable.bg_solid_white_round_corner);
                    optionNameView.setTextColor(getResources().getColor(R.color.font_blackD1));
                }
            } else {
                view.setBackgroundResource(R.drawable.bg_solid_white_round_corner);
                optionNameView.setTextColor(getResources().getColor(R.color.font_blackD1));
            }
            return view;
        }
    }

    private void bindViews() {
        optionList = (ListView) rootView.findViewById(R.id.lv_question_option);
        questionText = (TextView) rootView.findViewById(R.id.tv_question);
        nextButton = rootView.findViewById(R.id.btn_next);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; rootView is kept so bindViews can look up the list, the
        // question text and the next button later.
        rootView = inflater.inflate(R.layout.act_self_check_frg_question_content, null);
        return rootView;
    }
}
