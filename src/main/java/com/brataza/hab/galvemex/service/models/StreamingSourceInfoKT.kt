package com.brataza.hab.galvemex.service.models

/**
 *  This class represents some info on the
 *  currently connected streaming source.
 */
class StreamingSourceInfoKT(
    var sourceInstanceNumber: Int? = null,
    var sourceType: StreamingSourceTypeKT? = null
)
