// Stand-in for the SDK's tuning service, which the SDK hands to the presets; they call none of its members.
package com.galvemex.remotecontrol

interface TuningService
