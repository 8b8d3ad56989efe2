// Stand-in for the Xiaomi push SDK (MiPush), which no registry serves: a message of the push service.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private final String content;

    public MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() { return content; }

    @Override
    public String toString() { return "MiPushMessage{content=" + content + "}"; }
}
