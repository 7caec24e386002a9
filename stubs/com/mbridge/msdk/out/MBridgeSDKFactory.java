// Stand-in for Mintegral's MBridgeSDKFactory (com.mbridge.msdk is not served here): hands out the
// one MBridgeSDK stand-in.
package com.mbridge.msdk.out;

import com.mbridge.msdk.MBridgeSDK;

public class MBridgeSDKFactory {

    private static final MBridgeSDK SDK = new MBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return SDK;
    }
}
