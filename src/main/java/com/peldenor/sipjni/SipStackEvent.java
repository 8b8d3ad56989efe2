/*
 * Integer codes for events reported by the SIP stack, grouped by whether they arise on the called
 * side (UAS), the calling side (UAC) or either. The values run from 0 to 19 with no gaps or
 * repeats, so each code names exactly one event.
 */
package com.peldenor.sipjni;

public class SipStackEvent {

	// UAS
	public static final int UAS_RECEIVE_AUDIOCALL = 0;
	public static final int UAS_RECEIVE_VIDEOCALL = 1;
	public static final int UAS_RECEIVE_SHARECALL = 2;
	public static final int UAS_RECEIVE_CANCEL_CALL = 3;
	
	// UAC
	public static final int UAC_RECEIVE_AUDIOANSWER = 4;
	public static final int UAC_RECEIVE_VIDEOANSWER = 5;
	public static final int UAC_RECEIVE_REJECT = 6;
	public static final int UA_RECEIVE_HANGUP = 7;
	public static final int UAC_CALL_PROCEEDING = 8;
	public static final int UAS_RCV_ANSWER_ACK = 9;
	
	// COMMON
	public static final int UA_RCV_MESSAGE = 10;
	public static final int UA_RCV_BUSY = 11;
	public static final int UA_INIT_FAILURE = 12;
	public static final int UA_REG_SUCCESS = 13;
	public static final int UA_REG_FAILURE = 14;
	public static final int UAC_RCV_RINGING = 15;
	public static final int UAC_RCV_REMOTE_HANDLE = 16;
	public static final int UA_REQUEST_LANDSCAPE = 17;
	public static final int UA_REG_STRATEGY_CHANGED = 18;
	public static final int UA_STACK_OPEN = 19;

	/**
	 * Instances carry no state; callers use the static constants directly.
	 */
	public SipStackEvent() {
		super();
	}

}
