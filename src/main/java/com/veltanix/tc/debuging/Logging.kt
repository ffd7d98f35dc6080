/*
 * Keeps a plain-text diagnostic log in the app's private files directory and bundles it, with CSV
 * dumps of two database tables, for sending by email. Every log update is a read-modify-write:
 * readFromFile loads the whole file, the caller adds text, and writeToFile replaces the file.
 * shareLog adds a device header, writes the CSVs, then attaches each file as a FileProvider
 * content URI.
 */
package com.veltanix.tc.debuging

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import com.opencsv.CSVWriter
import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.util.base64String

import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Modifier
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

object Logging {

    const val FILE_NAME = "log.txt"

    /**
     * MODE_PRIVATE truncates, so afterwards the file holds exactly data; a failed write is only
     * logged.
     */
    private fun writeToFile(data: String, context: Context) {
        try {
            val outputStreamWriter =
                OutputStreamWriter(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: $e")
        }
    }

    /**
     * Returns the file's lines joined with nothing between them, or an empty string when the file
     * is absent or unreadable, as before the first write.
     */
    private fun readFromFile(context: Context): String {
        var ret = ""

        try {
            val inputStream: InputStream? = context.openFileInput(FILE_NAME)

            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                var receiveString: String?
                val stringBuilder = StringBuilder()

                while (bufferedReader.readLine().also { receiveString = it } != null) {
                    stringBuilder.append("").append(receiveString)
                }

                inputStream.close()
                ret = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            Log.e("activity", "File not found: " + e.toString())
        } catch (e: IOException) {
            Log.e("activity", "Can not read file: $e")
        }

        return ret
    }

    /**
     * Appends one entry, e.g. existing "A" and data "x" give "A;<current date>: x", so entries are
     * separated by ";" rather than line breaks.
     */
    fun logger(context: Context, data: String){
        val currentText = readFromFile(context)
        val instance = Calendar.getInstance()
        val updatedText = currentText + ";" + instance.time.toString() + ": " + data
        writeToFile(updatedText, context)
    }

    fun shareLog(context: Context) {
        val to = "developer@logs.example"
        val subject = "TraceCoronaApp Logs"
        // Runs first so the sent log starts with the device header, and the CSVs exist before
        // their URIs are built.
        writeDeviceData(context)
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        val addressees = arrayOf(to)
        exportEncounters(context, "Scan")
        exportEncounters(context, "Encounter")
        val uris: ArrayList<Uri?> = ArrayList<Uri?>()
        uris.add(getContentUri(context, FILE_NAME))
        uris.add(getContentUri(context, "Scan.csv"))
        uris.add(getContentUri(context, "Encounter.csv"))
        Log.d("FILES", uris.toString())
        intent.putExtra(Intent.EXTRA_EMAIL, addressees)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // Lets the chosen mail app read the content URIs, which point into storage it could not
        // otherwise open.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "message/rfc822"
        context.startActivity(Intent.createChooser(intent, "Send Email using:"))
    }


    /**
     * FileProvider throws for a file outside the paths configured for this authority.
     */
    fun getContentUri(context: Context, fileName: String): Uri {
        val path = context.filesDir
        val file = File(path, fileName)
        return FileProvider.getUriForFile(context, ".Logging", file)
    }

    fun clearLog(context: Context) {
        writeToFile("", context)
    }

    /**
     * Each call puts another header line above the existing log.
     */
    fun writeDeviceData(context: Context) {
        val manufacturer: String = Build.MANUFACTURER
        val model: String = Build.MODEL
        val versionRelease: String = Build.VERSION.RELEASE
        // Release code name, looked up by the current API level
        val versionName: String =
            Build.VERSION_CODES::class.java.fields
                .firstOrNull { Modifier.isStatic(it.modifiers) && it.getInt(null) == Build.VERSION.SDK_INT }
                ?.name ?: ""
        val reqString: String =
            "$manufacturer $model $versionRelease $versionName\n"
        val currentLog = readFromFile(context)
        val completeLog: String = "$reqString\n$currentLog"
        writeToFile(completeLog, context)
    }


    /**
     * Writes every row of the table named by dbName to "<dbName>.csv" in the files directory,
     * replacing an earlier export, with column names as the first row.
     */
    fun exportEncounters(context: Context, dbName: String) {
        val exportDir = File(context.filesDir, "")

        if (!exportDir.exists()) {
            exportDir.mkdirs()
        }

        val file = File(exportDir, "$dbName.csv")
        try {
            file.createNewFile()
            val csvWrite = CSVWriter(FileWriter(file))
            val db = EncounterDatabase.getInstance(context)

            val curCSV: Cursor = db.query("SELECT * FROM $dbName", null)

            csvWrite.writeNext(curCSV.columnNames)

            while (curCSV.moveToNext()) {
                val arrStr: Array<String?> = arrayOfNulls(curCSV.columnCount)
                for (i in 0 until curCSV.columnCount) {
                    // Integer columns named timestamp are read as epoch milliseconds and written
                    // as a Date string; other integers go through getInt.
                    if (curCSV.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                        if (curCSV.getColumnName(i) == "timestamp") {
                            arrStr[i] = Date(curCSV.getLong(i)).toString()
                        } else {
                            arrStr[i] = curCSV.getInt(i).toString()
                        }
                    } else {
                        // Each non-integer column is read as a blob and written Base64-encoded; a
                        // null blob leaves a null entry in the row.
                        val blob = curCSV.getBlob(i)
                        arrStr[i] = blob?.base64String()
                    }
                }
                csvWrite.writeNext(arrStr)
            }
            csvWrite.close()
            curCSV.close()
            Toast.makeText(context, "Exported", Toast.LENGTH_SHORT).show()
        } catch (sqlEx: Exception) {
            Log.e("MainActivity", sqlEx.message, sqlEx)
        }
    }
}
