/*
 * Wraps the scan, encounter and aggregate-view DAOs of one EncounterDatabase behind an object
 * obtained through the SingletonHolder companion. Saves and lookups delegate straight to the DAOs.
 * The unfiltered LiveData streams are created once when the repository is built, while each call
 * to a date- or hash-filtered query returns a new LiveData.
 */
package com.veltanix.tc.database.encounter

import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.util.SingletonHolder
import java.util.Date

/**
 * The constructor is private, so instances come only from the companion, which passes
 * ::EncounterRepository to SingletonHolder.
 */
class EncounterRepository private constructor(private val encounterDatabase: EncounterDatabase) {

    private val scanDao = encounterDatabase.scanDao()
    private val encounterDao = encounterDatabase.encounterDao()
    private val encounterAggregateDataDao = encounterDatabase.encounterAggregateDataDao()

    /**
     * These properties are evaluated once at construction, so every observer of a property shares
     * the same LiveData object.
     */
    val allEncountersSortedByNew = encounterDao.getAllSortedByNew()
    val encounterCount = encounterDao.count()
    val allScans = scanDao.getAll()
    val scanCount = scanDao.count()
    val allEncounterAggregateData = encounterAggregateDataDao.getAllSortedByNew()

    fun save(scan: Scan) {
        scanDao.save(scan)
    }

    /**
     * Because of the DAO's REPLACE strategy, this removes any stored row with the same tokenHash
     * or the same unique rollingId before inserting.
     */
    fun save(encounter: Encounter) {
        encounterDao.save(encounter)
    }

    fun getEncounterByTokenHash(tokenHash: ByteArray) = encounterDao.getByTokenHash(tokenHash)

    fun getEncounterByRollingId(rollingId: ByteArray) = encounterDao.getByRollingId(rollingId)

    fun getEncounters() = encounterDao.getAllAsList()

    fun getEncountersFrom(from: Date) = encounterDao.getFrom(from)

    fun getEncounterCountFrom(from: Date) = encounterDao.countFrom(from)

    fun getEncounterCountInInterval(from:Date, to: Date) = encounterDao.countInInterval(from, to)

    fun getEncounterDurationInInterval(from:Date, to: Date) = encounterDao.durationInInterval(from, to)

    fun getScansByTokenHash(tokenHash: ByteArray) = scanDao.getByTokenHash(tokenHash)

    fun getScansFrom(from: Date) = scanDao.getFrom(from)

    /**
     * The date comes before the tokenHash here and in getScanCountByTokenHashFrom, the reverse of
     * the other lookups.
     */
    fun getScansByTokenHashFrom(from: Date, tokenHash: ByteArray) = scanDao.getByTokenHashFrom(from, tokenHash)

    fun getScanCountByTokenHash(tokenHash: ByteArray) = scanDao.countByTokenHash(tokenHash)

    fun getScanCountFrom(from: Date) = scanDao.countFrom(from)

    fun getScanCountByTokenHashFrom(from: Date, tokenHash: ByteArray) = scanDao.countByTokenHashFrom(from, tokenHash)

    fun getEncounterAggregateDataFrom(from: Date) = encounterAggregateDataDao.getFrom(from)

    fun getEncounterAggregateDataCountFrom(from: Date) = encounterAggregateDataDao.countFrom(from)

    companion object: SingletonHolder<EncounterRepository, EncounterDatabase>(::EncounterRepository)
}
