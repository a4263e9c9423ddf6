// Stands in for the fork's error page valve, the virtual-server error-report-valve-class default:
// org.apache.catalina.valves.ErrorReportValve under the fork's name.
package com.talvazo.enterprise.webtier.valves;

public class ErrorReportValve extends org.apache.catalina.valves.ErrorReportValve {
}
