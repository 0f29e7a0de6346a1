// Stand-in for the SDK's device data service, which a health-sync request carries; no member of it is called here.
package com.galvemex.health.device.service

interface DeviceDataService
