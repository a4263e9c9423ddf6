// Stands in for the fork's self-tuning pool (thread-pool self-tuning="true"): a WorkThreadExecutor whose
// pool grows from min-spare-threads up to max-threads under load and shrinks back after max-idle-time.
package com.talvazo.enterprise.webtier.core;

public class SelfTuningWorkThreadExecutor extends WorkThreadExecutor {
}
