/*
 * Forwards every received broadcast intent to a replaceable lambda, doing nothing while it is
 * null.
 */
package ru.ixsarix.lib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BroadcastProcessor(var processor: ((Intent) -> Unit)? = null) : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		processor?.invoke(intent)
	}
}
