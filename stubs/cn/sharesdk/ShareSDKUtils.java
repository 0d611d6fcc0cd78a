// Stand-in for ShareSDK, which is not served: no sharing platform is reachable here, so prepare()
// prepares nothing.
package cn.sharesdk;

public class ShareSDKUtils {
    public static void prepare() {
    }
}
