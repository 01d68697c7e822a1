/*
 * Static helpers for copying, backing up, restoring, deleting and writing files on local disk, and
 * for reading a text file without its blank lines. backupFile and restoreFile both go through
 * copyFile, copying to or from the same path with a .bak suffix. copyDirectory and deleteDirectory
 * walk a tree recursively, handling plain files before subdirectories. I/O failures in copyFile
 * and writeFile are rethrown unchecked through sneakyThrow, while readTextFile turns any failure
 * into an empty string.
 */
package com.alsara.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;

/**
 * 文件工具类
 */
public final class FileUtil {

    /**
     * Joins child names onto directory paths in copyDirectory and deleteDirectory.
     */
    private static String separator = System.getProperty("file.separator");

    private static String backupSuffix = ".bak";

    /**
     * 读取文本文件，跳过空行
     * 
     * @param file 文件
     * @param trim 未使用
     * @return 文件内容字符串
     */
    public static String readTextFile(final File file, final boolean trim) {
        FileReader fileReader = null;
        String result = "";
        LineNumberReader lineNumberReader = null;
        try {
            StringBuffer sb = new StringBuffer();
            fileReader = new FileReader(file);
            lineNumberReader = new LineNumberReader(fileReader);
            // Only lines exactly equal to "" are dropped, so whitespace-only lines stay. Each kept
            // line gets CRLF whatever its original ending, so "a\n\nb" becomes "a\r\nb\r\n". The
            // trim flag is never read.
            for (String data; null != (data = lineNumberReader.readLine());) {
                if (!data.equals("")) {
                    sb.append(data);
                    sb.append("\r\n");
                }
            }
            lineNumberReader.close();
            fileReader.close();
            result = sb.toString();
        } catch (Exception ex) {
            // A missing or unreadable file also gives "", so callers cannot tell an error from an
            // empty file.
            result = "";
        } finally {
            // These closes matter on the exception path; on success the readers were already
            // closed, and closing them again has no effect.
            try {
                if (null != fileReader) {
                    fileReader.close();
                }
            } catch (IOException e) {
            } finally {
                try {
                    if (null != lineNumberReader) {
                        lineNumberReader.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    public static void backupFile(final String filepath) {
        // Any existing .bak file is overwritten.
        copyFile(filepath, filepath + backupSuffix);
    }

    public static void restoreFile(final String filepath) {
        // Does nothing when no .bak exists, because copyFile skips a missing source.
        copyFile(filepath + backupSuffix, filepath);
    }

    /**
     * 复制整个文件
     * 
     * @param sourceFile 源文件
     * @param toFile 目标文件
     */
    public static void copyFile(final String sourceFile, final String toFile) {
        final File source = new File(sourceFile);
        // A missing source is skipped silently, without an error.
        if (source.exists()) {
            final File target = new File(toFile);
            // 目标所在目录不存在
            final File parent = target.getParentFile();
            // getParentFile is null for a bare file name, and the file is then written relative to
            // the working directory.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            try {
                in = new BufferedInputStream(new FileInputStream(source));
                out = new BufferedOutputStream(new FileOutputStream(target));
                final byte[] buf = new byte[8096];
                // read returns -1 only at end of stream, and each chunk writes just the len bytes
                // actually read.
                for (int len = 0; -1 != (len = in.read(buf));) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } catch (Exception e) {
                // The caller may receive an undeclared checked IOException here.
                throw sneakyThrow(e);
            } finally {
                try {
                    if (null != in) {
                        in.close();
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        if (null != out) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * 复制整个目录的内容
     * 
     * @param sourceDir 源目录
     * @param targetDir 目标目录
     */
    public static void copyDirectory(final String sourceDir, final String targetDir) {
        final File dir = new File(sourceDir);
        // listFiles returns null when sourceDir is not a readable directory, and files.length then
        // throws a NullPointerException.
        final File[] files = dir.listFiles();
        for (int index = 0, len = files.length; index < len; index++) {
            if (files[index].isFile()) {
                final String sourceFile = sourceDir + separator + files[index].getName();
                final String targetFile = targetDir + separator + files[index].getName();
                copyFile(sourceFile, targetFile);
            }
        }
        for (int index = 0, len = files.length; index < len; index++) {
            if (files[index].isDirectory()) {
                final String sourceFile = sourceDir + separator + files[index].getName();
                final String targetFile = targetDir + separator + files[index].getName();
                final File fileDir = new File(targetFile);
                // mkdir creates only one level and its result is ignored; copyFile still creates
                // missing parents for any files inside.
                fileDir.mkdir();
                copyDirectory(sourceFile, targetFile);
            }
        }
    }

    /**
     * 删除指定的文件
     * 
     * @param filePathAndName String 文件路径及名称
     */
    public static void deleteFile(final String filePathAndName) {
        final File filePath = new File(filePathAndName);
        if (filePath.exists()) {
            // The boolean result of delete is ignored.
            filePath.delete();
        }
    }

    /**
     * 删除指定的目录及其内容
     * 
     * @param sourceDir 目录路径
     */
    public static void deleteDirectory(final String sourceDir) {
        final File dir = new File(sourceDir);
        final File[] files = dir.listFiles();
        for (int index = 0, len = files.length; index < len; index++) {
            if (files[index].isFile()) {
                deleteFile(sourceDir + separator + files[index].getName());
            }
        }
        for (int index = 0, len = files.length; index < len; index++) {
            if (files[index].isDirectory()) {
                deleteDirectory(sourceDir + separator + files[index].getName());
            }
            // For plain files already removed in the first loop, delete just returns false.
            files[index].delete();
        }
        // The directory itself is removed last, and this fails silently if anything inside
        // remains.
        new File(sourceDir).delete();
    }

    /**
     * 写文件
     * 
     * @param file 文件
     * @param content 文件内容
     */
    public static void writeFile(final File file, final String content) {
        // Only an existing regular file is overwritten; a missing path returns without creating
        // anything.
        if (!file.exists() || !file.isFile()) {
            return;
        }
        FileWriter writer = null;
        try {
            // FileWriter uses the platform default charset and replaces the whole previous
            // content.
            writer = new FileWriter(file);
            writer.write(content);
            writer.flush();
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        } finally {
            try {
                if (null != writer) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased at runtime, so it checks nothing. The method never returns, and its
        // return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
