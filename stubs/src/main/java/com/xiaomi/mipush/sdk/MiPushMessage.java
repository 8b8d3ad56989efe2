// Stand-in for the Xiaomi push SDK (MiPush), which no registry serves: a message of the push service.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}
