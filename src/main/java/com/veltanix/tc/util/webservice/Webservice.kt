package com.veltanix.tc.util.webservice

import androidx.lifecycle.LifecycleService
import androidx.preference.PreferenceManager

import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.database.encounter.EncounterRepository

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Base LifecycleService that builds the encounter repository and the Retrofit client in onCreate.
 * Subclasses must call super.onCreate before using either one: until then, repository throws on
 * access and service is null.
 */
open class Webservice:LifecycleService() {

    lateinit var repository: EncounterRepository

    // Constants
    val baseUrlWebservice: String = "https://api.contact-tracing.example/v1/tracecorona/"

    // Retrofit Services
    var retrofit: Retrofit? = null
    var service: EncounterWebservice? = null

    /**
     * No value is assigned in this class; the enum is declared here for subclasses.
     */
    enum class NonceTanStatus {
        TAN_CORRECT, CONNECTION_ERROR, TAN_INCORRECT, UPLOAD_FAILED, UPLOAD_ERROR, UPLOAD_SUCCESS, DB_EMPTY
    }

    override fun onCreate() {
        super.onCreate()

        val database = EncounterDatabase.getInstance(this)
        repository = EncounterRepository.getInstance(database)

        // Set up Retrofit Service; the debug setting webservice_url overrides the server
        val url = PreferenceManager.getDefaultSharedPreferences(this).getString("webservice_url", null)
        retrofit = Retrofit.Builder()
            .baseUrl(if (url.isNullOrEmpty()) baseUrlWebservice else url)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // The assertion holds because retrofit is assigned just above.
        service = retrofit!!.create(EncounterWebservice::class.java)
    }
}
