package com.platform.tool.upgrade.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * File helpers for the upgrade steps: writing a DOM, backing up and deleting configuration files.
 */
public class FileUtils {

    /**
     * Writes the document as XML to the stream and closes the stream. A TransformerException goes
     * out as an IOException, the only failure the callers declare.
     */
    public static void saveFile(Document doc, OutputStream out) throws IOException {
        try (OutputStream stream = out) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(stream));
        } catch (TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Copies source to backup. A backup of the same name, taken within the same second, is
     * replaced.
     */
    public static void backupFile(File source, File backup) throws IOException {
        Files.copy(source.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes the file if it is there; a missing file, or a missing directory on its path, is not
     * an error.
     */
    public static void deleteFile(String path) throws IOException {
        Files.deleteIfExists(Paths.get(path));
    }
}
