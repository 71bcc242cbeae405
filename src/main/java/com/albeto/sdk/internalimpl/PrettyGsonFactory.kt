package com.albeto.sdk.internalimpl

import com.google.gson.Gson

// Creates a Gson instance with pretty printing
object PrettyGsonFactory : () -> Gson {
    /**
     * Every call builds a new Gson; nothing is cached between calls.
     */
    override fun invoke(): Gson = com.google.gson.GsonBuilder().setPrettyPrinting().create()
}
