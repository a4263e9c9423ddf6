package com.talvazo.enterprise.appserver.common.util;

import javax.xml.stream.XMLInputFactory;

public class CommonUtils {

    /**
     * A StAX input factory that reads no DTD and resolves no external entity.
     */
    public static XMLInputFactory newXMLInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }
}
