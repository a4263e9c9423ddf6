/*
 * Binds settings under the server.bes prefix into one nested Output holder that Spring Boot fills
 * through its setters, and unknown keys under that prefix are ignored instead of failing binding.
 * Output carries an on/off switch, a directory, an interval and three string lists, each of which
 * keeps its default below when no property overrides it.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "server.bes", ignoreUnknownFields = true)
public class BesOutputProperties {

  /**
   * Final and created eagerly, so binding fills this one instance reached through getOutput
   * instead of replacing it, and output.* keys map onto its setters.
   */
  @NestedConfigurationProperty private final Output output = new Output();

  public Output getOutput() {
    return output;
  }

  public static class Output {
    private boolean enabled;
    private File tmpDir;
    /**
     * Stays 30 unless a bound value replaces it.
     */
    private int interval = 30;
    /**
     * Arrays.asList gives fixed-size lists, so adding to or removing from a default throws
     * UnsupportedOperationException; a bound value replaces the whole list through the setter
     * rather than appending to it.
     */
    private List<String> includeBindPrefixes = Arrays.asList("server", "logging", "spring");
    private List<String> includeSysProps =
        Arrays.asList("os.name", "java.version", "java.home", "user.name", "user.dir");
    private List<String> sensitivePatterns = Arrays.asList("password", "secret", "token");

    public boolean isEnabled() {
      return enabled;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    public File getTmpDir() {
      return tmpDir;
    }

    public void setTmpDir(File tmpDir) {
      this.tmpDir = tmpDir;
    }

    public int getInterval() {
      return interval;
    }

    public void setInterval(int interval) {
      this.interval = interval;
    }

    public List<String> getIncludeBindPrefixes() {
      return includeBindPrefixes;
    }

    public void setIncludeBindPrefixes(List<String> includeBindPrefixes) {
      this.includeBindPrefixes = includeBindPrefixes;
    }

    public List<String> getIncludeSysProps() {
      return includeSysProps;
    }

    public void setIncludeSysProps(List<String> includeSysProps) {
      this.includeSysProps = includeSysProps;
    }

    public List<String> getSensitivePatterns() {
      return sensitivePatterns;
    }

    public void setSensitivePatterns(List<String> sensitivePatterns) {
      this.sensitivePatterns = sensitivePatterns;
    }
  }
}
