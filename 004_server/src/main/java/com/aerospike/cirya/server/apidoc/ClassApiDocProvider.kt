/*
 * Reads documentation comments for classes, methods and parameters from JSON resources on the
 * classpath that sit next to each class. Each class's JSON is parsed once into a map and cached.
 * The public getters look up the class map, then its "methods" entry keyed by method name, then
 * that method's "comment" or "parameters" entries. Missing or unreadable documentation yields
 * empty maps internally and null from the getters.
 */
package com.aerospike.cirya.server.apidoc

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.benmanes.caffeine.cache.CacheLoader
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import java.lang.reflect.Method

class ClassApiDocProvider {

    /**
     * Loads at most one document per class. For com.x.Foo it tries com/x/FooKt.json and then
     * com/x/Foo.json, skipping files that fail to parse or that parse to an empty map. When
     * neither yields content, it caches an empty map.
     */
    private val classApiDocCache: LoadingCache<Class<*>, Map<String, Any>> = run {
        val objectMapper = ObjectMapper()
        Caffeine
            .newBuilder()
            .maximumSize(10_000)
            .build(CacheLoader<Class<*>, Map<String, Any>> { clazz: Class<*> ->
                val baseName = clazz.canonicalName.replace('.', '/')
                val resourceCandidates = listOf("${baseName}Kt.json", "$baseName.json")
                resourceCandidates
                    .mapNotNull { resourceName ->
                        javaClass
                            .classLoader!!
                            .getResourceAsStream(resourceName)
                            ?.let {
                                try {
                                    @Suppress("UNCHECKED_CAST")
                                    objectMapper.readValue(it, Map::class.java) as Map<String, Any>
                                } catch (ex: Exception) {
                                    null
                                }
                            }
                    }
                    .firstOrNull { it.isNotEmpty() }
                    ?: mapOf()
            })
    }

    private fun getMethodDocs(method: Method): Map<String, Any> {
        return try {
            val declaringClass = method.declaringClass
            val classDoc: Map<String, Any>? = classApiDocCache[declaringClass]
            val methodDocs = classDoc?.get("methods") ?: mapOf<String, Any>()
            @Suppress("UNCHECKED_CAST")
            val methodComments = methodDocs as Map<String, Map<String, Any>>
            // Lookup is by simple name only, so overloaded methods share one entry.
            methodComments[method.name] ?: mapOf()
        } catch (ex: Exception) {
            ex.printStackTrace()
            mapOf()
        }
    }

    fun getClassComment(clazz: Class<*>): String? {
        val classDoc = classApiDocCache[clazz]
        val comment = classDoc?.get("comment")
        return comment?.let {
            comment.toString()
        }
    }

    fun getMethodComment(method: Method): String? {
        val methodDocs = getMethodDocs(method)
        return methodDocs["comment"]?.let {
            it.toString()
        }
    }

    fun getParameterEntry(method: Method, parameterIndex: Int): Pair<String, String>? {
        var parameterEntry: Pair<String, String>? = null
        val parameters = getMethodDocs(method)["parameters"] ?: mapOf<String, Any>()
        @Suppress("UNCHECKED_CAST")
        val parameterComments = parameters as Map<String, String>
        // The parameter is chosen by its position in the map's iteration order, which follows the
        // JSON file because Jackson builds LinkedHashMaps. With {"a":"x","b":"y"}, index 1 gives
        // ("b","y"), and an index past the end or a negative index gives null.
        var index = 0
        parameterComments.forEach { (name, comment) ->
            if (index == parameterIndex) {
                parameterEntry = Pair(name, comment)
            }
            index++
        }
        return parameterEntry
    }

    fun getParameterComment(method: Method, parameterIndex: Int): String? {
        return getParameterEntry(method, parameterIndex)?.second
    }

    fun getParameterName(method: Method, parameterIndex: Int): String? {
        return getParameterEntry(method, parameterIndex)?.first
    }
}
