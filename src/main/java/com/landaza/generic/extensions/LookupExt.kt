package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Since Android 8, dnsjava cannot find the device's DNS servers by itself:
 * points the lookup at those of the active network, over TCP.
 * Where the network names none, the lookup keeps the resolver it has.
 */
fun Lookup.prepare(context: Context) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val servers = manager.getLinkProperties(manager.activeNetwork)?.dnsServers.orEmpty()
    if (servers.isNotEmpty()) {
        val resolver = ExtendedResolver(servers.map { SimpleResolver(it) })
        resolver.setTCP(true)
        setResolver(resolver)
    }
}
