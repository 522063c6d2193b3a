package com.lorrazo.hlth_manage.self_check;

import java.util.Map;

/**
 * Implemented by the host activity; index is the option's position within the question, and depObj
 * is that option's map.
 */
public interface OnQuestionAnswerListener {
    void onOptionChanged(int index, Map<String, Object> depObj);
    void onAnswerSubmitted(int index, Map<String, Object> depObj);
}
