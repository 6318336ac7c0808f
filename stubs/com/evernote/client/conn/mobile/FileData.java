package com.evernote.client.conn.mobile;

import com.evernote.edam.type.Data;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the Evernote SDK's FileData: a resource's data, its hash and the file's bytes.
 */
public class FileData extends Data {

    public FileData(byte[] bodyHash, File file) throws IOException {
        byte[] body = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(body);
        }
        setBodyHash(bodyHash);
        setBody(body);
        setSize(body.length);
    }
}
