/*
 * Holds app-wide values as public static fields: display names, several link strings, a numeric
 * id, a shared string list and a device id string. Any class can read or reassign them without an
 * instance.
 */
package garrerel.findphonebyclap;

import java.util.ArrayList;

public class Glob {

    public static String Edit_Folder_name = "Find Phone By Clap";

    public static String app_name = "Find Phone By Clap";
    public static String app_link = "https://play.google.com/store/apps/details?id=" + "garrerel.findphonebyclap"+"&hl=en";
    public static String acc_link="https://play.google.com/store/apps/"+"developer?id=Example%20Developer&hl=en";
    public static String privacy_link = "http://privacy.example";

    public static int appID = 300;

    /**
     * The list is static and mutable, so every class in the process shares this one list.
     */
    public static ArrayList<String> IMAGEALLARY = new ArrayList<String>();

    public static String DEVICE_ID = "";

    public static String GSM_link = "http://gcm.example/service/storeGCM/app";
}
