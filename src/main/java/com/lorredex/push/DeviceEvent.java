/*
 * Device events; DeviceIdChange is the only constant defined.
 */
package com.lorredex.push;

public enum DeviceEvent {
    DeviceIdChange
}
