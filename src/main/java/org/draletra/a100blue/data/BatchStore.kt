package org.draletra.a100blue.data

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persists completed batches as CSV files in a `batches` folder under the
 * app's external files directory, or its internal files directory when
 * external storage is unavailable.
 */
class BatchStore(private val context: Context) {

    /**
     * Re-evaluated on every access, so the folder is recreated if deleted, and storage is
     * re-checked each time.
     */
    private val dir: File
        get() = File(context.getExternalFilesDir(null) ?: context.filesDir, "batches").apply { mkdirs() }

    /**
     * Formatted fresh on each access in the default locale, so each block carries its own write
     * time.
     */
    private val timestamp: String
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())

    /** Stored batch files, newest first. */
    fun list(): List<File> =
        dir.listFiles()?.filter { it.isFile && it.extension.equals("csv", ignoreCase = true) }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()

    /**
     * A failed read returns "", the same result as an empty file.
     */
    fun read(file: File): String = runCatching { file.readText() }.getOrDefault("")

    fun delete(file: File): Boolean = runCatching { file.delete() }.getOrDefault(false)

    /** File object for [name], normalised to a safe basename ending in `.csv`. */
    fun file(name: String): File = File(dir, sanitize(name) + ".csv")

    /**
     * Appends [values] to the file named [name], writing "Index;Value" rows
     * under the given [stats] and the optional [barcode] / [latitude] /
     * [longitude] metadata. Creates a new file when none exists.
     *
     * @return the written file.
     */
    fun append(
        name: String,
        values: List<Double>,
        stats: BatchStats,
        barcode: String?, // Batch barcode
        latitude: Double?,
        longitude: Double?,
    ): File {
        val file = file(name)
        val block = buildString {
            appendLine("DRALETRA 100;${timestamp}")
            appendLine("Average;${stats.average.format(1)}")
            appendLine("Standard deviation;${stats.stdDev.format(2)}")
            appendLine("Count;${stats.count}")
            appendLine("Min;${stats.min}")
            appendLine("Max;${stats.max}")
            appendLine("Barcode;${barcode.orEmpty()}")
            // Coordinates use six decimals. When a value is null the field is left empty, keeping
            // the row and its separator.
            appendLine("Latitude;${latitude?.format(6).orEmpty()}")
            appendLine("Longitude;${longitude?.format(6).orEmpty()}")
            appendLine("")
            appendLine("Index;Value")
            values.forEachIndexed { index, value ->
                appendLine("${index + 1};${value.format(2)}")
            }
            appendLine("")
        }
        // Repeated saves under one name stack blocks. Each block ends with a blank line so the
        // next header starts apart.
        if (file.exists()) file.appendText(block) else file.writeText(block)
        return file
    }

    /**
     * Appends to a shared "Backup" file.
     */
    fun backup(
        values: List<Double>,
        stats: BatchStats,
        barcode: String?, // Batch barcode
        latitude: Double?,
        longitude: Double?,
    ): File = append("Backup", values, stats, barcode, latitude, longitude)

    /** Intent that shares [file] as CSV through the FileProvider. */
    fun shareIntent(file: File): Intent {
        // The authority must match the provider declared for this package, or getUriForFile
        // throws.
        val uri: Uri =
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            putExtra(Intent.EXTRA_TITLE, file.name)
            // Setting clipData lets the read grant below apply to the URI for receivers that take
            // it from the clip.
            clipData = ClipData.newUri(context.contentResolver, file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /** Restricts a user-provided name to safe filesystem characters. */
    private fun sanitize(name: String): String {
        // Path separators become "_", so "a/b" maps to "a_b" inside dir. Blank input becomes
        // "batch".
        val cleaned = name.trim().replace(Regex("[^A-Za-z0-9 _.\\-]"), "_").ifEmpty { "batch" }
        // The extension is stripped so file() adds exactly one: "run.CSV" gives "run.csv", and
        // ".csv" alone gives "batch.csv".
        return if (cleaned.endsWith(".csv", ignoreCase = true)) {
            cleaned.dropLast(4).ifEmpty { "batch" }
        } else {
            cleaned
        }
    }
}
