/*
 * Fills in default certificate file locations on the certificate element under the http-listener
 * path, choosing one of two sets by the element's key-alias attribute. Only attributes absent from
 * the element are set, and each one set is marked as a default so that it can be told apart from
 * configured values. The work happens in the pass that runs before the element's children are
 * parsed.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomTemplate;

import java.util.HashMap;
import java.util.Map;

public class CertificateInjector extends SingleElementInjector {

    @Override
    public String supportNavigatorPath() {
        return "server/web-container/http-listener/gmssl/certificate";
    }

    @Override
    protected void prepareDefaultElements(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath) {
        // The paths are stored with their ${...} placeholder as written; nothing here resolves it.
        Map<String, String> besSig = new HashMap<>();
        besSig.put("certificate-chain-file", "${com.talvazo.instanceRoot}/conf/security/server-sig-chain.pem");
        besSig.put("certificate-file", "${com.talvazo.instanceRoot}/conf/security/server-sig.pem");
        besSig.put("certificate-key-file", "${com.talvazo.instanceRoot}/conf/security/server-sig-key.pem");

        Map<String, String> besEnc = new HashMap<>();
        besEnc.put("certificate-chain-file", "${com.talvazo.instanceRoot}/conf/security/server-enc-chain.pem");
        besEnc.put("certificate-file", "${com.talvazo.instanceRoot}/conf/security/server-enc.pem");
        besEnc.put("certificate-key-file", "${com.talvazo.instanceRoot}/conf/security/server-enc-key.pem");

        // Any other key-alias value, or none, adds nothing. For example, key-alias "bes-sig" with
        // certificate-file already configured gains only the chain file and the key file.
        String keyAlias = domTemplate.getAttribute("key-alias");
        if ("bes-sig".equals(keyAlias)) {
            for (Map.Entry<String, String> entry : besSig.entrySet()) {
                String key = entry.getKey();
                // Only a missing attribute counts as unset, so an attribute present with an empty
                // value is kept and not replaced.
                if (domTemplate.getAttribute(key) == null) {
                    domTemplate.setAttribute(key, entry.getValue());
                    domTemplate.markDefaultAttributes(key);
                }
            }
        } else if ("bes-enc".equals(keyAlias)) {
            for (Map.Entry<String, String> entry : besEnc.entrySet()) {
                String key = entry.getKey();
                if (domTemplate.getAttribute(key) == null) {
                    domTemplate.setAttribute(key, entry.getValue());
                    domTemplate.markDefaultAttributes(key);
                }
            }
        }

    }
}
