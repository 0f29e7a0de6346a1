/*
 * Keeps the list of given consents in memory, stores it as JSON in private shared preferences and
 * tells registered observers whenever it changes. The constructor seeds the in-memory list from
 * storage through getConsents. giveConsent and withdrawConsent change that list, write the whole
 * list back and then notify each observer in registration order. getConsents reads storage on
 * every call and never reads the in-memory list.
 */
package com.brataza.hab.galvemex.internals

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galvemex.mobilesdk.requiredinterface.Consent
import com.galvemex.mobilesdk.requiredinterface.ConsentObserver
import com.galvemex.mobilesdk.requiredinterface.ConsentProvider

class ConsentProviderImpl(val context: Context): ConsentProvider {

    /**
     * Registering the same observer twice makes it get every change twice, and one unregister
     * removes only one of those entries.
     */
    private val observers = mutableListOf<ConsentObserver>()
    private val givenConsents = mutableListOf<Consent>()
    private val gson by lazy {
        Gson()
    }

    init {
        givenConsents.addAll(getConsents())
    }

    override fun registerConsentObserver(observer: ConsentObserver) {
        observers.add(observer)
    }

    override fun unregisterConsentObserver(observer: ConsentObserver) {
        observers.remove(observer)
    }

    override fun getConsents(): List<Consent> {

        // The anonymous TypeToken subclass keeps the generic element type, so Gson can build a
        // List<Consent> rather than a raw list.
        val listType = object : TypeToken<List<Consent>?>() {}.type
        // Without stored consents, all consents are treated as given
        return context?.getSharedPreferences(CONSENTS_SHARED_PREF_NAME, Context.MODE_PRIVATE)?.getString(CONSENTS_SHARED_PREF_KEY,null)?.let {
            gson.fromJson<List<Consent>>(it,listType)
        }?: Consent.values().toList()
    }


    /**
     * A consent that is already present is added again, so the stored JSON can hold duplicates.
     */
    fun giveConsent(consent:Consent){
        givenConsents.add(consent)
        updateConsents(givenConsents)
        notifyObservers(givenConsents)
    }

    /**
     * remove drops only the first matching entry, and if none matches nothing is written and no
     * observer is called.
     */
    fun withdrawConsent(consent:Consent){
        val success = givenConsents.remove(consent)
        if(success) {
            updateConsents(givenConsents)
            notifyObservers(givenConsents)
        }
    }

    /**
     * Observers get the provider's own mutable list, so later changes show up in a list they kept.
     */
    private fun notifyObservers(consents: MutableList<Consent>) {
        observers.forEach {
            it.onConsentChanged(consents)
        }
    }

    /**
     * apply() saves the whole list in the background and does not report whether the write failed.
     */
    private fun updateConsents(consents: MutableList<Consent>){
        context?.getSharedPreferences(CONSENTS_SHARED_PREF_NAME, Context.MODE_PRIVATE)?.edit()?.putString(
            CONSENTS_SHARED_PREF_KEY,gson.toJson(consents))?.apply()
    }

    companion object{
        private const val CONSENTS_SHARED_PREF_NAME = "com.brataza.hab.sonovawrapper.CONSENTS_SHARED_PREF_NAME"
        private const val CONSENTS_SHARED_PREF_KEY = "com.brataza.hab.sonovawrapper.CONSENTS_SHARED_PREF_KEY"
    }
}
