/*
 * Describes one file for an upload: field name, file name, content type, the File itself and an
 * input stream opened on it at construction.
 */
package com.sn.cloudsync.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A file to upload, with its name, file name and content type.
 */
public class UploadPart {

    private String name;
    private String fileName;
    /**
     * Kept when the constructor receives a null content type.
     */
    private String contentType = "application/octet-stream";
    private File file;
    private InputStream stream;
    /**
     * Never assigned here, so getBytes returns null.
     */
    private byte[] bytes;

    public UploadPart(String name, File file, String fileName, String contentType) {
        super();
        this.name = name;
        this.fileName = fileName;
        this.file = file;
        // If the file cannot be opened, the stack trace is printed and stream stays null, so
        // callers of getStream must handle null.
        try {
            this.stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (null != contentType)
            this.contentType = contentType;

    }

    public File getFile() {
        return file;
    }

    public InputStream getStream() {
        return stream;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

}
