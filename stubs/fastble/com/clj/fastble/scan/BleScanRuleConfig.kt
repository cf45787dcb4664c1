// Stand-in for FastBle's scan rule (com.clj.fastble), which no registry here serves: the service UUIDs to
// scan for and whether to connect automatically, built as MyoBleFinder builds it.
package com.clj.fastble.scan

import java.util.UUID

/**
 * Keeps its values with no getters, unlike FastBle's, which exposes them.
 */
class BleScanRuleConfig private constructor(private val serviceUuids: Array<UUID>, private val autoConnect: Boolean) {
    class Builder {
        private var serviceUuids = arrayOf<UUID>()
        private var autoConnect = false

        fun setServiceUuids(serviceUuids: Array<UUID>) = apply { this.serviceUuids = serviceUuids }
        fun setAutoConnect(autoConnect: Boolean) = apply { this.autoConnect = autoConnect }
        fun build() = BleScanRuleConfig(serviceUuids, autoConnect)
    }
}
