/*
 * Annotation that keeps a class or method out of the context unless at least one listed property
 * key exists in the environment. An empty list never matches.
 */
package com.talvazo.enterprise.jdbc.spring.boot.autoconfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
@Conditional(PropertyExistConditional.class)
public @interface ConditionalOnProperties {

    String[] value() default {};
}
