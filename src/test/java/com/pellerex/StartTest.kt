package com.pellerex

import com.pellerex.data.api.ApiClient
import com.pellerex.stubs.StubHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun opensOnTheNewsScreenConnectedToTheServer() {
        val activity = launch()
        assertEquals(R.id.newsFragment, activity.nav().currentDestination?.id)
        assertEquals(StubHost.server.baseUrl, ApiClient.baseUrl)
    }
}
