// Stand-in for the SDK's device, which the SDK hands to the object observer adapter and which reaches its observer.
package com.galvemex.remotecontrol

interface Device
