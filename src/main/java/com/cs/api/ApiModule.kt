/*
 * Builds the one Retrofit instance the service interfaces run on. Every request passes an OkHttp
 * interceptor that reads the current token from SessionStore and, when there is one, adds a Bearer
 * Authorization header. JSON goes through the shared gson, whose threetenbp types use IsoAdapter.
 */
package com.cs.api

import com.cs.data.Config
import com.cs.data.SessionStore
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The app's API client: Retrofit on [Config.apiBaseUrl], JSON through Gson with ISO dates and times. */
@Module
@InstallIn(SingletonComponent::class)
object ApiModule {

    /**
     * Each adapter is wrapped in nullSafe, so a null value writes JSON null and a JSON null reads
     * as a null field.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(LocalDate::class.java, IsoAdapter(LocalDate::parse).nullSafe())
        .registerTypeAdapter(LocalDateTime::class.java, IsoAdapter(LocalDateTime::parse).nullSafe())
        .registerTypeAdapter(LocalTime::class.java, IsoAdapter(LocalTime::parse).nullSafe())
        .registerTypeAdapter(Instant::class.java, IsoAdapter(Instant::parse).nullSafe())
        .create()

    @Provides
    @Singleton
    fun retrofit(config: Config, session: SessionStore): Retrofit {
        // The token is read inside the interceptor on every request, not when the client is built,
        // so a save or clear in SessionStore applies to the next call.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = session.token
                val request = chain.request()
                chain.proceed(
                    if (token == null) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .build()
        // Retrofit requires apiBaseUrl to end with a slash, and the services' relative paths
        // resolve against it.
        return Retrofit.Builder()
            .baseUrl(config.apiBaseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    /** A threetenbp value as its ISO text. */
    private class IsoAdapter<T>(private val parse: (CharSequence) -> T) : TypeAdapter<T>() {
        override fun write(out: JsonWriter, value: T) {
            // threetenbp's toString gives ISO-8601 text, the same form that parse reads back.
            out.value(value.toString())
        }

        override fun read(reader: JsonReader): T? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            return parse(reader.nextString())
        }
    }
}
