package com.talvazo.enterprise.transaction;

import com.talvazo.enterprise.transaction.manager.TransactionManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.geronimo.transaction.log.HOWLLog;
import org.apache.geronimo.transaction.manager.XidFactory;
import org.apache.geronimo.transaction.manager.XidFactoryImpl;

/**
 * Builds the transaction manager from the transaction service settings: a HOWL transaction log,
 * the xid factory of the "tm-id", the default timeout and the recovery switch. A relative log
 * directory is taken under the instance root, or under the working directory when there is none.
 */
public class DefaultTransactionManagerFactory {

    public static TransactionManagerImpl createTransactionManager(TransactionServiceBean bean)
            throws TransactionServiceException {
        XidFactory xidFactory = new XidFactoryImpl(bean.getTmId().getBytes(StandardCharsets.UTF_8));
        File baseDir = new File(System.getProperty("com.talvazo.instanceRoot",
                System.getProperty("user.dir")));
        HOWLLog transactionLog;
        try {
            transactionLog = new HOWLLog(bean.getBufferClassName(), bean.getBufferSizeKb(),
                    bean.isChecksumEnabled(), bean.isAdler32Checksum(),
                    bean.getFlushSleepTimeMilliseconds(), bean.getLogFileDir(), bean.getLogFileExt(),
                    bean.getLogFileName(), bean.getMaxBlocksPerFile(), bean.getMaxBuffers(),
                    bean.getMaxLogFiles(), bean.getMinBuffers(),
                    bean.getThreadsWaitingForceThreshold(), xidFactory, baseDir);
            transactionLog.doStart();
        } catch (Exception ex) {
            throw new TransactionServiceException("Failure to open the transaction log in "
                    + bean.getLogFileDir() + "!", ex);
        }
        try {
            return new TransactionManagerImpl(bean.getDefaultTransactionTimeoutSeconds(),
                    xidFactory, transactionLog, bean.isTxRecovery());
        } catch (Exception ex) {
            transactionLog.doFail();
            throw new TransactionServiceException("Failure to create the TransactionManager!", ex);
        }
    }
}
