package com.evernote.client.android;

import com.evernote.edam.type.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the Evernote Android SDK's EvernoteUtil: the ENML wrapper of a note's content and
 * the en-media tag of a resource.
 */
public class EvernoteUtil {

    public static final String NOTE_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>";

    public static final String NOTE_SUFFIX = "</en-note>";

    /** The MD5 of the stream's bytes, read to its end. */
    public static byte[] hash(InputStream in) throws IOException {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static String createEnMediaTag(Resource resource) {
        StringBuilder hex = new StringBuilder();
        for (byte b : resource.getData().getBodyHash()) {
            hex.append(String.format("%02x", b));
        }
        return "<en-media type=\"" + resource.getMime() + "\" hash=\"" + hex + "\"/>";
    }
}
