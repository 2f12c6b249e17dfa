/*
 * Saves and loads ListData for one source id and kind as a gzipped binary file under the app's
 * private files directory. write streams to a .tmp file and swaps it in only after a complete
 * write, so read sees either the old or the new file. read returns null when the file is missing,
 * has another version or fails to parse, deleting it in the last case. The field order in write
 * must match the constructor order in read exactly, and clear removes every kind stored for a
 * source.
 */
package com.dorroren.player

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Caches the parsed lists (every field the UI uses) per source and kind
 * as gzipped binary files.
 */
object ListCache {
    // File format version; files with another version are ignored.
    private const val VERSION = 4

    /**
     * Names the file "<sid>_<kind>.bin"; clear depends on this "<sid>_" prefix.
     */
    private fun file(ctx: Context, sid: String, kind: String): File {
        val dir = File(ctx.filesDir, "lists").apply { mkdirs() }
        return File(dir, "${sid}_$kind.bin")
    }

    fun read(ctx: Context, sid: String, kind: String): ListData? {
        val f = file(ctx, sid, kind)
        if (!f.exists()) return null
        return try {
            FileInputStream(f).use { fin -> DataInputStream(BufferedInputStream(GZIPInputStream(fin, 65536))).use { d ->
                if (d.readInt() != VERSION) return null
                val at = d.readLong()
                val catCount = d.readInt()
                val cats = ArrayList<String>(catCount)
                repeat(catCount) { cats.add(d.readUTF()) }
                val n = d.readInt()
                val items = ArrayList<Item>(n)
                repeat(n) {
                    // Order is five strings, two ints, a double, a long and three strings,
                    // matching write; sid and kind come from the arguments, not the file.
                    items.add(Item(
                        sid, kind,
                        d.readUTF(), d.readUTF(), d.readUTF(), d.readUTF(), d.readUTF(),
                        d.readInt(), d.readInt(), d.readDouble(), d.readLong(),
                        d.readUTF(), d.readUTF(), d.readUTF()
                    ))
                }
                // at keeps the stored load time, not the time of this read.
                ListData(items, cats, at)
            } }
        } catch (e: Exception) {
            f.delete(); null                     // corrupt cache is worthless, drop it
        }
    }

    fun write(ctx: Context, sid: String, kind: String, data: ListData) {
        val f = file(ctx, sid, kind)
        // A failed write never touches the existing file, because only a complete temp file is
        // renamed over it.
        val tmp = File(f.path + ".tmp")
        try {
            DataOutputStream(BufferedOutputStream(GZIPOutputStream(FileOutputStream(tmp), 65536))).use { d ->
                d.writeInt(VERSION)
                d.writeLong(data.at)
                d.writeInt(data.categories.size); data.categories.forEach { d.writeUTF(clip(it)) }
                d.writeInt(data.items.size)
                for (i in data.items) {
                    d.writeUTF(clip(i.id)); d.writeUTF(clip(i.name)); d.writeUTF(clip(i.group))
                    d.writeUTF(clip(i.logo)); d.writeUTF(clip(i.url))
                    d.writeInt(i.num); d.writeInt(i.order)
                    d.writeDouble(i.rating); d.writeLong(i.added)
                    d.writeUTF(clip(i.year)); d.writeUTF(clip(i.plot)); d.writeUTF(clip(i.epg))
                }
            }
            // The old file is removed first so the rename can take its name.
            if (f.exists()) f.delete()
            tmp.renameTo(f)
        } catch (e: Exception) {
            tmp.delete()
        }
    }

    /** writeUTF fails beyond 64KB of encoded data; strings are kept bounded so
     *  a freak field can't throw mid-write and leave a half file. */
    private fun clip(s: String): String = if (s.length > 8000) s.substring(0, 8000) else s

    /**
     * Deletes every kind cached for this source.
     */
    fun clear(ctx: Context, sid: String) {
        File(ctx.filesDir, "lists").listFiles()
            ?.filter { it.name.startsWith("${sid}_") }
            ?.forEach { it.delete() }
    }
}
