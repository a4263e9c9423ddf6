/*
 * Receives pushed Nacos configuration text and republishes it as the framework's
 * ConfigChangeEvent, tagged with the file extension given when the listener was built.
 */
package com.talvazo.enterprise.config.spring.boot.provider;

import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.talvazo.enterprise.config.spring.boot.event.ConfigChangeEvent;
import com.talvazo.enterprise.config.spring.boot.util.ApplicationContextHolder;

import java.util.logging.Logger;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Publishes configuration updates received from Nacos to the application context.
 */
public class NacosServerConfigListener extends AbstractListener {
    private static final Logger logger = Logger.getLogger(NacosServerConfigListener.class.getName());
    private final String fileExtension;

    public NacosServerConfigListener(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    @Override
    public void receiveConfigInfo(String configInfo) {
        logger.info("The updated configuration of nacos is: " + configInfo);
        ConfigurableApplicationContext context = ApplicationContextHolder.getContext();
        // Until the holder has a context, an update is logged but dropped, not queued.
        if (context == null) {
            return;
        }
        // The extension is passed as the event's format argument, the same role "properties" plays
        // for Apollo changes.
        context.publishEvent(new ConfigChangeEvent(this, configInfo, this.fileExtension));
    }

}
