// Stand-in for com.crashlytics.android.answers.ContentViewEvent (Crashlytics Answers, not served here).
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {
    public ContentViewEvent putContentName(String value) {
        return put("contentName", value);
    }

    public ContentViewEvent putContentType(String value) {
        return put("contentType", value);
    }

    public ContentViewEvent putContentId(String value) {
        return put("contentId", value);
    }
}
