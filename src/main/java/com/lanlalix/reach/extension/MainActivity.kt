package com.lanlalix.reach.extension

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanlalix.reach.extension.core.database.ReachDatabase

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The settings are read from the database as soon as the fragment starts.
        ReachDatabase.init(applicationContext)
        setContentView(R.layout.activity_main)
    }

    fun startService() {
        startService(Intent(this, HttpService::class.java))
    }
}
