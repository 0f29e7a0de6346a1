/*
 * Service lifecycle states, with STOPPING and STARTING as the transitions between STOPPED and
 * RUNNING.
 */
package com.brataza.hab.galvemex.enums

enum class ServiceStateKT {
    STOPPED,
    STOPPING,
    STARTING,
    RUNNING

}
