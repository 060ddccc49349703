// Stand-in for com.crashlytics.android.answers.AnswersEvent (an Answers event with its attributes).
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent> {
    private final String type;
    final Map<String, Object> attributes = new LinkedHashMap<>();

    AnswersEvent(String type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    T put(String key, Object value) {
        attributes.put(key, value);
        return (T) this;
    }

    public T putCustomAttribute(String key, String value) {
        return put(key, value);
    }

    public T putCustomAttribute(String key, Number value) {
        return put(key, value);
    }

    @Override
    public String toString() {
        return type + attributes;
    }
}
