/*
 * Stand-in for the SIP engine's message callback (com.peldenor.sipjni.SipMessageSendCallback, part of
 * the native SIP SDK), which no registry serves. No call site uses its methods, so it has none.
 */
package com.peldenor.sipjni;

public interface SipMessageSendCallback {
}
