/*
 * Acts as a property delegate that stores one object of the given class as JSON in the app's files
 * directory. Each read parses the whole file with Gson, and each write replaces the file, so every
 * property access goes to disk.
 */
package com.zalroza.app.helper

import android.content.Context
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlin.io.readText
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.createType

class SerializerHelper<T : Any>(context: Context, private val entityClass: KClass<T>) :
    ReadWriteProperty<Any?, T> {

    private var filePath = ""
    init {
        // The file name is the type's printed name plus .json, so a class printed as
        // com.example.Settings maps to com.example.Settings.json.
        filePath = context.getFileStreamPath(entityClass.createType().toString()).absolutePath+".json"
        Logger.d("SerializerHelper", "初始化序列化助手", "helper")
    }

    /**
     * 获取实体类
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return getEntityFromFile(filePath)
    }

    /**
     * 从文件中获取实体类
     */
    private fun getEntityFromFile(filePath: String): T {
        val gson = Gson()
        var entity: T

        // If the file does not exist yet, FileInputStream throws FileNotFoundException, so the
        // property must be set before it is first read.
        BufferedReader(
            InputStreamReader(
                FileInputStream(filePath),
                "UTF-8"
            ), DEFAULT_BUFFER_SIZE
        ).use { reader ->
            val jsonStr = reader.readText()
            entity = gson.fromJson(jsonStr, entityClass.java)
        }

        return entity
    }

    /**
     * 设置实体类
     */

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putEntityToFile(value)
    }

    /**
     * 将实体类存入文件中
     */
    private fun putEntityToFile(entity: T) {
        // FileOutputStream truncates the existing file, so each write replaces the stored JSON
        // entirely.
        BufferedWriter(OutputStreamWriter(FileOutputStream(filePath), "UTF-8"), DEFAULT_BUFFER_SIZE).use { writer ->
            writer.write(Gson().toJson(entity))
        }
    }
}
