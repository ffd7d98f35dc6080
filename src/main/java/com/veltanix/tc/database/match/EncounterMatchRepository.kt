package com.veltanix.tc.database.match

import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.util.SingletonHolder
import java.util.Date

/**
 * The constructor is private, so instances come only through the companion.
 */
class EncounterMatchRepository private constructor(private val encounterDatabase: EncounterDatabase) {

    private val encounterMatchDao = encounterDatabase.encounterMatchDao()
    private val encounterMatchAggregateDataDao = encounterDatabase.encounterMatchAggregateDataDao()

    /**
     * These LiveData fields are created once per repository and shared by every observer.
     */
    val encounterMatchCount = encounterMatchDao.count()
    val allAggregateData = encounterMatchAggregateDataDao.getAll()
    val allAggregateDataSortedByNew = encounterMatchAggregateDataDao.getAllSortedByNew()

    /**
     * Counted on the caller's thread on every access.
     */
    val encounterMatchCountAsInt: Int
        get() = encounterMatchDao.countAsInt()

    /**
     * A match that repeats a stored tokenHash replaces it.
     */
    fun save(encounterMatch: EncounterMatch) {
        encounterMatchDao.save(encounterMatch)
    }

    /**
     * This lookup blocks on the caller's thread rather than returning LiveData.
     */
    fun getEncounterMatchByTokenHash(tokenHash: ByteArray) = encounterMatchDao.getByTokenHash(tokenHash)

    fun getEncounterMatchCountInInterval(from: Date, to: Date) = encounterMatchDao.countInInterval(from, to)

    fun getEncounterMatchDurationInInterval(from: Date, to: Date) = encounterMatchDao.durationInInterval(from, to)

    companion object: SingletonHolder<EncounterMatchRepository, EncounterDatabase>(::EncounterMatchRepository)
}
