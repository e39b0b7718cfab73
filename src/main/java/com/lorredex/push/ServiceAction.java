/*
 * Push service actions; DeviceSaveCallback sends the START and RESTART names as strings.
 */
package com.lorredex.push;

public enum ServiceAction {
    START,
    RESTART,
    STOP
}
