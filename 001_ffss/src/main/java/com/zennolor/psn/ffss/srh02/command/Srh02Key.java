/*
 * Key strings for values that the srh02 commands keep in the BatchContext; the watch service and
 * watch key are stored under their interface class names. Some lookups use equal literal strings
 * instead of these constants, such as storeDir and watchDir, so changing a value here does not
 * change those lookups.
 */
package com.zennolor.psn.ffss.srh02.command;

import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class Srh02Key {
    public static final String NOTIFICATION_DESTINATION_INFORMATION = "notification_destination_information";
    public static final String WATCH_DIR = "watchDir";
    public static final String WATCH_SERVICE = WatchService.class.getName();
    public static final String WATCH_KEY = WatchKey.class.getName();
    public static final String STORE_DIR = "storeDir";
    public static final String ERROR_NOTIFICATION_FILE_PREFIX = "errorNotificationFilePrefix";
    public static final String USER_AGENT = "userAgent";
    public static final String SERVER_VERSION = "ServerVersion";
    public static final String IP_ADDRESS = "ipAddress";
    public static final String FILE_LIST = "fileList";
}
