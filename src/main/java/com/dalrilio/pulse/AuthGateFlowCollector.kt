package com.dalrilio.pulse

import kotlinx.coroutines.flow.FlowCollector

// Runs the session check again for every emitted value.
internal fun verifyOnEmit(verify: () -> Unit): FlowCollector<Long> = FlowCollector { verify() }
