// Stand-in for FastBle's BleManager (com.clj.fastble), which no registry here serves: it keeps the scan rule
// that MyoBleFinder sets, and has only the members this app calls.
package com.clj.fastble

import com.clj.fastble.scan.BleScanRuleConfig

class BleManager private constructor() {
    private var scanRuleConfig: BleScanRuleConfig? = null

    fun initScanRule(config: BleScanRuleConfig) {
        // The rule is only stored: no scan here reads it, unlike FastBle's scan.
        scanRuleConfig = config
    }

    companion object {
        private val instance = BleManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
