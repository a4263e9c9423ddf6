/*
 * Rewrites the server configuration file from an in-memory DomTemplate tree, but only when some
 * element in the tree reports attributes that need encryption. persistence() first copies the
 * current file to a timestamped backup. It then writes the tree as indented UTF-8 XML to a
 * temporary file in the same directory. Finally it swaps the new file in by renaming the old one
 * to a plain .bak and the temporary file to the config name. cleanBackupFiles runs both before the
 * backup and after the swap, so only the newest timestamped backup stays beside the config file.
 */
package com.talvazo.enterprise.server.builder;

import com.talvazo.enterprise.appserver.common.util.FileUtils;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.IndentingXMLStreamWriter;
import org.apache.catalina.startup.Bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class CryptoPersistence {
    protected Logger logger = Logger.getLogger(CryptoPersistence.class.getName());
    /**
     * Dots stand in for the colons of an ISO time, so the value can sit in a file name. The same
     * pattern builds backup names and parses them back in cleanBackupFiles.
     */
    private final String BACKUP_DATE_FORMAT = "yyyy-MM-dd'T'HH.mm.ss.SSS"; // NOI18N
    private final DomTemplate domTemplate;
    
    private final String serverConfigFile;

    public CryptoPersistence(DomTemplate domTemplate, String serverConfigFile) {
        this.domTemplate = domTemplate;
        this.serverConfigFile = serverConfigFile;
    }
    
    private boolean needPersistence(DomTemplate domTemplate) {
        boolean needPersistence = false;
        // Depth-first over child elements: true if this node or any descendant needs encryption,
        // and false for a null tree. Once true, the || short-circuits and the remaining subtrees
        // are not visited.
        if (domTemplate != null) {
            needPersistence = domTemplate.hasNeedEncryptedAttributes();
            List<String> names = domTemplate.getAllElementNames();
            for (String name : names) {
                List<DomTemplate> elements = domTemplate.getElements(name);
                for (DomTemplate element : elements) {
                    needPersistence = needPersistence || needPersistence(element);
                    
                }
            }
        }
        return needPersistence;
    }
    
    public void persistence() throws Exception {
        // Nothing is backed up or written when no element needs encryption.
        if (!needPersistence(domTemplate)) {
            return;
        }
        // Backup failures are only logged, so the rewrite goes on even without a timestamped copy.
        backupConfigFile();
        
        File configFile = configFile();
        //写入一个临时文件，然后再转换名字
        File tempConfigFile = File.createTempFile("server", ".config", configFile.getParentFile());
        XMLStreamWriter writer = null;
        FileOutputStream fOut = null;
        try{
            fOut = new FileOutputStream(tempConfigFile);
            OutputStreamWriter encodingWriter = new OutputStreamWriter(fOut, StandardCharsets.UTF_8); 
            writer = XMLOutputFactory.newFactory().createXMLStreamWriter(encodingWriter);
            IndentingXMLStreamWriter indentingXMLStreamWriter = new IndentingXMLStreamWriter(writer); 
            DomTemplate.persistence(indentingXMLStreamWriter, domTemplate);
            // Both writers are flushed so buffered XML reaches the file before closing. An
            // exception while writing propagates with the config file itself still untouched.
            writer.flush();
            encodingWriter.flush();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    //ignore
                }
            }
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        
        // This plain <name>.bak does not start with the "<name>.bak." prefix, so cleanBackupFiles
        // never removes it.
        File backup = new File(configFile.getParentFile(), configFile.getName() + ".bak");
        // When the config file is missing this step is skipped and the temp file is renamed
        // straight into place.
        if (configFile.exists() && !FileUtils.renameFile(configFile, backup)) {
            String msg = String.format("Could not rename %s to %s.",
                configFile.getAbsolutePath(), backup.getAbsolutePath());
            logger.severe(msg);
            throw new IOException(msg);
        }
        if (!FileUtils.renameFile(tempConfigFile, configFile)) {
            String msg = String.format("Could not rename %s to %s",
                tempConfigFile.getAbsolutePath(), configFile.getAbsolutePath());
            // If the temp file cannot take the config name, the old file is moved back from .bak;
            // a failure there too is appended to the message.
            if (!FileUtils.renameFile(backup, configFile)) {
                msg += "\n" + String.format("Could not rename backup to %s.", configFile.getAbsolutePath());
            }
            logger.severe(msg);
            throw new IOException(msg);
        }
        // Leaves only the newest timestamped backup, which is the one made by this call unless
        // creating it failed.
        cleanBackupFiles();
    }

    private String getTimestampBackupName() {
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(BACKUP_DATE_FORMAT);
        // Gives <absolute config path>.bak.<local time in BACKUP_DATE_FORMAT>; two calls in the
        // same millisecond yield the same name.
        return configFile().getAbsolutePath() + ".bak." + simpleDateFormat.format(now);
    }

    /**
     * Backs up config file to conf/<i>config_name</i>.bak.<i>current_timestamp</i>.
     */
    private void backupConfigFile() {
        // Pruning first leaves at most one older backup next to the new one.
        cleanBackupFiles();
        FileInputStream fIn = null;
        FileOutputStream fOut = null;
        try {
            File configFile = configFile();
            File bakupConfigFile = new File(getTimestampBackupName());
            // createNewFile returns false when the name already exists, so a same-millisecond
            // backup is skipped with only a log entry.
            boolean success = bakupConfigFile.createNewFile();
            if (!success) {
                logger.log(Level.SEVERE, "Failure to backup config file " + configFile() + ".");
                return;
            }
            // A missing config file throws FileNotFoundException here; it is logged below and
            // leaves the just-created backup empty.
            fIn = new FileInputStream(configFile);
            fOut = new FileOutputStream(bakupConfigFile);
            byte[] data = new byte[2048];
            int length;
            // Writes only the bytes each read returned, up to 2048 at a time.
            while ((length = fIn.read(data)) != -1) {
                fOut.write(data, 0, length);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Failure to backup config file " + configFile() + ".", ex);
        } finally {
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (Exception ignore) {
                }
            }
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Removes timestamped config backups, leaving the newest one.
     */
    private void cleanBackupFiles() {
        File configFile = configFile();
        final String bacakupFilePrefix = configFile.getName() + ".bak.";
        File[] backupFiles = configFile.getParentFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(bacakupFilePrefix);
            }
        });
        // null when the directory cannot be listed; with zero or one match there is nothing to
        // prune.
        if (backupFiles == null || backupFiles.length <= 1) {
            return;
        }
        long latestBackupTime = 0;
        File latestBakupFile = null;
        for (File backupFile : backupFiles) {
            try {
                String backupFileName = backupFile.getName();
                // Names whose suffix fails to parse are skipped here, and since they are never the
                // newest they are deleted below.
                String timestamp = backupFileName.substring(bacakupFilePrefix.length());
                SimpleDateFormat dateFormat = new SimpleDateFormat(BACKUP_DATE_FORMAT);
                long backupTime = dateFormat.parse(timestamp).getTime();

                // Strict < keeps the first of equal timestamps; if no name parses, latestBakupFile
                // stays null and every match is deleted.
                if (latestBackupTime < backupTime) {
                    latestBackupTime = backupTime;
                    latestBakupFile = backupFile;
                }
            } catch (ParseException ex) {
            }
        }
        for (File backupFile : backupFiles) {
            if (backupFile != latestBakupFile) {
                // The delete result is ignored, so a file that cannot be removed stays until a
                // later run.
                backupFile.delete();
            }
        }
    }
    
    private File configFile() {
        File file = new File(serverConfigFile);
        // Relative paths are resolved against the Catalina base, as in BesWebModule.configFile().
        if (!file.isAbsolute()) {
            file = new File(Bootstrap.getCatalinaBase(), serverConfigFile);
        }
        return file;
    }
}
