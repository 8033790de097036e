/*
 * Debug output helpers that shadow java.lang.System inside this package; both methods print only
 * when DEBUG is true.
 */
package com.java.wifiquicktrans;

public class System {

    private static final boolean DEBUG = false;

    /**
     * 输出异常数据流
     *
     * @param e
     */
    public static void printStackTrace(Throwable e) {
        if (DEBUG) {
            e.printStackTrace();
        }
    }

    public static void print(String message) {
        if (DEBUG) {
            java.lang.System.out.println(message);
        }
    }
}
