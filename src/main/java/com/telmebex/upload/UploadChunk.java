/*
 * Mutable holder for one chunk: its bytes, index, per-chunk file name and hash. The no-argument
 * constructor leaves every field null and the index at -1. readChunk then fills them through the
 * setters.
 */
package com.telmebex.upload;

public class UploadChunk {
    private byte data[];
    private String fileName;
    private int index;
    private String hash;

    /**
     * A single shared instance whose fields can still be changed through its setters, which would
     * affect every user of EMPTY.
     */
    public static final UploadChunk EMPTY = new UploadChunk();

    public UploadChunk() {
        this(null, null, -1, null);
    }

    public UploadChunk(String fileName, byte[] data, int index, String hash) {
        this.data = data;
        this.fileName = fileName;
        this.index = index;
        this.hash = hash;
    }

    public byte[] getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }

    public int getIndex() {
        return index;
    }

    public String getHash() {
        return hash;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
