/*
 * Declares two public static string constants: an upload URL and a directory name.
 */
package ru.solravan.miramedialive;

public class ConfigFileServer {
    // File upload url
    public static final String FILE_UPLOAD_URL = "http://203.0.113.10/mobile/files/";
    public static final String IMAGE_DIRECTORY_NAME = "MIRAMOBILE";
}
