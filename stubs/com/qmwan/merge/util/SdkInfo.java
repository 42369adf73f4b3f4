// Stand-in for the QM SDK's SdkInfo (outside code, not served by any registry): the margins of the native ad.
package com.qmwan.merge.util;

public class SdkInfo {

    public static int messageTopMargin;
    public static int messageBottomMargin;
    public static int messageLeftMargin;
    public static int messageRightMargin;

    public static void setMessageTopMargin(int margin) { messageTopMargin = margin; }

    public static void setMessageBottomMargin(int margin) { messageBottomMargin = margin; }

    public static void setMessageLeftMargin(int margin) { messageLeftMargin = margin; }

    public static void setMessageRightMargin(int margin) { messageRightMargin = margin; }
}
