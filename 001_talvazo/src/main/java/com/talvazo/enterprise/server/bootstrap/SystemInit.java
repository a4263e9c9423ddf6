/*
 * Prepares a server directory once, by running an initialization step and then rewriting its
 * configuration file. main checks that the directory has a conf entry and calls init. init records
 * the directory as the instance root and returns at once if the flag file exists. Otherwise it
 * initializes the data key, parses the configuration file into a DomTemplate and writes it back,
 * then creates the flag file. The flag is created only after the rewrite succeeds, so a failed run
 * exits with status 1 and leaves the next run to try again.
 */
package com.talvazo.enterprise.server.bootstrap;

import com.talvazo.enterprise.appserver.common.aes.DataKeyUtils;
import com.talvazo.enterprise.appserver.common.util.CommonUtils;
import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.DomTemplateParser;
import com.talvazo.enterprise.config.miniparser.IndentingXMLStreamWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class SystemInit {
    public static void main(String[] args) {
        // Only args[0] is used; any further arguments are ignored.
        if (args == null || args.length == 0 || !isServerDirValid(args[0])) {
            System.out.println("System initialization failed, a valid BES server dir is required!");
            System.exit(1);
        }
        init(args[0]);
    }

    private static boolean isServerDirValid(String serverDir) {
        // exists() accepts any entry named conf, whether a directory or a file.
        return new File(serverDir, "conf").exists();
    }

    /**
     * Initialize system
     * 
     * @param besHome BES server dir
     */
    public static void init(String besHome) {
        // The property is set before the flag check, so later code sees the instance root even
        // when initialization is skipped.
        System.setProperty("com.talvazo.instanceRoot", besHome);

        if (existFlagFile(besHome)) {
            return;
        }

        // 1. encrypt data in server.config
        DataKeyUtils.initDataKey(besHome);
        try {
            resolveServerConfig(besHome);
        } catch (Exception e) {
            System.out.printf("Failed to encrypt the server.config file. %s.%n", e.getMessage());
            System.exit(1);
        }
        // 2. create flag file
        createFlagFile(besHome);
    }

    private static void resolveServerConfig(String serverDir) throws Exception {
        // If there is no configuration file, nothing is written, and init still goes on to create
        // the flag file.
        File configFile = getConfigFile(serverDir);
        if (!configFile.exists()) {
            return;
        }

        // The whole file is parsed and closed before the FileOutputStream below truncates it;
        // opening the output first would leave nothing to parse.
        DomTemplate configBean = parseServerConfig(configFile);

        FileOutputStream fOut = null;
        XMLStreamWriter writer = null;
        try {
            fOut = new FileOutputStream(configFile);
            OutputStreamWriter encodingWriter = new OutputStreamWriter(fOut, StandardCharsets.UTF_8);
            writer = XMLOutputFactory.newFactory().createXMLStreamWriter(encodingWriter);
            IndentingXMLStreamWriter indentingXMLStreamWriter = new IndentingXMLStreamWriter(writer);

            DomTemplate.persistence(indentingXMLStreamWriter, configBean);
            writer.flush();
            encodingWriter.flush();
        } finally {
            // By the StAX contract, closing an XMLStreamWriter does not close its underlying
            // stream, so fOut is closed separately. Errors while closing are ignored, so they
            // cannot hide an exception from the write.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    // ignore;
                }
            }

            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception e) {
                    // ignore;
                }
            }
        }
    }

    private static final DomTemplate parseServerConfig(File configFile)
            throws IOException, XMLStreamException, FactoryConfigurationError {
        FileInputStream fIn = null;
        XMLStreamReader reader = null;
        try {
            fIn = new FileInputStream(configFile);
            reader = CommonUtils.newXMLInputFactory().createXMLStreamReader(fIn);
            DomTemplateParser parser = new DomTemplateParser();
            // The returned DomTemplate is the parsed content of the file. The reader and the file
            // stream are both closed in finally whether parsing succeeds or throws.
            return parser.parse(reader);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignore;
                }
            }

            if (fIn != null) {
                try {
                    fIn.close();
                } catch (Exception e) {
                    // ignore;
                }
            }
        }
    }

    public static void createFlagFile(String rootPath) {
        // The constant is appended directly to rootPath with no separator added, and existFlagFile
        // builds the path the same way so the two always agree.
        String path = rootPath + SystemPropertyConstants.SYSTEM_CRYPT_INIT_FILE_PATH;
        File flagFile = new File(path);

        File parentFile = flagFile.getParentFile();
        // mkdir creates only one level, so creation fails and throws unless the parent's own
        // parent already exists.
        if (!parentFile.exists() && !parentFile.mkdir()) {
            throw new RuntimeException(
                    String.format("Failed to create parent directory %s.", parentFile.getAbsolutePath()));
        }

        try {

            // createNewFile returns false when the file already exists, so calling this twice on
            // the same root throws.
            if (!flagFile.createNewFile()) {
                throw new RuntimeException(String.format("Failed to create file %s.", path));
            }
        } catch (IOException e) {
            throw new RuntimeException(String.format("Failed to create file %s.", path), e);
        }
    }

    public static boolean existFlagFile(String rootPath) {
        String path = rootPath + SystemPropertyConstants.SYSTEM_CRYPT_INIT_FILE_PATH;
        File file = new File(path);
        return file.exists();
    }

    private static File getConfigFile(String serverDir) {
        // The path is a plain concatenation of the directory, CONF_PATH and CONFIG_FILENAME, with
        // no separator inserted between them.
        return new File(serverDir + SystemPropertyConstants.CONF_PATH + SystemPropertyConstants.CONFIG_FILENAME);
    }
}
