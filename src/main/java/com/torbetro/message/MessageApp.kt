/*
 * Registers the notification channels each time the process starts.
 */
package com.torbetro.message

import android.app.Application

class MessageApp : Application() { override fun onCreate() { super.onCreate(); Notices.channels(this) } }
