package com.brataza.hab.galvemex.service.core

/**
 * This is the base interface for the service
 */
interface IServiceKT {

}
