// Stand-in for the Facebook SDK: keeps the data processing options it is given.
package com.facebook;

public class FacebookSdk {
    private static String[] sDataProcessingOptions;

    public static void setDataProcessingOptions(String[] options) {
        sDataProcessingOptions = options;
    }

    public static String[] getDataProcessingOptions() {
        return sDataProcessingOptions;
    }
}
