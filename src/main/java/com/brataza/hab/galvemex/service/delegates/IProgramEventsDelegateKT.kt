package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.ActiveProgramInfoKT
import com.brataza.hab.galvemex.service.models.ProgramInfoKT

/**
 * This interface makes it possible for the SDK to notify when a new Program info is present and needs to be handled.
 */
interface IProgramEventsDelegateKT  : IEventsDelegateKT {

    /**
     * Reports only the active program per side; the full list comes through onProgramsChanged.
     */
    fun onActiveProgramChanged(newActiveInfoKT: ActiveProgramInfoKT?)
    fun onProgramsChanged(newListInfoKT: ProgramInfoKT?)
}
