/*
 * Holds socket, buffer and timing settings as plain getter and setter pairs with no logic between
 * them. Every field is a wrapper type that stays null until its setter runs, so a reader can tell
 * a value that was never given from an explicit zero or false. The fields are protected, so
 * subclasses and classes in this package can read or write them without going through the
 * accessors.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

public class BesSocketProperties {

  /**
   * Protected rather than private, so code in subclasses and in this package can set this field
   * directly without calling setProcessorCache.
   */
  protected Integer processorCache;
  protected Integer eventCache;
  protected Boolean directBuffer;
  protected Boolean directSslBuffer;
  protected Integer rxBufSize;
  protected Integer txBufSize;
  protected Integer appReadBufSize;
  protected Integer appWriteBufSize;
  protected Integer bufferPool;
  protected Integer bufferPoolSize;
  protected Boolean tcpNoDelay;
  protected Boolean soKeepAlive;
  protected Boolean ooBInline;
  protected Boolean soReuseAddress;
  /**
   * Kept separately from soLingerTime, and this class does not link the two, so a consumer has to
   * read both to know the full setting.
   */
  protected Boolean soLingerOn;
  protected Integer soLingerTime;
  protected Integer soTimeout;
  protected Integer performanceConnectionTime;
  protected Integer performanceLatency;
  protected Integer performanceBandwidth;
  /**
   * The only Long field, so it alone can hold values above Integer.MAX_VALUE, which is 2147483647.
   */
  protected Long timeoutInterval;
  protected Integer unlockTimeout;

  /**
   * Returns null until setProcessorCache is called, and assigning that null to an int at a call
   * site throws NullPointerException on unboxing.
   */
  public Integer getProcessorCache() {
    return processorCache;
  }

  /**
   * Accepts null, which puts the field back into its unset state.
   */
  public void setProcessorCache(Integer processorCache) {
    this.processorCache = processorCache;
  }

  public Integer getEventCache() {
    return eventCache;
  }

  public void setEventCache(Integer eventCache) {
    this.eventCache = eventCache;
  }

  public Boolean getDirectBuffer() {
    return directBuffer;
  }

  public void setDirectBuffer(Boolean directBuffer) {
    this.directBuffer = directBuffer;
  }

  public Boolean getDirectSslBuffer() {
    return directSslBuffer;
  }

  public void setDirectSslBuffer(Boolean directSslBuffer) {
    this.directSslBuffer = directSslBuffer;
  }

  public Integer getRxBufSize() {
    return rxBufSize;
  }

  public void setRxBufSize(Integer rxBufSize) {
    this.rxBufSize = rxBufSize;
  }

  public Integer getTxBufSize() {
    return txBufSize;
  }

  public void setTxBufSize(Integer txBufSize) {
    this.txBufSize = txBufSize;
  }

  public Integer getAppReadBufSize() {
    return appReadBufSize;
  }

  public void setAppReadBufSize(Integer appReadBufSize) {
    this.appReadBufSize = appReadBufSize;
  }

  public Integer getAppWriteBufSize() {
    return appWriteBufSize;
  }

  public void setAppWriteBufSize(Integer appWriteBufSize) {
    this.appWriteBufSize = appWriteBufSize;
  }

  public Integer getBufferPool() {
    return bufferPool;
  }

  public void setBufferPool(Integer bufferPool) {
    this.bufferPool = bufferPool;
  }

  public Integer getBufferPoolSize() {
    return bufferPoolSize;
  }

  public void setBufferPoolSize(Integer bufferPoolSize) {
    this.bufferPoolSize = bufferPoolSize;
  }

  /**
   * Returns null when unset; a call site that tests it directly in an if throws
   * NullPointerException on unboxing, so a null check or Boolean.TRUE.equals is needed.
   */
  public Boolean getTcpNoDelay() {
    return tcpNoDelay;
  }

  public void setTcpNoDelay(Boolean tcpNoDelay) {
    this.tcpNoDelay = tcpNoDelay;
  }

  public Boolean getSoKeepAlive() {
    return soKeepAlive;
  }

  public void setSoKeepAlive(Boolean soKeepAlive) {
    this.soKeepAlive = soKeepAlive;
  }

  public Boolean getOoBInline() {
    return ooBInline;
  }

  public void setOoBInline(Boolean ooBInline) {
    this.ooBInline = ooBInline;
  }

  public Boolean getSoReuseAddress() {
    return soReuseAddress;
  }

  public void setSoReuseAddress(Boolean soReuseAddress) {
    this.soReuseAddress = soReuseAddress;
  }

  public Boolean getSoLingerOn() {
    return soLingerOn;
  }

  public void setSoLingerOn(Boolean soLingerOn) {
    this.soLingerOn = soLingerOn;
  }

  public Integer getSoLingerTime() {
    return soLingerTime;
  }

  public void setSoLingerTime(Integer soLingerTime) {
    this.soLingerTime = soLingerTime;
  }

  public Integer getSoTimeout() {
    return soTimeout;
  }

  public void setSoTimeout(Integer soTimeout) {
    this.soTimeout = soTimeout;
  }

  public Integer getPerformanceConnectionTime() {
    return performanceConnectionTime;
  }

  public void setPerformanceConnectionTime(Integer performanceConnectionTime) {
    this.performanceConnectionTime = performanceConnectionTime;
  }

  public Integer getPerformanceLatency() {
    return performanceLatency;
  }

  public void setPerformanceLatency(Integer performanceLatency) {
    this.performanceLatency = performanceLatency;
  }

  public Integer getPerformanceBandwidth() {
    return performanceBandwidth;
  }

  public void setPerformanceBandwidth(Integer performanceBandwidth) {
    this.performanceBandwidth = performanceBandwidth;
  }

  /**
   * Returns a Long, so a caller that needs an int must narrow it, and values above 2147483647 do
   * not fit.
   */
  public Long getTimeoutInterval() {
    return timeoutInterval;
  }

  public void setTimeoutInterval(Long timeoutInterval) {
    this.timeoutInterval = timeoutInterval;
  }

  /**
   * Like the other getters, returns null until setUnlockTimeout has been called.
   */
  public Integer getUnlockTimeout() {
    return unlockTimeout;
  }

  /**
   * Last of the pairs; it stores the reference as given, null included.
   */
  public void setUnlockTimeout(Integer unlockTimeout) {
    this.unlockTimeout = unlockTimeout;
  }
}
