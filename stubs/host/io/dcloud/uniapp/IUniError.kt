/*
 * Stand-in for the uni-app runtime's error interface (io.dcloud.uniapp), which no registry serves:
 * the one member that the plugin's ItmiaoPrinterFail overrides.
 */
package io.dcloud.uniapp

interface IUniError {
    val errCode: Number
}
