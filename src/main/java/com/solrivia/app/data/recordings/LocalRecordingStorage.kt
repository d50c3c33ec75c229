/*
 * Stores recording files as plain files in one directory. Every name passes
 * RecordingNames.requireSafe before a File is built, and the directory is created on first use.
 * Sinks can resume a file by trimming it and then appending. Whole-file text replaces the old
 * content through a temporary file and a rename.
 */
package com.solrivia.app.data.recordings

import android.net.Uri
import android.os.StatFs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

/**
 * Local file-system storage in [dir]. [label] is the directory's absolute path.
 */
class LocalRecordingStorage(private val dir: File) : RecordingStorage {

    override val mode = StorageMode.LOCAL
    override val label: String = dir.absolutePath

    private fun file(name: String) = File(dir, RecordingNames.requireSafe(name))

    override fun openSink(fileName: String, append: Boolean, truncateTo: Long): RecordingSink {
        dir.mkdirs()
        val f = file(fileName)
        // Trimming happens only when appending, truncateTo is non-negative and the file is longer.
        // Example: a 5000-byte file with truncateTo 4096 is cut to 4096, and the sink's position
        // starts there.
        if (append && truncateTo >= 0 && f.exists() && f.length() > truncateTo) {
            // Trim the file to truncateTo before appending.
            RandomAccessFile(f, "rw").use { it.setLength(truncateTo) }
        }
        val out = FileOutputStream(f, append)
        return object : RecordingSink {
            // Starts at the length after any trim, then counts bytes handed to write, whether or
            // not they are flushed.
            override var position = if (append) f.length() else 0L
                private set
            override fun write(buf: ByteArray, off: Int, len: Int) {
                out.write(buf, off, len); position += len
            }
            override fun flush() = out.flush()
            override fun close() = out.close()
        }
    }

    override fun createExclusive(fileName: String): Boolean {
        dir.mkdirs()
        // createNewFile returns false if the file already exists, so at most one caller wins the
        // name.
        return file(fileName).createNewFile()
    }

    override fun writeText(fileName: String, text: String) {
        dir.mkdirs()
        val target = file(fileName)
        // Write-and-rename for whole-file rewrite; the previous generation
        // survives until the rename commits.
        val tmp = file("$fileName.${UUID.randomUUID().toString().take(6)}.tmp")
        tmp.writeText(text)
        // On a failed rename the temporary file is removed, and the target keeps its old content.
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw IOException("Couldn't replace ${target.name}")
        }
    }

    /**
     * Null when the file is missing or is a directory.
     */
    override fun readText(fileName: String): String? = file(fileName).let { if (it.isFile) it.readText() else null }

    /**
     * listFiles returns null when the directory is missing, which gives an empty list;
     * subdirectories are left out.
     */
    override fun list(): List<StoredFile> =
        (dir.listFiles() ?: emptyArray()).filter { it.isFile }
            .map { StoredFile(it.name, it.length(), it.lastModified()) }

    override fun delete(fileName: String) {
        val f = file(fileName)
        // A missing file is not an error.
        if (f.exists() && !f.delete()) throw IOException("Couldn't delete ${f.name}")
    }

    override fun exists(fileName: String): Boolean = file(fileName).exists()

    override fun playbackUri(fileName: String): String = Uri.fromFile(file(fileName)).toString()

    override fun freeBytes(): Long {
        // mkdirs also returns false when the directory already exists, so isDirectory separates
        // that case from failure.
        if (!dir.mkdirs() && !dir.isDirectory) throw IOException("Can't create ${dir.absolutePath} (storage unavailable?)")
        return try {
            StatFs(dir.path).availableBytes
        } catch (e: IllegalArgumentException) {
            // StatFs reports an unavailable path as IllegalArgumentException;
            // surface it as an ordinary storage failure.
            throw IOException("Storage at ${dir.absolutePath} is unavailable", e)
        }
    }
}
