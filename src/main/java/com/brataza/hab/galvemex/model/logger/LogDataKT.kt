/*
 * Mutable list of log items; the no-arg constructor starts it empty.
 */
package com.brataza.hab.galvemex.model.logger

class LogDataKT(var items: ArrayList<LogItemKT>) {

    constructor() : this(ArrayList())
}
