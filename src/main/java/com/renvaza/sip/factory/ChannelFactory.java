/*
 * Returns a new SipChannelImpl builder for the context; callers chain setters and then call
 * build().
 */
package com.renvaza.sip.factory;

import android.content.Context;

import com.renvaza.sip.channel.SipChannelImpl;

public class ChannelFactory {
    public static SipChannelImpl.SipChannelBuilder createBuilder(Context context){
        return new SipChannelImpl.SipChannelBuilder(context);
    }
}
