package com.talvazo.enterprise.jdbc.spring.boot.autoconfigure;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class PropertyExistConditional implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Only presence is checked, so a property set to an empty value still counts as present.
        String[] properties = (String[]) metadata.getAnnotationAttributes(ConditionalOnProperties.class.getName()).get("value");
        for (String property : properties) {
            // Check the property is present in the environment
            if (context.getEnvironment().containsProperty(property)) {
                // if any of the properties is present in the global environment, then return true, else false.
                return true;
            }
        }

        // None of the listed properties exist, or the list is empty.
        return false;
    }
}
