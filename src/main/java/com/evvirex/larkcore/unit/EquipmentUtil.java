/*
 * Device facts that the client reports to the server.
 */
package com.evvirex.larkcore.unit;

import android.os.Build;

public class EquipmentUtil {
    /**
     * The device model, for example "Pixel 7".
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
