package com.lorrazo.hlth_manage.self_check;

import java.util.Map;

/**
 * Implemented by the host activity; index is the option's position within the question, and option
 * is that option's map.
 */
public interface OnQuestionAnswerListener {
    void onOptionChanged(int index, Map<String, Object> option);
    void onAnswerSubmitted(int index, Map<String, Object> option);
}
