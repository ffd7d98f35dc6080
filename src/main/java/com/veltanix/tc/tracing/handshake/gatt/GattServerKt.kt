@file:JvmName("GattServerKt")

package com.veltanix.tc.tracing.handshake.gatt

/**
 * Kept lowercase because the read handler compares against UUID.toString(), which is lowercase.
 */
internal const val APPLICATIONUUID = "835f54e3-9686-4dee-b298-f2ca352bc213"
internal const val CHARACTERISTICUUID = "db8b641a-f742-4d48-95d7-b0a68239c3ee"
internal const val TAG = "GATTSERVER"
