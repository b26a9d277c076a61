// Stand-in for the wallet-connect SDK (not the maker's code): the shared HTTP client.
package com.connect.common.provider

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkProvider {
    val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

    fun createRetrofit(url: String): Retrofit = Retrofit.Builder()
        .baseUrl(url)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
