/*
 * Loads the system build.prop from the root directory into a Properties object in the constructor,
 * so every getInstance call reads the file afresh. The stream stays open after loading until close
 * is called, and close ignores any error.
 */
package com.alibaba.wxlib.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The system's build.prop, read as properties (ROM checks). getInstance throws when the file
 * cannot be read.
 */
public class RomBuildProperties extends Properties {

    private final FileInputStream in;

    private RomBuildProperties() throws IOException {
        in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        load(in);
    }

    public static RomBuildProperties getInstance() throws IOException {
        return new RomBuildProperties();
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
