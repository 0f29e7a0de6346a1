/*
 * Seven service kinds, declared from BasicRemoteControl through RemoteSupport.
 */
package com.brataza.hab.galvemex.enums

enum class SdkServiceType {
    BasicRemoteControl,
    AdvancedRemoteControl,
    Health,
    Monitoring,
    Configuration,
    FirmwareUpdate,
    RemoteSupport
}
